package seven.newage.music.sh;

import android.os.Environment;

public class StorageChecker {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
