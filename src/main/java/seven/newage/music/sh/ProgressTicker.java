package seven.newage.music.sh;

import android.view.View;

/**
 * Blinks the current time while playback is paused: the scroll timer runs only then, and this
 * posts itself again through it while it runs.
 */
public class ProgressTicker implements Runnable {
    final Audio44984 activity;

    public ProgressTicker(Audio44984 a) {
        activity = a;
    }

    @Override
    public void run() {
        Audio44984 a = activity;
        DelayedRunner timer = a.scrollTimer;
        if (timer != null && timer.running) {
            if (a.currentTimeView != null) {
                a.currentTimeView.setVisibility(a.currentTimeView.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
            }
            timer.handler.postDelayed(this, timer.delayMillis);
        }
    }
}
