package seven.newage.music.sh;

/**
 * The audio cache: for each remote uri, the local file it is downloaded to, whether that file is
 * complete (the flag), the progress and the download status.
 */
public interface CacheStore {
    void setListener(CacheListener listener);

    String getCacheDirectory();

    String generatePath(String fromUri);

    String getFilePath(String fromUri);

    String getLocalPath(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    void setFlag(String fromUri, boolean flag);

    void setPath(String fromUri, String path);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheStatus status);

    void setItemStatus(String fromUri, int progress, CacheStatus status);

    CacheStatus getStatus(String fromUri);
}
