/*
 * Tests the playlist model and the playlist manager service. Activity tests start the activity,
 * wait until the manager reports SAVED, then refresh or restart it and inspect its playlist and
 * the manager's broadcasts. Those broadcasts are picked out by action prefix from the shadow app's
 * broadcast log. Model tests build a playlist from resources and step through it under each
 * playlist and repeat mode. Manager tests start the service directly with action intents and read
 * back its first broadcast, setting or clearing the manager's playlist between steps through its
 * static accessors.
 */
package seven.newage.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's action and broadcast names; EXTRA is the prefix for its
     * intent extras.
     */
    private static final String MANAGER = "seven.newage.music.sh.Audio44984.PlaylistManager.";
    private static final String EXTRA = "seven.newage.music.sh.PlaylistManager.extra.";

    /**
     * JUnit makes a new instance per test, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    /** Starts the activity and waits until the manager handed it a playlist and saved it. */
    private Audio44984 start(ActivityController<Audio44984> controller) {
        Audio44984 activity = controller.setup().get();
        // Waiting for SAVED, not only for a playlist, keeps later steps from overlapping the
        // manager's first save.
        host.waitUntil(() -> activity.playlist != null && activity.audioService != null
                && Audio44984_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        return activity;
    }

    /** The refresh item of a real options menu, selected. */
    private MenuItem refresh(Audio44984 activity) {
        // Only created, not prepared; selecting refresh is what attaches the spinner as its action
        // view.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        return refresh;
    }

    /** The playlist manager's broadcasts since the last clearBroadcastIntents. */
    private List<Intent> managerBroadcasts() {
        // Other broadcasts are recorded too, so only actions with the manager prefix are kept.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.getAction().startsWith(MANAGER))
                .collect(Collectors.toList());
    }

    private List<String> managerActions() {
        return managerBroadcasts().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheSpinnerShows() {
        Audio44984 activity = start(Robolectric.buildActivity(Audio44984.class));
        Playlist before = activity.playlist;

        MenuItem refresh = refresh(activity);
        // The spinner is present while the expand runs and removed when it ends.
        assertNotNull(refresh.getActionView());
        host.waitUntil(() -> refresh.getActionView() == null);

        // A completed expand hands the activity a new playlist instance, here with five rows.
        assertNotSame(before, activity.playlist);
        assertEquals("Fourth Tone", activity.playlist.getItem(activity.playlist.indexOfUri("track4.wav")).getTitle());
        assertEquals("Fifth Tone", activity.playlist.getItem(activity.playlist.indexOfUri("track5.wav")).getTitle());
        assertEquals(5, activity.getListAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void secondStartLoadsTheSavedPlaylistWithModesAndListPosition() {
        ActivityController<Audio44984> controller = Robolectric.buildActivity(Audio44984.class);
        Audio44984 first = start(controller);
        // One shuffle click sets SHUFFLE; two repeat clicks go to ONE_TRACK, then ALL_TRACKS.
        first.findViewById(R.id.indicator_shuffle_box).performClick();
        first.findViewById(R.id.indicator_repeat_box).performClick();
        first.findViewById(R.id.indicator_repeat_box).performClick();
        first.getListView().setSelection(3);
        host.waitUntil(() -> first.getListView().getFirstVisiblePosition() == 3);
        // Destroying the activity makes the manager save again; the next line waits for that so
        // the second start reads the updated file.
        controller.pause().stop().destroy();
        host.waitUntil(() -> Audio44984_PlaylistManager.getStatus(first) == PlaylistStatus.SAVED);

        // Cleared so the checks below see only the second start's broadcasts.
        shadowOf(host.app).clearBroadcastIntents();
        Audio44984 second = start(Robolectric.buildActivity(Audio44984.class));
        // The second start loads the saved file and does not expand a new playlist.
        assertTrue(managerActions().contains(MANAGER + "broadcast.PLAYLIST_LOADED"));
        assertFalse(managerActions().contains(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
        assertTrue(second.playlist.sharesOrderWith(first.playlist));
        assertEquals(PlaylistMode.SHUFFLE, second.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, second.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) second.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(((ImageView) second.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The list position saved by the first activity is restored.
        host.waitUntil(() -> second.getListView().getFirstVisiblePosition() == 3);
    }

    private Playlist build(PlaylistMode mode) {
        return new PlaylistBuilder(host.app).setId("Audio44984/test").setSourceType(PlaylistSourceType.AUTOMATIC)
                .setPlaylistMode(mode).setOwnerClassName(Audio44984.class.getName()).loadFromResources(host.app).build();
    }

    @Test
    public void movingHonoursEachRepeatMode() {
        Playlist playlist = build(PlaylistMode.SEQUENTIAL);
        int last = playlist.size() - 1;
        // Before any repeat mode is set, next at the last track and previous at the first both
        // fail and leave the index unchanged.
        playlist.setCurrentIndex(last);
        assertFalse(playlist.moveToNext(TrackAdvanceReason.TRACK_ENDED));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats only when a track ends; a MANUAL next still moves on to track 1.
        assertTrue(playlist.moveToNext(TrackAdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(TrackAdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(last);
        // ALL_TRACKS wraps both ways: next from the last goes to 0, and previous from 0 goes back
        // to the last.
        assertTrue(playlist.moveToNext(TrackAdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeWrapping() {
        Playlist playlist = build(PlaylistMode.SHUFFLE);
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        List<Integer> visited = new ArrayList<>();
        // size MANUAL steps must give size distinct indices; one more step wraps to the first
        // index visited, and previous goes back to the last.
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(playlist.moveToNext(TrackAdvanceReason.MANUAL));
            assertFalse(visited.contains(playlist.getCurrentIndex()));
            visited.add(playlist.getCurrentIndex());
        }
        assertTrue(playlist.moveToNext(TrackAdvanceReason.MANUAL));
        assertEquals(visited.get(0).intValue(), playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(visited.get(visited.size() - 1).intValue(), playlist.getCurrentIndex());
    }

    /** Starts the intent as the activity would and returns the manager's first broadcast. */
    private Intent run(Intent intent) {
        // Cleared first so that the first manager broadcast afterwards is the answer to this
        // intent.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(intent.setClass(host.app, Audio44984_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio44984_playlist.json"));
        host.waitUntil(() -> !managerBroadcasts().isEmpty());
        return managerBroadcasts().get(0);
    }

    private String load(long maxAgeMillis) {
        // Clearing the manager's playlist means a LOADED result must come from the file.
        Audio44984_PlaylistManager.setPlaylist(null);
        return run(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis)).getAction();
    }

    @Test
    public void aSavedPlaylistOlderThanTheMaximumAgeIsNotLoaded() {
        Audio44984_PlaylistManager.setPlaylist(build(PlaylistMode.SEQUENTIAL));
        // Saves a freshly built playlist to the file that the loads below read.
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", run(new Intent(MANAGER + "action.SAVE")).getAction());

        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", load(DateUtils.DAY_IN_MILLIS));
        assertTrue(Audio44984_PlaylistManager.getPlaylist().isSameAs(build(PlaylistMode.SEQUENTIAL)));

        File file = host.app.getFileStreamPath("Audio44984_playlist.json");
        // Backdating the file by two days puts it past a one-day limit, so the load reports
        // NOT_LOADED and no playlist is set; a maximum age of 0 loads it regardless.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", load(DateUtils.DAY_IN_MILLIS));
        assertNull(Audio44984_PlaylistManager.getPlaylist());
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", load(0));
    }

    @Test
    public void aFailingExpandReportsErrorExpandingAndHidesTheSpinner() {
        Audio44984 activity = start(Robolectric.buildActivity(Audio44984.class));
        Playlist before = activity.playlist;

        MenuItem refresh = refresh(activity);
        assertNotNull(refresh.getActionView());
        // Clearing the manager's playlist while the refresh runs makes the expand fail; broadcasts
        // are cleared so only the outcome of the refresh is seen.
        Audio44984_PlaylistManager.setPlaylist(null);
        shadowOf(host.app).clearBroadcastIntents();
        host.waitUntil(() -> refresh.getActionView() == null);

        // Exactly one manager broadcast, ERROR, whose STATUS extra and the manager's status both
        // read ERROR_EXPANDING.
        assertEquals(Collections.singletonList(MANAGER + "broadcast.ERROR"), managerActions());
        Intent error = managerBroadcasts().get(0);
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio44984_PlaylistManager.getStatus(activity));
        // On failure the activity keeps the same playlist instance it had before the refresh.
        assertTrue(before == activity.playlist);
    }
}
