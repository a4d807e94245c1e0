package seven.newage.music.sh;

/**
 * Why the playlist moves on: the user asked for it, or the track ended by itself.
 */
public enum TrackAdvanceReason {
    MANUAL, TRACK_ENDED
}
