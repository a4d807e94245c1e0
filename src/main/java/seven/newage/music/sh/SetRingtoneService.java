/*
 * Handles each request on the IntentService worker thread. It picks the public folder from the
 * ringtone type and streams the source into a file named after the URI's last path segment. It
 * then registers that file as the default sound for the type and broadcasts one result action in
 * the default category.
 */
package seven.newage.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies the track of AUDIO_ITEM (an asset under AUDIO_FOLDER, a URL or a file) into the public
 * Ringtones, Notifications or Alarms folder for RINGTONE_TYPE, makes it that default sound, and
 * broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem audioItem = intent.getParcelableExtra("seven.newage.music.sh.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("seven.newage.music.sh.SetRingtoneService.AUDIO_FOLDER");
        // Without RINGTONE_TYPE the request counts as a ringtone, and any type other than alarm or
        // notification also goes to the Ringtones folder.
        final int type = intent.getIntExtra("seven.newage.music.sh.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so any exception
        // thrown earlier leaves the failure action in place.
        String action = "seven.newage.music.sh.SetRingtoneService.ERROR";

        try {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored; if the folder cannot exist, opening the output file
            // throws and the catch leaves ERROR.
            dir.mkdirs();
            final String uri = audioItem.getUri();
            // A file already there with the same last segment is overwritten, e.g. two sources
            // ending in tone.mp3 share one target.
            final File file = new File(dir, Uri.parse(uri).getLastPathSegment());

            // Asset paths join folder and uri, e.g. folder "audio" and uri "tone.mp3" open
            // "audio/tone.mp3"; remote items open as a URL, all others as a local file path.
            final InputStream in = audioItem.isAsset() ? getAssets().open(folder + "/" + uri)
                    : audioItem.isRemote() ? new URL(uri).openStream()
                    : new FileInputStream(uri);
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1; the nested finally blocks close
                    // out before in, and still close in when creating the output throws.
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            action = "seven.newage.music.sh.SetRingtoneService.RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // No item, no source, no storage or no setting: the ERROR broadcast reports it.
        }

        final Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
