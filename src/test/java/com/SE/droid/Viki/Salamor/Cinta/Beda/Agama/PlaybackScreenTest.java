/*
 * Drives the Audio454343 and Audio454368 screens through Robolectric against one shared
 * AudioService. It checks that row clicks, transport buttons, the seek bar, menus and sharing act
 * on that service and show its state. reset gives each test a new broadcast manager, a fixed track
 * length and a freshly saved Audio454368 list, then binds the service kept in the static field.
 * Every user action is followed by run(), which idles the main looper and hands on started service
 * intents, so assertions see the settled state.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * reset writes this to Audio454368_playlist.json, which gives that screen the rows Drum, Sweep
     * and Radio used in the assertions below.
     */
    static final String SAVED_AUDIO454368_PLAYLIST = "{\"id\":\"Audio454368/playlist_879737_495624_454368\",\"folder\":\"Audio454368\","
            + "\"tracks\":[{\"url\":\"drum.wav\",\"title\":\"Drum\",\"type\":\"ASSET\"},"
            + "{\"url\":\"sweep.wav\",\"title\":\"Sweep\",\"type\":\"ASSET\"},"
            + "{\"url\":\"http://127.0.0.1:9/radio\",\"title\":\"Radio\",\"type\":\"LIVE\"}]}";
    /**
     * run() sends every AudioService intent to this one instance, so modes and the current item
     * carry from one screen to the next.
     */
    static AudioService service;

    @Before
    public void setUp() throws Exception {
        // Each track lasting 65000 ms makes the total time read 1:05 and sets the seek bar maximum
        // to 65000.
        reset(65000);
    }

    /** Fresh broadcast manager, tracks of the given length, and the saved list Audio454368 loads. */
    static void reset(final int duration) throws Exception {
        // Clearing the LocalBroadcastManager singleton by reflection drops receivers that earlier
        // tests registered in the same process.
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Every data source reports the given duration, whatever its URL or asset.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        try (OutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("Audio454368_playlist.json", Context.MODE_PRIVATE)) {
            out.write(SAVED_AUDIO454368_PLAYLIST.getBytes("UTF-8"));
        }
        // A current modification time keeps the saved list fresh. PlaylistManagerTest shows that a
        // file two days old is reported as STALE instead.
        RuntimeEnvironment.getApplication().getFileStreamPath("Audio454368_playlist.json")
                .setLastModified(System.currentTimeMillis());
        service = Screens.bindAudioService();
    }

    /** Starts a screen bound to the one service and plays its first row. */
    static <T extends Activity> T open(Class<T> screen) throws Exception {
        T a = Robolectric.buildActivity(screen).setup().get();
        // Rows appear asynchronously, so the code waits until the list has children before
        // clicking row 0.
        await(() -> ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() > 0);
        row(a, 0).performClick();
        run();
        return a;
    }

    /** Delivers started intents: AudioService's to the bound instance, others to new instances. */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        Screens.idle();
        Intent intent;
        // The loop keeps draining until no started service is left, because handling one intent
        // can start another.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // Sending the intent to the bound instance, not a new one, keeps all state in the
                // single service the assertions inspect.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Any other service gets a fresh instance for each intent, created and then
                // started with start id 1.
                Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
            }
            Screens.idle();
        }
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 500 times. Each round advances the main looper by 10 ms, delivers intents
        // and sleeps 5 ms for background threads. The final assertion fails the test on timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            run();
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        run();
    }

    static void menu(Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        run();
    }

    static View row(Activity a, int i) {
        // Works only for rows that are laid out; a position with no view holder makes itemView
        // throw a NullPointerException.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Opens a row's context menu and picks the entry with the given title. */
    static void contextMenu(Activity a, int i, int title) throws Exception {
        // Builds the menu the row would show and matches entries by their localized title.
        ContextMenuBuilder m = new ContextMenuBuilder(a);
        row(a, i).createContextMenu(m);
        for (int k = 0; k < m.size(); k++) {
            MenuItem item = m.getItem(k);
            if (item.getTitle().toString().equals(a.getString(title))) {
                a.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no entry " + a.getString(title));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the service and the screen agree on the title, and that exactly one of pause
     * (while playing) or play (otherwise) is visible.
     */
    private static void assertShowing(Activity a, String title, boolean playing) {
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(playing, service.isPlaying());
        assertEquals(title, text(a, R.id.track_title));
        assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    /**
     * Expects the opened screen to be playing its first row already. The second row is used for
     * seek and pause, next moves on to the third, and two prev presses return to the first.
     */
    private void playAndControl(Activity a, String first, String second, String third) throws Exception {
        assertShowing(a, first, true);
        row(a, 1).performClick();
        run();
        assertShowing(a, second, true);
        assertEquals("1:05", text(a, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());

        // The listener is called as a user drag (fromUser true); 30000 ms must reach the service
        // and show as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(a, R.id.time_current));

        click(a, R.id.pause);
        assertShowing(a, second, false);
        assertTrue(service.isPaused());
        click(a, R.id.play);
        assertShowing(a, second, true);

        click(a, R.id.next);
        assertShowing(a, third, true);
        click(a, R.id.prev);
        click(a, R.id.prev);
        assertShowing(a, first, true);

        // Stop from the options menu is expected to clear the title and show play again.
        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowsPlayAndControlsActOnTheService() throws Exception {
        // Both screens use the one service in turn, so the second call also checks that the
        // service switches to Audio454368's list.
        playAndControl(open(Audio454343.class), "Bell", "Chime", "Live stream");
        playAndControl(open(Audio454368.class), "Drum", "Sweep", "Radio");
    }

    @Test
    public void modesSwitchWithToastAndCarryToTheOtherScreen() throws Exception {
        // Modes live in the service. Opening Audio454368 keeps shuffle and repeat-all, and
        // reopening Audio454343 keeps the single-track repeat and shuffle chosen from the other
        // screen's menu.
        Activity a = open(Audio454343.class);
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // From the starting mode, one tap on the repeat indicator selects single-track repeat.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());

        Activity b = open(Audio454368.class);
        assertEquals("Drum", service.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
        click(b, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // From repeat-all, the repeat indicator turns repeat off, just as the shuffle tap above
        // turned shuffle off.
        click(b, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Mode.SEQUENTIAL, service.getPlaylistMode());
        menu(b, R.id.repeat_mode_single);
        menu(b, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());

        open(Audio454343.class);
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
    }

    private static String shared(Activity a) {
        // Takes the next started activity, which must be a send intent, and returns its text.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheScreensText() throws Exception {
        Activity a = open(Audio454343.class);
        menu(a, R.id.share);
        assertEquals("Listening to Bell", shared(a));
        // The row's context menu shares that row's track and adds its URL for the live row; the
        // options menu shares only the current title.
        contextMenu(a, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream http://127.0.0.1:8000/stream", shared(a));

        Activity b = open(Audio454368.class);
        menu(b, R.id.share);
        assertEquals("Listening to Drum", shared(b));
        contextMenu(b, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio http://127.0.0.1:9/radio", shared(b));
    }
}
