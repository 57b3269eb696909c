/*
 * Checks Playlist's track moves, its JSON save and load through PlaylistLoader, and
 * PlaylistExpander's replacement of a served M3U entry, all under Robolectric. Each test builds
 * its own playlist, either with the list helper or directly with PlaylistExpander, so no playlist
 * state is shared between tests. The loader tests write p.json and bad.json into the app's private
 * files directory. The expander test runs a JDK HttpServer on loopback and stops it in a finally
 * block, so a failed assertion cannot leave it bound.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of size asset tracks named t0.wav, t1.wav and so on. The same array serves
     * as file, title and description, so for size 3 the third track has all three set to "t2.wav".
     * The loader test expects folder "A", the part of "A/list" before the slash.
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("A/list", "List").addTracks(files, files, files, types).build();
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEveryOtherOnce() {
        Playlist playlist = list(6);
        playlist.setCurrentIndex(3);
        // The test expects shuffle to keep index 3 as the starting point: five manual moves must
        // reach the other five indexes once each, the sixth must fail and leave the index
        // unchanged, and five moves back must return to 3.
        playlist.playlistMode = Playlist.Mode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.moveNext(Playlist.MoveType.MANUAL));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        assertFalse(visited.contains(3));
        int last = playlist.getCurrentIndex();
        assertFalse(playlist.moveNext(Playlist.MoveType.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.movePrevious());
        }
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void repeatModeDecidesTheMovesAtTheEnds() {
        Playlist playlist = list(3);
        // On a fresh three-track list the first movePrevious is expected to succeed and land on 0,
        // and a second one to fail at the start.
        assertTrue(playlist.movePrevious());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.movePrevious());
        playlist.setCurrentIndex(2);
        // With the default repeat mode, an automatic move off the last track fails and the index
        // stays at 2.
        assertFalse(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK replays index 2 only for an automatic move; a manual move still fails at the
        // end.
        assertFalse(playlist.moveNext(Playlist.MoveType.MANUAL));

        // ALL_TRACKS wraps both ways: forwards from 2 to 0, then back from 0 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void loaderWritesAndReadsBackAPlaylist() throws Exception {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "Me";
        // Writes into the app's private files directory, which is where both the read below and
        // getFileStreamPath look for p.json.
        new Playlist.PlaylistLoader(playlist).write(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "p.json");
        assertFalse(loader.hasError());
        // lastModified is expected to carry the saved file's own timestamp.
        assertEquals(app.getFileStreamPath("p.json").lastModified(), loader.lastModified);
        Playlist read = loader.getPlaylist(app);
        // Both matches and isSame must hold. Genre stays null because it was never set, and the
        // string type "asset" comes back as TrackType.ASSET.
        assertTrue(read.matches(playlist) && read.isSame(playlist));
        assertEquals("A", read.folder);
        assertEquals("Me", read.author);
        assertNull(read.genre);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(TrackType.ASSET, read.getItem(2).trackType);
    }

    @Test
    public void loaderReportsAMissingFileAndBadContent() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A missing file is expected to throw FileNotFoundException and still leave the loader
        // flagged with an error.
        try {
            loader.read(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasError());
        }
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A new loader keeps the earlier error from carrying over. Unparsable text must set the
        // error without throwing, and getPlaylist then returns null.
        loader = new Playlist.PlaylistLoader();
        loader.read(app, "bad.json");
        assertTrue(loader.hasError());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void expanderReplacesAnM3uEntryByTheTracksItLists() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to form
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body mixes an EXTINF line, a blank line and a comment line, and only one.mp3 and
            // sub/two.mp3 are expected to become tracks, resolved against the list's directory.
            // Any other path gets a 404 with no body, since a length of -1 means none.
            byte[] body = "#EXTM3U\n#EXTINF:3,One\none.mp3\n\n# note\nsub/two.mp3\n".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/dir/list.m3u");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistExpander("B/list", "B").addTracks(
                    new String[] {"a.wav", base + "dir/list.m3u"}, new String[] {"A", "Entry"},
                    new String[] {"", "From server"}, new String[] {"asset", "URL"}).build();
            // The asset plus the two listed tracks gives 3 items. one.mp3 takes the EXTINF title
            // "One", while sub/two.mp3, which has no EXTINF line, keeps the entry's title,
            // description and URL type.
            assertEquals(3, playlist.size());
            assertEquals(base + "dir/one.mp3", playlist.getUrl(1));
            assertEquals("One", playlist.getItem(1).title);
            assertEquals(base + "dir/sub/two.mp3", playlist.getUrl(2));
            assertEquals("Entry", playlist.getItem(2).title);
            assertEquals("From server", playlist.getItem(2).description);
            assertEquals(TrackType.URL, playlist.getItem(2).trackType);

            // When the only entry's list is missing (a 404 here), build is expected to return null
            // rather than an empty playlist.
            assertNull(new Playlist.PlaylistExpander("C/list", "C").addTracks(new String[] {base + "gone.m3u"},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"live"}).build());
        } finally {
            // Stopped with no delay, before the resource checks below, which need no server.
            server.stop(0);
        }
        // isExpandable reads a screen's track-type and track-file arrays. The first screen's
        // tracks are expected to need no expansion and the second screen's to need it.
        assertFalse(Playlist.isExpandable(app, R.array.Audio454343_track_types, R.array.Audio454343_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio454368_track_types, R.array.Audio454368_track_files));
    }
}
