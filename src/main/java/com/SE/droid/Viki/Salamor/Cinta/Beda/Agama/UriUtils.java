package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of links on a page apart and writes them for display.
 */
public class UriUtils {

    /** An app link, in the app's own scheme, opens one of the app's own screens. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** The link as text, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A tel link with the separators (spaces, dashes, brackets) taken out of the number. */
    public static Uri toPhoneUri(Uri uri) {
        String number = PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
        return Uri.fromParts("tel", number, null);
    }

    /** True for pages the web view loads itself: the app's own files, blank and inline pages. */
    public static boolean opensInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
    }

    /** A web address without its http:// or https:// prefix and trailing slash. */
    public static String formatForDisplay(String url) {
        String s = url.replaceFirst("^https?://", "");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
