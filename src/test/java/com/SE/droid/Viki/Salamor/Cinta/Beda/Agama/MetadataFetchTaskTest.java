/*
 * Runs MetadataFetchTask against a loopback HTTP server whose reply code and body each test sets,
 * then checks either the parsed Response or the reported failure code. fetch calls doInBackground
 * and then onPostExecute on the test thread, so the callback has already fired before any
 * assertion runs. assertFails expects exactly one failure line and the shared Response.empty().
 * The failure codes are -1 for a URL without a usable server, -2 when nothing answers, and -3 for
 * any reply that is not a seven-value status page.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream server's status page: what is read from it, and how each failure is reported. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    /**
     * The server's handler thread writes asked, and the test thread writes statusCode and page;
     * volatile makes each side see the other's writes.
     */
    private volatile int statusCode;
    private volatile String page;
    private volatile String asked;
    private final List<String> failures = new ArrayList<>();
    private Response answer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, and stream() reads that port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(statusCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void fetch(String url) {
        // assertFails runs twice in one test, so this clear makes each check see only the latest
        // failure.
        failures.clear();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Callback() {
            @Override
            public void onResponse(Response response) {
                answer = response;
            }

            @Override
            public void onFailure(String url, int code) {
                failures.add(url + " " + code);
            }
        });
        task.onPostExecute(task.doInBackground(url));
    }

    private void assertFails(String url, int code) {
        fetch(url);
        assertEquals("[" + url + " " + code + "]", failures.toString());
        // On failure the test still expects onResponse to receive the one shared Response.empty()
        // instance.
        assertSame(Response.empty(), answer);
    }

    @Test
    public void readsTheSevenValuesOfTheStatusPage() {
        statusCode = 200;
        // The body is split on commas inside BODY. Padding around a number is ignored, so " 12"
        // reads 12 and "30 " reads 30. Everything after the sixth comma becomes the title, with
        // commas kept and &amp; decoded.
        page = "<HTML><BODY> 12, 1,30 ,100,9,128, Tom &amp; Jerry, live </BODY></HTML>";
        fetch(stream());
        // The task requests /7.html whatever path the stream URL has.
        assertEquals("/7.html", asked);
        assertEquals("[]", failures.toString());
        assertEquals(12, answer.currentListeners);
        assertEquals(1, answer.status);
        assertEquals(30, answer.peakListeners);
        assertEquals(100, answer.maxListeners);
        assertEquals(9, answer.uniqueListeners);
        assertEquals(128, answer.bitrate);
        assertEquals("Tom & Jerry, live", answer.getSongTitle());
    }

    @Test
    public void anAddressWithoutServerFailsWithMinusOne() {
        // Both strings lack a host, so the task never contacts a server.
        assertFails("not an address", -1);
        assertFails("http:///stream", -1);
    }

    @Test
    public void anUnreachableServerFailsWithMinusTwo() {
        String url = stream();
        server.stop(0);
        assertFails(url, -2);
    }

    @Test
    public void anythingButAStatusPageFailsWithMinusThree() {
        statusCode = 404;
        // The page is well formed but sent as 404, and it still fails, so the reply code is
        // checked as well as the body.
        page = "<body>1,1,1,1,1,1,x</body>";
        assertFails(stream(), -3);
        statusCode = 200;
        // A body with no body tags, one with only five numbers before the title, and one with a
        // non-numeric field each fail with -3.
        for (String other : new String[] {"ICY stream", "<body>1,1,1,1,1,x</body>", "<body>1,1,1,one,1,1,x</body>"}) {
            page = other;
            assertFails(stream(), -3);
        }
    }
}
