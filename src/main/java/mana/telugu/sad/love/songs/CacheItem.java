package mana.telugu.sad.love.songs;

/**
 * One URL's entry in the cache.
 */
public class CacheItem {
    String filePath = "";
    CacheStatus status = CacheStatus.NONE;
    boolean available;
    int progress;

    // The neutral item, for a URL the cache does not hold
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getProgress() {
        return progress;
    }
}
