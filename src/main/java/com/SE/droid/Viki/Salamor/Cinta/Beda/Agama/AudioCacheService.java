/*
 * Keeps an in-memory AudioCacheMap of audio download metadata for one selected cache file. It
 * drives separate loader, saver, updater and downloader services with intents, and four inner
 * receivers listen for their local broadcasts, update the map and pass the results on to the app.
 * The string fields currentFile, loadingFile, savingFile and pendingFile stop duplicate loads and
 * saves. activeDownloads with the pending key set keeps the service in the foreground until every
 * counted download ends, and then saves the map if it changed. A static registry keyed by filename
 * lets a reselected file reuse its map. onCreate must run first, because it creates
 * broadcastManager and registers the receivers.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this service is responsible for downloading files locally or loading and saving
 * the cache objects that hold all of the meta data for the files
 */

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Registry shared by every instance, mapping a cache filename to its map; it stays null until
     * registerCache is first called with a non-empty name, and it is a ConcurrentHashMap once
     * created.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;
    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy; the null checks in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename whose cache cacheMap holds; while it is empty, setCurrentFile merges the map
     * already in hand into the newly chosen file's cache instead of saving it.
     */
    private String currentFile = "";
    /**
     * Name of the save now running; saveCache refuses a second save of the same name until a
     * SAVED, CANCELLED or ERROR broadcast for it resets this to "".
     */
    private String savingFile;
    /**
     * Name of the load now running; loadFile skips a request for the same name, and the loader
     * receiver reacts to cancel, not-found and error only for this name.
     */
    private String loadingFile;
    /**
     * Filename to load once the running save ends; the saver receiver starts loadFile for it and
     * then clears it, and loadFile also clears it when it starts that same name.
     */
    private String pendingFile = "";

    /**
     * Set when the saver confirms a save of savingFile; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on each status change, load and merge; for example a change at 1000 with a save at
     * 900 means unsaved changes, and a SAVED at 1200 then makes saveIfChanged do nothing until the
     * next change.
     */
    private long lastChangeTime;

    /**
     * Downloads holding the service in the foreground: startDownload adds one, and a finish,
     * cancel or error of a counted download takes one away; the count is clamped at zero, and
     * reaching zero saves changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Installed on every map this service selects; turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose localized message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFile, package-private; selectCache and a merge replace it, and onDestroy sets
     * it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Optional outside listener; statusListener forwards each change to it after broadcasting,
     * when it is set.
     */
    private CacheStatusListener listener;

    /**
     * keys of the downloads that were started and are not finished yet
     */
    private Set<String> pendingDownloads;

    // notifications for foreground service
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every progress update, so content text
     * has to be reset for each new download.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set as statusListener on each selected map; stamping lastChangeTime here is what makes
     * saveIfChanged write status changes, and the broadcast carries the enum name of the status
     * and the key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {

        // Runs whenever the map reports a changed item, so each setStatus call on the map leads
        // here.
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadState status) {

            // keep track of when these change for the saver
            lastChangeTime = System.currentTimeMillis();

            // broadcast the status change
            Intent intent = new Intent();
            intent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.STATUS", status.name());
            intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Assigned in onCreate; every broadcast sent or received here goes through this app-local
     * manager, so no broadcast reaches other apps.
     */
    LocalBroadcastManager broadcastManager;

    /* **********************************************************
     * AudioCacheService static methods
     * **********************************************************
     */

    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored; a null cache removes the entry, so
        // registerCache("a", null) forgets "a" while a non-null cache replaces any earlier entry.
        if(filename != null && filename.length() > 0) {
            // The registry is created on first use, so findCache returns null before any name has
            // been registered.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * we cache up the file data so we don't have to reload it, so find
     * the cache and register before we start loading
     */
    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under the name.
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Records the flag "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; mergeAndDelete reads the same key and skips such files, and apply() writes it
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /* **********************************************************
     * AudioCacheService internal methods
     * **********************************************************
     */

    private void saveIfChanged() {
        // Starts a save of currentFile only when a change is newer than the last confirmed save;
        // this is called each time the download count drops to zero and on destroy.
        if (hasUnsavedChanges()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * The map is registered under the filename before the saver starts, and the saver intent
     * carries only that filename; savingFile blocks a repeat save of the same name until a saver
     * broadcast clears it, while a save of another name is started at once.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a fresh one is created, registered and filled by an asynchronous
     * loadFile whose result comes back as a LOADED broadcast; otherwise the registered map is
     * reused with this service's listeners attached. currentFile is updated in both cases.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap newCache = findCache(filename);
        if(newCache == null) {
            // no registered cache yet, start a new one and load it
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // reuse the registered cache
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Merging copies the entries of the map in hand into the registered one before
            // switching; the identity check keeps a map from merging into itself.
            if(merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFile = filename;
    }

    /**
     * Turns FileDownloader broadcasts into map updates, foreground bookkeeping and AudioCache
     * broadcasts; each action needs a non-empty FROM_URI key and is taken when the download's
     * parent cache file is current or the current map already knows the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String parentFile = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUDIO_CACHE_FILENAME");
            // A null or missing parent filename counts as not current.
            boolean isCurentFile = (parentFile != null) && (parentFile.equals(currentFile));
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // Without this test a download started for another cache file would add items
                    // to the map of the file shown now.
                    if(isCurentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH");
                        // setStatus calls statusListener, which stamps the change time and sends
                        // STATUS_CHANGE; the key is then added to the pending set so the end of
                        // the download can be counted down.
                        cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADING);

                        // add to list of pending updates
                        markPending(key);

                        // pass the broadcast on
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.DOWNLOADING");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", key);
                        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            }
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH");
                        // The downloaded flag is set before the status so listeners told of
                        // DOWNLOADED see the item as downloaded.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                        // The caller's autoplay PendingIntent is fired when the download asked for
                        // it; a cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent  = intent.getParcelableExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException cx) {
                                }
                            }
                        }
                        // if we are browsing some other file, do not do anything
                        // with active downloads
                        boolean updateActive = isCurentFile || isPending(key);
                        // updateActive was read above because removing the key here makes
                        // isPending false; an emptied set is reset to null, matching markPending's
                        // lazy creation.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // pass the broadcast on
                        broadcastDownloaded(key, path);

                        // Only downloads counted here are taken off; for example with
                        // activeDownloads at 2 the service stays in the foreground at 1, and going
                        // from 1 to 0 saves changes and removes the notification.
                        if(updateActive) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // remove the notification service
                                stopForeground(true);
                            }
                        }
                    }
                    // make sure this download is in the cache
                    if(!isCurentFile) {
                        // A download whose parent is not the current file is recorded in its own
                        // cache file by AudioCacheUpdater, which gets all original extras plus the
                        // parent, key and path; its results come back to
                        // AudioCacheUpdaterReceiver. This runs even when the current map also held
                        // the key.
                        String path = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH");
                        // All of parent, key and path must be non-empty; otherwise the other file
                        // is not updated.
                        if(parentFile != null && !parentFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent msg = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                msg.putExtras(intent.getExtras());
                            }
                            msg.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUDIO_CACHE_FILENAME", parentFile);
                            msg.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.KEY", key);
                            msg.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, msg);
                        }
                    }
                }
            }
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurentFile || cacheMap.hasItem(key)) {
                        // Byte counts are read as longs and cast to int for the notification's
                        // progress bar, with total as the maximum.
                        long progress = intent.getLongExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TOTAL_BYTES", 0);
                        String note = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH");
                        if (note != null) {
                            // show only the file name of the path
                            int slash = note.lastIndexOf('/');
                            if (slash < 0) {
                                slash = note.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                note = note.substring(slash + 1);
                            }
                        } else {
                            note = "";
                        }

                        // update the notification
                        final Notification notify = getNotificationBuilder()
                                .setContentText(note)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }
            // A cancel changes the status and counts the download down like a finish, but sends no
            // DOWNLOADED broadcast.
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurentFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.DownloadState.CANCELLED);
                        boolean updateActive = isCurentFile || isPending(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(updateActive) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // remove the notification service
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // An ERROR from the downloader marks the item ERROR, sends one error broadcast and
            // counts the download down like a finish.
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurentFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.DownloadState.ERROR);
                        // is there an error message?
                        String message = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent on; without one, broadcastError
                        // sends an empty FILE extra.
                        if(message != null && message.length() > 0) {
                            // the message is passed on as the file extra
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.ERROR");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILE", message);
                            broadcastManager.sendBroadcast(bcIntent);
                        } else {
                            // pass the broadcast on
                            broadcastError();
                        }
                        // As with DOWNLOADED, the pending state is read before the key is removed.
                        boolean updateActive = isCurentFile || isPending(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(updateActive) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // remove the notification service
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED with the merge flag folds a loaded other file into the current cache; a plain LOADED
     * switches to the loaded map only for the current file; the other actions report trouble only
     * for the load named in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // The merge flag is set by mergeAndDelete; the loaded file's registered map
                    // becomes the current map, takes in the current entries, is registered under
                    // currentFile, and the old file is deleted and marked not found.
                    if(intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // merge a registered cache of another file into the current one
                        if(filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is looked up in the static registry; when nothing is
                            // registered under the name, nothing is merged or deleted and no
                            // broadcast is sent.
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null) {
                                // move all of the updated files into the saved cache
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != cacheMap) {
                                    if (cacheMap != null) {
                                        cache.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = cache;

                                // register the merged cache under the current file
                                registerCache(currentFile, cacheMap);

                                // delete the file from disk and mark it not found
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onDeleteComplete(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marking the name not found makes mergeAndDelete skip it later
                                // even when the delete fails.
                                markNotFound(AudioCacheService.this, filename);

                                // make sure we don't load it again
                                if (cacheMaps != null) {
                                    // Removing the old name means a later selectCache of it loads
                                    // from disk instead of reusing the merged map.
                                    cacheMaps.remove(filename);
                                }

                                deleted = true;
                            }
                        }
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // entries under currentFile; LOADED carries the merged-away filename.
                        if(deleted) {

                            // keep track of changes to the cache list
                            lastChangeTime = System.currentTimeMillis();

                            // send out a notification that the current cache was updated
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFile)) {
                        // When a map is registered under the name, selectCache reuses it and
                        // merges the entries of the map in hand into it, so items added while
                        // loading are kept.
                        selectCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // keep track of cache load times and changes
                        lastChangeTime = System.currentTimeMillis();

                        // send out a notification that we have refreshed
                        broadcastLoaded(filename);
                        // Clearing loadingFile last lets a new loadFile of the same name run
                        // again.
                        loadingFile = "";
                    }
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                // A cancel for any name other than the running load is ignored.
                if(filename != null && filename.equals(loadingFile)) {
                    // send out a notification that the load was cancelled
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                // A missing file during a merge is only recorded, so mergeAndDelete does not ask
                // for it again; no error is broadcast.
                if(intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.MERGE_AND_DELETE", false)) {
                    // don't throw an error just catalog the file as bad without loading it
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                // Merge requests never set loadingFile, so there is nothing to reset here.
                if(intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.MERGE_AND_DELETE", false)) {
                    // errors while merging are ignored
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // send out a notification: we had problems loading
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFile; each of SAVED, CANCELLED and ERROR frees savingFile
     * and then starts any load that waited in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                // Results for any other filename are stale and ignored.
                if(filename != null && filename.equals(savingFile)) {
                    // don't save again until there is another change
                    lastSaveTime = System.currentTimeMillis();

                    // pass the broadcast on
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Freeing savingFile lets saveCache accept another save of this name.
                    savingFile = "";
                    // see if there was a pending update that came in while we were saving
                    if(pendingFile != null && pendingFile.length() > 0) {
                        // loadFile clears pendingFile only when it starts the load; the assignment
                        // after it also clears it when loadFile skipped a name already loading.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                // As with SAVED, only the running save is acted on.
                if(filename != null && filename.equals(savingFile)) {
                    // send out a notification that the save was cancelled
                    broadcastCancelled(filename);
                    savingFile = "";

                    // see if there was a pending update that came in while we were saving
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
                // An error frees the save slot the same way, so a later save can retry.
                if(filename != null && filename.equals(savingFile)) {
                    // send out a notification: we had problems saving
                    broadcastError();
                    savingFile = "";

                    // see if there was a pending update that came in while we were saving
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater runs started for downloads whose parent cache file
     * was not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.KEY");
                if(key != null && key.length() > 0) {
                    // The path is passed on unchanged in the DOWNLOADED broadcast.
                    String path = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PATH");

                    // autoplay the file
                    if(intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent  = intent.getParcelableExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException cx) {
                            }
                        }
                    }
                    // if we are browsing some other file, do not do anything
                    // with active downloads
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // pass the broadcast on
                        broadcastDownloaded(key, path);

                        // Same clamp as elsewhere: reaching zero saves changes and leaves the
                        // foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove the notification service
                            stopForeground(true);
                        }
                    } else {

                        // pass the broadcast on
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the download's slot in the count; no broadcast
                // is sent.
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove the notification service
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error also only releases the slot, without telling listeners.
                String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove the notification service
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /* **********************************************************
     * AudioCacheService access methods
     * **********************************************************
     */

    // select the current cache file
    public final void setCurrentFile(String filename) {
        // The filename must be non-null, and an empty one is ignored. Reselecting the current file
        // does nothing. An existing current file is registered and saved before switching without
        // merge, while a map with no file yet merges into the new file's cache. A null map goes
        // straight to selectCache without merge.
        if(filename.length() > 0) {

            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    // do not reload the current file
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // Registering keeps the old map in memory, so switching A to B and back to A
                    // reuses A's map without reloading it.
                    registerCache(currentFile, cacheMap);

                    // ask the save service to save if there are changes
                    saveFile(currentFile);
                } else {
                    // there is no current file yet, so merge into the new cache
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    final void loadFile(String filename) {
        // A load of the name already loading is skipped; for example loadFile("a") twice starts
        // one loader until a loader broadcast clears loadingFile.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A queued pendingFile of the same name is now being served, so it is cleared.
            if(filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    // save the current cache under the given file name
    private void saveFile(String filename) {
        // Always saves the current map, even under a name other than currentFile, and it does not
        // check for changes.
        saveCache(filename, cacheMap);
    }

    // adding progress with percent computed in the cache object
    public final void setProgress(String key, int percent) {
        if(cacheMap != null) {
            // The map works out and stores the progress; nothing happens when no map is held.
            cacheMap.setProgress(key, percent);
        }
    }

    // all status changes are managed by the cache object
    public final void setStatus(String key, CacheItem.DownloadState status) {
        // The map calls statusListener, so this also broadcasts STATUS_CHANGE.
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        // Only the flag changes here; the status is left alone.
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Counts the request and enters the foreground first; then it either reports an existing file,
     * queues the FileDownloader, or counts itself down again. It returns true when the item is
     * already pending, queued, or cached with its file on disk.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending key is not counted again, so one finish balances it.
        if(isPending(url)) {
            // already on the list
            return true;
        }

        // use a non-clearable notification while the service is active
        Notification notify = getNotificationBuilder()
                .setContentText("") // must be blank at first because it is reused
                .build();

        // make sure we don't get killed until all downloads are done
        activeDownloads++;
        // The foreground notification starts before any checks, so every path below must balance
        // the increment.
        startForeground(R.id.audio_download_notification, notify);

        boolean pending = false;
        boolean cached = false;

        // Where content present, check whether it exists
        if (cacheMap != null) {
            if(url != null && url.length() > 0) {
                // Unless overwrite is asked for, a cached item whose file still exists is reused;
                // a cached item whose file is gone is downloaded again.
                if (!overwrite && cacheMap.isCached(url)) {
                    String path = cacheMap.getFilePath(url);
                    File file = new File(path);
                    if (file.exists()) {
                        // mark this item READY
                        cacheMap.setStatus(url, CacheItem.DownloadState.READY);

                        // pass the broadcast on
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.ALREADY_IN_CACHE");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", url);
                        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(bcIntent);

                        cached = true; // already in the cache
                    }
                }
                // Nothing is queued when the cache is unavailable or the item was already cached;
                // CachePreferences is set up in onCreate.
                if(!cached && CachePreferences.isCacheAvailable()) {
                    // make sure the status is marked QUEUED
                    cacheMap.setStatus(url, CacheItem.DownloadState.QUEUED);
                    // need to make sure the cache exists
                    new File(cacheMap.getDirectory()).mkdirs();

                    // The file name is stored in the map before TO_PATH is built, so getFilePath
                    // returns the new path.
                    String fName = cacheMap.makeFileName(url);

                    // it is easier to use the cache here
                    cacheMap.setFileName(url, fName);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", url);
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH", cacheMap.getFilePath(url));
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now, so the receiver can send
                    // it to the updater if another file is selected before it ends.
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.OVERWRITE", false);
                    // text/html is listed as an unacceptable MIME type for the downloader.
                    ArrayList<String> bad = new ArrayList<>();
                    bad.add("text/html");
                    intent.putStringArrayListExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.UNACCEPTABLE_MIME_TYPES", bad);
                    startService(intent);
                    pending = true;
                    // The key is marked pending only once the downloader has been started, so
                    // later broadcasts for it are counted down.
                    markPending(url);
                }
            }
        }

        // Nothing was queued, so this request is counted down again at once.
        if(!pending) {
            // For example with activeDownloads at 0, the increment above makes it 1; nothing was
            // queued, so it goes back to 0, which saves changes and removes the notification.
            activeDownloads--;
            if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();

                // remove the notification service
                stopForeground(true);
            }
        }
        // False for a null or empty url, for no map, or when the cache is unavailable and no
        // cached file exists.
        return pending || cached;
    }

    public final boolean download(String key) {
        // Downloads without overwrite or autoplay.
        return startDownload(key, false, false, null);
    }

    // ask the downloader to cancel a queued or running download
    public final void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast
        // then updates the status and the count.
        if(cacheMap != null && key != null && key.length() > 0) {
            CacheItem.DownloadState status = cacheMap.getStatus(key);
            if(status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
                Intent intent = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", key);
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item, even when nothing needs deleting; it returns false for no
     * map, an empty key, an unavailable cache or an uncached key.
     */
    public final boolean deleteDownload(String key) {
        if(cacheMap != null && key != null && key.length() > 0 && CachePreferences.isCacheAvailable()) {
            if(cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                if(path != null && path.length() > 0) {
                    // An existing file is deleted asynchronously, and the callback resets the item
                    // and broadcasts; true means the delete was started, not that it succeeded.
                    File file = new File(path);
                    if(file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public final void onDeleteComplete(boolean deleted) {
                                // A successful delete clears the downloaded flag and marks the
                                // item READY before DELETED is sent; a failure only sends an
                                // error.
                                if(deleted) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.DownloadState.READY);

                                    // act like the file was deleted
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // the file is already gone, just reset the item
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each lookup below falls back when no map is held: false, an empty item, or an empty path.
     */
    public final boolean hasItem(String key) {
        if(cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    /**
     * The fallback is CacheItem.empty(), never null.
     */
    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if(cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Asks the loader to load another cache file for merging into the current one; the result
     * arrives as a LOADED broadcast carrying the merge flag. Names marked not found and the
     * current file are skipped.
     */
    public final void mergeAndDelete(String filename) {
        // ask the loader to merge the file into the current cache
        if(filename.length() > 0) {
            boolean blackList = false;
            if(filename.length() > 0) {
                // see if this is already marked as bad
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(sp != null) {
                    // Reads the flag that markNotFound writes.
                    blackList = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if(!blackList && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME", filename);
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /* **********************************************************
     * AudioCacheService broadcast methods
     * **********************************************************
     */

    final void broadcastDownloaded(String key, String path) {
        // send out a notification that we have updated a download
        Intent intent = new Intent();
        // Announces a finished download with its source key and local path.
        intent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", key);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastCancelled(String filename) {
        // send out a notification that a load or save was cancelled
        Intent intent = new Intent();
        // Announces that a load or a save of the named file was cancelled.
        intent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastLoaded(String filename) {

        // send out a notification that we have refreshed
        Intent intent = new Intent();
        // Announces a load or a merge; the name is the file that was loaded.
        intent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastError() {
        // send out a notification that something failed
        Intent bcIntent = new Intent();
        // Sends ERROR with an empty FILE extra, which tells it apart from the downloader error
        // that carries its message in FILE.
        bcIntent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILE", "");
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // send out a notification that we had an error
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends ERROR with both the message and the item key; this is the form used for failed
        // deletes.
        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ERROR_MESSAGE", message);
        bcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILE", key);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastDeleted(String key, String path) {
        // send out a notification that we have deleted a file
        Intent intent = new Intent();
        // Announces a deleted file with its source key and path.
        intent.setAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", key);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /* **********************************************************
     * AudioCacheService utility methods
     * **********************************************************
     */

    // determine if we need to save changes
    private boolean hasUnsavedChanges() {
        // Both times start at zero, so no save is needed until something changes.
        return (lastChangeTime > lastSaveTime);
    }

    // get the notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // The channel id matches the channel created in onCreate; the notification is ongoing
            // and alerts only once, so repeated progress updates don't alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the pending key set lazily; the receivers reset it to null when it empties, so every
     * reader checks for null.
     */
    private void markPending(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // False for a null key or when nothing is pending.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /* **********************************************************
     * AudioCacheService Lifecycle
     * **********************************************************
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns an AudioServiceBinder that wraps this service.
        return new AudioServiceBinder<>(this);
    }

    /**
     * Must finish before any other call, since the broadcast manager, the notification manager,
     * the map's listener and all four receivers are set up here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets up CachePreferences, which startDownload and deleteDownload need for
        // isCacheAvailable.
        CachePreferences.init(this);

        // get the manager for showing the progress notification
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // on 26 or higher add a downloads channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration; it is created only on Android 8 and later.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // static sharable empty cache
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer already made a map, so this replaces only a null map or the
            // shared EMPTY map, which must not get this service's listener.
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this listener, map status changes would send no broadcasts and would never mark
        // the cache as changed.
        cacheMap.statusListener = statusListener;

        if(downloaderReceiver == null) {
            // Takes the five FileDownloader results that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                // register the receiver and its intent filters
                broadcastManager.registerReceiver(
                downloaderReceiver,
                        filter);
            }
        }

        if(saverReceiver == null) {
            // Takes the three saver results, and resets savingFile so no stale save blocks the
            // first one.
            IntentFilter filter = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                // register the receiver and its intent filters
                broadcastManager.registerReceiver(
                saverReceiver,
                        filter);
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            // Takes the four loader results, and resets loadingFile the same way.
            IntentFilter filter = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                // register the receiver and its intent filters
                broadcastManager.registerReceiver(
                loaderReceiver,
                        filter);
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            // Takes the three updater results for downloads of other cache files.
            IntentFilter filter = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                // register the receiver and its intent filters
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        filter);
            }
        }

    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing extra is done when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START and SET_ITEM only make sure the service is
        // running.
        String action = intent.getAction();
        if(action.equals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.START")) {
            // nothing to do, the service is running now
        } else if(action.equals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
            // With no filename extra, SAVE_CACHE and LOAD_CACHE fall back to the current file.
            if((key == null || key.length() == 0 ) && (currentFile != null) && (currentFile.length() > 0)) {
                key = currentFile;
            }

            // make sure any changes are saved
            if (!intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()){
                // Without ONLY_IF_CHANGED the save always runs; with it, only after a change newer
                // than the last save.
                saveFile(key);
            }
        } else if(action.equals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FILENAME");
            if((key == null || key.length() == 0 ) && (currentFile != null) && (currentFile.length() > 0)) {
                key = currentFile;
            }

            // reload the cache
            loadFile(key);
        } else if(action.equals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if(action.equals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent  = intent.getParcelableExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY_INTENT");
            // Same path as a direct startDownload call, with overwrite and autoplay read from the
            // intent.
            startDownload(key, overWrite, autoplay, autoplayIntent);
        } else if(action.equals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI");
            deleteDownload(key);
        }

        // The service is not recreated after being killed until something starts it again.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no broadcast reaches them while the service is torn
        // down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // backup any unsaved cache objects
        saveIfChanged();

        if(cacheMap != null) {
            // Detaching both listeners stops a map still in the static registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

}
