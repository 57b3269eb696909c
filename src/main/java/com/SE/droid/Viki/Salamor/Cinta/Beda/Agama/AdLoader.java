package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader. No ad network is rebuilt for this app, so this class loads nothing
 * and shows nothing; it only lets the screens' ad calls run.
 */
public class AdLoader {

    /** Would load a content ad into the container (which may be null); does nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad state when a screen restarts; does nothing. */
    public static void reset() {
    }
}
