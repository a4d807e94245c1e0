package seven.newage.music.sh;

/**
 * No track was chosen for the info dialog: closes the loading dialog and says so, as for an
 * unreadable track.
 */
public class NoTrackRunnable extends IoErrorRunnable {
    public NoTrackRunnable(Audio44984 a) {
        super(a, null);
    }
}
