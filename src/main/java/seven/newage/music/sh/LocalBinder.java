package seven.newage.music.sh;

import android.os.Binder;

/**
 * The binder AudioCacheService hands to its clients; it gives them the service itself.
 */
public class LocalBinder extends Binder {
    private final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
