package seven.newage.music.sh;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button: track info is no longer shown.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    final Audio44984 activity;

    public OkClickListener(Audio44984 a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
