package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The cache settings. They are read from the shared preferences file "CachePreferences"; a value
 * that was never stored reads as its default (both flags on). The getters take no Context, so
 * AudioCacheService.onCreate hands the application over through init; before that the defaults
 * apply and no cache folder is available.
 */
public class CachePreferences {
    static final String PREFS_NAME = "CachePreferences";
    static final String KEY_AUTO_DOWNLOAD = "auto_download";
    static final String KEY_AUTO_DELETE = "auto_delete";

    private static volatile Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * On: a downloaded mark is kept while its file is found. Off: the playlist screens drop it.
     */
    public static boolean isAutoDownloadOn() {
        return getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    /**
     * On: entries still QUEUED are downloaded again when the playlist screen checks its cache.
     */
    public static boolean isAutoDeleteOn() {
        return getBoolean(KEY_AUTO_DELETE, true);
    }

    // false when there is no folder to download into
    public static boolean isCacheAvailable() {
        return getCacheDirectory() != null;
    }

    /**
     * The folder downloads go to, in the app's private files; null without an application.
     */
    static File getCacheDirectory() {
        Context context = getContext();
        return (context != null) ? new File(context.getFilesDir(), "audio_cache") : null;
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    static Context getContext() {
        return context;
    }
}
