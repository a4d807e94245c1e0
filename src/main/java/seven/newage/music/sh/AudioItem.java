/*
 * An immutable track record of uri, title, description, artist, album, year and source type. It
 * round-trips through JSON for the playlist file and through a Parcel for intents, each form using
 * the same fields and storing the type by its enum name. isSame compares tracks by uri and type
 * only.
 */
package seven.newage.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The uri is a file name under the playlist's audio folder for assets,
 * else a path or URL.
 */
public class AudioItem implements Parcelable {
    /**
     * All fields are final, so an item never changes after construction.
     */
    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;
    private final TrackType type;

    /**
     * Tracks built from resources or playlist links get empty artist, album and year.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, "", "", "", type);
    }

    AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public TrackType getSourceType() {
        return type;
    }

    /**
     * URL and STREAM count as remote; ASSET and any other type do not.
     */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // A remote track is cacheable only when its type's isLive() is false.
        return isRemote() && !type.isLive();
    }

    /**
     * Same uri and type; false when either is null.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Titles and other metadata are ignored, so the same file under a new title still counts
        // as the same track.
        return a != null && b != null && a.type == b.type
                && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("type", type.name());
        return json;
    }

    /**
     * Uri and type are required and throw JSONException when absent; the other fields default to
     * empty strings.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        return new AudioItem(json.getString("uri"), json.optString("title"), json.optString("description"),
                json.optString("artist"), json.optString("album"), json.optString("year"),
                TrackType.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes by enum name; valueOf throws on a name it does not know.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
