package seven.newage.music.sh;

/**
 * Told by a CacheStore when the status of an item changes.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheStatus status);
}
