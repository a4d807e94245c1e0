package seven.newage.music.sh;

/**
 * Refreshes the seek bar and times; updateSeekBar posts it again while playing.
 */
public class PositionUpdater implements Runnable {
    final Audio44984 activity;

    public PositionUpdater(Audio44984 a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.updateSeekBar();
    }
}
