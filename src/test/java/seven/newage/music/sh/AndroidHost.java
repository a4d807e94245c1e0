package seven.newage.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does what Android's system does for the app and Robolectric leaves to the host: creates the
 * services the app starts or binds, hands their binders to bindService, delivers started intents
 * to onStartCommand, mounts external storage and tells ShadowMediaPlayer (the audio hardware) the
 * duration of each data source.
 */
public final class AndroidHost {
    /** The length of every track, in milliseconds, as the stand-in audio hardware reports it. */
    public static final int TRACK_MILLIS = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists bind intents among the started ones; the system starts nothing for them. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;

    public AndroidHost() {
        // Each test is a new process: a load that an earlier test left under way is gone with it.
        try {
            Field status = Audio44984_PlaylistManager.class.getDeclaredField("status");
            status.setAccessible(true);
            status.set(null, PlaylistStatus.NONE);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio44984_PlaylistManager.setPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Intent audioStart = new Intent("seven.newage.music.sh.audio.action.START").setClass(app, AudioService.class);
        IBinder audioBinder = service(AudioService.class).onBind(audioStart);
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart, audio, audioBinder);
        shadowOf(app).setComponentNameAndServiceForBindService(audio, audioBinder);
        Intent cache = new Intent(app, AudioCacheService.class);
        bindIntents.add(audioStart);
        bindIntents.add(cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(cache));
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Hands every intent started so far to its service's onStartCommand. */
    @SuppressWarnings("unchecked")
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!delivered.add(intent) || bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass on the main looper's clock (playback runs on it). */
    public void advance(long millis) {
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
