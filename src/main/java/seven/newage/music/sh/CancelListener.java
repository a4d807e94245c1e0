package seven.newage.music.sh;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog stops the track info task and drops its item.
 */
public class CancelListener implements DialogInterface.OnCancelListener {
    final Audio44984 activity;

    public CancelListener(Audio44984 a) {
        activity = a;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
        }
        activity.pendingTrackInfoItem = null;
    }
}
