/*
 * Feeds a list view one row per playlist item, and a null playlist gives an empty list.
 * setPlaylist swaps the backing playlist and calls notifyDataSetChanged, so the view asks again
 * for counts and rows. getView fills each row's title and description. It shows the paused or
 * playing icon only on the playlist's current index, and only while the player state is not
 * Stopped.
 */
package seven.newage.music.sh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list's rows: one a playlist item, position = playlist index. The current row shows the
 * playing or paused indicator from the playlist's player state.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id follows its place in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Rows are recycled: a reused convertView keeps whatever it showed before, so every
            // branch below must set the indicator's visibility or an old icon would remain.
            row = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        }
        AudioItem item = (AudioItem) getItem(position);
        ((TextView) row.findViewById(R.id.item_title)).setText(item == null ? "" : item.getTitle());
        ((TextView) row.findViewById(R.id.item_description)).setText(item == null ? "" : item.getDescription());

        ImageView indicator = (ImageView) row.findViewById(R.id.item_indicator);
        // A null playlist counts as Stopped, which sends control to the hidden-indicator branch.
        PlayerState state = playlist == null ? PlayerState.Stopped : playlist.getPlayerState();
        if (playlist != null && playlist.isCurrentIndex(position) && state != PlayerState.Stopped) {
            indicator.setImageResource(state == PlayerState.Paused ? R.drawable.ic_row_paused : R.drawable.ic_row_playing);
            indicator.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the indicator's space in the row.
            indicator.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
