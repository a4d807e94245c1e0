/*
 * Broadcast receiver tied to the activity that tells the ringtone-set action apart from the
 * ringtone-error action. Neither branch does anything, so both broadcasts are received and leave
 * the activity unchanged.
 */
package seven.newage.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio44984$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio44984 activity;

    public Audio44984$SetRingtoneReceiver(final Audio44984 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("seven.newage.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {

        }
        else if ("seven.newage.music.sh.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
