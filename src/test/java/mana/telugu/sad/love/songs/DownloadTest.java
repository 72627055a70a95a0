/*
 * Serves files from a local HttpServer and drives the service's DOWNLOAD action end to end. setUp
 * registers four paths: two small audio files, an HTML page, and a slow chunked stream. The
 * listener records each status change relative to base, such as "/a.mp3 QUEUED". The tests check
 * the order of status changes, the stored bytes and AUTOPLAY, the ALREADY_IN_CACHE answer for a
 * URL that is already cached, the ERROR outcome for an HTML page and for a missing path, and
 * cancelling a running fetch.
 */
package mana.telugu.sad.love.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    /**
     * Sends a fixed body with its exact Content-Length and closes the exchange.
     */
    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", "first song".getBytes());
        serve("/b.mp3", "audio/mpeg", "second song".getBytes());
        // The charset parameter checks that only the media type decides the match; the test
        // expects this page to end as ERROR.
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        // Sends a chunk every 20 ms for four seconds at most, or until the client goes
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 selects chunked encoding, so the response has no known size. The loop
            // runs up to 200 × 20 ms = 4 s and sends 200 KB.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A null executor makes the server handle requests on its own dispatch thread, one at a
        // time.
        server.setExecutor(null);
        server.start();
        // Depends on the port the server was given.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = host.start("START");
        // Strips base so the recorded strings do not depend on the port.
        service.setListener((url, status) -> heard.add(url.substring(base.length()) + " " + status));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(String path, boolean autoplay) {
        // AUTOPLAY is passed so the test can check that it comes back on DOWNLOADED.
        host.send(service, new Intent("mana.telugu.sad.love.songs.AudioCache.action.DOWNLOAD")
                .putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", base + path)
                .putExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", autoplay));
    }

    @Test
    public void downloadStoresEachServedFileAndACachedOneIsNotFetchedAgain() throws Exception {
        download("/a.mp3", true);
        download("/b.mp3", false);

        host.await(() -> host.broadcasts("DOWNLOADED").size() == 2);
        // Both URLs are QUEUED before either starts, and the fetches run one at a time in sending
        // order.
        assertEquals(List.of("/a.mp3 QUEUED", "/b.mp3 QUEUED", "/a.mp3 DOWNLOADING", "/a.mp3 DOWNLOADED",
                "/b.mp3 DOWNLOADING", "/b.mp3 DOWNLOADED"), heard);
        File a = new File(service.getFilePath(base + "/a.mp3"));
        // The file is stored in the cache directory under its generated name.
        assertEquals(service.getCacheDirectory(), a.getParent());
        assertArrayEquals("first song".getBytes(), Files.readAllBytes(a.toPath()));
        assertArrayEquals("second song".getBytes(),
                Files.readAllBytes(new File(service.getFilePath(base + "/b.mp3")).toPath()));
        assertTrue(service.isCached(base + "/a.mp3") && service.isCached(base + "/b.mp3"));
        Intent first = host.broadcasts("DOWNLOADED").get(0);
        assertEquals(base + "/a.mp3", first.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI"));
        // The AUTOPLAY flag from the first request comes back on its DOWNLOADED broadcast.
        assertTrue(first.getBooleanExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", false));

        // A second request for a cached URL is answered with ALREADY_IN_CACHE carrying the stored
        // path, and the status becomes READY.
        download("/a.mp3", false);

        Intent already = host.awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(a.getPath(), already.getStringExtra("mana.telugu.sad.love.songs.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(base + "/a.mp3"));
    }

    @Test
    public void anHtmlResponseOrAFailedRequestIsAnErrorAndKeepsNoFile() throws Exception {
        download("/page", false);
        // No context matches this path, so the server answers 404 and the download fails.
        download("/missing.mp3", false);

        host.await(() -> host.broadcasts("ERROR").size() == 2);
        for (String url : new String[] {base + "/page", base + "/missing.mp3"}) {
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            // A failed download leaves no file behind and is not counted as cached.
            assertFalse(service.isCached(url) || new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsARunningFetchAndRemovesThePartialFile() throws Exception {
        download("/slow.mp3", false);
        // Waits until the fetch is actually running, so its cancel flag exists when cancelDownload
        // is called.
        host.await(() -> service.getStatus(base + "/slow.mp3") == CacheStatus.DOWNLOADING);

        service.cancelDownload(base + "/slow.mp3");

        host.await(() -> service.getStatus(base + "/slow.mp3") == CacheStatus.CANCELLED);
        // The partial file is deleted and no DOWNLOADED broadcast is sent.
        assertFalse(new File(service.getFilePath(base + "/slow.mp3")).exists());
        assertTrue(host.broadcasts("DOWNLOADED").isEmpty());
    }
}
