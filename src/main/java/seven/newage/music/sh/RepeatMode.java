package seven.newage.music.sh;

/**
 * What happens when a track ends: stop at the last track, repeat the ended track, or wrap around.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
