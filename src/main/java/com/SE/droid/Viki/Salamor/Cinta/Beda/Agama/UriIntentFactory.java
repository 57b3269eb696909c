package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.net.Uri;

/**
 * Prepares page links for the intents that hand them to other apps.
 */
public class UriIntentFactory {

    /**
     * The link for an intent of the given kind (5432 dialler, sms or store, 5418 mail or map, 5383
     * video). Nothing in this app reads the code, so the link goes on unchanged.
     */
    public static Uri withCode(Uri uri, int code) {
        return uri;
    }

    /** A web link for another app, with its scheme in lower case (HTTP://a becomes http://a). */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
