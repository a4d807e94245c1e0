package seven.newage.music.sh;

/**
 * How tracks are played. Its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
