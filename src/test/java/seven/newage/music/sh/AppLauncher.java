/*
 * Launches the main activity under Robolectric with native graphics on a 540 by 720 dp screen,
 * after AndroidHost has prepared services and storage. Once track 0 is playing, it prints the
 * title, the rows and the times to standard output. It then renders the window into a PNG file.
 */
package seven.newage.music.sh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would (not a test): `mvn -q test -Dtest=AppLauncher`. It waits until
 * track 0 plays, prints what the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h720dp")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The host must exist before the activity is built, so the activity's bindService calls
        // find the binders it registered.
        AndroidHost host = new AndroidHost();
        Audio44984 activity = Robolectric.buildActivity(Audio44984.class).setup().get();
        host.waitUntil(() -> activity.audioService != null && activity.audioService.isPlaying());
        // Lets one second of playback pass on the looper clock before the labels are read.
        host.advance(1000);

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("Row " + i + ": " + ((AudioItem) rows.getItem(i)).getTitle());
        }
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path resolves against the working directory; try-with-resources closes the stream
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
