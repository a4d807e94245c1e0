/*
 * Reads one uri's metadata off the main thread with MediaMetadataRetriever and hands the array to
 * its LoadCallback on the main thread, where null stands for failure.
 */
package seven.newage.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a file's or URL's metadata: execute(uri).
 */
public class FileLoadTask extends TrackInfoTask<String> {
    final LoadCallback callback;

    public FileLoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Remote http and https uris use the overload that takes a header map, and other uris
            // use the plain one.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        callback.onLoaded(metadata);
    }
}
