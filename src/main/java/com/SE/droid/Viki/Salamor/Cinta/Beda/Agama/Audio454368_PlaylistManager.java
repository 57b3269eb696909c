package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audio454368_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which is destroyed whenever its queue
     * empties, and stays reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String PREFIX = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID =
            PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            PREFIX + "extra.STATUS";
    private static final String BROADCAST_PACKAGE_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PACKAGE_PREFIX + "ERROR";
    private static final String PREFERENCE_FILE_KEY = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager";
    private static final String STATUS = "STATUS";


    public Audio454368_PlaylistManager() {
        super("Audio454368_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist.
     * If the service is already executing {@link #ACTION_LOAD}, the service will handle the
     * intent in sequence with the previous {@link #ACTION_LOAD} intents.
     *
     * @param context Application context
     * @param filename name of the playlist file
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio454368_PlaylistManager.class);
        // Add the filename to the Intent extras
        intent.putExtra(EXTRA_FILENAME, filename);
        // No maximum cache age: the file is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //
    // Loads a playlist from a file; a file older than maxAge is reported as stale
    //
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel the load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            LoadState state;
            try {
                long currentTime = System.currentTimeMillis();
                loader.read(this, filename);
                // On cancellation this returns null without changing the status, and onHandleIntent
                // then decides what to report; a loader error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Age is measured from the time taken before opening. With the one-day limit,
                    // a file modified 25 hours earlier has an age of 90,000,000 ms, above
                    // 86,400,000, so it is reported STALE and not read.
                    long age = currentTime - loader.lastModified;
                    // A file that is too old, or dated in the future, is stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadState.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(LoadState.FRESH);
                    // Runs before the PLAYLIST_LOADED broadcast, and only for a file that was not
                    // stale.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasError()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch clause must
                // stay ahead of the general one.
                state = LoadState.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                state = LoadState.ERROR_LOADING;
            }
            setStatus(state);
        }
        return playlist;
    }

    /**
     * Gets the load status of the {@link #ACTION_LOAD} action for this context.
     * Also indicates the status of expanding or saving a new playlist.
     * @return a {@link LoadState} that indicates the current load state. If there is
     *          error loading the file, it returns a status with prefix ERROR_.
     */
    static LoadState getStatus(ContextWrapper contextWrapper) {

        // Get a SharedPreferences instance that is internal to this app and specific to
        // this class.
        SharedPreferences shPref = contextWrapper
                .getSharedPreferences(
                        PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        // With no stored value the status is UNKNOWN.
        LoadState status = LoadState.UNKNOWN;
        if (shPref != null && shPref.contains(STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // LoadState constant. Renaming or removing constants therefore breaks reading statuses
            // already written.
            status = LoadState.valueOf(shPref.getString(STATUS, LoadState.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(LoadState.SAVED);
                saved = true;

                // Notify that the playlist was saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                // An IOException leaves saved false, so the error path below reports ERROR_SAVING.
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(LoadState.ERROR_SAVING);
            // Notify that there was an error saving the file
            broadcastError(filename, null);
        }
    }

    /**
     * Status is kept both in the field and in shared preferences, so getStatus can read it from
     * any context. commit blocks until the value is written.
     */
    private void setStatus(LoadState newStatus) {
        status = newStatus;
        // Get a SharedPreferences instance...
        SharedPreferences shPref = getSharedPreferences(
                PREFERENCE_FILE_KEY, MODE_PRIVATE);
        if (shPref != null) {
            // ... and use a SharedPreferences.Editor to update it
            SharedPreferences.Editor editor = shPref.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus with the error
     * state before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     * @return A playlist or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates if the stored status for this context is {@link LoadState#EXPANDING}.
     * @param contextWrapper the context of the application
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadState.EXPANDING;
    }

    /**
     * Indicates if a playlist is being loaded or expanded.
     * @param contextWrapper the context of the application
     * @return true if the stored status is {@link LoadState#LOADING} or
     *         {@link LoadState#EXPANDING}
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during an expansion.
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    /**
     * Indicates if a playlist is being saved or expanded.
     * @param contextWrapper the context of the application
     * @return true if the stored status is {@link LoadState#SAVING} or
     *         {@link LoadState#EXPANDING}
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while the status is SAVING, so a write in progress is not
        // cancelled; loads and expansions are.
        if (status != LoadState.SAVING && loader != null && (loader.isRunning() || loader
                .isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day. createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadState.ERROR_LOADING);
                    // Notify that there was an error loading the file
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked before the null test because a cancelled load also returns null.
                    // This order reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        // Notify that the loading was cancelled
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        // Notify that the playlist was not loaded
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);

                    } else /* not null */ {
                        // Tell any receivers that the playlist is ready
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers calling getCurrentPlaylist get the
                        // playlist named in the broadcast.
                        Audio454368_PlaylistManager.currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                boolean saveAfter = false;
                String filename = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expansion needs a playlist already set by a load or by setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(LoadState.ERROR_EXPANDING);
                    // Notify that there was an error expanding the playlist
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    // 0 is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        // Notify that the expanding was cancelled
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist
                                    .title);
                            if (expander != null) {
                                String[] localFiles = resources.getStringArray(filesArrayId);
                                String[] localTitles = resources.getStringArray(titlesArrayId);

                                String[] localDescriptions = resources.getStringArray
                                        (descriptionsArrayId);

                                String[] localTrackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.copyright = currentPlaylist.copyright;
                                playlist = expander.addTracks(localFiles, localTitles, localDescriptions,
                                        localTrackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        // Notify that the expanding was cancelled
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(LoadState.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Tell any receivers that the playlist is expanded
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Qualified with the class name because the local variable currentPlaylist
                        // shadows the static field in this branch.
                        Audio454368_PlaylistManager.currentPlaylist = playlist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                        // Saving starts only after the expanded broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            this.savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        // Notify that there was an error expanding the playlist
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(LoadState.SAVING);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
        // one at a time on a worker thread. A queued cancel would only be seen after the current
        // load or expansion had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never reset in this class. Later load and expand intents handled by
            // this instance therefore report as cancelled until the service is destroyed and
            // recreated.
            cancelled = true;
            if (loader != null) {
                // Finish loading loop
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent matches none of its
        // actions and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
