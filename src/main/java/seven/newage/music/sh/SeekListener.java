package seven.newage.music.sh;

import android.widget.SeekBar;

/**
 * A user's drag on the seek bar seeks the track and shows the new time.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio44984 activity;

    public SeekListener(Audio44984 a) {
        activity = a;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormat.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
