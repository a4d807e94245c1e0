package seven.newage.music.sh;

import android.app.Activity;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;

/**
 * Action bar and up-navigation helpers of the activity.
 */
public final class ActionBarUtils {
    private static final String DASHBOARD_CLASS_NAME = "seven.newage.music.sh.Dashboard_000";

    private ActionBarUtils() {
    }

    /**
     * The action bar navigation mode the activity uses: the standard one.
     */
    public static int getNavigationMode(Activity activity) {
        return ActionBar.NAVIGATION_MODE_STANDARD;
    }

    /**
     * The activity's title, as shared in the "Listening to" text.
     */
    public static String getTitle(Activity activity, int navigationMode) {
        return activity.getTitle().toString();
    }

    /**
     * The class of the parent activity named in the manifest, or null when there is none or it
     * cannot be loaded.
     */
    public static Class<?> getUpClass(Activity activity) {
        final String parentName = NavUtils.getParentActivityName(activity);
        return parentName == null ? null : loadClass(parentName);
    }

    public static void setHomeAsUpEnabled(ActionBar actionBar, boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * True when the named class is not in the app, so another up target is needed.
     */
    public static boolean needsUpClass(String className) {
        return loadClass(className) == null;
    }

    public static boolean canNavigateToDashboard() {
        return !needsUpClass(DASHBOARD_CLASS_NAME);
    }

    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className, false, ActionBarUtils.class.getClassLoader());
        }
        catch (final ClassNotFoundException e) {
            return null;
        }
    }
}
