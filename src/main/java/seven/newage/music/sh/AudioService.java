/*
 * A bound and started Service that plays its playlist through a single MediaPlayer. Start intents
 * carry play, pause, stop, previous and next; playTrack replaces the player and prepares it
 * asynchronously, and onPrepared starts it only while the state is Preparing, which lets a pause
 * arrive first. Each state change goes through setState, which mirrors it into the playlist and
 * broadcasts it. Callbacks from a player that has since been replaced are ignored by comparing it
 * against the player field.
 */
package seven.newage.music.sh;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays its playlist's tracks through a MediaPlayer, started with the
 * action intents below and bound by the activity. Every change is broadcast to the activity's
 * AudioServiceReceiver.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PREFIX = "seven.newage.music.sh.audio.action.";
    private static final String BROADCAST_PREFIX = "seven.newage.music.sh.broadcast.";
    private static final String EXTRA_PREFIX = "seven.newage.music.sh.extra.";

    /**
     * Lets a client in the same process reach the service object directly.
     */
    public class AudioBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Reported to clients and copied into the playlist by setState.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * The track the player was last given; it stays after a stop.
     */
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next release; it guards every player call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Cleared by the first playTrack and never set again.
     */
    private boolean idle = true;
    /**
     * Whether the service may start a track by itself. The activity switches it off before each
     * explicit command.
     */
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, each returning this same service.
        return new AudioBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // Resumes instead of restarting only when paused on the very track requested, compared
            // by uri and type.
            if (playlist != null && state == PlayerState.Paused
                    && AudioItem.isSame(playlist.getItem(trackIndex), currentItem)) {
                resume();
            }
            else {
                playTrack(trackIndex);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // The playlist picks the previous index; the track at the resulting current index
                // is then played.
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (getNextAction().equals(action)) {
            // When moveToNext reports no next track, playback is left as it is.
            if (playlist != null && playlist.moveToNext(TrackAdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player so it does not outlive the service.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Makes the track current and prepares it; onPrepared starts it.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        // Worked out before currentItem is overwritten; TRACK_CHANGED goes out only for a
        // different track, not for a replay.
        boolean trackChanged = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        idle = false;
        // The old player is released first, so its late callbacks fail the mp == player checks.
        releasePlayer();
        broadcastNowPlayingText();
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.getUri();
                String folder = playlist.getAudioFolder();
                // Assets sit under the playlist's audio folder when it has one, else at the asset
                // root.
                if (folder != null && folder.length() > 0) {
                    path = folder + '/' + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // Offset and length limit playback to the asset's bytes within the package
                    // file.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    // The descriptor is closed whether or not setDataSource throws.
                    afd.close();
                }
            }
            else {
                player.setDataSource(item.getUri());
            }
            // Set before prepareAsync so that onPrepared finds Preparing and starts playback.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops playback and broadcasts ERROR with the
            // title.
            fail("Unable to play " + item.getTitle());
        }
    }

    private void resume() {
        // Before preparation ends, only the state goes back to Preparing, and onPrepared then
        // starts it.
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            // Paused before it was prepared: onPrepared starts it.
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so no getter touches a released player.
        prepared = false;
    }

    /**
     * Stops and reports the error; the state goes first, so the message stays in the title.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a replaced player are ignored.
        if (mp == player) {
            prepared = true;
            // A track paused during preparation is left prepared but not started.
            if (state == PlayerState.Preparing) {
                player.start();
                setState(PlayerState.Playing);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // TRACK_ENDED lets the playlist treat automatic advance differently from a MANUAL
            // next.
            if (playlist != null && playlist.moveToNext(TrackAdvanceReason.TRACK_ENDED)) {
                playTrack(playlist.getCurrentIndex());
            }
            else {
                // At the end of the playlist, the service stops and releases the player.
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("Unable to play " + (currentItem != null ? currentItem.getTitle() : "") + " (" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that its saved state matches the player's.
            playlist.setPlayerState(newState);
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Sends the state and the now-playing text again.
     */
    public void refresh() {
        broadcastState();
        broadcastNowPlayingText();
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist, repeat is reported as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        // Without a playlist the mode is reported as SEQUENTIAL.
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /**
     * True until the first track is played.
     */
    public boolean isIdle() {
        return idle;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Seeks the prepared track and reports the new position.
     */
    public void seekTo(int position) {
        // Seeks before preparation are dropped and no position is broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, empty when there is none.
     */
    public String getNowPlayingText() {
        // A track whose title is null also gives an empty string.
        String title = currentItem != null ? currentItem.getTitle() : null;
        return title != null ? title : "";
    }

    public int getDuration() {
        // -1 means no prepared player; duration and position both use it.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
