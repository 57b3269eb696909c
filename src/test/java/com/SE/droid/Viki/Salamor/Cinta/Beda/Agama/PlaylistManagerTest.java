/*
 * Runs the same save, load, expand and cancel sequence against three playlist manager services,
 * each with accessors for its own current playlist. Each job is started through the application
 * and run by Screens.runStartedServices. Results come back as local broadcasts named with the
 * screen's prefix, and one receiver collects them in order. await takes the oldest broadcast and
 * requires it to be the expected one. The final isEmpty check means every job must emit exactly
 * the broadcasts asserted. The stored load state is read from shared preferences named after the
 * prefix.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names use one prefix for all managers, while actions and broadcasts carry the screen
     * name, as in PKG + "Audio454368.PlaylistManager.action.LOAD".
     */
    private static final String PKG = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // Clears the broadcast manager singleton so receivers from earlier tests do not collect
        // these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void audio454343ManagerLoadsExpandsSavesAndCancels() throws Exception {
        runJobs(Audio454343_PlaylistManager.class, "Audio454343",
                Audio454343_PlaylistManager::getLoadedPlaylist, Audio454343_PlaylistManager::setLoadedPlaylist);
    }

    @Test
    public void audio454367ManagerLoadsExpandsSavesAndCancels() throws Exception {
        runJobs(Audio454367_PlaylistManager.class, "Audio454367",
                Audio454367_PlaylistManager::getCurrentPlaylist, Audio454367_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void audio454368ManagerLoadsExpandsSavesAndCancels() throws Exception {
        runJobs(Audio454368_PlaylistManager.class, "Audio454368",
                Audio454368_PlaylistManager::getCurrentPlaylist, Audio454368_PlaylistManager::setCurrentPlaylist);
    }

    private void runJobs(Class<? extends Service> manager, String screen, Supplier<Playlist> current,
                         Consumer<Playlist> setCurrent) throws Exception {
        String prefix = PKG + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Every manager is fed the same Audio454343 resource arrays; only the playlist ids differ
        // by screen.
        Playlist saved = new Playlist.PlaylistExpander(screen + "/list", "Title").addTracks(app,
                R.array.Audio454343_track_files, R.array.Audio454343_track_titles,
                R.array.Audio454343_track_descriptions, R.array.Audio454343_track_types).build();
        setCurrent.accept(saved);
        // SAVE writes the current playlist to the named file and records SAVED in preferences.
        run(intent(manager, prefix, "SAVE", "f.json"));
        assertEquals("f.json", await(prefix, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadState.SAVED, status(prefix));

        setCurrent.accept(null);
        // Even with MAX_AGE_MILLISECS set to 0, a file just written loads as FRESH and replaces
        // the null current playlist with one that matches the saved one.
        run(intent(manager, prefix, "LOAD", "f.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(screen + "/list", await(prefix, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadState.FRESH, status(prefix));
        assertTrue(saved.matches(current.get()));

        // Dating the file two days back (2 × 86,400,000 ms) makes a load without a max age report
        // STALE; a missing file reports NOT_FOUND.
        assertTrue(app.getFileStreamPath("f.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(intent(manager, prefix, "LOAD", "f.json"));
        assertEquals("STALE", await(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        run(intent(manager, prefix, "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", await(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist placeholder = new Playlist.PlaylistExpander(screen + "/new", "Title").build();
        setCurrent.accept(placeholder);
        // The bound player holds the same placeholder, and after expanding both it and the current
        // playlist are expected to show the 3 tracks.
        AudioService player = Screens.bindAudioService();
        player.setPlaylist(placeholder);
        Intent expand = intent(manager, prefix, "EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio454343_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio454343_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio454343_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio454343_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, the manager must emit PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, in that order.
        run(expand);
        assertEquals(screen + "/new", await(prefix, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, current.get().size());
        assertEquals(3, player.getPlaylist().size());
        assertEquals("e.json", await(prefix, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("e.json").exists());

        setCurrent.accept(null);
        // Expanding with no current playlist and no resource ids fails with ERROR_EXPANDING.
        run(intent(manager, prefix, "EXPAND", "e.json"));
        assertEquals("ERROR_EXPANDING", await(prefix, "ERROR").getStringExtra(EXTRA + "STATUS"));

        // A separately built instance receives CANCEL (start id 1) before LOAD (start id 2). The
        // load then reports CANCELLED_LOADING instead of a result.
        Service service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(intent(manager, prefix, "CANCEL", null), 0, 1);
        service.onStartCommand(intent(manager, prefix, "LOAD", "f.json"), 0, 2);
        assertEquals("CANCELLED_LOADING", await(prefix, "ERROR").getStringExtra(EXTRA + "STATUS"));
        // await has consumed every expected broadcast, so any extra one fails the test here.
        assertTrue(received.isEmpty());
    }

    private Intent intent(Class<? extends Service> manager, String prefix, String action, String file) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // CANCEL needs no file, so intent is called with null and no FILENAME extra is added.
        return (file == null) ? intent : intent.putExtra(EXTRA + "FILENAME", file);
    }

    private void run(Intent intent) throws Exception {
        app.startService(intent);
        Screens.runStartedServices();
    }

    private LoadState status(String prefix) {
        // The preference file name is the prefix without its trailing dot, such as PKG +
        // "Audio454343.PlaylistManager". A missing STATUS makes valueOf throw.
        return LoadState.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private Intent await(String prefix, String broadcast) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, idling the main looper each time so broadcasts sent
        // from worker threads get delivered.
        for (int i = 0; i < 1000; i++) {
            Screens.idle();
            if (!received.isEmpty()) {
                Intent intent = received.remove(0);
                assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
                return intent;
            }
            Thread.sleep(10);
        }
        fail("no " + broadcast);
        return null;
    }
}
