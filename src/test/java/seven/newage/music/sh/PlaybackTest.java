/*
 * Drives the audio activity end to end under Robolectric, the way a user would. Each test builds a
 * fresh AndroidHost and may seed assets, metadata or a saved playlist file. It then starts the
 * activity and waits until the service plays track 0 and the playlist manager is no longer active.
 * The helpers click views, tap rows and build real options and context menus, then advance the
 * host clock so posted work runs. Assertions read view text and visibility, drawable resource ids,
 * stored preferences, toasts, share intents and dialogs; the stream tests also run a local HTTP
 * server that must be stopped in finally.
 */
package seven.newage.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Playback, controls, modes, share and track info, driven through the activity as a user would,
 * with the real services behind AndroidHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Assigned only by start, so each test gets its own host; every helper that touches it must
     * run after start.
     */
    private AndroidHost host;
    private ActivityController<Audio44984> controller;
    private Audio44984 activity;

    /** Starts the activity (after the given step) and waits until track 0 plays. */
    private void start(Runnable before) {
        host = new AndroidHost();
        // Runs after the host exists but before the activity is built, so anything it registers or
        // writes is in place when setup reads it.
        before.run();
        controller = Robolectric.buildActivity(Audio44984.class).setup();
        activity = controller.get();
        // Also waiting for the manager to go inactive keeps later steps from racing the manager's
        // own load or save of the playlist.
        host.waitUntil(() -> activity.audioService != null && activity.audioService.isPlaying()
                && !Audio44984_PlaylistManager.isActive(host.app));
    }

    private void start() {
        start(() -> { });
    }

    private void awaitPlaying(int index) {
        // Polls until both hold; callers pass the row they expect next, for example
        // awaitPlaying(1) after next is clicked on track 0.
        host.waitUntil(() -> activity.audioService.isPlaying() && activity.playlist.getCurrentIndex() == index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Advancing by zero runs tasks already posted without moving time, so the click's
        // follow-up UI updates are visible to the asserts.
        host.advance(0);
    }

    private void tap(int position) {
        ListView list = activity.getListView();
        // Children are indexed from the first visible row, so position 4 with row 2 at the top is
        // child 2; the position also serves as the row id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        awaitPlaying(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private MenuBuilder menu() {
        // A new menu each call, built by create then prepare like the framework does, so checked
        // states reflect the activity's current modes.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void select(int id) {
        // The item is looked up in a freshly prepared menu, so the id must exist in the options
        // menu or findItem returns null.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
        host.advance(0);
    }

    /** Long-presses a row and picks its context menu entry of the given group. */
    private void selectContext(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu info has no target view and uses the position as both position and id, which is
        // all the activity's handler receives.
        activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        // Selects the first entry whose group id matches; if none matches the test fails with an
        // AssertionError instead of doing nothing.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    private int indicator(int id) {
        // ImageView exposes only the drawable, so the shadow's record of the resource it was
        // created from is what gets compared.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String stored(String key) {
        // Returns null when the key was never stored.
        return activity.getSharedPreferences("seven.newage.music.sh.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private String sharedText() {
        // Each call consumes the next started activity from the shadow's queue, so consecutive
        // calls read consecutive shares.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog infoDialog() {
        // The info dialog appears only after the background lookup finishes; reading the latest
        // dialog earlier would return the loading dialog.
        host.waitUntil(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        start();
        tap(2);
        // One second into the track: current time reads 0:01 against a total of 0:02.
        host.advance(1000);

        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AndroidHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        ListView list = activity.getListView();
        // Only the playing row shows its indicator; the other rows use INVISIBLE rather than GONE.
        for (int row = 0; row < 3; row++) {
            assertEquals(row == 2 ? View.VISIBLE : View.INVISIBLE,
                    list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.item_indicator).getVisibility());
        }
    }

    @Test
    public void controlsPauseResumeStopAndMove() {
        start();
        // Plays 500 ms before pausing so the resume check can confirm the position was kept rather
        // than reset.
        host.advance(500);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, activity.audioService.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the current time blinks.
        host.advance(500);
        // Each 500 ms step flips the blink: the first hides the current time, the second shows it
        // again.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        awaitPlaying(0);
        assertTrue(activity.audioService.getCurrentPosition() >= 500);
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.next);
        awaitPlaying(1);
        assertEquals("Middle Tone", text(R.id.track_title));
        click(R.id.prev);
        awaitPlaying(0);
        assertEquals("Low Tone", text(R.id.track_title));

        // Stopping clears the title, resets the time to 0:00 and brings back the play button.
        click(R.id.stop);
        assertTrue(activity.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
        start();
        // Going just past the track length with the starting repeat mode moves on to track 1.
        host.advance(AndroidHost.TRACK_MILLIS + 100);
        awaitPlaying(1);

        // One click from the starting mode sets ONE_TRACK, so the ended track 1 restarts near
        // position 0 instead of moving on.
        click(R.id.indicator_repeat_box);
        host.advance(AndroidHost.TRACK_MILLIS);
        awaitPlaying(1);
        assertTrue(activity.audioService.getCurrentPosition() < 1000);

        select(R.id.repeat_mode_all);
        // Row 4 is the last track; with ALL_TRACKS its end wraps around to track 0.
        tap(4);
        host.advance(AndroidHost.TRACK_MILLIS + 100);
        awaitPlaying(0);

        select(R.id.repeat_mode_off);
        // With repeat off, the end of the last track stops playback and leaves the index at 4.
        tap(4);
        host.advance(AndroidHost.TRACK_MILLIS + 100);
        assertTrue(activity.audioService.isStopped());
        assertEquals(4, activity.playlist.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        start();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms then shows as
        // 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.advance(0);

        assertTrue(activity.audioService.getCurrentPosition() >= 1500);
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatBoxesSwitchTheModes() {
        start();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));

        // Parallel arrays for the three clicks: each click steps ONE_TRACK, then ALL_TRACKS, then
        // OFF, checking toast, drawable, stored name and service mode together.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        int[] images = { R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off };
        RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(images[i], indicator(R.id.indicator_repeat));
            assertEquals(modes[i].name(), stored("REPEAT_MODE"));
            assertEquals(modes[i], activity.audioService.getRepeatMode());
        }
    }

    @Test
    public void shuffleAndRepeatSubmenusSetTheModesAndShowThemChecked() {
        start();
        // The submenu entries must update the same preferences and indicators as the boxes; the
        // menu is rebuilt afterwards so checked states come from prepare.
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);

        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        MenuBuilder menu = menu();
        for (int id : new int[] { R.id.shuffle_mode_on, R.id.repeat_mode_all }) {
            assertTrue(menu.findItem(id).isChecked());
        }
        for (int id : new int[] { R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single }) {
            assertFalse(menu.findItem(id).isChecked());
        }
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        start();
        tap(1);
        // Building the options menu sets the share provider's intent, so it must run before the
        // chooser model is read.
        menu();
        // The share provider keeps its intent in its (package-private) chooser model.
        Method model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        // The class is not public, so reflective calls from this package need access switched on
        // first.
        model.setAccessible(true);
        // The chooser model is looked up by the share history file name used by the provider.
        Object chooser = model.invoke(null, activity, "share_history.xml");
        Method getIntent = chooser.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent provided = (Intent) getIntent.invoke(chooser);
        assertEquals(Intent.ACTION_SEND, provided.getAction());
        assertEquals("Listening to Middle Tone", provided.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.share);
        assertEquals("Listening to Middle Tone", sharedText());
        // The context entry shares the long-pressed row, row 3, not the track that is playing.
        selectContext(3, 4);
        assertEquals("Listening to Fourth Tone", sharedText());
    }

    @Test
    public void trackInfoShowsLoadingThenTheTrack() {
        // Maps an asset descriptor to a key built only from its offset, so the source registered
        // here matches the one the app builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        start(() -> {
            // Metadata is registered before the activity starts so that any retriever the app
            // creates later already sees it.
            try (AssetFileDescriptor afd = host.app.getAssets().openFd("audio/track2.wav")) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
            }
            catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        selectContext(1, 6);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is shown at once; the info dialog replaces it, and the activity then
        // drops its task reference.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        Dialog info = infoDialog();
        assertFalse(loading.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Middle Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2014", text(info, R.id.year_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
        assertNull(activity.infoTask);
    }

    @Test
    public void trackInfoLoadingGoesOnWhenTheActivityIsRecreatedBeforeItsPlaylistLoads() {
        start();
        selectContext(1, 6);
        // Recreating right after the lookup starts gives a new activity that has not yet received
        // a playlist.
        activity = controller.recreate().get();
        assertNull(activity.playlist);
        // Android restores the showing loading dialog as its managed dialogs (Robolectric does not).
        activity.onPrepareDialog(Audio44984.DIALOG_TRACK_LOADING, activity.onCreateDialog(Audio44984.DIALOG_TRACK_LOADING));
        // The lookup still completes for row 1 once the recreated activity gets its playlist.
        assertEquals("Middle Tone", text(infoDialog(), R.id.title_text));
    }

    /** Starts with a saved playlist (the manager loads it) whose track 1 is a stream that the handler serves. */
    private HttpServer startWithStream(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; the stream URL below reads it back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", handler);
        server.start();
        // Writes the saved playlist file before start, so the manager loads this two-item list
        // with a stream at row 1.
        start(() -> {
            Playlist saved = new Playlist("Audio44984/playlist_377298_271569_44984", PlaylistSourceType.AUTOMATIC, Audio44984.class.getName());
            saved.setItems(Arrays.asList(new AudioItem("track1.wav", "Low Tone", "", TrackType.ASSET),
                    new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", "On air", TrackType.STREAM)));
            try (OutputStream out = host.app.openFileOutput("Audio44984_playlist.json", Context.MODE_PRIVATE)) {
                out.write(saved.toJson().toString().getBytes("UTF-8"));
            }
            catch (IOException | JSONException e) {
                throw new AssertionError(e);
            }
        });
        return server;
    }

    @Test
    public void streamTrackInfoComesFromTheStream() throws Exception {
        HttpServer server = startWithStream(exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            exchange.getResponseHeaders().add("icy-genre", "Tones");
            exchange.getResponseHeaders().add("icy-br", "128");
            // Answers with headers only: a length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            selectContext(1, 6);
            Dialog info = infoDialog();
            assertEquals("Live", text(info, R.id.title_text));
            // The stream section lists name, genre and bitrate on separate lines, with kbps added
            // to the bitrate.
            assertEquals("Name: Test Radio\nGenre: Tones\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTrackInfoLoadingDropsTheTask() throws Exception {
        // Holds the handler until released, so the lookup is still waiting on the server when it
        // is cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = startWithStream(exchange -> {
            try {
                answer.await();
            }
            catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            // Cancelled while the stream has not answered yet.
            selectContext(1, 6);
            TrackInfoTask<?> task = activity.infoTask;
            // Cancelling the loading dialog must cancel the task and clear both the task and the
            // pending item.
            ShadowDialog.getLatestDialog().cancel();
            host.advance(0);
            assertTrue(task.isCancelled());
            assertNull(activity.infoTask);
            assertNull(activity.pendingTrackInfoItem);
            // Releasing the server lets the cancelled task run to completion; finishing after a
            // cancel must not show the info dialog.
            answer.countDown();
            host.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertFalse(activity.showingTrackInfo);
        }
        finally {
            // Counting down again is harmless after the first release and frees the handler thread
            // if an assertion failed earlier.
            answer.countDown();
            server.stop(0);
        }
    }

    @Test
    public void stopAndGoToCurrentTrackMenuItems() {
        start();
        // The stop menu item has the same effect as the stop button.
        select(R.id.stop);
        assertTrue(activity.audioService.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // With playback stopped there is no current track, so going to it only shows a toast.
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatTimeShowsMinutesAndHours() {
        // Under an hour the format is m:ss with unpadded minutes, e.g. 725000 ms is 12 min 5 s,
        // giving 12:05; from an hour on it is h:mm:ss, e.g. 36123000 ms is 10:02:03.
        assertEquals("0:00", TimeFormat.formatTime(0));
        assertEquals("0:59", TimeFormat.formatTime(59999));
        assertEquals("12:05", TimeFormat.formatTime(725000));
        assertEquals("1:00:00", TimeFormat.formatTime(3600000));
        assertEquals("10:02:03", TimeFormat.formatTime(36123000));
    }
}
