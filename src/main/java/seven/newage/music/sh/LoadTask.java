package seven.newage.music.sh;

import android.os.AsyncTask;

/**
 * Type of the activity's loadTask field, which onStop cancels; nothing assigns it.
 */
public abstract class LoadTask extends AsyncTask<Void, Void, Void> {
}
