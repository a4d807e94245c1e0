/*
 * Robolectric tests start SetRingtoneService with an asset track and check both the broadcast it
 * answers with and the default ringtone setting it leaves behind. Answers are read back through
 * the shared list, which holds one empty placeholder per request followed by whatever the receiver
 * records.
 */
package seven.newage.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 13: SetRingtoneService started with the intent the activity's setAsRingtone builds. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's action and extra names; the receiver strips it, so answers
     * compare as "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "seven.newage.music.sh.SetRingtoneService.";

    private final AndroidHost host = new AndroidHost();
    private final List<String> got = new ArrayList<>();

    /** Starts the service for the asset track and waits for its answer's name. */
    private String set(String asset, int type) {
        // The list is empty only on the first call in a test, so the receiver is registered once;
        // a second registration would record each answer twice.
        if (got.isEmpty()) {
            IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
            filter.addAction(P + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            host.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    got.add(intent.getAction().substring(P.length()));
                }
            }, filter);
        }
        // The receiver appends after this placeholder, so the last entry turns non-empty exactly
        // when this request's answer arrives.
        got.add("");
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Low Tone", "", TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "audio")
                .putExtra(P + "RINGTONE_TYPE", type));
        host.waitUntil(() -> !got.get(got.size() - 1).isEmpty());
        return got.get(got.size() - 1);
    }

    @Test
    public void setsEachTypeFromAnAsset() {
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The folders and types arrays pair up by index, so each type's file is looked for in its
        // own public folder.
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", set("track1.wav", types[i]));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            assertTrue(file.length() > 0);
            assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }
    }

    @Test
    public void unreadableTrackAnswersError() {
        assertEquals("ERROR", set("missing.wav", RingtoneManager.TYPE_ALARM));
        // A failed copy must leave the default alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
