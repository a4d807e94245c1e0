package seven.newage.music.sh;

/**
 * Makes AudioCacheService broadcast STATUS_CHANGE when an item of its cache changes status.
 */
public class ServiceListener implements CacheListener {
    private final AudioCacheService service;

    public ServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
