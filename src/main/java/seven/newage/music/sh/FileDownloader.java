/*
 * Download requests run one after another on the IntentService worker thread, while onStartCommand
 * runs on the main thread and can mark a cancel that the copy loop checks before each buffer read.
 * The two volatile fields are the only state the two threads share. onHandleIntent sets currentUri
 * and clears cancelledUri before connecting, and clears both in its finally block, so a CANCEL
 * only takes effect while its uri is the one downloading. Each download request ends by
 * broadcasting the intent that result() built for its outcome.
 */
package seven.newage.music.sh;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the service's worker thread, and
 * broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. A CANCEL
 * intent is handled as it arrives, so it stops the running download; a stopped or failed download
 * leaves no file behind.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "seven.newage.music.sh.FileDownloader.action.CANCEL";

    /** The uri being downloaded, and the uri whose download is to stop. */
    private volatile String currentUri;
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");
            // A cancel for a uri that is not downloading right now is dropped, so it cannot stop a
            // later queued download of the same uri.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelledUri = fromUri;
            }
        }
        // The CANCEL intent still goes through the queue, where it does nothing, so the service
        // stops once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was already acted on in onStartCommand; here it only passes through the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");
        final String toPath = intent.getStringExtra("seven.newage.music.sh.extra.TO_PATH");
        final String accept = intent.getStringExtra("seven.newage.music.sh.extra.ACCEPT_HEADER");
        final List<String> unacceptable = intent.getStringArrayListExtra(
                "seven.newage.music.sh.extra.UNACCEPTABLE_MIME_TYPES");

        currentUri = fromUri;
        // Clears any cancel left over from an earlier download before this one starts.
        cancelledUri = null;
        final File file = new File(toPath);
        Intent result;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // Only the media type before any ';' parameters is compared, trimmed and lowercased,
            // so "Audio/X; charset=a" matches the entry "audio/x".
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // Sent only once the status and type checks pass, so a rejected response goes straight
            // to ERROR without DOWNLOADING.
            sendBroadcast(result("DOWNLOADING", fromUri, toPath));

            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs before every read, and the assignment records whether
                    // the loop stopped for a cancel rather than at end of stream.
                    while (!(cancelled = fromUri.equals(cancelledUri)) && (count = in.read(buffer)) != -1) {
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

            if (cancelled) {
                // Removes the partly written file, so a stopped download leaves no file behind.
                file.delete();
                result = result("CANCELLED", fromUri, toPath);
            }
            else {
                result = result("DOWNLOADED", fromUri, toPath);
                // The request's AUTOPLAY flag is copied only to a DOWNLOADED result, and it
                // defaults to false.
                result.putExtra("seven.newage.music.sh.extra.AUTOPLAY",
                        intent.getBooleanExtra("seven.newage.music.sh.extra.AUTOPLAY", false));
            }
        }
        catch (IOException e) {
            // The file may be partly written or not exist at all; delete covers both cases.
            file.delete();
            result = result("ERROR", fromUri, toPath);
            result.putExtra("seven.newage.music.sh.extra.ERROR_MESSAGE", e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every case, so a late CANCEL for this uri is ignored.
            currentUri = null;
            cancelledUri = null;
        }
        sendBroadcast(result);
    }

    private static Intent result(String name, String fromUri, String toPath) {
        // The outcome name is appended to the action, giving actions such as
        // "...broadcast.DOWNLOADED" for receivers to filter on.
        final Intent intent = new Intent("seven.newage.music.sh.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
        intent.putExtra("seven.newage.music.sh.extra.TO_PATH", toPath);
        return intent;
    }
}
