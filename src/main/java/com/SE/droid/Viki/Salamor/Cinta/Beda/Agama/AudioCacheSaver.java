package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to the app's files
 * (getFileStreamPath(FILENAME)) on its worker thread and answers SAVED with FILENAME. With no map
 * registered under the name, or when stopped by stopService first, it answers CANCELLED; a failed
 * write answers ERROR. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started with startForegroundService in the foreground, on the
     * "audio_cache" channel that AudioCacheService uses.
     */
    static void enterForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String action;
        if (map == null || cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (Exception e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
