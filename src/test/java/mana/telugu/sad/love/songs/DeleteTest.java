/*
 * Covers the DELETE action. Each test first makes a cached item: an empty file at the generated
 * path, with the path recorded and the item marked available and DOWNLOADED. It then sends DELETE
 * straight to the service. The tests check the DELETED broadcast and the state that follows, that
 * deleting works with the Offline shadow in force, that deleteCached refuses an item that is not
 * available, and that a path that cannot be deleted is reported as ERROR while the item stays
 * cached.
 */
package mana.telugu.sad.love.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    private final Host host = new Host();
    private final AudioCacheService service = host.start("START");

    /**
     * Builds on-disk and in-map state that agree with each other, which the delete path works
     * from.
     */
    private File cached(String url) throws Exception {
        File file = new File(service.generateFilePath(url));
        // The map only computes the cache path, so the directory is made here.
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.setFilePath(url, file.getPath());
        service.setAvailable(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
        return file;
    }

    private void delete(String url) {
        // Host.send calls onStartCommand directly, so the intent is handled at once.
        host.send(service, new Intent("mana.telugu.sad.love.songs.AudioCache.action.DELETE")
                .putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", url));
    }

    @Test
    public void deleteRemovesTheFileOfThatItemOnly() throws Exception {
        File one = cached("http://a/1.mp3");
        File two = cached("http://a/2.mp3");

        delete("http://a/1.mp3");

        // DELETED reports the URL under FROM_URI and the removed path under TO_PATH.
        Intent deleted = host.awaitBroadcast("DELETED");
        assertEquals("http://a/1.mp3", deleted.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI"));
        assertEquals(one.getPath(), deleted.getStringExtra("mana.telugu.sad.love.songs.extra.TO_PATH"));
        assertFalse(one.exists() || service.isCached("http://a/1.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://a/1.mp3"));
        // The other item's file and cached flag are untouched.
        assertTrue(two.exists() && service.isCached("http://a/2.mp3"));
    }

    /** No network interface is up. */
    @Implements(ConnectivityUtil.class)
    public static class Offline {
        /**
         * Robolectric swaps this in for ConnectivityUtil.isAvailable while the shadow is
         * configured.
         */
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    /**
     * instrumentedPackages lets Robolectric shadow this app class, and Offline makes every network
     * check answer false.
     */
    @Test
    @Config(instrumentedPackages = "mana.telugu.sad.love.songs.ConnectivityUtil", shadows = Offline.class)
    public void deleteNeedsNoNetwork() throws Exception {
        File one = cached("http://a/1.mp3");

        delete("http://a/1.mp3");

        host.awaitBroadcast("DELETED");
        assertFalse(one.exists() || service.isCached("http://a/1.mp3"));
    }

    @Test
    public void aUrlThatIsNotCachedDeletesNothing() throws Exception {
        File one = cached("http://a/1.mp3");
        // The entry and its file stay, but the item no longer counts as cached.
        service.setAvailable("http://a/1.mp3", false);

        // Both a non-available entry and an unknown URL return false, and the file is left alone.
        assertFalse(service.deleteCached("http://a/1.mp3"));
        assertFalse(service.deleteCached("http://a/never.mp3"));
        assertTrue(one.exists());
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedAsAnError() throws Exception {
        // The file is swapped for a directory with a child in it, and File.delete cannot remove a
        // non-empty directory.
        File dir = cached("http://a/1.mp3");
        dir.delete();
        new File(dir, "inside").mkdirs();

        delete("http://a/1.mp3");

        Intent error = host.awaitBroadcast("ERROR");
        // The error names the path under FILE, and the item is still reported as cached.
        assertEquals(dir.getPath(), error.getStringExtra("mana.telugu.sad.love.songs.extra.FILE"));
        assertTrue(service.isCached("http://a/1.mp3"));
    }
}
