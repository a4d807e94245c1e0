/*
 * Starts the main activity against an AndroidHost and checks the first screen: the track list, the
 * current track and the title. It also checks that the About menu item opens a dialog showing the
 * app version.
 */
package seven.newage.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void freshStartListsTheTracksAndPlaysTrackZero() {
        AndroidHost host = new AndroidHost();
        Audio44984 activity = Robolectric.buildActivity(Audio44984.class).setup().get();
        // Binding the service and starting playback finish only while the host runs the looper, so
        // the test waits rather than checking at once.
        host.waitUntil(() -> activity.audioService != null && activity.audioService.isPlaying());

        ListAdapter rows = activity.getListAdapter();
        // Five rows come from the track resources; row 4 is the last one.
        assertEquals(5, rows.getCount());
        assertEquals("Fifth Tone", ((AudioItem) rows.getItem(4)).getTitle());
        assertEquals(0, activity.playlist.getCurrentIndex());
        // The service must be playing the playlist's first item, as judged by AudioItem.isSame.
        assertTrue(AudioItem.isSame(activity.playlist.getItem(0), activity.audioService.getCurrentItem()));
        assertEquals("Low Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aboutMenuItemOpensTheAboutDialogWithTheVersion() {
        // The host is created only for its constructor's setup: reset playlist state, mounted
        // storage and service binders.
        new AndroidHost();
        Audio44984 activity = Robolectric.buildActivity(Audio44984.class).setup().get();
        MenuBuilder menu = new MenuBuilder(activity);
        // A bare MenuBuilder is filled through onCreatePanelMenu so that the about item exists to
        // be selected.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.about));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String version = ((TextView) dialog.findViewById(R.id.app_version)).getText().toString();
        // The version text doubles as the failure message, so a mismatch shows what was found.
        assertTrue(version, version.contains("4.0.11"));
    }
}
