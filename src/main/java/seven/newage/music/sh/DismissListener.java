package seven.newage.music.sh;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog: track info is no longer shown.
 */
public class DismissListener implements DialogInterface.OnCancelListener {
    final Audio44984 activity;

    public DismissListener(Audio44984 a) {
        activity = a;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
