/*
 * Starts AudioCacheService through Host and checks two things. First, START registers three
 * receivers and binding returns the same service instance. Second, the store calls made on the
 * service read back as expected, an unknown URL gives the empty defaults, and each status change
 * reaches both the client listener and a STATUS_CHANGE broadcast.
 */
package mana.telugu.sad.love.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();

    @Test
    public void startRegistersTheReceiversAndBindingHandsOverTheService() {
        AudioCacheService service = host.start("START");

        // The count is what START leaves registered with the application.
        assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
        ServiceBinder binder = (ServiceBinder) service.onBind(new Intent(host.app, AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void storeCallsGoToTheMapAndEachStatusChangeIsReported() throws Exception {
        AudioCacheService service = ((ServiceBinder) host.start("START")
                .onBind(new Intent(host.app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        // CacheListener has one method, so a lambda serves; it records "url status".
        service.setListener((url, status) -> heard.add(url + " " + status));

        // setFilePath and setAvailable report nothing; only the two status-setting calls below do,
        // which is why two notifications are expected.
        service.setFilePath("http://a/1.mp3", "/cache/1");
        service.setAvailable("http://a/1.mp3", true);
        service.setStatus("http://a/1.mp3", CacheStatus.DOWNLOADED);
        // This URL has no entry yet; the setter creates one.
        service.setProgressStatus("http://a/2.mp3", 40, CacheStatus.DOWNLOADING);

        assertEquals("/cache/1", service.getFilePath("http://a/1.mp3"));
        assertEquals("http://a/1.mp3", service.getFileUrl("/cache/1"));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus("http://a/2.mp3"));
        assertEquals(40, service.getItem("http://a/2.mp3").getProgress());
        assertFalse(service.isCached("http://a/2.mp3"));
        // An unheld URL gives the neutral item, and contains stays false afterwards, showing that
        // getItem did not insert it.
        CacheItem unknown = service.getItem("http://a/3.mp3");
        assertEquals("", unknown.getFilePath());
        assertEquals(CacheStatus.NONE, unknown.getStatus());
        assertFalse(unknown.isAvailable() || service.contains("http://a/3.mp3"));
        assertEquals("", service.getFileUrl("/cache/3"));

        // Broadcasts are recorded through the main looper, so the test waits on them with await.
        host.await(() -> host.broadcasts("STATUS_CHANGE").size() == 2);
        assertEquals(List.of("http://a/1.mp3 DOWNLOADED", "http://a/2.mp3 DOWNLOADING"), heard);
        Intent second = host.broadcasts("STATUS_CHANGE").get(1);
        // The broadcast carries the URL under FILE and the status name under STATUS.
        assertEquals("http://a/2.mp3", second.getStringExtra("mana.telugu.sad.love.songs.extra.FILE"));
        assertEquals("DOWNLOADING", second.getStringExtra("mana.telugu.sad.love.songs.extra.STATUS"));
    }
}
