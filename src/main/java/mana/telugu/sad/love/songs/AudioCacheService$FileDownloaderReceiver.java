/*
 * Mirrors the downloader service's broadcasts into the entries of the owning AudioCacheService's
 * cache map. Each action is applied only when the FROM_URI extra is non-empty and already a key in
 * service.cache, so downloads for URLs outside the cache change nothing. DOWNLOADING sets the
 * entry's status; DOWNLOADED also marks it available. Both are re-broadcast under the AudioCache
 * actions with the target path. CANCELLED only sets the status, and ERROR sets the status and then
 * sends either a file error carrying the message extra or a plain error.
 */
package mana.telugu.sad.love.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Owning service; every branch reads and updates its cache field.
     */
    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String url, filename, message;

        // Download in progress
        if("mana.telugu.sad.love.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            url = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");

            // Downloading a file that is not part of cache, so ignore
            if(url == null || url.length() <= 0 || !service.cache.contains(url)) {
                // Not our business
            } else {
                filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.TO_PATH");
                // Status moves from QUEUED, set by startDownload, to DOWNLOADING; from then on
                // cancelDownload will send a cancel for this url.
                service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(url, filename);
            }
        } // ACTION_BROADCAST_DOWNLOADING

        // Download just finished
        if("mana.telugu.sad.love.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // Get the status details
            url = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");

            // Downloaded a file that is not part of cache, so ignore
            if(url == null || url.length() <= 0 || !service.cache.contains(url)) {
                // Not our business
            } else {
                filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.TO_PATH");
                // Mark the item as available and downloaded
                service.cache.setAvailable(url, true);
                service.cache.setStatus(url, CacheStatus.DOWNLOADED);
                // AUTOPLAY defaults to false when the downloader left it out, and is passed
                // unchanged on the outgoing DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY",
                        false);
                service.broadcastDownloaded(url, filename, autoplay);
            }
        } // ACTION_BROADCAST_DOWNLOADED

        // Cancelled
        else if("mana.telugu.sad.love.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
            url = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");

            if(url == null || url.length() <= 0 || !service.cache.contains(url)) {
                // Not our business
            } else {
                // Only the status changes; the entry's availability and stored file path stay as
                // they were.
                service.cache.setStatus(url, CacheStatus.CANCELLED);
            }
        } // ACTION_BROADCAST_CANCELLED

        // Error
        else if("mana.telugu.sad.love.songs.FileDownloader.broadcast.ERROR".equals(action)) {
            url = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");

            if(url == null || url.length() <= 0 || !service.cache.contains(url)) {
                // Not our business
            } else {
                // The entry is marked ERROR before any broadcast, so a listener reacting to the
                // broadcast already sees the new status.
                service.cache.setStatus(url, CacheStatus.ERROR);
                message = intent.getStringExtra("mana.telugu.sad.love.songs.extra.ERROR_MESSAGE");
                // An empty message counts as none, e.g. "" falls through to broadcastError, whose
                // ERROR carries an empty FILE extra and no message.
                if(message != null && message.length() > 0) {
                    service.broadcastFileError(message);
                } else {
                    service.broadcastError();
                }
            }
        } // ACTION_BROADCAST_ERROR
    } // onReceive()

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
} // FileDownloaderReceiver
