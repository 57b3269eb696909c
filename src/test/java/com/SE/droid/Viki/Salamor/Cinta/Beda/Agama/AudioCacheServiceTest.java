/*
 * Drives the audio cache service end to end against a local HTTP server: first and repeated
 * downloads, deletion, saving and reloading the cache file, and cancelling a running download.
 * Robolectric does not run the worker services the cache service starts, so runWorkers takes each
 * started intent off the application and calls onHandleIntent on the test thread. Broadcasts on
 * the cache actions are collected in heard, and actions() strips the shared prefix so assertions
 * compare short names. The hold latch lets a test stall the server's reply.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.";
    /**
     * Prefix of every cache broadcast action listened for; actions() cuts it off.
     */
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * Any bytes do, since the server labels them audio/mpeg; the test compares them byte for byte
     * with the saved file.
     */
    private static final byte[] BODY = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Counts requests reaching the server, so a test can prove a second download was answered from
     * the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released on the first request, letting the cancel test wait until a download is actually
     * under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A count of zero lets the server answer at once; the cancel test swaps in a count of one to
     * keep the reply back until it has cancelled. Volatile because the server thread reads it.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Clears the broadcast manager singleton so receivers from an earlier test do not hear
        // this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registers the cache under the same file name the service is later told to use.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            requested.countDown();
            try {
                // Waits at most ten seconds so a latch left closed cannot hang the suite.
                hold.await(10, SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        // The query string is part of the address, so changing id gives a second, separate cache
        // entry.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/song.mp3?id=7";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        // Added so broadcasts carrying the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
    }

    /** As a playlist screen does once it is bound. */
    private void startCacheService() throws Exception {
        // Only created, not started; setCurrentFile then points it at the cache file, and
        // runWorkers runs whatever loading work that starts.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        runWorkers();
    }

    private Intent request(String action, PendingIntent autoplay) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
    }

    private void download(PendingIntent autoplay) throws Exception {
        // The service saves only changes stamped in a later millisecond than its last save, as a
        // person's second tap would be.
        Thread.sleep(2);
        // startId 1 stands for a first request.
        controller.withIntent(request("DOWNLOAD", autoplay)).startCommand(0, 1);
        runWorkers();
    }

    /** Runs each started worker service's intent on this thread, then delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private void runWorkers() throws Exception {
        Screens.idle();
        Intent intent;
        // The loop ends when no started intent is left, so a worker that starts another service
        // has that one handled in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the intent's component, so any worker the service starts is
            // handled, not one fixed type.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create();
            // Looked up by reflection because the worker's class is only known at run time;
            // setAccessible lets the call reach a non-public method.
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker.get(), intent);
            // Each worker's life cycle ends before the next intent is taken.
            worker.destroy();
            Screens.idle();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction().substring(CACHE.length()));
        }
        return actions;
    }

    @Test
    public void downloadPutsFileInCacheMarksItAndAutoplays() throws Exception {
        // A broadcast with a recognisable action; if autoplay fires, it is the first broadcast the
        // shadow records.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        download(autoplay);

        File file = new File(service.getFilePath(url));
        // The file must land directly in the cache directory that CachePreferences reports.
        assertEquals(CachePreferences.getCacheDirectory(), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.status);
        assertTrue(actions().contains("DOWNLOADED"));
        // The DOWNLOADED broadcast must name the saved file's path in TO_PATH.
        assertEquals(file.getPath(), heard.get(actions().indexOf("DOWNLOADED")).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        download(null);
        heard.clear();
        download(null);

        // One server request across two downloads shows the second was served from the cache.
        assertEquals(1, requests.get());
        // Exact order: the cache answers first, then the changed item is saved.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE", "SAVED"), actions());
        // Status falls back to READY after the cached answer, and the service has left the
        // foreground.
        assertEquals(CacheItem.DownloadState.READY, service.getCacheItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        download(null);
        File file = new File(service.getFilePath(url));
        heard.clear();
        // Runs async tasks inline so the deletion finishes before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // startId 2 follows the download's 1.
        controller.withIntent(request("DELETE", null)).startCommand(0, 2);
        Screens.idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(Collections.singletonList("DELETED"), actions());
        assertEquals(url, heard.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cacheIsSavedAndLoadsBackInNewService() throws Exception {
        download(null);
        String first = url;
        String path = service.getFilePath(first);
        // Traced: the first address is downloaded, then requested again and served from the cache,
        // then the id=8 address is downloaded, giving two entries to save.
        download(null);
        url = first.replace("id=7", "id=8");
        heard.clear();
        download(null);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(actions().contains("SAVED"));
        // Destroying the service and running its workers lets it finish writing the cache file
        // before a new instance reads it.
        controller.destroy();
        runWorkers();
        // Registered again, as setUp did, for the fresh service.
        AudioCacheService.registerCache("audio_cache.dat", null);
        heard.clear();

        startCacheService();

        // The new service reports LOADED and knows both entries, the first one at its old path.
        assertEquals(Collections.singletonList("LOADED"), actions());
        assertTrue(service.isCached(first));
        assertEquals(path, service.getFilePath(first));
        assertTrue(service.isCached(url));
    }

    @Test
    public void cancelEndsRunningDownloadAsCancelled() throws Exception {
        // Holds the server's reply so the download is still running when the cancel arrives.
        hold = new CountDownLatch(1);
        controller.withIntent(request("DOWNLOAD", null)).startCommand(0, 1);
        // The downloader is built from the intent the cache service started and given a real
        // startCommand, so its request goes out while this thread waits on requested.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(requested.await(10, SECONDS));

        service.cancelDownload(url);
        // cancelDownload starts the downloader again with a cancel intent; delivering it while the
        // reply is held makes the cancel land mid-download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        hold.countDown();
        // Drains the downloader's own looper so its remaining work finishes before the results are
        // checked.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        runWorkers();

        // A cancelled download leaves status CANCELLED, no cache entry and no file.
        assertEquals(CacheItem.DownloadState.CANCELLED, service.getCacheItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }
}
