package mana.telugu.sad.love.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME, off the main thread, and answers
 * AudioCacheLoader.broadcast.LOADED with the map as AUDIO_CACHE, or ERROR, each with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");
        Intent reply = new Intent("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.LOADED");
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(openFileInput(filename)))) {
            reply.putExtra("mana.telugu.sad.love.songs.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            // A file not written yet loads as a new empty map, so later saves go to it
            reply.putExtra("mana.telugu.sad.love.songs.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            reply.setAction("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
