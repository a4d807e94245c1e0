/*
 * Turns playback broadcasts into screen updates on the owning activity, but only while that
 * activity's playlist is the one the service is playing. Broadcasts about any other playlist are
 * dropped. State changes switch the play/pause buttons, the paused-time ticker and the seek bar,
 * and then redraw the list. Position changes move the seek bar and the time label, and now-playing
 * text and error broadcasts set the title line.
 */
package seven.newage.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio44984$AudioServiceReceiver extends BroadcastReceiver {
    final Audio44984 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio44984 a = activity;
        String action = intent.getAction();

        // isPlayingPlaylist needs both a bound service and a loaded playlist, so broadcasts that
        // arrive before binding finishes are ignored.
        if (a.isPlayingPlaylist()) {
            if ("seven.newage.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("seven.newage.music.sh.extra.STATE");
                // PlayerState.valueOf needs the exact constant name, so a missing extra or an
                // unknown name makes it throw.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state) {
                    case Paused: {
                        // Only Paused starts the ticker; every other state stops it.
                        a.updatePlayPauseButtons(false);
                        a.startScrollTimer();
                        break;
                    }

                    case Playing: {
                        a.updateSeekBar();
                        a.updatePlayPauseButtons(true);
                        a.stopScrollTimer();
                        break;
                    }

                    case Stopped: {
                        a.resetSeekBar();
                        a.updatePlayPauseButtons(false);
                        a.stopScrollTimer();
                        // The title is blanked only when it is not already the no-track text, so
                        // that message stays visible after a stop.
                        if (a.statusText != null
                                && !a.statusText.equals(a.getString(R.string.no_track))) {
                            a.setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        // Preparing shows the upcoming track's text and puts the position back to
                        // zero, with the buttons already in the playing look.
                        if (a.audioService != null) {
                            a.setTrackTitle(a.audioService.getNowPlayingText());
                        }
                        a.updatePlayPauseButtons(true);
                        a.stopScrollTimer();
                        if (a.seekBar != null) {
                            a.seekBar.setProgress(0);
                        }
                        a.setCurrentTime("0:00");
                        break;
                    }
                }

                BaseAdapter adapter = (BaseAdapter) a.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("seven.newage.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                if (a.seekBar != null) {
                    // The raw position goes into the seek bar, whose maximum updateSeekBar takes
                    // from getDuration, so both use one unit. A missing extra gives 0.
                    int position = intent.getIntExtra("seven.newage.music.sh.extra.SEEK_POSITION", 0);
                    a.seekBar.setProgress(position);
                    a.setCurrentTime(TimeFormat.formatTime(position));
                }
            }
            else if ("seven.newage.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTrack = intent.getStringExtra("seven.newage.music.sh.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and the title is not the
                // no-track text, in which case a blank title is shown. Null or empty text becomes
                // the no-track text.
                if (currentTrack != null && currentTrack.length() != 0) {
                    if (a.audioService != null
                            && a.audioService.getPlayerState() == PlayerState.Stopped
                            && a.statusText != null
                            && !a.statusText.equals(a.getString(R.string.no_track))) {
                        currentTrack = "";
                    }
                }
                else {
                    currentTrack = a.getString(R.string.no_track);
                }

                a.setTrackTitle(currentTrack);
            }
            else if ("seven.newage.music.sh.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("seven.newage.music.sh.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("seven.newage.music.sh.extra.ERROR_MESSAGE");
                if (message != null) {
                    a.setTrackTitle(message);
                }
            }
        }
    }

    public Audio44984$AudioServiceReceiver(final Audio44984 a) {
        activity = a;
    }
}
