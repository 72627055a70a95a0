/*
 * Takes the FILENAME and the AUDIO_CACHE map from the intent, writes the map with
 * AudioCacheMap.writeTo into a private app file, and then broadcasts an action whose last word is
 * the result. Any IOException while opening, writing or closing turns the result into ERROR.
 */
package mana.telugu.sad.love.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's private files, off the main thread, and
 * answers AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");
        // The extra is rebuilt through AudioCacheMap.CREATOR, so this copy has no listener.
        AudioCacheMap cache = intent.getParcelableExtra("mana.telugu.sad.love.songs.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            // The stream is closed before the reply is sent, so buffered bytes are on disk by
            // then, and a failure while closing is also caught as ERROR.
            cache.writeTo(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, result "SAVED" gives the action ending in broadcast.SAVED.
        Intent reply = new Intent("mana.telugu.sad.love.songs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
