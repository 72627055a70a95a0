package mana.telugu.sad.love.songs;

/**
 * State of one URL in the cache. NONE is the answer for a URL the cache does not hold.
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
