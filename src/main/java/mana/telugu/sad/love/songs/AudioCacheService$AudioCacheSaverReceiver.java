/*
 * Receives the saver service's broadcasts and settles the save that AudioCacheService.saveCache
 * started. An outcome counts only when its FILENAME equals service.savingFile. SAVED, CANCELLED
 * and ERROR each re-broadcast the outcome, clear saving and savingFile, then start loading
 * pendingFile if one was queued. That last step completes queueLoad's save-then-load sequence
 * whether the save succeeded, was cancelled or failed.
 */
package mana.telugu.sad.love.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Owning service; this receiver reads and rewrites its saving, savingFile and pendingFile
     * fields and calls its loadCache.
     */
    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename;

        if("mana.telugu.sad.love.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");
            // No need for serialized cache, since it is already saved
            if(filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                // Example: with "a.dat" loaded, queueLoad("b.dat") sets pendingFile to "b.dat" and
                // saves "a.dat"; the SAVED reply for "a.dat" lands here and starts loading
                // "b.dat".
                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // loadCache clears pendingFile itself when it starts the load; this also
                    // clears it when loadCache skipped because that name was already loading.
                    service.pendingFile = "";
                }
            }
        } // ACTION_BROADCAST_SAVED

        // Cancelled
        else if("mana.telugu.sad.love.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");

            if(filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // A cancelled save still starts the queued load, so a pending file is not left
                // waiting after a cancel.
                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } // ACTION_BROADCAST_CANCELLED

        // Error
        else if("mana.telugu.sad.love.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");

            if(filename != null && filename.equals(service.savingFile)) {
                // ERROR could have occured in saving
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                // The queued load starts after a failed save too, so the current map is replaced
                // even though it was not written out.
                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } // ACTION_BROADCAST_ERROR
    } // onReceive()

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
} // AudioCacheSaverReceiver
