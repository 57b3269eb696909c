/*
 * Tests the audio service's state broadcasts, how the end of a track advances by repeat mode, and
 * loading a playlist by id through a playlist manager's load intent. setUp reuses the service
 * PlaybackScreenTest prepares in reset, which is given 1000; playToEnd idles the main looper 1100
 * ms, enough for one track to finish. Each state name or error message broadcast goes into events
 * in arrival order.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.";
    private final List<String> events = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        PlaybackScreenTest.reset(1000);
        service = PlaybackScreenTest.service;
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // A broadcast carries either a state name or, for errors, a message, so events
                // mixes both.
                events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service.setPlaylist(list("Audio454343/p", "bell.wav", "chime.wav"));
    }

    /**
     * Titles are the file names after the last slash; addresses starting with http become url
     * tracks, all others asset tracks.
     */
    private static Playlist list(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = files[i].substring(files[i].lastIndexOf('/') + 1);
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        }
        return new Playlist.PlaylistExpander(id, "t").addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Calls onStartCommand directly rather than through a controller; Screens.idle then
        // delivers the broadcasts it caused.
        service.onStartCommand(intent, 0, 1);
        Screens.idle();
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private String playing() {
        return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }

    @Test
    public void broadcastsEachStateByName() {
        send("PLAY", 0);
        send("PAUSE", -1);
        send("PLAY", 0);
        send("STOP", -1);
        // Makes the shadow media player throw on that address, so playing it fails after
        // preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/bad"), new IOException());
        service.setPlaylist(list("x/y", "http://127.0.0.1:9/bad"));
        send("PLAY", 0);
        // Traced: each play gives Preparing then Playing; the failing track gives Preparing, then
        // Stopped, then an error message naming the track by its title bad.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped",
                "Preparing", "Stopped", "Unable to play bad"), events);
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        send("PLAY", 0);
        playToEnd();
        // With the default mode, the end of bell moves on to chime, and the end of chime stops
        // with no current item.
        assertEquals("chime.wav", playing());
        playToEnd();
        assertNull(playing());
        assertEquals("Stopped", events.get(events.size() - 1));

        // ONE_TRACK restarts the same track, broadcasting Preparing and Playing again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        events.clear();
        playToEnd();
        assertEquals("chime.wav", playing());
        assertEquals(Arrays.asList("Preparing", "Playing"), events);

        // ALL_TRACKS wraps from the last track back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals("bell.wav", playing());
    }

    private void playFromList(String id, int index) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYLIST_ID", id);
        // The load intent is a service PendingIntent the playlist manager builds for a named JSON
        // file, so the service can fetch a list it does not yet hold.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio454368_PlaylistManager.createLoadIntent(app, "Audio454368_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        Screens.idle();
    }

    @Test
    public void playWithPlaylistLoadsItThroughItsManager() throws Exception {
        String id = "Audio454368/playlist_879737_495624_454368";
        playFromList(id, 1);
        // Loading runs asynchronously, so the test waits until index 1, Sweep, is playing.
        PlaybackScreenTest.await(() -> "Sweep".equals(playing()));
        assertEquals(id, service.getPlaylist().id);

        // Playing the same id again needs no load: no service is started and index 0, Drum, plays
        // at once.
        playFromList(id, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals("Drum", playing());
    }
}
