package seven.newage.music.sh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog. A null
 * result means the info could not be had. A cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]> {
    /**
     * Title, artist, album and year of the retriever's source (null where it has none).
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // Nothing left to free.
        }
    }
}
