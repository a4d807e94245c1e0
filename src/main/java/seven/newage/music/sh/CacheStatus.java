package seven.newage.music.sh;

/**
 * The state of one cached track, from no entry (NONE) through a download to its outcome.
 */
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
