/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and keeps the result in
 * the static loadedPlaylist. An expand needs that stored playlist: it rebuilds it with tracks
 * taken from four string-array resources, replaces it, and can then save it. Each step records a
 * LoadState in a volatile field and in SharedPreferences, so other components poll progress with
 * readStatus; cancel requests act in onStartCommand on the main thread by setting flags the worker
 * checks.
 */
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

public class Audio454343_PlaylistManager extends IntentService {
    /**
     * Shared by all service instances and by callers of getLoadedPlaylist and setLoadedPlaylist;
     * only a successful load or expand replaces it here, so a failed request leaves the previous
     * playlist in place.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Names the SharedPreferences file that holds the status, and is the prefix of every action
     * and broadcast name.
     */
    protected static final String PACKAGE_NAME = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager";
    /**
     * Key under which updateStatus stores the LoadState name.
     */
    protected static final String STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    // Extra data
    private static final String EXTRA_PREFIX = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies it into EXTRA_STATUS, so it must be set before each error broadcast.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand by a cancel request, and checked by the load and expand branches
     * after their work.
     */
    private volatile boolean cancelled;

    public Audio454343_PlaylistManager() {
        super("Audio454343_PlaylistManager");
    }

    /**
     * Save the status in SharedPreferences so it can be read with {@link #readStatus(ContextWrapper)}
     * without an Intent. Only the PlaylistManager service instance can update the status.
     */
    private void updateStatus(LoadState status) {
        // The field is set first, so broadcastError, which reads it, sees the new value even if
        // the preferences write does not happen.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() blocks until the write finishes, so a receiver of the next broadcast
                // that calls readStatus sees this status.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a LoadState
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadState readStatus(ContextWrapper contextWrapper) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = LoadState.valueOf(sharedPreferences.getString(STATUS, LoadState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns PACKAGE_NAME plus a trailing dot, the common prefix of every ACTION_ and BROADCAST_
     * constant.
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + '.';
    }

    /**
     * Whether the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadState.EXPANDING;
    }

    /**
     * Whether a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadState status = readStatus(contextWrapper);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    /**
     * Whether the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadState status = readStatus(contextWrapper);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    /**
     * Build an Intent to load a playlist.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // The explicit component sends the intent to this service; the action selects the branch
        // in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio454343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file
        // is accepted; the DAY_IN_MILLIS default applies only to intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every outcome is
        // sent through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status stays LOADING until one of the outcomes below overwrites it.
                updateStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename ends the request with ERROR_LOADING and an error
                // broadcast that has no playlist id.
                if (filename == null || "".equals(filename)) {
                    updateStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns, so a cancel during the read
                // discards any playlist it produced.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Only a non-null, fresh playlist replaces the shared one; loadPlaylist has
                    // already set FRESH.
                    loadedPlaylist = playlist;
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, so receivers can tell STALE,
                    // NOT_FOUND and ERROR_LOADING apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(LoadState.EXPANDING);
                // The expand works on whatever playlist the last load, expand or setLoadedPlaylist
                // left; with none, it fails with ERROR_EXPANDING and a broadcast with no ids.
                Playlist playlist = Audio454343_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Each id defaults to 0 when absent; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException, and callers must
                    // supply all four.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips the resource reads entirely.
                    if (cancelled) {
                        updateStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        updateStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and title; the next lines copy
                            // author, description, info and image URL, and addTracks supplies the
                            // tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        updateStatus(LoadState.EXPANDED);
                        // AudioService is told before the shared field is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getLoadedPlaylist get the expanded version.
                            Audio454343_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    updateStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the shared playlist; with none loaded, savePlaylist reports ERROR_SAVING.
                updateStatus(LoadState.SAVING);
                savePlaylist(Audio454343_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each request; keeping it in the field lets a cancel reach the read in
        // progress.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The reference time is taken before the read, so time spent reading is not added
                // to the file's age.
                final long now = System.currentTimeMillis();
                fileTask.read(this, filename);
                // A cancelled read returns null and leaves the status to the caller; a failed one
                // sets ERROR_LOADING.
                if (fileTask.isCancelled() || fileTask.hasError()) {
                    if (fileTask.hasError())
                        updateStatus(LoadState.ERROR_LOADING);
                } else {
                    // Example: maxAgeMillisecs 86,400,000 and a file last modified 25 hours ago
                    // gives age 90,000,000, so the file is STALE.
                    final long age = now - fileTask.lastModified;
                    // A negative age, meaning a modification time later than now, is also treated
                    // as stale.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        updateStatus(LoadState.STALE);
                        playlist = null;
                    } else {
                        // Only this branch sets FRESH and notifies AudioService; every other path
                        // returns null.
                        playlist = fileTask.getPlaylist(this);
                        updateStatus(LoadState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND; FileNotFoundException is caught before its
                // parent IOException, which covers other read failures.
                updateStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(LoadState.SAVING);
        // The loader wraps the playlist to write and replaces fileTask, so a cancel now reaches
        // the save; onDestroy leaves it alone while the status is SAVING.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.write(this, filename);
            updateStatus(LoadState.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every error broadcast carries the current status; filename and playlist id are added only
     * when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // While SAVING, a pending or running loader is not marked cancelled at shutdown; in any
        // other state it is, and a pending or running expander is always cancelled.
        if (status != LoadState.SAVING
                && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to the superclass below and queued, and
                // onHandleIntent ignores it when its turn comes.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
