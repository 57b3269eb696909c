package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from the app's files (getFileStreamPath(FILENAME)) on its worker thread,
 * registers the map it read with AudioCacheService.registerCache under that name and answers
 * with LOADED. A missing file answers FILE_NOT_FOUND, an unreadable one ERROR, and a load stopped
 * by stopService before it registered answers CANCELLED. Each answer carries FILENAME and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String action;
        if (filename == null || filename.length() == 0) {
            action = BROADCAST_ERROR;
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);
                    if (cancelled) {
                        action = BROADCAST_CANCELLED;
                    } else {
                        AudioCacheService.registerCache(filename, map);
                        action = BROADCAST_LOADED;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    action = BROADCAST_ERROR;
                }
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
