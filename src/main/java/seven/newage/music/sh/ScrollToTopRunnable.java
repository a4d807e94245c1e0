package seven.newage.music.sh;

import android.widget.ScrollView;

/**
 * Scrolls the track info to its saved offset (0 for a new track), then resets the offset.
 */
public class ScrollToTopRunnable implements Runnable {
    final Audio44984 activity;
    final ScrollView scrollView;

    public ScrollToTopRunnable(Audio44984 a, ScrollView scrollView) {
        activity = a;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
        activity.trackInfoScrollY = 0;
    }
}
