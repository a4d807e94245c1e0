package seven.newage.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the activity the bound AudioCacheService, and takes it away when the service disconnects.
 */
public class CacheServiceConnection implements ServiceConnection {
    private final Audio44984 activity;

    public CacheServiceConnection(Audio44984 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = ((LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioCacheService = null;
    }
}
