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
 * An IntentService subclass for loading, expanding and saving playlists in
 * the background.
 */
public class Audio454367_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454367.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * One day. It applies only when an intent has no EXTRA_MAX_AGE_MILLIS.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    public static String getActionPrefix() {
        return "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454367.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast names; senders and receivers
     * must use these constants, not retyped strings.
     */
    public static final String EXTRA_FILENAME = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANSION = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile LoadState status = LoadState.UNKNOWN;

    private volatile boolean cancelled;

    // Keep a reference to the current Playlist for AudioService to access
    private static Playlist currentPlaylist;

    // Sends the status broadcasts locally within the app
    private LocalBroadcastManager broadcastManager;

    public Audio454367_PlaylistManager() {
        super("Audio454367_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If still loading, cancel immediately
        if (status != LoadState.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // This is skipped while SAVING, because savePlaylist puts the writer in the same
            // loader field.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel playlist expander if running
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Cancellation flags are set before super.onDestroy() stops the worker.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If flagged for cancellation
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here because IntentService runs queued intents one at a time, so a
            // cancel reaching onHandleIntent would only run after the current load or expand. The
            // flag stays set for the rest of this service instance.
            cancelled = true;

            // If still loading, cancel immediately
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel playlist expander if running
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even if intents are still queued;
            // onDestroy then cancels anything running.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create an intent to load a Playlist in a background thread.
     * <p/>
     * Clients should use this instead of lauching an intent directly.
     *
     * @param context  the context to pass to the intent.
     * @param filename the local filename to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio454367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
        // never reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Indicates if the manager is currently expanding a playlist.
     * <p/>
     * This can also be determined by listening for broadcasts.
     * However, this can be more convenient and reliable in some cases.
     *
     * @param context the context for getting the status.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so it reports the last status written, not whether work
        // is running right now.
        LoadState state = readStatus(context);
        return state == LoadState.EXPANDING;
    }

    /**
     * Indicates if the manager is currently loading a Playlist.
     * <p/>
     * This can also be determined by listening for broadcasts.
     * However, this can be more convenient and reliable in some cases.
     *
     * @param context the context for getting the status.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadState state = readStatus(context);
        return state == LoadState.LOADING || state == LoadState.EXPANDING;
    }

    /**
     * Indicates if the manager is currently saving a Playlist.
     * <p/>
     * This can also be determined by listening for broadcasts.
     * However, this can be more convenient and reliable in some cases.
     *
     * @param context the context for getting the status.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadState state = readStatus(context);
        // EXPANDING counts as saving as well as loading, because an expansion can end with a save.
        return state == LoadState.SAVING || state == LoadState.EXPANDING;
    }

    /**
     * Gets the last known status of the playlist manager.
     */
    static LoadState readStatus(ContextWrapper contextWrapper) {
        LoadState state = LoadState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String stateName = prefs.getString(PREF_STATUS,
                        LoadState.UNKNOWN.name());
                // The value is stored by setStatus as the enum name. Renaming a LoadState constant
                // makes valueOf throw IllegalArgumentException for a value saved earlier.
                state = LoadState.valueOf(stateName);
            }
        }
        return state;
    }

    /**
     * Sets the current Playlist.
     *
     * @param playlist the playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio454367_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Load the playlist from local storage
        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before the read starts, so isLoading is true for the whole
            // read.
            setStatus(LoadState.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                    DEFAULT_MAX_AGE_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Send broadcast indicating status back to UI
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        sendPlaylistLoadedBroadcast(filename, playlist);
                    } else {
                        // EXTRA_STATUS then carries why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                } else {
                    // This replaces any FRESH or STALE status that loadPlaylist set before the
                    // cancel was seen.
                    setStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(LoadState.ERROR_LOADING);
                broadcastError(filename, null);
            }

            // Save playlist to local storage
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(LoadState.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; savePlaylist turns a null playlist or filename
            // into ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);

            // Expand the playlist with the tracks from resource string arrays
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(LoadState.EXPANDING);

            // Get current playlist from the static field rather than the
            // intent.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The default 0 is never a valid resource id, and getStringArray throws
            // Resources.NotFoundException for it, so all four array extras are required.
            final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesArrayId = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsArrayId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesArrayId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist then rejects it and broadcasts
            // ERROR_SAVING after the expansion succeeds.
            final boolean saveAfterExpansion = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

            Playlist expandedPlaylist = null;

            // If flagged for cancellation
            if (cancelled) {
                setStatus(LoadState.CANCELLED_EXPANDING);
                // playlist is non-null here, because a null playlist returned earlier.
                broadcastError(null, playlist.id);
                return;
            }
            // Expand the playlist
            else if (playlist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);
                    if (expander != null) {

                        // Load the specified arrays of strings
                        String[] filesArray = res
                                .getStringArray(filesArrayId);
                        String[] titlesArray = res
                                .getStringArray(titlesArrayId);
                        String[] descriptionsArray = res
                                .getStringArray(descriptionsArrayId);
                        String[] trackTypesArray = res
                                .getStringArray(trackTypesArrayId);

                        expander.author = playlist.author;
                        expander.album = playlist.album;
                        expander.imageUrl = playlist.imageUrl;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander.addTracks(filesArray, titlesArray,
                                descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // If flagged for cancellation
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadState.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            // Send broadcast indicating status back to UI
            else if (expandedPlaylist != null) {
                setStatus(LoadState.EXPANDED);

                // Pass the playlist to the audio service
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // This also makes expandedPlaylist the current playlist, so a later ACTION_SAVE
                // writes the expanded version.
                sendPlaylistExpandedBroadcast(expandedPlaylist);

                if (saveAfterExpansion) {
                    // The save runs after the expanded broadcast, so status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel will be handled in onStartCommand()
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so a slow read does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                // If flagged for cancellation
                if (loader.isCancelled()
                        || loader.hasError()) {
                    // A failed read is ERROR_LOADING; a cancelled one is still LOADING here.
                    if (loader.hasError())
                        setStatus(LoadState.ERROR_LOADING);
                    return null;
                }

                // A playlist older than the maximum age is stale
                final long elapsed = now - loader.lastModified;
                // Example: maxAgeMillis 86,400,000 with lastModified 90,000,000 ms before now
                // gives elapsed 90,000,000, so the playlist is STALE. A negative elapsed (saved
                // time in the future) is also stale. A maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                    setStatus(LoadState.STALE);
                    // playlist is still null here.
                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                setStatus(LoadState.FRESH);

                // Send playlist to service for processing
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            // While saving, the loader field holds the writer, and onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(LoadState.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadState status) {
        // The field is set first because the broadcasts read status.name() from it.
        this.status = status;

        // Save the status in preferences so that UI can display it
        // when not bound to the service or receiving broadcasts
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the status is on disk before the broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void sendPlaylistLoadedBroadcast(String filename,
                                             Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is kept in the static field, only its id goes
            // into the intent
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is kept in the static field, only its id goes
            // into the intent
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first, because this sends the current status field.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
