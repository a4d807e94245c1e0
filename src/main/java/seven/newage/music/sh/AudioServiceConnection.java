package seven.newage.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The activity's connection to AudioService: hands it the service and brings the controls up to
 * date once bound.
 */
public class AudioServiceConnection implements ServiceConnection {
    final Audio44984 activity;

    public AudioServiceConnection(Audio44984 a) {
        activity = a;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Audio44984 a = activity;
        a.audioService = ((AudioService.AudioBinder) service).getService();
        a.serviceBound = true;
        a.attachPlaylist(a.playlist);
        // Retries the first-start auto-play, which waited for the service.
        a.bindPlaylistToList(a.getListView());
        a.updateSeekBar();
        a.updateShuffleIndicator(a.getPlaylistMode());
        a.updateRepeatIndicator(a.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.serviceBound = false;
    }
}
