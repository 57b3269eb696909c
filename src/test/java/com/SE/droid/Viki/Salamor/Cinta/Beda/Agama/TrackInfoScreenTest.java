/*
 * Each test gets both audio screens through screens(). The first screen receives its playlist
 * straight from a bound AudioService, while the second loads it from a JSON file written
 * beforehand, and both are awaited until their list shows three tracks. A loopback HttpServer
 * answers /7.html with a small status page; it counts hits and replies with statusCode, which
 * tests change between requests. MediaMetadataRetriever is faked so that any asset opened by
 * descriptor yields the same artist, album and year. LocalBroadcastManager's cached instance is
 * cleared first.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The "Track info" context entry of both audio screens, on playlists holding a stream served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * Expected dialog texts join lines with the platform separator, so the checks hold on any
     * host.
     */
    private static final String N = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Written on the server thread and read on the test thread, hence atomic; statusCode is
     * volatile for the same reason.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int statusCode = 200;

    @Before
    public void setUp() throws Exception {
        // Clearing the private singleton makes the next getInstance build a new manager for this
        // test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The tracks point at /stream, yet the tests expect hits here, so the status page is
        // requested at /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // Read against the expected dialog text: 3 current and 4 unique listeners, peak 7, max
            // 50, 128 kbps, and the title with its entity decoded to "Song & Co".
            byte[] page = "<html><body>3,1,7,50,4,128,Song &amp; Co</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(statusCode, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Every descriptor-based data source is mapped to the key "asset", so the metadata added
        // below comes back for any asset the screen can open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2024");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Both screens, each showing [its first asset, an asset not in the app, the loopback stream]. */
    private List<Activity> screens() throws Exception {
        // The service is bound first, and the first screen takes its playlist from it directly.
        // That screen is built with buildActivity because Screens.start would bind a new service.
        AudioService service = Screens.bindAudioService();
        service.setPlaylist(tracks("Audio454343", "bell.wav"));
        Activity a43 = Robolectric.buildActivity(Audio454343.class).setup().get();
        // The second screen gets its tracks from the JSON file it is expected to load, written
        // under that name before it starts.
        new Playlist.PlaylistLoader(tracks("Audio454368", "drum.wav"))
                .write(RuntimeEnvironment.getApplication(), "Audio454368_playlist.json");
        Activity a68 = Screens.start(Audio454368.class).get();
        // Services the screens started run only when delivered here, and only then are the lists
        // awaited.
        Screens.runStartedServices();
        for (final Activity screen : Arrays.asList(a43, a68)) {
            RecyclerView list = screen.findViewById(R.id.recycler);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        }
        return Arrays.asList(a43, a68);
    }

    private Playlist tracks(String screen, String asset) {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The path is the screen name, a fixed middle part, and the screen name from index 5 on,
        // so "Audio454343" gives a path ending in 454343. The three tracks are the screen's own
        // asset, an asset absent from the app, and the loopback stream typed live.
        return new Playlist.PlaylistExpander(screen + "/playlist_879737_495624_" + screen.substring(5), "Tracks")
                .addTracks(new String[] {asset, "missing.wav", stream}, new String[] {"Tone", "Lost", "Live"},
                        new String[] {"About tone", "About lost", "About live"},
                        new String[] {"asset", "asset", "live"}).build();
    }

    /**
     * Polls every 5 ms, draining the main thread each time, and fails after 10 seconds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            Screens.idle();
        }
    }

    /**
     * Picks "Track info" for the track at index and returns the info dialog once it shows. Robolectric's
     * removeDialog only forgets a dialog and its showDialog prepares only new ones, so dialog 2 is
     * forgotten first and the closed progress dialog is seen as forgotten.
     */
    private static Dialog trackInfo(Activity screen, int index) throws Exception {
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        // The item id carries the track index, and group 6 marks the pick as Track info for the
        // screen's context handler.
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        // A progress dialog shows while the info is gathered. Waiting for the latest dialog to be
        // a showing, non-progress one skips past it, and by then progress dialog 3 must be gone.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text, so tests can check that a line was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void assetTrackShowsItsTitleArtistAlbumAndYear() throws Exception {
        for (Activity screen : screens()) {
            Dialog dialog = trackInfo(screen, 0);
            assertEquals("Tone", text(dialog, R.id.title_text));
            assertEquals("Ann", text(dialog, R.id.artist_text));
            assertEquals("Tones", text(dialog, R.id.album_text));
            assertEquals("2024", text(dialog, R.id.year_text));
            assertEquals("About tone", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsServerStatusAndDoesNotAskAFailedAddressAgain() throws Exception {
        for (Activity screen : screens()) {
            // statusCode and hits are reset for each screen because both screens share the one
            // server.
            statusCode = 200;
            hits.set(0);
            Dialog dialog = trackInfo(screen, 2);
            // The status page's title appears after a blank line below the track title.
            assertEquals("Live" + N + N + "Song & Co", text(dialog, R.id.title_text));
            assertEquals("Status: online" + N + "Listeners: 3 (4 unique)" + N + "Peak listeners: 7" + N
                    + "Max listeners: 50" + N + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            // After a 404 only the title is shown, and hits stays at 2 over two more picks. The
            // first 404 pick makes the second request; the next pick makes none, because the
            // failed address is not asked again.
            statusCode = 404;
            for (int round = 0; round < 2; round++) {
                dialog = trackInfo(screen, 2);
                assertEquals("Live", text(dialog, R.id.title_text));
                assertEquals("", text(dialog, R.id.shoutcast_text));
                assertEquals(2, hits.get());
            }
        }
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsItsTitle() throws Exception {
        for (Activity screen : screens()) {
            // missing.wav cannot be opened, so no metadata fills the artist, yet the title and
            // description still come from the playlist.
            Dialog dialog = trackInfo(screen, 1);
            assertEquals("Lost", text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.artist_text));
            assertEquals("About lost", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void progressWithNothingPendingClosesWithToast() throws Exception {
        for (Activity screen : screens()) {
            ShadowToast.reset();
            // Showing the progress dialog with nothing pending must dismiss it and raise the
            // unable-to-get toast. ShadowToast was reset just before, so the toast belongs to this
            // screen.
            screen.showDialog(3);
            Screens.idle();
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
