package mana.telugu.sad.love.songs;

/**
 * Told by a CacheStore each time the status of one of its items is set.
 */
public interface CacheListener {
    void onStatusChange(String url, CacheStatus status);
}
