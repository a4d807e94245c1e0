/*
 * Broadcast receiver that keeps a reference to the activity but does nothing with any broadcast it
 * gets.
 */
package seven.newage.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio44984$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio44984 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
