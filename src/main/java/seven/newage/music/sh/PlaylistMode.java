package seven.newage.music.sh;

/**
 * The play order of a playlist: as listed, or shuffled.
 */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
