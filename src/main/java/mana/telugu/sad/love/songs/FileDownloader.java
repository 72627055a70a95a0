/*
 * Runs fetches on the IntentService's single worker thread, one after another in arrival order. A
 * CANCEL intent is taken in onStartCommand on the main thread and flips the AtomicBoolean that the
 * worker registered in running for that URL; the copy loop checks that flag between reads. Every
 * reply carries FROM_URI, and DOWNLOADED also carries TO_PATH and AUTOPLAY.
 */
package mana.telugu.sad.love.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time off the main thread, and reports
 * FileDownloader.broadcast.DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Action CANCEL stops the
 * running fetch of FROM_URI.
 */
public class FileDownloader extends IntentService {

    // Cancel flag of each running fetch, by URL
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled at once, not queued behind the fetch it stops
        if (intent != null && "mana.telugu.sad.love.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A flag exists only while its fetch runs, so a CANCEL for a URL that is still queued
            // or finished finds nothing and is dropped.
            AtomicBoolean cancelled = running.get(intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI"));
            if (cancelled != null) cancelled.set(true);
            // Returning without calling super keeps the CANCEL intent out of the worker queue.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent reply(String event, String url) {
        Intent intent = new Intent("mana.telugu.sad.love.songs.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", url);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");
        String path = intent.getStringExtra("mana.telugu.sad.love.songs.extra.TO_PATH");
        // Built up front so the already-exists path and the success path send the same intent.
        Intent downloaded = reply("DOWNLOADED", url).putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", path)
                .putExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY",
                        intent.getBooleanExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", false));
        File file = new File(path);

        // Without OVERWRITE, an existing file counts as downloaded and no connection is made.
        if (!intent.getBooleanExtra("mana.telugu.sad.love.songs.extra.OVERWRITE", false) && file.exists()) {
            sendBroadcast(downloaded);
            return;
        }

        AtomicBoolean cancelled = new AtomicBoolean();
        // Registered before connecting, so a cancel that arrives during connect is seen at the
        // first loop check.
        running.put(url, cancelled);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("mana.telugu.sad.love.songs.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Integer division keeps only the class: 404 gives 4 and fails, 204 gives 2 and
            // passes.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "mana.telugu.sad.love.songs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" splits to "text/html".
            // Matching is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type " + type + " for " + url);
            }

            // DOWNLOADING is sent only after the status and type checks pass.
            sendBroadcast(reply("DOWNLOADING", url).putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", path));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // A read that is already blocked finishes first, so a cancel takes effect after
                // the next chunk arrives or the stream ends.
                while (!cancelled.get() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // The flag is checked again after the loop, so a cancel that lands on the last read
            // still removes the file.
            if (cancelled.get()) {
                file.delete();
                sendBroadcast(reply("CANCELLED", url));
            } else {
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // The file is removed on any failure, including a file that existed before an
            // OVERWRITE fetch. ERROR_MESSAGE may be null if the exception has no message.
            file.delete();
            sendBroadcast(reply("ERROR", url).putExtra("mana.telugu.sad.love.songs.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Removing the flag stops a later CANCEL for this URL from touching a new fetch of it.
            running.remove(url);
            if (connection != null) connection.disconnect();
        }
    }
}
