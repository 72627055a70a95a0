package mana.telugu.sad.love.songs;

/**
 * The listener of a map that AudioCacheLoader loaded; it reaches the service through the loader
 * receiver and reports like ServiceListener.
 */
public class LoaderListener extends ServiceListener {

    public LoaderListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
