package mana.telugu.sad.love.songs;

/**
 * Ends a delete on the main thread: the item is no longer available and is READY again, or the
 * file that could not be deleted is reported as an error.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String url;
    private final String filename;

    public DeleteCallback(AudioCacheService service, String url, String filename) {
        this.service = service;
        this.url = url;
        this.filename = filename;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setAvailable(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, filename);
        } else {
            service.broadcastErrorMessage(filename, "Could not delete " + filename);
        }
    }
}
