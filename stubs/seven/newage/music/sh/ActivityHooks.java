/*
 * Stand-in: the activity lifecycle hook points where the host's ad and analytics services attach.
 * No such service exists here, so every hook does nothing.
 */
package seven.newage.music.sh;

import android.app.Activity;

public final class ActivityHooks {
    private ActivityHooks() {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onCreateFinished() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPausing() {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop() {
    }

    public static void onRestart() {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
