package seven.newage.music.sh;

/**
 * Where a playlist comes from: built automatically from the app's resources.
 */
public enum PlaylistSourceType {
    AUTOMATIC
}
