package seven.newage.music.sh;

/**
 * Makes AudioCacheService broadcast STATUS_CHANGE for a cache map that its loader receiver has
 * put in place.
 */
public class LoaderListener implements CacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoaderListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
