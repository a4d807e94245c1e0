/*
 * Runs on AsyncTask's background thread. It opens an HTTP connection to the first URI with
 * Icy-MetaData requested, turns the icy-* response headers into labelled lines, and passes the
 * text to the StreamCallback on the main thread.
 */
package seven.newage.music.sh;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream for its Icy headers: execute(uri). The result holds one text, a line for
 * each of name, genre, description and bitrate that the stream gives.
 */
public class StreamCheckTask extends TrackInfoTask<String> {
    final StreamCallback callback;

    public StreamCheckTask(StreamCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // A status of 400 or more, or any IOException or RuntimeException (such as a non-HTTP
            // URL failing the cast), yields null, which onChecked turns into fail().
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            appendLine(text, "Name: ", connection.getHeaderField("icy-name"), "");
            appendLine(text, "Genre: ", connection.getHeaderField("icy-genre"), "");
            appendLine(text, "Description: ", connection.getHeaderField("icy-description"), "");
            appendLine(text, "Bitrate: ", connection.getHeaderField("icy-br"), " kbps");
            // A stream that answers without any of the four headers gives an empty string, not
            // null, so it is shown rather than failed.
            return new String[] { text.toString() };
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void appendLine(StringBuilder text, String label, String value, String unit) {
        // Skips absent or empty headers and puts a newline only between lines, e.g. name "Jazz"
        // and bitrate "128" give "Name: Jazz\nBitrate: 128 kbps".
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(label).append(value).append(unit);
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        callback.onChecked(result != null ? result[0] : null);
    }
}
