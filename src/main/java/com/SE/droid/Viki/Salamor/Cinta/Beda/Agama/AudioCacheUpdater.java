package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, one that
 * is not AudioCacheService's current file: the map registered under that name, else the one read
 * from the file (registered then), else a new one, is changed and written back. The answer SAVED
 * carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...); CANCELLED (stopped by
 * stopService first) and ERROR carry KEY. It is started with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.KEY";
    static final String EXTRA_PATH = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PATH";
    static final String BROADCAST_SAVED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.ERROR";

    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        if (cancelled) {
            reply.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                    AudioCacheService.registerCache(filename, map);
                }
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                map.write(file);
                reply.putExtras(intent);
                reply.setAction(BROADCAST_SAVED);
            } catch (Exception e) {
                e.printStackTrace();
                reply.setAction(BROADCAST_ERROR);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
