package seven.newage.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and a play order. The play order is a
 * permutation of the item indexes: sequential in SEQUENTIAL mode, shuffled in SHUFFLE mode.
 * Indexes everywhere are item indexes (the list's positions); only moving to the next or previous
 * track follows the play order.
 */
public class Playlist {
    static final String DEFAULT_AUDIO_FOLDER = "audio";

    private final String id;
    private final PlaylistSourceType sourceType;
    private final String ownerClassName;
    private String audioFolder = DEFAULT_AUDIO_FOLDER;
    private List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private List<Integer> order = new ArrayList<Integer>();
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, PlaylistSourceType sourceType, String ownerClassName) {
        this.id = id;
        this.sourceType = sourceType;
        this.ownerClassName = ownerClassName;
    }

    /**
     * Replaces the items; the current track is cleared and the play order made anew for the mode.
     */
    void setItems(List<AudioItem> newItems) {
        items = new ArrayList<AudioItem>(newItems);
        currentIndex = -1;
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
        else {
            order = sequentialOrder();
        }
    }

    private List<Integer> sequentialOrder() {
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    public int size() {
        return items.size();
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * SEQUENTIAL restores the listed order; switching to SHUFFLE shuffles.
     */
    public void setPlaylistMode(PlaylistMode mode) {
        PlaylistMode oldMode = playlistMode;
        playlistMode = mode;
        if (mode == PlaylistMode.SEQUENTIAL) {
            order = sequentialOrder();
        }
        else if (oldMode != mode) {
            shuffle();
        }
    }

    /**
     * A new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        List<Integer> shuffled = sequentialOrder();
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    public boolean sharesOrderWith(Playlist other) {
        return other != null && (order == other.order || order.equals(other.order));
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    public String getAudioFolder() {
        return audioFolder;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Goes back one track in play order, wrapping to the last under ALL_TRACKS. Without a current
     * track it goes to the first. Returns true when the current index moved.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && order.size() > 1) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Goes on one track in play order. A track that ended by itself under ONE_TRACK stays current;
     * ALL_TRACKS wraps to the first; otherwise the last track stays current and false is returned.
     * Without a current track it goes to the first. Returns true when there is a track to play now.
     */
    public boolean moveToNext(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == TrackAdvanceReason.TRACK_ENDED) {
            return true;
        }
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Same playlist id; false for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The very same playlist object.
     */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri() != null && items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * Called before playlists are compared; the comparisons need nothing set up.
     */
    public static void prepare() {
    }

    /**
     * True when the track types name a playlist link, which expanding replaces by its tracks.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio44984_track_types);
        return Arrays.asList(types).contains("playlist");
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("sourceType", sourceType == null ? null : sourceType.name());
        json.put("owner", ownerClassName);
        json.put("folder", audioFolder);
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            itemArray.put(item.toJson());
        }
        json.put("items", itemArray);
        json.put("currentIndex", currentIndex);
        json.put("order", new JSONArray(order));
        json.put("repeatMode", repeatMode.name());
        json.put("playlistMode", playlistMode.name());
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        String sourceName = json.optString("sourceType", null);
        Playlist playlist = new Playlist(json.getString("id"),
                sourceName == null ? null : PlaylistSourceType.valueOf(sourceName),
                json.optString("owner", null));
        playlist.audioFolder = json.getString("folder");
        JSONArray itemArray = json.getJSONArray("items");
        for (int i = 0; i < itemArray.length(); i++) {
            playlist.items.add(AudioItem.fromJson(itemArray.getJSONObject(i)));
        }
        JSONArray orderArray = json.getJSONArray("order");
        for (int i = 0; i < orderArray.length(); i++) {
            playlist.order.add(orderArray.getInt(i));
        }
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        return playlist;
    }
}
