package seven.newage.music.sh;

import android.widget.Toast;

/**
 * The track's info could not be read: closes the loading dialog and says so.
 */
public class IoErrorRunnable implements Runnable {
    final Audio44984 activity;

    public IoErrorRunnable(Audio44984 a, AudioItem audioItem) {
        activity = a;
    }

    @Override
    public void run() {
        dismissLoading(activity);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses the loading dialog, which may never have been shown.
     */
    static void dismissLoading(Audio44984 a) {
        try {
            a.dismissDialog(Audio44984.DIALOG_TRACK_LOADING);
        }
        catch (IllegalArgumentException e) {
            // Not shown.
        }
    }
}
