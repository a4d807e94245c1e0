package seven.newage.music.sh;

import java.util.Locale;

/**
 * The kind of a track, as named in the Audio44984_track_types array: a file under the playlist's
 * audio folder in assets, a remote file, a live stream, or a playlist link (.m3u or .pls, asset or
 * URL) that expanding replaces by the tracks it lists.
 */
public enum TrackType {
    ASSET, URL, STREAM, PLAYLIST;

    public boolean isLive() {
        return this == STREAM;
    }

    /**
     * "asset", "url", "stream" or "playlist" to its type.
     */
    public static TrackType fromName(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
