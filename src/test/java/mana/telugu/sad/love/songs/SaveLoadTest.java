/*
 * Robolectric tests of how the audio cache service writes its per-URL map (file path,
 * availability, status) to app-private files and reads it back, driven by SAVE_CACHE and
 * LOAD_CACHE intents sent through a shared host. Each test starts a service and fills it with two
 * items. It then triggers a save or load and waits for a broadcast, the loadedFile field or the
 * file itself before checking the map. SAVED and LOADED broadcasts carry the filename extra, and a
 * failed load is reported with ERROR.
 */
package mana.telugu.sad.love.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    /**
     * Name that the SAVED and LOADED broadcasts report when the filename extra is absent, empty or
     * null, as the first two tests show.
     */
    private static final String DEFAULT_FILE = "mana.telugu.sad.love.songs_cache.dat";
    private final Host host = new Host();

    /**
     * Appends the action suffix to the shared prefix; a null or empty filename is still put as the
     * extra.
     */
    private Intent action(String action, String filename) {
        return new Intent("mana.telugu.sad.love.songs.AudioCache.action." + action)
                .putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
    }

    /**
     * Item 1 is available and DOWNLOADED, so it counts as cached; item 2 has no availability set
     * and is ERROR, so it is the uncached case.
     */
    private void holdTwoItems(AudioCacheService service) {
        service.setFilePath("http://a/1.mp3", "/cache/1");
        service.setAvailable("http://a/1.mp3", true);
        service.setStatus("http://a/1.mp3", CacheStatus.DOWNLOADED);
        service.setFilePath("http://a/2.mp3", "/cache/2");
        service.setStatus("http://a/2.mp3", CacheStatus.ERROR);
    }

    /**
     * Load completion is detected by the service's loadedFile field matching the requested name,
     * not by a broadcast.
     */
    private AudioCacheService loaded(String filename) throws Exception {
        AudioCacheService service = host.start("START");
        host.send(service, action("LOAD_CACHE", filename));
        host.await(() -> filename.equals(service.loadedFile));
        return service;
    }

    @Test
    public void saveCacheWithNoFilenameWritesTheDefaultFile() throws Exception {
        AudioCacheService service = host.start("START");
        holdTwoItems(service);

        host.send(service, new Intent("mana.telugu.sad.love.songs.AudioCache.action.SAVE_CACHE"));

        Intent saved = host.awaitBroadcast("SAVED");
        assertEquals(DEFAULT_FILE, saved.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath(DEFAULT_FILE).length() > 0);
        // Once SAVED arrives, the service no longer records a file as being saved.
        assertEquals("", service.savingFile);
    }

    @Test
    public void loadCacheGivesANewServiceTheSavedItems() throws Exception {
        AudioCacheService first = host.start("START");
        holdTwoItems(first);
        host.send(first, action("SAVE_CACHE", ""));
        host.awaitBroadcast("SAVED");

        AudioCacheService service = host.start("START");
        // A null filename falls back to the same default as the empty one used for the save above,
        // so both resolve to DEFAULT_FILE.
        host.send(service, action("LOAD_CACHE", null));

        Intent loaded = host.awaitBroadcast("LOADED");
        assertEquals(DEFAULT_FILE, loaded.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME"));
        assertEquals("/cache/1", service.getFilePath("http://a/1.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus("http://a/1.mp3"));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals("/cache/2", service.getFilePath("http://a/2.mp3"));
        assertEquals(CacheStatus.ERROR, service.getStatus("http://a/2.mp3"));
        assertFalse(service.isCached("http://a/2.mp3"));
        // The loaded map reports to the service's client listener
        List<CacheStatus> heard = new ArrayList<>();
        service.setListener((url, status) -> heard.add(status));
        // Only the change made after setListener is heard, so the list holds exactly one READY.
        service.setStatus("http://a/2.mp3", CacheStatus.READY);
        assertEquals(List.of(CacheStatus.READY), heard);
    }

    @Test
    public void queueLoadSavesTheLoadedFileBeforeLoadingTheOther() throws Exception {
        AudioCacheService service = loaded("first.dat");
        holdTwoItems(service);

        // The queued load first saves first.dat with its two items, then replaces the map with the
        // contents of other.dat, which lack item 1.
        service.queueLoad("other.dat");

        host.await(() -> "other.dat".equals(service.loadedFile));
        assertEquals("first.dat", host.awaitBroadcast("SAVED")
                .getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME"));
        assertFalse(service.contains("http://a/1.mp3"));
        // Loading first.dat back shows that the save made during the switch wrote the items.
        service.queueLoad("first.dat");
        host.await(() -> "first.dat".equals(service.loadedFile));
        assertEquals("/cache/1", service.getFilePath("http://a/1.mp3"));
    }

    @Test
    public void destroyingTheServiceSavesTheLoadedFile() throws Exception {
        AudioCacheService service = loaded("final.dat");
        holdTwoItems(service);

        // onDestroy is called directly; its save completes later, hence the wait for the file to
        // exist.
        service.onDestroy();

        File file = host.app.getFileStreamPath("final.dat");
        host.await(file::exists);
        // A fresh service loading final.dat sees item 2, so the map was saved when the service was
        // destroyed.
        assertEquals("/cache/2", loaded("final.dat").getFilePath("http://a/2.mp3"));
    }

    @Test
    public void aFileThatCannotBeReadIsAnErrorAndTheOldMapStays() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the text written is not in cache format.
        try (FileOutputStream out = host.app.openFileOutput("garbage.dat", 0)) {
            out.write("garbage, not a cache".getBytes());
        }
        AudioCacheService service = host.start("START");
        holdTwoItems(service);

        host.send(service, action("LOAD_CACHE", "garbage.dat"));

        // The failed load leaves loadedFile empty and keeps the items set before it.
        host.awaitBroadcast("ERROR");
        assertEquals("", service.loadedFile);
        assertEquals("/cache/1", service.getFilePath("http://a/1.mp3"));
    }
}
