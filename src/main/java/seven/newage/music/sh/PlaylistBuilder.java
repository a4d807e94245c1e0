package seven.newage.music.sh;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist, optionally with its tracks from the Audio44984_track_* resource arrays.
 */
public class PlaylistBuilder {
    private String id;
    private PlaylistSourceType sourceType;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClassName;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public PlaylistBuilder setSourceType(PlaylistSourceType sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwnerClassName(String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    /**
     * Adds one item for each entry of the four parallel track arrays; a playlist link stays one
     * item of type PLAYLIST.
     */
    public PlaylistBuilder loadFromResources(Context context) {
        items.addAll(readItems(context.getResources(), R.array.Audio44984_track_files, R.array.Audio44984_track_titles,
                R.array.Audio44984_track_descriptions, R.array.Audio44984_track_types));
        return this;
    }

    /**
     * The items of the parallel arrays; a missing title or description is empty.
     */
    static List<AudioItem> readItems(Resources resources, int filesId, int titlesId, int descriptionsId, int typesId) {
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "", TrackType.fromName(types[i])));
        }
        return list;
    }

    /**
     * The playlist, or null without an id.
     */
    public Playlist build() {
        if (id == null) {
            return null;
        }
        Playlist playlist = new Playlist(id, sourceType, ownerClassName);
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaylistMode(playlistMode);
        playlist.setItems(items);
        return playlist;
    }
}
