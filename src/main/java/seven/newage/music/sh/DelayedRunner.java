package seven.newage.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * A runnable with the handler that posts it, its delay, and whether it is posted.
 */
public class DelayedRunner {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    boolean running;
    long delayMillis = 500;

    public DelayedRunner(Runnable runnable) {
        this.runnable = runnable;
    }
}
