/*
 * Receives the loader service's broadcasts about a cache file load and applies them to the owning
 * AudioCacheService's shared fields. Each of the three actions is acted on only when the FILENAME
 * extra equals service.loadingFile, so a reply for any other name is dropped. A successful load
 * swaps in the map carried by the intent, records the name as loadedFile, clears a matching
 * pendingFile and re-broadcasts under the AudioCache action. Every handled outcome ends by
 * clearing loading and loadingFile, so loadCache will accept that name again.
 */
package mana.telugu.sad.love.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Owning service whose loading, loadingFile, loadedFile, pendingFile and cache fields this
     * receiver reads and rewrites.
     */
    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename;

        // Loaded
        if("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");

            // Loaded serialized cache from the disk
            if(filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                service.cache = (AudioCacheMap)intent.getParcelableExtra(
                        "mana.telugu.sad.love.songs.extra.AUDIO_CACHE");
                // In case a change was requested while we were loading
                if(filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // The map from the intent replaces the old one, so it gets a listener before
                // LOADED is re-broadcast.
                service.cache.setListener(new LoaderListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } // ACTION_BROADCAST_LOADED

        // Cancelled
        else if("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");

            if(filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } // ACTION_BROADCAST_CANCELLED

        // Error
        else if("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");

            if(filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        } // ACTION_BROADCAST_ERROR
    } // onReceive()

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
} // AudioCacheLoaderReceiver
