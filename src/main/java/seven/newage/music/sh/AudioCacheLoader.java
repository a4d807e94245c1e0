package seven.newage.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the app's file named by FILENAME, as AudioCacheSaver wrote it, and
 * broadcasts LOADED with the map in AUDIO_CACHE, or ERROR. A file not written yet loads as an empty
 * map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");
        Intent result = new Intent("seven.newage.music.sh.AudioCacheLoader.broadcast.ERROR");

        final Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final FileInputStream in = openFileInput(filename);
                try {
                    final byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally {
                    in.close();
                }
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            result = new Intent("seven.newage.music.sh.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("seven.newage.music.sh.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | RuntimeException e) {
            // An unreadable or damaged file: the ERROR broadcast reports it.
        }
        finally {
            parcel.recycle();
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("seven.newage.music.sh.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
