package mana.telugu.sad.love.songs;

/**
 * The audio cache: for each URL, the file it is stored in, its status and whether it is available.
 * A URL the store does not hold answers "", CacheStatus.NONE, false or CacheItem.empty().
 */
public interface CacheStore {
    boolean contains(String url);

    CacheItem getItem(String url);

    void setFilePath(String url, String filePath);

    CacheStatus getStatus(String url);

    String getFilePath(String url);

    String getFileUrl(String filePath);

    String generateFilePath(String url);

    boolean isCached(String url);

    String getCacheDirectory();

    void setProgress(String url, int downloaded);

    void setProgressStatus(String url, int downloaded, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setAvailable(String url, boolean isAvailable);

    void setListener(CacheListener listener);
}
