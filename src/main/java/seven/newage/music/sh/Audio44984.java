/*
 * Activity that shows one playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers three receivers. State, position
 * and title broadcasts come back through AudioServiceReceiver into updateSeekBar,
 * updatePlayPauseButtons and setTrackTitle, and onStop unbinds and unregisters them. The playlist
 * is either built straight from resources or loaded, expanded and saved by a playlist manager
 * service, which exchanges it through static setPlaylist/getPlaylist calls and answers with
 * broadcasts. Shuffle and repeat modes live in one named preferences file, the list scroll
 * position lives in the activity's own preferences, and track-info dialog state survives
 * recreation through the instance-state bundle.
 */
package seven.newage.music.sh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio44984 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Gates the Share context-menu entry when the menu is built and its handler, group 4.
     */
    private boolean shareEnabled  = true;

    /**
     * Keeps or removes the share action provider in the options menu.
     */
    private boolean shareMenuEnabled  = true;

    /**
     * The ringtone, notification and alarm switches gate context groups 1, 2 and 3, both when the
     * menu is built and when an item is handled. All three start false.
     */
    private boolean ringtoneEnabled  = false;

    private boolean notificationSoundEnabled  = false;

    private boolean alarmSoundEnabled  = false;

    /**
     * List scroll state taken in onRestoreInstanceState, held until onResume applies it, then
     * cleared so it is used once.
     */
    private Parcelable savedListState;

    /**
     * The activity's own playlist. It may differ from the service's playlist, which is what
     * isPlayingPlaylist checks.
     */
    Playlist playlist;

    /**
     * Set when a spinner was requested before the refresh menu item existed, so that
     * onCreateOptionsMenu shows it later. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * -1 means not read yet. onCreate fills it once from ActionBarUtils.getNavigationMode.
     */
    int homeAsUpMode = -1;

    private static boolean autoRefreshEnabled = true;

    private TextView totalTimeView;

    /**
     * Whether the playlist goes through the manager service (load, expand, save) instead of being
     * built from resources. It is chosen in onCreate and saved across recreation.
     */
    private boolean playlistExpandable;

    private Audio44984$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The last text given to setTrackTitle. It is saved with the instance state, and the receivers
     * compare it with the no-track string.
     */
    String statusText;

    /**
     * Static, so the home-as-up decision is made once per process and reused by every instance.
     */
    private static UpNavigationState upNavHelper = new UpNavigationState();

    private LoadTask loadTask;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Added to list positions to turn them into playlist indices, both when the context menu is
     * built and when one of its items is chosen.
     */
    private int listOffset;

    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Track-info texts that onPrepareDialog puts into the dialog. Each one is saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, and a restored value
     * makes onCreate request a playlist load with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the dialog's text, captured in onSaveInstanceState and restored in
     * onCreate.
     */
    int trackInfoScrollY;

    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private Audio44984$SetRingtoneReceiver setRingtoneReceiver;

    CacheStore trackLoader;
    /**
     * Null until the audio connection sets it and null again after onDestroy, which is why its
     * uses are null-checked.
     */
    AudioService audioService;
    private Audio44984$AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, cache commands are sent to AudioCacheService as intents instead of direct
     * calls.
     */
    AudioCacheService audioCacheService;

    /**
     * updateSeekBar looks this up again on every call, and onStop clears it, so no view from an
     * earlier start is kept.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Cleared by playTrack and onStop. setTrackTitle finds the view again, and updateSeekBar
     * treats a null value as the cue to reload the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True only on a fresh create. bindPlaylistToList may then start track 0 once and clears the
     * flag.
     */
    boolean needsInitialSync;
    private ImageView backgroundImage;
    private Toast toast;
    boolean inForeground;

    /**
     * serviceBound and bindingPending together stop onStart and playTrack from binding twice.
     * onStop unbinds when either is set and clears both.
     */
    boolean serviceBound;
    private boolean bindingPending;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    boolean pendingRestore_;

    /**
     * Built in the instance initializer. The timer is started on Paused and stopped on other
     * states, and progressUpdater is posted one second ahead by updateSeekBar while playing.
     */
    DelayedRunner scrollTimer;
    Runnable progressUpdater;

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * leaving out empty parts and their commas. A remote item gets its URI appended after a space,
     * and an item without a title uses its URI alone. For title Song, artist Band, year 1999 and
     * remote URI u, the text is "Song (Band, 1999) u", which is then passed as the argument of the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }

                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.getUri();
                }
            }
            else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    description = audioItem.getUri();
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The stored name wins, with OFF as its default. The playlist, service and OFF fallbacks below
     * are reached only when getSharedPreferences returns null, and a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode r = null;
        SharedPreferences prefs = getSharedPreferences("seven.newage.music.sh.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            r = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (r == null) {
            if (playlist != null) {
                r = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                r = audioService.getRepeatMode();
            }
            else {
                r = RepeatMode.OFF;
            }
        }
        return r;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode m = null;
        SharedPreferences prefs = getSharedPreferences("seven.newage.music.sh.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            m = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                m = audioService.getPlaylistMode();
            }
            else {
                m = PlaylistMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream, and shows a toast for the first check that
     * fails. Only then does it give the item, audio folder and type to SetRingtoneService. The
     * type must be one of the three RingtoneManager types, or ringtoneTypeName throws.
     */
    private void setAsRingtone(int audioItemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(audioItemIndex)) {
                    audioItem = playlist.getItem(audioItemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.getSourceType().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        boolean isPhoneAvailable = true;
                        // A device reporting PHONE_TYPE_NONE is refused only for ringtones;
                        // notification and alarm sounds still go through. Without a
                        // TelephonyManager the phone is taken as present.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            int phoneType = telephonyManager.getPhoneType();
                            isPhoneAvailable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!isPhoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("seven.newage.music.sh.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("seven.newage.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
                            i.putExtra("seven.newage.music.sh.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, which can be separate objects. It
     * then updates the indicator and stores the name under REPEAT_MODE, so getRepeatMode returns
     * it later. A null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences savedState = getSharedPreferences("seven.newage.music.sh.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMilliseconds as the age
     * limit. The result is handled by PlaylistManagerReceiver, whose NOT_LOADED branch falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("seven.newage.music.sh.Audio44984.PlaylistManager.action.LOAD");
        i.setClass(this, Audio44984_PlaylistManager.class);
        i.putExtra("seven.newage.music.sh.PlaylistManager.extra.FILENAME", "Audio44984_playlist.json");
        i.putExtra("seven.newage.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and later only swapping
     * its playlist, then restores the scroll position saved by savePlaylistPosition. On a fresh
     * create it also syncs with the service once: when the service is idle, or stopped on a
     * different playlist, track 0 is started.
     */
    void bindPlaylistToList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist));
            }
            else {
                PlaylistAdapter a = (PlaylistAdapter) getListAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own file, separate from the named file that holds
            // the shuffle and repeat modes.
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                int listIndex = savedState.getInt("listIndex", 0);
                int top = savedState.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }

            if (needsInitialSync && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isStopped() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // True when the cache service has a local copy of the given track.
    boolean isTrackCached(String uri) {
        // A null or empty uri, or an unbound cache service, returns false without touching the
        // file system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Moves the playlist cursor to the track, gives the playlist to the service with autoplay off,
     * and starts the play action with the index. Clearing trackTitleView makes the next
     * updateSeekBar reload the title from the service. If the service is not bound yet, it binds
     * and marks the bind as pending so that onStart does not bind again; otherwise it refreshes
     * the seek bar at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter's item is used only to check that the index exists; the service receives the
        // index, not the item.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("seven.newage.music.sh.extra.TRACK_INDEX", trackIndex);
            startService(i);
            trackTitleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Cancels the pending tick and leaves the current-time label visible. It does nothing until
     * setCurrentTime or resetSeekBar has looked up currentTimeView.
     */
    void stopScrollTimer() {
        if (scrollTimer != null && currentTimeView != null) {
            DelayedRunner timer = scrollTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated Paused broadcasts from posting the ticker more than once.
     * The first tick fires after delayMillis.
     */
    void startScrollTimer() {
        if (scrollTimer != null) {
            DelayedRunner timer = scrollTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityHooks sees the back press before the superclass handles it.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Most UI updates and every broadcast branch in AudioServiceReceiver depend on it.
     */
    boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingPlaylist = playlist.isSameAs(servicePlaylist);
        }
        return isPlayingPlaylist;
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it plays this playlist; otherwise they move the local
     * cursor and redraw the list. The shuffle box toggles, and the repeat box cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play intent, so play switches
                    // it away from any other playlist. Without a playlist, track 0 is requested.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("seven.newage.music.sh.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("seven.newage.music.sh.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist being true means audioService is non-null here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter a = (BaseAdapter) getListAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(TrackAdvanceReason.MANUAL);
                        BaseAdapter a = (BaseAdapter) getListAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode activeRepeatMode = getRepeatMode();
                switch (activeRepeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Menu item ids hold list positions, so listOffset is added back to get the playlist index.
     * The group id picks the action: 1 to 3 set a sound, 4 shares, 6 opens track info, 11 and 12
     * download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds, and 19 deletes the cached copy. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean processed = false;

        int id = menuItem.getItemId();
        // View.NO_ID marks items not added by this class.
        if (id == View.NO_ID) {
            processed = super.onContextItemSelected(menuItem);
        }
        else {
            // For example, with listOffset 0, a long press on row 3 gives playlist index 3.
            int audioItemIndex = listOffset + id;

            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        setAsRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                case 2: {
                    if (notificationSoundEnabled) {
                        setAsRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                case 3: {
                    if (alarmSoundEnabled) {
                        setAsRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(audioItemIndex);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActionBarUtils.getTitle(this, homeAsUpMode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(audioItemIndex);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            // When the loading dialog is shown, onPrepareDialog starts the fetch
                            // for pendingTrackInfoItem.
                            showDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        // Live streams and non-cacheable items are not downloaded. When the cache
                        // service is not bound, the same request is sent as an intent with the
                        // AUTOPLAY flag.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getSourceType().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent i = new Intent("seven.newage.music.sh.AudioCache.action.DOWNLOAD");
                                i.setClass(getApplicationContext(), AudioCacheService.class);
                                i.putExtra("seven.newage.music.sh.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("seven.newage.music.sh.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getSourceType().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent i = new Intent("seven.newage.music.sh.AudioCache.action.DOWNLOAD");
                                i.setClass(getApplicationContext(), AudioCacheService.class);
                                i.putExtra("seven.newage.music.sh.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("seven.newage.music.sh.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }

                case 14: {
                    playTrack(audioItemIndex);
                    break;
                }

                case 15: {
                    playTrack(audioItemIndex);
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when this row is the service's current
                        // item within this playlist.
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex);
                        if (isCurrentItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex);
                        if (isCurrentItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean notifyChange = false;
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex);
                        // Rewinding the current item seeks the player to 0; for any other row only
                        // its saved cache progress is reset, and that needs the cache service.
                        if (isCurrentItem) {
                            notifyChange = true;
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(audioItemIndex), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                notifyChange = true;
                                audioCacheService.setProgress(playlist.getItemUri(audioItemIndex), 0);
                            }
                        }

                        if (notifyChange) {
                            BaseAdapter a = (BaseAdapter)getListAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.getUri());
                            }
                            else {
                                Intent i = new Intent("seven.newage.music.sh.AudioCache.action.DELETE");
                                i.setClass(getApplicationContext(), AudioCacheService.class);
                                i.putExtra("seven.newage.music.sh.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }

                    break;
                }

                default: {
                    // Unknown groups return the superclass result directly and never reach
                    // processed = true.
                    return super.onContextItemSelected(menuItem);
                }
            }
            processed = true;
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls stub must be inflated before the button lookups below, because those
        // buttons live in music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout, which the
            // findViewById calls below depend on.
            stub.setInflatedId(View.NO_ID);
            final View musicControls = stub.inflate();
            if (musicControls == null) {
                // No stub to inflate.  Hide the placeholder.
                stub.setVisibility(View.GONE);
            }
            else {

                final TextView trackTitle = (TextView) musicControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A short #rgb or #argb form is widened by doubling each digit, so #abc
                        // becomes #aabbcc, before parseColor. A colour that cannot be parsed
                        // leaves the default.
                        String fixedColor = "#ffcd03";
                        if (fixedColor.charAt(0) == '#') {
                            switch (fixedColor.length()) {
                                case 4:
                                case 5: {
                                    String longColor = "#";
                                    for (int ix = 1; ix < fixedColor.length(); ix++) {
                                        char c = fixedColor.charAt(ix);
                                        longColor += c;
                                        longColor += c;
                                    }
                                    fixedColor = longColor;
                                    break;
                                }
                            }
                        }
                        trackTitle.setTextColor(Color.parseColor(fixedColor));
                    }
                    catch (final IllegalArgumentException e) {
                        /* Color unparsable.  Resort to the default. */
                    }
                }

            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        final View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (homeAsUpMode == -1) {
            homeAsUpMode = ActionBarUtils.getNavigationMode(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final UpNavigationState upNav = upNavHelper;
            if (!upNav.initialized) {
                // Home-as-up is enabled only when getUpClass finds a class.
                upNav.useHomeAsUp = ActionBarUtils.getUpClass(this) != null;
                upNav.initialized = true;
            }
            ActionBarUtils.setHomeAsUpEnabled(actionBar, upNav.useHomeAsUp);
        }

        ListView listView = getListView();
        // Registering the list makes long presses build their menu in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            Resources resources = getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Two-pass decode: the first pass reads only the image bounds so that BitmapSizer can
            // choose a sample size for a 1024x1024 target, and the second pass decodes at that
            // size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, R.drawable.audio44984_background_image, options);
            options.inSampleSize = BitmapSizer.calculateInSampleSize(options, 1024, 1024);

            options.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeResource(resources, R.drawable.audio44984_background_image, options);
            if (image != null) {
                backgroundImage.setImageBitmap(image);
            }
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info and refresh state written by onSaveInstanceState. A non-null
        // statusText goes back on the title line at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start syncs with the service in bindPlaylistToList; a recreated activity
        // leaves the service as it is.
        needsInitialSync = savedInstanceState == null;

        // While the manager is already active, no new load is started here. Only the refresh flags
        // and, during an expansion, the spinner are set, and PlaylistManagerReceiver takes care of
        // the result.
        if (Audio44984_PlaylistManager.isActive(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio44984_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted. When track info was showing or
                // being fetched, the age limit is 0 instead.
                long maxAgeMsec = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMsec = 0;
                }
                loadPlaylist(maxAgeMsec);
            }
            else {
                // A non-expandable playlist is built straight from resources with the stored modes
                // and bound immediately.
                playlist = new PlaylistBuilder(this).setId("Audio44984/playlist_377298_271569_44984").loadFromResources(this).setSourceType(PlaylistSourceType.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClassName(getClass().getName())
                        .build();

                bindPlaylistToList(listView);
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);
        ActivityHooks.onCreateFinished();
    }

    /**
     * Builds the long-press menu only for a valid playlist index. Each item id is the list
     * position, not the playlist index, and the group id names the action. The track-info entry is
     * added only when the item exists, and the sound and share entries only when their switches
     * are on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackIndex = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the about dialog, the track-info dialog and the loading dialog. onPrepareDialog
     * fills or starts the last two each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ABOUT: {
                final String dialogTitle = getString(R.string.about_dialog_title, getString(R.string.app_name));
                final ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.AboutDialog);
                final LayoutInflater factory = LayoutInflater.from(context);
                final View content = factory.inflate(R.layout.about_dialog, null);
                final TextView appVersion = (TextView) content.findViewById(R.id.app_version);
                if (appVersion != null) {
                    appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
                }
                final TextView appDeveloper = (TextView) content.findViewById(R.id.app_developer);
                if (appDeveloper != null) {
                    appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
                    appDeveloper.setVisibility(View.VISIBLE);
                }
                final TextView buildVersion = (TextView) content.findViewById(R.id.build_version);
                if (buildVersion != null) {
                    buildVersion.setText(getString(R.string.about_dialog_build_version, "4.0.11/313"));
                }
                final TextView copyright = (TextView) content.findViewById(R.id.copyright);
                if (copyright != null) {
                    copyright.setText(getString(R.string.about_dialog_copyright, "2014"));
                }
                final View aboutSeparator = content.findViewById(R.id.about_separator);
                if (aboutSeparator != null) {
                    aboutSeparator.setVisibility(View.VISIBLE);
                }

                // Several optional sections of the about layout are hidden.
                final View andromo = content.findViewById(R.id.about_andromo);
                if (andromo != null) {
                    andromo.setVisibility(View.GONE);
                }

                final View andromoLogo = content.findViewById(R.id.andromo_logo);
                if (andromoLogo != null) {
                    andromoLogo.setVisibility(View.GONE);
                }
                final View andromoBanner = content.findViewById(R.id.andromo_banner);
                if (andromoBanner != null) {
                    andromoBanner.setVisibility(View.GONE);
                }

                final TextView customText = (TextView) content.findViewById(R.id.custom_text);
                if (customText != null) {
                    customText.setVisibility(View.GONE);
                }
                Analytics.isEnabled();
                final View analyticsNotice = content.findViewById(R.id.analytics_notice);
                if (analyticsNotice != null) {
                    analyticsNotice.setVisibility(View.GONE);
                }

                dialog = new AlertDialog.Builder(context).setTitle(dialogTitle)
                        .setView(content)
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(R.drawable.ic_launcher_icon)
                        .create();
                break;
            }

            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                        .setOnCancelListener(new DismissListener(this))
                        .create();
                break;
            }

            case DIALOG_TRACK_LOADING: {
                // An indeterminate spinner. Cancelling it goes to CancelListener.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new CancelListener(this));
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the audio menu and then the default menu. The share item gets a provider fed by
     * buildShareIntent, and the refresh item is kept only when needRefreshAction is set. Keeping
     * refreshMenuItem lets a spinner requested before this point be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean processed = true;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                ShareActionProvider sap = (ShareActionProvider) mi.getActionProvider();
                // The share intent reflects the playback state at the moment the menu is built.
                sap.setShareHistoryFileName("share_history.xml");
                sap.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result is true only if the superclass also returns true.
        processed = super.onCreateOptionsMenu(menu) && processed;

        return processed;
    }

    /**
     * Cancels any track-info fetch and clears the background image and drawable, so that view no
     * longer holds the bitmap.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The list position plus listOffset is the playlist index. Negative results are ignored.
        int trackIndex = listOffset + position;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(list, view, position, id);
    }

    /**
     * When the service has a prepared track, the text is listening_to with its now-playing text
     * (unless that is the no-track text), plus the URI for a remote item. Otherwise the text
     * describes the playlist's current item. If neither gives any text, the action-bar title is
     * shared instead.
     */
    private Intent buildShareIntent() {
        String intentTitle = "";

        if (audioService != null && audioService.isPrepared()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                intentTitle = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
                if (intentTitle.length() > 0) {
                    intentTitle += " ";
                }
                intentTitle += audioItem.getUri();
            }
        }
        else {
            // -1 means the playlist has no current track.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                intentTitle = describeTrack(playlist.getCurrentItem());
            }
        }

        if (intentTitle.length() == 0) {
            intentTitle = getString(R.string.listening_to, ActionBarUtils.getTitle(this, homeAsUpMode));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
        return intent;
    }

    /**
     * Handles playback, refresh, share, mode and go-to items first. Anything left unprocessed,
     * including the shuffle items, falls through to home, about and finally the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }

            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                processed = true;
                break;
            }

            case R.id.share: {
                Intent intent = buildShareIntent();
                if (intent != null) {
                    startActivity(intent);
                }
                processed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through.
            case R.id.repeat_mode_off: {
                processed = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                processed = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                processed = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        if (!processed) {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    // Up navigation needs a parent intent. If its class needs substitution, the
                    // class from getUpClass replaces it, and the HomeAsUp extra marks the launch.
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    if (upIntent == null) {
                        processed = false;
                        break;
                    }

                    if (ActionBarUtils.needsUpClass(upIntent.getComponent().getClassName())) {
                        final Class<?> upClass = ActionBarUtils.getUpClass(this);
                        if (upClass == null) {
                            Log.w("ActionBarUtils", "No valid parent -- getUpClass() returned null.");
                            processed = false;
                            break;
                        }
                        upIntent = new Intent(Intent.ACTION_MAIN).setClassName(this, upClass.getName());
                    }
                    upIntent.putExtra("HomeAsUp", true);

                    // When the parent is not in this task, a new back stack is built; otherwise
                    // the parent is brought forward with CLEAR_TOP.
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                        processed = true;
                        break;
                    }

                    final String dashboardClassName = "seven.newage.music.sh.Dashboard_000";
                    // A dashboard parent that cannot be navigated to counts as handled without
                    // starting anything.
                    if (dashboardClassName.equals(upIntent.getComponent().getClassName()) && !ActionBarUtils.canNavigateToDashboard()) {
                        // Nothing to start.
                        processed = true;
                        break;
                    }

                    upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    processed = true;
                    break;
                }

                case R.id.about: {
                    showDialog(DIALOG_ABOUT);
                    processed = true;
                    break;
                }

                default: {
                    processed = false;
                    break;
                }
            }

            if (!processed) {
                processed = super.onOptionsItemSelected(item);
            }
        }

        return processed;
    }

    /**
     * Saves the list scroll position and the playlist cursor each time the activity leaves the
     * foreground, and clears retainingConfiguration.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPausing();
        ActivityHooks.onPause(this);
        super.onPause();
        savePlaylistPosition();
        retainingConfiguration = false;
    }

    /**
     * Each time the track-info dialog is shown, its five optional sections are shown or hidden
     * according to whether their text is non-empty. The loading dialog instead starts the fetch
     * for pendingTrackInfoItem: a stream check for live sources, an asset read for packaged items,
     * and a file read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Runs only once info has been fetched and onCreateDialog has created the view.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text are shown or hidden together, so an empty field
                    // takes up no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view's queue, so it runs after the new text
                                // has been laid out.
                                scrollView.post(new ScrollToTopRunnable(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_TRACK_LOADING: {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.getSourceType().isLive()) {
                        StreamCallback streamCallback = new StreamCallback(this, audioItem);
                        StreamCheckTask streamCheck = new StreamCheckTask(streamCallback);
                        // infoTask holds the running task so onDestroy can cancel it.
                        infoTask = streamCheck;
                        String trackUri = audioItem.getUri();
                        streamCheck.execute(trackUri);
                    }
                    else {
                        LoadCallback callback = new LoadCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetLoadTask assetTask = new AssetLoadTask(callback);
                            infoTask = assetTask;
                            try {
                                String trackPath = audioItem.getUri();
                                // Assets live under the playlist's audio folder when one is set.
                                // Folder "audio" and URI "a.mp3" give "audio/a.mp3". While the
                                // playlist is still loading, its default folder is used.
                                String audioFolder = playlist != null ? playlist.getAudioFolder() : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackPath = audioFolder + '/' + trackPath;
                                }
                                // openFd throws IOException for a missing asset. The catch then
                                // clears the pending state and posts IoErrorRunnable to the
                                // handler.
                                assetTask.execute(getAssets().openFd(trackPath));
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new IoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            FileLoadTask fileTask = new FileLoadTask(callback);
                            infoTask = fileTask;
                            String trackUri = audioItem.getUri();
                            fileTask.execute(trackUri);
                        }
                    }
                }
                else {
                    // With no pending item, NoTrackRunnable is posted instead of run here, so it
                    // runs after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, ticks the shuffle and repeat sub-menu items that match the stored
     * modes. An unexpected repeat mode ticks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();

                int id;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a manager-built playlist, coming back from the background reloads it: the EXPANDED
     * status expands again, and the SAVED status reloads with a one-day age limit. Any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio44984_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            // Applied here, after onCreate has set up the adapter, then cleared.
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * Marks that the activity is being recreated for a configuration change. The superclass result
     * is returned unchanged.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog's scroll
     * offset is captured only while track info is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * and registers each of the three receivers that is not already registered; onStop reverses
     * these steps. updateSeekBar keeps the seek bar disabled while audioService is still null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        getSupportActionBar();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The bind intent carries the START action and player type 0.
            Intent i = new Intent("seven.newage.music.sh.audio.action.START");
            i.setClass(this, AudioService.class);
            i.putExtra("seven.newage.music.sh.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.newage.music.sh.broadcast.STATE_CHANGED");
            filter.addAction("seven.newage.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("seven.newage.music.sh.broadcast.POSITION_CHANGED");
            filter.addAction("seven.newage.music.sh.broadcast.TRACK_CHANGED");
            filter.addAction("seven.newage.music.sh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio44984$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.newage.music.sh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("seven.newage.music.sh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio44984$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("seven.newage.music.sh.Audio44984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio44984$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the load task, unbinds both
     * services, unregisters the receivers, and drops the title and seek-bar views so they are
     * looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio44984_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = bindingPending = false;
        }
        // The cache connection is bound in every onStart, so it is unbound here without a check.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and its pending flag so a later start does not show it again.
        hideRefreshProgress();

        ActivityHooks.onStop();
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge. For example, row 5
     * scrolled 12 px up gives listIndex 5 and listTop -12, which bindPlaylistToList passes to
     * setSelectionFromTop. With a playlist it also stores the player state and the current index.
     */
    private void savePlaylistPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * statusText is set before the view is touched, so the text is kept for saving even when the
     * view cannot be found.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist reaches the manager through its static setPlaylist before the SAVE intent
     * starts, and the intent carries only the file name.
     */
    final void savePlaylist() {
        Intent i = new Intent("seven.newage.music.sh.Audio44984.PlaylistManager.action.SAVE");
        i.setClass(this, Audio44984_PlaylistManager.class);
        i.putExtra("seven.newage.music.sh.PlaylistManager.extra.FILENAME", "Audio44984_playlist.json");
        Audio44984_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Builds a playlist with the stored modes and no resource loading, and hands it to the manager
     * along with the resource arrays for files, titles, descriptions and types, asking for a save
     * after expanding. The spinner started here is hidden by the PLAYLIST_EXPANDED branch or by an
     * ERROR_EXPANDING status. If the builder returns null, a toast is shown and the existing
     * playlist is rebound.
     */
    final void expandPlaylist() {
        Intent i = new Intent("seven.newage.music.sh.Audio44984.PlaylistManager.action.EXPAND");
        i.setClass(getApplicationContext(), Audio44984_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        Playlist newPlaylist = playlistBuilder.setId("Audio44984/playlist_377298_271569_44984").setSourceType(PlaylistSourceType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwnerClassName(this.getClass().getName())
                .build();
        if (newPlaylist != null) {
            Audio44984_PlaylistManager.setPlaylist(newPlaylist);
            i.putExtra("seven.newage.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44984_track_files);
            i.putExtra("seven.newage.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44984_track_titles);
            i.putExtra("seven.newage.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44984_track_descriptions);
            i.putExtra("seven.newage.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44984_track_types);
            i.putExtra("seven.newage.music.sh.PlaylistManager.extra.FILENAME", "Audio44984_playlist.json");
            i.putExtra("seven.newage.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindPlaylistToList(getListView());
        }
    }

    /**
     * If the refresh item exists, the spinner is shown and the pending flag cleared. Otherwise the
     * flag is set, so onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared either way, so a spinner that was only pending is cancelled too.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    private void setTotalTime(String duration) {
        // Looked up on first use and then cached, like the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * Moves the seek bar and the current-time label back to the start. The seek bar is looked up
     * again if onStop cleared it.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Finds the seek bar again on every call and enables it only while the service plays this
     * playlist. With a prepared track, it sets the maximum to the duration, shows the position and
     * total time with 0:00 for either value that is -1, and schedules progressUpdater one second
     * ahead while playing. It also attaches a new SeekListener and syncs the play/pause buttons.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView, as left by playTrack and onStop, makes the title
                    // reload from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.formatTime(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is shown only when playback is on and the service holds this playlist; play is shown
     * in every other case, so the two never show together.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off image.
     */
    void updateShuffleIndicator(PlaylistMode playlistMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }

                case SHUFFLE: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Any value not matched above shows the repeat-off image.
     */
    void updateRepeatIndicator(RepeatMode repeat) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turning shuffle on, and on the
     * service's playlist if there is one. The service's playlist is reshuffled only when there is
     * no local playlist or sharesOrderWith reports a different order. The mode is then stored
     * under PLAYLIST_MODE and the optional toast is shown.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences savedState = getSharedPreferences("seven.newage.music.sh.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. When the service's
     * list is the same as the new one but not identical to this.playlist, the current index is
     * kept or searched for. When the service holds a different list, nothing is attached. The
     * service's player state is copied onto the new playlist before it is set and refreshed.
     */
    void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        int newTrackIndex = servicePlaylist.getCurrentIndex();
                        // If the service's playlist says index 2 and that is the item playing, 2
                        // is kept. If not, the playing item is searched for in the new list by
                        // item and then by URI, so a track that moved to index 4 gives 4, and -1
                        // leaves the cursor where it was.
                        if (newTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                            AudioItem activeTrack = audioService.getCurrentItem();
                            if (activeTrack != null) {
                                newTrackIndex = newPlaylist.indexOfItem(activeTrack);
                                if (newTrackIndex == -1) {
                                    newTrackIndex = newPlaylist.indexOfUri(activeTrack.getUri());
                                }
                            }
                            else {
                                newTrackIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(newTrackIndex)) {
                            newPlaylist.setCurrentIndex(newTrackIndex);
                        }
                    }
                    else {
                        // Failed comparison test.
                        return;
                    }
                }

                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Created with the activity, on its thread. onPrepareDialog posts its error runnables here.
     */
    private final Handler handler = new Handler();
    {
        // Runs during construction, after handler is assigned, so the connections and timers exist
        // before onCreate and onStart use them.
        audioConnection = new AudioServiceConnection(this);
        cacheConnection = new CacheServiceConnection(this);

        scrollTimer = new DelayedRunner(new ProgressTicker(this));

        progressUpdater = new PositionUpdater(this);
    }

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_ABOUT = 0;


    static final int DIALOG_TRACK_INFO = 2;


    static final int DIALOG_TRACK_LOADING = 3;

}
