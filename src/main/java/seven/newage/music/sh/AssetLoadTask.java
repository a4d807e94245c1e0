/*
 * Reads a bundled asset's metadata off the main thread with a MediaMetadataRetriever and hands the
 * resulting strings to the callback in onPostExecute. The caller passes the asset's descriptor to
 * execute, and the task closes it once reading ends, whether or not reading succeeded.
 */
package seven.newage.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's metadata: execute(assetFileDescriptor), which it closes.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {
    final LoadCallback callback;

    public AssetLoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones passed to execute are ignored and
        // stay open.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the descriptor's
            // file, rather than the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // A source the retriever rejects yields null, so the callback must accept a null
            // array.
            return null;
        }
        finally {
            // The retriever is released and the descriptor closed on both the success path and the
            // failure path.
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        callback.onLoaded(metadata);
    }
}
