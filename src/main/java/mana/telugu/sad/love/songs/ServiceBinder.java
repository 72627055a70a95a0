package mana.telugu.sad.love.songs;

import android.os.Binder;

/**
 * Handed to a client that binds to AudioCacheService: it gives the client the running service.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
