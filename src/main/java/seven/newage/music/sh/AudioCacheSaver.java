package seven.newage.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the AUDIO_CACHE extra, marshalled from a Parcel, to the app's file named
 * by FILENAME, then broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("seven.newage.music.sh.extra.AUDIO_CACHE");
        String action = "seven.newage.music.sh.AudioCacheSaver.broadcast.ERROR";

        final Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            }
            finally {
                out.close();
            }
            action = "seven.newage.music.sh.AudioCacheSaver.broadcast.SAVED";
        }
        catch (IOException e) {
            // The ERROR broadcast below reports it.
        }
        finally {
            parcel.recycle();
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("seven.newage.music.sh.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
