package seven.newage.music.sh;

/**
 * One entry of the cache: the local file path, the flag set once the file is downloaded, the
 * playback progress and the download status.
 */
public class CacheItem {
    String path = "";
    boolean flag;
    int progress;
    CacheStatus status = CacheStatus.NONE;

    /**
     * A new item with no path, no flag and status NONE, for a uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
