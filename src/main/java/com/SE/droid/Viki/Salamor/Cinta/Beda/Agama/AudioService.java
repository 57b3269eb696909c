package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist handed to it with a MediaPlayer. The screens bind it to read its state and
 * start it with the play, pause, stop, next and previous actions; it reports what happens through
 * local broadcasts. Asset tracks are opened from the app's assets under the playlist's folder,
 * all other tracks from their address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent as the STATE extra and read back with valueOf, so they must stay as
     * they are.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running instance, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * Reset to 0 by the screens whenever they hand over a playlist or act on its current track.
     */
    public int playlistIndex;

    private Playlist playlist;
    /**
     * The track in the player; it can differ from the playlist's current item once the list has
     * been moved or replaced.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    private int playerType;
    /**
     * Set while a play request waits for its playlist from a playlist manager; the list's
     * arrival then starts pendingTrackIndex. A screen handing over its own list clears it.
     */
    private boolean autoAdvance;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if ((playlistId != null) && (loadIntent != null)
                    && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Another list is held: its manager loads this one and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoAdvance = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoAdvance = false;
                    String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                    sendError(getString(R.string.error_playing_track, (title != null) ? title : playlistId));
                }
            } else if ((state == State.Paused) && (playlist != null)
                    && (index == playlist.getCurrentIndex())
                    && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                resume();
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.moveNext(Playlist.MoveType.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.movePrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker thread with a playlist they have just
     * loaded from its file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist managers on their worker thread when a playlist has been expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist fresh) {
        if (fresh == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takePlaylist(fresh);
                }
            }
        });
    }

    /**
     * A list a play request waits for is taken and played at the requested track. A fresh copy
     * of the list being played replaces it, keeping the track in the player and the modes.
     */
    private void takePlaylist(Playlist fresh) {
        if (autoAdvance && (pendingPlaylistId != null) && pendingPlaylistId.equals(fresh.id)) {
            autoAdvance = false;
            playlist = fresh;
            playTrack(pendingTrackIndex);
        } else if ((playlist != null) && (playlist != fresh) && playlist.isSame(fresh)) {
            int index = -1;
            if (currentItem != null) {
                index = fresh.indexOf(currentItem);
                if (index == -1) {
                    index = fresh.indexOfUrl(currentItem.url);
                }
            }
            if (fresh.isValidIndex(index)) {
                fresh.setCurrentIndex(index);
            }
            fresh.repeatMode = playlist.repeatMode;
            fresh.playlistMode = playlist.playlistMode;
            fresh.playerState = state;
            playlist = fresh;
        }
    }

    private void playTrack(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        currentItem = item;
        setState(State.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.url;
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // A pause while preparing leaves the track loaded but not started.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist's repeat and shuffle modes decide what follows; at the end playback stops.
        if ((playlist != null) && playlist.moveNext(Playlist.MoveType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    private void fail() {
        String title = getNowPlayingText();
        stop();
        sendError(getString(R.string.error_playing_track, title));
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else if (player != null) {
            // Still preparing: onPrepared starts it.
            setState(State.Preparing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the track's length in ms, or -1 while no track is loaded
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the playback position in ms, or -1 while no track is loaded
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return ((currentItem.title != null) && (currentItem.title.length() > 0))
                ? currentItem.title : currentItem.url;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track in the player comes from its address rather than from the assets.
     */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", msec);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.Mode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.Mode.SEQUENTIAL;
    }
}
