package seven.newage.music.sh;

/**
 * The playback state; its names travel in the STATE extra of the service's broadcasts.
 */
public enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
