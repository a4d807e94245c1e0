package seven.newage.music.sh;

/**
 * What the playlist manager is doing or did last. Its names travel in the STATUS extra.
 */
public enum PlaylistStatus {
    NONE, LOADING, LOADED, SAVING, SAVED, EXPANDING, EXPANDED, ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING
}
