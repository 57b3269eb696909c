/*
 * Checks the list screens' rows, and which row is marked current as next and previous are pressed
 * under different repeat settings. Audio454368 takes its rows from a saved playlist file written
 * with a chosen modification time. A recent file is shown, while one two days old makes the screen
 * start an EXPAND job from resources. Rows fill in asynchronously, so tests poll with short sleeps
 * and Screens.idle until rows appear. click and rows look only at the RecyclerView's attached
 * children.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private static final String FILE = "Audio454368_playlist.json";
    private Application app;

    @Before
    public void setUp() {
        // A new broadcast manager per test keeps receivers from earlier screens from reacting.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void audio454343ShowsItsRows() {
        Activity screen = Screens.start(Audio454343.class).get();
        assertEquals("[Bell, Chime, Live stream]", rows(screen).toString());
    }

    @Test
    public void audio454368ShowsItsSavedPlaylistRows() throws Exception {
        saveAudio454368List(System.currentTimeMillis());
        Activity screen = Screens.start(Audio454368.class).get();
        Screens.runStartedServices();
        // Loading runs as a started service, so the test polls up to 1000 times at 10 ms until
        // rows show.
        for (int i = 0; (i < 1000) && rows(screen).isEmpty(); i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertEquals("[Drum, Sweep]", rows(screen).toString());
    }

    @Test
    public void audio454368ExpandsWhenItsSavedPlaylistIsStale() throws Exception {
        // When the saved list is two days old, the screen is expected to start an EXPAND job that
        // carries Audio454368's track arrays.
        saveAudio454368List(System.currentTimeMillis() - 2 * 86400000L);
        Screens.start(Audio454368.class);
        Screens.runStartedServices();
        Intent next = null;
        for (int i = 0; (i < 1000) && (next == null); i++) {
            Thread.sleep(10);
            Screens.idle();
            next = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.action.EXPAND",
                next.getAction());
        assertEquals(R.array.Audio454368_track_files, next.getIntExtra(
                "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILES_RES_ID", 0));
    }

    @Test
    public void nextAndPreviousMoveTheCurrentRowByRepeatMode() throws Exception {
        Activity screen = startBesideOtherList(Audio454343.class);
        // No row is marked at first. The first next marks row 0, and in the starting mode next
        // stops at the last row, 2.
        assertEquals(0, click(screen, R.id.next));
        assertEquals(1, click(screen, R.id.next));
        assertEquals(2, click(screen, R.id.next));
        assertEquals(2, click(screen, R.id.next));
        // After one tap on repeat, next keeps row 2. After a second tap, next wraps from 2 to 0
        // and prev wraps from 0 back to 2. After a third tap, prev stops at row 0 again.
        click(screen, R.id.indicator_repeat);
        assertEquals(2, click(screen, R.id.next));
        click(screen, R.id.indicator_repeat);
        assertEquals(0, click(screen, R.id.next));
        assertEquals(2, click(screen, R.id.prev));
        click(screen, R.id.indicator_repeat);
        assertEquals(1, click(screen, R.id.prev));
        assertEquals(0, click(screen, R.id.prev));
        assertEquals(0, click(screen, R.id.prev));
    }

    @Test
    public void audio454368NextAndPreviousMoveTheCurrentRow() throws Exception {
        saveAudio454368List(System.currentTimeMillis());
        Activity screen = startBesideOtherList(Audio454368.class);
        Screens.runStartedServices();
        for (int i = 0; (i < 1000) && rows(screen).isEmpty(); i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertEquals(0, click(screen, R.id.next));
        assertEquals(1, click(screen, R.id.next));
        // With two rows, next stops at 1; after two repeat taps, next wraps to 0 and prev wraps
        // back to 1.
        assertEquals(1, click(screen, R.id.next));
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        assertEquals(0, click(screen, R.id.next));
        assertEquals(1, click(screen, R.id.prev));
    }

    /** Starts a screen from the notification while the bound service holds another screen's list. */
    private <T extends Activity> Activity startBesideOtherList(Class<T> screen) {
        // The bound service holds a one-track list that is not the screen's own, so the screen
        // starts with the service pointed elsewhere.
        Screens.bindAudioService().setPlaylist(new Playlist.PlaylistExpander("other/list", "Other")
                .addTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"asset"}).build());
        T started = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("fromNotification", true))
                .setup().get();
        Screens.idle();
        return started;
    }

    private void saveAudio454368List(long modified) throws Exception {
        // Writing through PlaylistLoader gives the file the format the screen reads, with the
        // tracks Drum and Sweep.
        new Playlist.PlaylistLoader(list("Audio454368/playlist_879737_495624_454368")).write(app, FILE);
        assertTrue(app.getFileStreamPath(FILE).setLastModified(modified));
    }

    private static Playlist list(String id) {
        return new Playlist.PlaylistExpander(id, "Audio").addTracks(new String[] {"drum.wav", "sweep.wav"},
                new String[] {"Drum", "Sweep"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    /**
     * Returns the adapter position of the activated row, or -1 if no laid-out row is activated,
     * and fails if more than one is activated.
     */
    private static int click(Activity screen, int control) {
        screen.findViewById(control).performClick();
        Screens.idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        int current = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                assertEquals(-1, current);
                current = list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return current;
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
