/*
 * Reacts to the playlist manager's broadcasts for the activity. A loaded or expanded playlist is
 * fetched through the manager's static getPlaylist and given the stored shuffle and repeat modes.
 * It is then matched to the service's current track, bound to the list, and handed to the service
 * when the service has no playlist or holds the one being replaced. A failed load starts an
 * expansion, and an expansion error hides the refresh spinner.
 */
package seven.newage.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio44984$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio44984 activity;

    public Audio44984$PlaylistManagerReceiver(final Audio44984 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio44984 a = activity;
        String action = intent.getAction();

        boolean attachToService;

        if ("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before a.playlist is replaced, because it compares the service's
            // playlist with the old one.
            attachToService = a.audioService != null
                    && (a.audioService.getPlaylist() == null || a.audioService.getPlaylist().isSameAs(a.playlist));

            // The modes come from preferences, so the new playlist takes the user's stored choice
            // instead of the values it arrived with.
            RepeatMode repeat = a.getRepeatMode();
            PlaylistMode mode = a.getPlaylistMode();

            Playlist newPlaylist = Audio44984_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                a.playlist = newPlaylist;
                a.playlist.setRepeatMode(repeat);
                a.playlist.setPlaylistMode(mode);

                // attachPlaylist runs after a.playlist is assigned because it compares the
                // service's playlist against that field.
                a.attachPlaylist(a.playlist);

                a.bindPlaylistToList(a.getListView());
                a.updateShuffleIndicator(a.getPlaylistMode());
                a.updateRepeatIndicator(a.getRepeatMode());

                // Only this branch saves. expandPlaylist already asks the manager to save after
                // expanding.
                a.savePlaylist();

                if (attachToService) {
                    a.audioService.setPlaylist(a.playlist);
                    a.audioService.refresh();
                }
                a.updateSeekBar();
                // If the service is paused on this playlist, the ticker is restarted the same way
                // a Paused broadcast would restart it.
                if (a.audioService != null && a.isPlayingPlaylist() && a.audioService.getPlayerState() == PlayerState.Paused) {
                    a.startScrollTimer();
                }
            }
        }
        else if ("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to building the playlist again from resources.
            a.expandPlaylist();
        }
        else if ("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            attachToService = a.audioService != null
                    && (a.audioService.getPlaylist() == null || a.audioService.getPlaylist().isSameAs(a.playlist));

            RepeatMode repeat = a.getRepeatMode();
            PlaylistMode mode = a.getPlaylistMode();

            Playlist newPlaylist = Audio44984_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                a.playlist = newPlaylist;
                a.playlist.setRepeatMode(repeat);
                a.playlist.setPlaylistMode(mode);

                a.attachPlaylist(a.playlist);

                a.bindPlaylistToList(a.getListView());
                a.updateShuffleIndicator(a.getPlaylistMode());
                a.updateRepeatIndicator(a.getRepeatMode());

                if (attachToService) {
                    a.audioService.setPlaylist(a.playlist);
                    a.audioService.refresh();
                }
            }

            // The spinner is hidden even when getPlaylist yields null, so the spinner from
            // expandPlaylist still stops.
            a.hideRefreshProgress();
        }
        else if ("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        }
        else if ("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("seven.newage.music.sh.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING leads to an
                // action.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        a.hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }
}
