/*
 * Runs playlist work on the IntentService's worker thread, one intent at a time. LOAD parses a
 * JSON file from app storage, SAVE writes the handed-over playlist as JSON, and EXPAND rebuilds
 * its items from four resource arrays, inlining the tracks of .m3u and .pls links. The playlist
 * and status are static volatile fields shared with the calling thread. Callers first hand a
 * playlist over with setPlaylist, then start the service and read the outcome through getStatus or
 * getPlaylist once the matching broadcast arrives.
 */
package seven.newage.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads, saves and expands the activity's playlist on a background thread. The playlist to save
 * or expand is handed over through setPlaylist before the service starts, and a loaded or
 * expanded one is handed back through getPlaylist; results are broadcast.
 */
public class Audio44984_PlaylistManager extends IntentService {
    /**
     * Intent actions that onStartCommand and onHandleIntent both test to pick the work.
     */
    static final String ACTION_LOAD = "seven.newage.music.sh.Audio44984.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "seven.newage.music.sh.Audio44984.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "seven.newage.music.sh.Audio44984.PlaylistManager.action.EXPAND";

    /**
     * Static so that the caller and the worker thread see one playlist across service instances;
     * volatile so each thread sees the other's latest write.
     */
    private static volatile Playlist playlist;
    /**
     * Set on the main thread in onStartCommand and on the worker thread as work ends; NONE until
     * anything runs.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Audio44984_PlaylistManager() {
        super("Audio44984_PlaylistManager");
    }

    public static void setPlaylist(Playlist p) {
        playlist = p;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * A load, save or expand is under way.
     */
    public static boolean isActive(Context context) {
        // Read once into a local so that both comparisons test the same value while the worker
        // thread may be changing it.
        PlaylistStatus s = status;
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A load or expand is under way: it will hand a playlist back, so nothing else is handed over.
     */
    public static boolean isBusy(Context context) {
        // SAVING is left out because a save hands nothing back, so a new playlist may still be
        // handed over during it.
        PlaylistStatus s = status;
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status shows the work under way as soon as it is asked for, before it is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the status changes here at once, while the
        // work itself waits in the queue behind earlier intents.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            status = PlaylistStatus.LOADING;
        }
        else if (ACTION_SAVE.equals(action)) {
            status = PlaylistStatus.SAVING;
        }
        else if (ACTION_EXPAND.equals(action)) {
            status = PlaylistStatus.EXPANDING;
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing runs and the status stays as it was.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // The same FILENAME extra is used by load, save and expand-then-save.
        String filename = intent.getStringExtra("seven.newage.music.sh.PlaylistManager.extra.FILENAME");
        if (ACTION_LOAD.equals(action)) {
            // A missing MAX_AGE extra gives 0, which turns off the age check in load.
            load(filename, intent.getLongExtra("seven.newage.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist was last handed over; none, or no filename, counts as a
            // failed save.
            if (save(getPlaylist(), filename)) {
                status = PlaylistStatus.SAVED;
                broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_SAVED", null);
            }
            else {
                status = PlaylistStatus.ERROR_SAVING;
                broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.ERROR", status);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            expand(intent, filename);
        }
    }

    private void load(String filename, long maxAgeMillis) {
        File file = getFileStreamPath(filename);
        // With a positive maximum age, for example 86400000 ms, a file modified two days before is
        // older than the limit and is treated as absent.
        boolean tooOld = maxAgeMillis > 0 && System.currentTimeMillis() - file.lastModified() > maxAgeMillis;
        // A missing or stale file is not an error: the status returns to NONE and only NOT_LOADED
        // is sent.
        if (!file.exists() || tooOld) {
            status = PlaylistStatus.NONE;
            broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", null);
            return;
        }
        try {
            InputStream in = openFileInput(filename);
            try {
                // The shared playlist is replaced only after the whole file has been read and
                // parsed.
                setPlaylist(Playlist.fromJson(new JSONObject(readText(in))));
            }
            finally {
                in.close();
            }
            status = PlaylistStatus.LOADED;
            broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_LOADED", null);
        }
        catch (IOException | JSONException e) {
            status = PlaylistStatus.ERROR_LOADING;
            broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", null);
        }
    }

    /**
     * Writes the playlist as JSON to the app's file; false when there is none or it can't be
     * written.
     */
    private boolean save(Playlist p, String filename) {
        if (p == null || filename == null) {
            return false;
        }
        try {
            // Serialized before the file is opened, so a JSON failure leaves the old file
            // untouched.
            byte[] bytes = p.toJson().toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException | JSONException e) {
            return false;
        }
    }

    /**
     * Fills the handed-over playlist from the four arrays, each playlist link replaced by the
     * tracks it lists.
     */
    private void expand(Intent intent, String filename) {
        // Expands in place the playlist that was handed over through setPlaylist.
        Playlist p = getPlaylist();
        try {
            if (p == null) {
                // Thrown only so that a missing playlist takes the same error path as a failed
                // read.
                throw new IOException("No playlist to expand");
            }
            // Each resource id comes from its extra, and a missing extra gives 0.
            List<AudioItem> entries = PlaylistBuilder.readItems(getResources(),
                    intent.getIntExtra("seven.newage.music.sh.PlaylistManager.extra.FILES_RES_ID", 0),
                    intent.getIntExtra("seven.newage.music.sh.PlaylistManager.extra.TITLES_RES_ID", 0),
                    intent.getIntExtra("seven.newage.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                    intent.getIntExtra("seven.newage.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (AudioItem entry : entries) {
                // Links are replaced in place, keeping order; for example entries [A, link listing
                // x and y, B] become [A, x, y, B].
                if (entry.getSourceType() == TrackType.PLAYLIST) {
                    tracks.addAll(readPlaylistLink(p.getAudioFolder(), entry));
                }
                else {
                    tracks.add(entry);
                }
            }
            // The items are set only after every link has been read, so a failure leaves the
            // playlist's items as they were.
            p.setItems(tracks);
        }
        catch (IOException | Resources.NotFoundException e) {
            status = PlaylistStatus.ERROR_EXPANDING;
            broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.ERROR", status);
            return;
        }

        // EXPANDED is set before the optional save; if the save fails, ERROR carries ERROR_SAVING,
        // yet the status stays EXPANDED and PLAYLIST_EXPANDED is still sent.
        status = PlaylistStatus.EXPANDED;
        if (intent.getBooleanExtra("seven.newage.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            if (save(p, filename)) {
                status = PlaylistStatus.SAVED;
            }
            else {
                broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.ERROR", PlaylistStatus.ERROR_SAVING);
            }
        }
        broadcast("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null);
    }

    /**
     * The tracks an .m3u or .pls link lists: an asset under the audio folder, or a URL fetched by
     * HTTP GET. Entries are URL tracks when http(s), else asset tracks; they keep the link's
     * description.
     */
    private List<AudioItem> readPlaylistLink(String audioFolder, AudioItem link) throws IOException {
        String uri = link.getUri();
        // The lowercased form is used both for the scheme test and for the .pls extension test
        // further down.
        String lower = uri.toLowerCase(Locale.US);
        InputStream in;
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // A plain GET; any response other than 200 throws, which fails the whole expansion.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The connection is dropped before throwing, since no stream will be read from it.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            in = connection.getInputStream();
        }
        else {
            in = getAssets().open(audioFolder + "/" + uri);
        }
        // The stream is closed whether reading succeeds or fails.
        String text;
        try {
            text = readText(in);
        }
        finally {
            in.close();
        }

        // Each entry's title: the text after #EXTINF's comma in M3U, TitleN for FileN in PLS.
        boolean pls = lower.endsWith(".pls");
        List<String> uris = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        List<String> plsNumbers = new ArrayList<String>();
        Map<String, String> plsTitles = new HashMap<String, String>();
        String pendingTitle = null;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (pls) {
                // PLS lines have the form key=value; keys are lowercased so that File1 and file1
                // match.
                int eq = line.indexOf('=');
                // A line without '=' gets an empty key, which matches neither file nor title and
                // is skipped.
                String key = eq == -1 ? "" : line.substring(0, eq).toLowerCase(Locale.US);
                if (key.startsWith("file")) {
                    uris.add(line.substring(eq + 1).trim());
                    // The suffix after "file", such as "1" from "file1", is kept to look up the
                    // matching "title1" later.
                    plsNumbers.add(key.substring(4));
                }
                else if (key.startsWith("title")) {
                    plsTitles.put(key.substring(5), line.substring(eq + 1).trim());
                }
            }
            else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // The title is held until the next uri line; an #EXTINF line with no comma gives
                // no title.
                pendingTitle = comma == -1 ? null : line.substring(comma + 1).trim();
            }
            else if (line.length() > 0 && !line.startsWith("#")) {
                // Any non-empty line that is not a comment is taken as a track uri.
                uris.add(line);
                titles.add(pendingTitle);
                // Cleared so that one #EXTINF title applies to one uri only.
                pendingTitle = null;
            }
        }

        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < uris.size(); i++) {
            String entryUri = uris.get(i);
            // In M3U the titles list runs parallel to the uris; in PLS the title is found by
            // number and may be absent.
            String title = pls ? plsTitles.get(plsNumbers.get(i)) : titles.get(i);
            String entryLower = entryUri.toLowerCase(Locale.US);
            // Entries are typed by their own scheme, not by the link's type.
            TrackType type = entryLower.startsWith("http://") || entryLower.startsWith("https://") ? TrackType.URL : TrackType.ASSET;
            // A missing or empty title falls back to the uri; every entry takes the link's
            // description.
            tracks.add(new AudioItem(entryUri, title == null || title.length() == 0 ? entryUri : title, link.getDescription(), type));
        }
        return tracks;
    }

    private static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        // readLine strips \n or \r\n; adding '\n' back makes the text splittable on '\n' alone.
        while ((line = reader.readLine()) != null) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    private void broadcast(String action, PlaylistStatus errorStatus) {
        Intent intent = new Intent(action);
        // Receivers filter on CATEGORY_DEFAULT, so every broadcast carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorStatus != null) {
            // Only error broadcasts carry the status, as its enum name.
            intent.putExtra("seven.newage.music.sh.PlaylistManager.extra.STATUS", errorStatus.name());
        }
        sendBroadcast(intent);
    }
}
