/*
 * Runs the file downloader against a local HTTP server that serves a song of just over 5 MiB, an
 * HTML page for other paths and a 404 for missing.mp3, and records every downloader broadcast.
 * download() builds the request with an audio Accept header and text/html as a refused type, calls
 * onHandleIntent on the test thread, and returns the action names after their last dot. The tests
 * cover progress steps, saving into a folder, cancels matched by timestamp and three error cases.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 5,242,880 plus 1,000 gives 5,243,880 bytes, so 2 MiB progress steps give two full steps and
     * a last partial one.
     */
    private static final byte[] SONG = new byte[5 * 1024 * 1024 + 1000];

    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private String base;
    private volatile String accept;
    private File target;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (int i = 0; i < SONG.length; i++) {
            // A repeating pattern rather than zeros, so a misplaced chunk would show in the byte
            // comparison.
            SONG[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the last request's Accept header for the test to check.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // /song.mp3 gets audio; any other path gets the HTML page, and /missing.mp3 gets it
            // with status 404.
            byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> download(String from) {
        heard.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, from)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html")));
        // onHandleIntent runs directly, so the whole download finishes before download() goes on.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        Screens.idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : heard) {
            // Keeps only the text after the last dot, such as DOWNLOADED.
            actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsWithProgressInBufferSizedSteps() throws Exception {
        List<String> actions = download(base + "/song.mp3");

        // Exactly one start, three progress reports and one finish.
        assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, PROGRESS, DOWNLOADED]", actions.toString());
        assertEquals("audio/*", accept);
        assertArrayEquals(SONG, Files.readAllBytes(target.toPath()));
        long step = 2 * 1024 * 1024;
        long last = 0;
        for (Intent progress : heard.subList(1, 4)) {
            assertEquals(SONG.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
            long bytes = progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
            // Each report adds at least 2 MiB except the last, which reaches the full length.
            assertTrue(bytes - last >= step || bytes == SONG.length);
            last = bytes;
        }
        assertEquals(SONG.length, last);
        assertEquals(target.getPath(), heard.get(4).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void downloadIntoFolderIsNamedAfterAddress() throws Exception {
        // The target is an existing folder, so the file inside takes its name from the address's
        // last segment.
        target = new File(target.getParentFile(), "inbox");
        assertTrue(target.mkdirs());

        // download() returns one name per broadcast heard, so heard.size() - 1 indexes the last
        // name.
        assertEquals("DOWNLOADED", download(base + "/song.mp3").get(heard.size() - 1));
        assertArrayEquals(SONG, Files.readAllBytes(new File(target, "song.mp3").toPath()));
    }

    @Test
    public void cancelWithoutAddressSkipsOlderRequestAndNeedsNoExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/song.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onHandleIntent(intent);
        Screens.idle();
        heard.clear();

        // A cancel stamped 1000, older than the download's 2000, is skipped: nothing is broadcast.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L), 0, 1);
        Screens.idle();
        assertTrue(heard.isEmpty());

        // A cancel with no timestamp or address is acted on, and the CANCELLED broadcast carries
        // the address of the earlier request.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        Screens.idle();
        assertEquals(FileDownloader.BROADCAST_CANCELLED, heard.get(0).getAction());
        assertEquals(base + "/song.mp3", heard.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void refusedTypeMissingFileOrBadAddressReportError() {
        // A reply refused by its HTML type, a 404, and a string that is not an address at all.
        for (String from : new String[] {base + "/page.html", base + "/missing.mp3", "not an address"}) {
            List<String> actions = download(from);

            assertEquals(from, "ERROR", actions.get(actions.size() - 1));
            assertFalse(from, actions.contains("DOWNLOADED"));
            assertNotNull(from, heard.get(heard.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            assertFalse(from, target.exists());
            // Neither the target nor its .part file may be left behind.
            assertFalse(from, new File(target.getPath() + ".part").exists());
        }
    }
}
