package mana.telugu.sad.love.songs;

/**
 * The cache map's listener: sends each status change as AudioCache.broadcast.STATUS_CHANGE and
 * hands it on to the client listener set with AudioCacheService.setListener.
 */
public class ServiceListener implements CacheListener {
    final AudioCacheService service;

    public ServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
        if (service.listener != null) {
            service.listener.onStatusChange(url, status);
        }
    }
}
