package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for page links.
 */
public class IntentHelper {

    /**
     * Opens the app screen an app link names by its host, and a path after it (/about.html) goes
     * to the web page screen as the page to show (its NAVIGATION_PAGE extra). Returns false if
     * the app has no such screen.
     */
    public static boolean tryOpen(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.NAVIGATION_PAGE", page);
        }
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens a web address in another app; throws android.content.ActivityNotFoundException if no
     * app can.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** An intent for the link: sms and smsto links go to a messaging app, others are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
