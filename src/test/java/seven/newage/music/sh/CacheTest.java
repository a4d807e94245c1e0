/*
 * Drives AudioCacheService through started intents and direct calls against an HTTP server on a
 * free loopback port. It records every cache broadcast and checks downloading, the
 * already-in-cache reply, deletion, type refusal, cancellation and switching between saved cache
 * files. Each test gets a new host and cache service in start, and stop shuts the server and its
 * threads down. Results are read back from the recorded broadcasts: await waits for one action
 * carrying a given extra value, and statuses lists the STATUS_CHANGE sequence for one URI.
 */
package seven.newage.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Job 12: AudioCacheService driven by its intents and calls, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the cache's actions, broadcasts and extras, e.g. P + "extra.FILE".
     */
    private static final String P = "seven.newage.music.sh.";
    /**
     * The body of every download; files on disk are compared with it byte for byte.
     */
    private static final byte[] AUDIO = "RIFF some audio bytes".getBytes();

    /**
     * Every broadcast the receiver got, in arrival order; the looper runs inside waitUntil deliver
     * them.
     */
    private final List<Intent> got = new ArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private AndroidHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The cached pool serves each request on its own thread, so a slow body does not hold up
        // others.
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // The .html type is what refusedTypeEndsInError depends on; every other path is served
            // as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            // Length 0 makes HttpServer send the slow body chunked with no declared length; other
            // paths declare the exact AUDIO length.
            exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow body sends a byte every 20 ms, 10 s at most, until the client goes away.
                for (int i = 0; slow && i < 500; i++) {
                    out.write(0);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(AUDIO);
            }
            catch (IOException | InterruptedException e) {
                // The client stopped reading, or the test ended.
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Each broadcast name is added with CATEGORY_DEFAULT, so intents carrying that category
        // still match.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        // Stopping with no delay and interrupting the pool ends a slow body that is still
        // sleeping.
        server.stop(0);
        threads.shutdownNow();
    }

    private void send(String action, String key, String value) {
        // setClass gives the intent a component, which deliverStartedServices needs to find the
        // service class.
        host.app.startService(new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra." + key, value));
    }

    /** Waits for the cache's broadcast of that name whose extra key holds that value. */
    private void await(String name, String key, String value) {
        host.waitUntil(() -> got.stream().anyMatch(i -> i.getAction().equals(P + "AudioCache.broadcast." + name)
                && value.equals(i.getStringExtra(P + "extra." + key))));
    }

    /** The status names broadcast in STATUS_CHANGE for the uri, in order. */
    private List<String> statuses(String uri) {
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            // Keeps only changes whose FILE extra is this URI, in the order they arrived.
            if (i.getAction().endsWith(".STATUS_CHANGE") && uri.equals(i.getStringExtra(P + "extra.FILE"))) {
                names.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        return names;
    }

    @Test
    public void downloadsAnswersAlreadyInCacheAndDeletes() throws IOException {
        String uri = base + "a.wav";
        send("DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADED", "FROM_URI", uri);
        File file = new File(cache.getFilePath(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), cache.getLocalPath(uri));
        assertEquals(base + "b.wav", cache.getLocalPath(base + "b.wav"));
        // Each status change arrives as its own broadcast, so the exact order is checked.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        send("DOWNLOAD", "FROM_URI", uri);
        await("ALREADY_IN_CACHE", "TO_PATH", file.getPath());
        assertEquals(CacheStatus.READY, cache.getStatus(uri));

        send("DELETE", "FROM_URI", uri);
        await("DELETED", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, cache.getLocalPath(uri));
        // Deleting moves the item to READY, which shows up as a fourth change.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses(uri));
    }

    @Test
    public void refusedTypeEndsInError() {
        String uri = base + "page.html";
        send("DOWNLOAD", "FROM_URI", uri);
        host.waitUntil(() -> got.stream().anyMatch(i -> i.getAction().equals(P + "AudioCache.broadcast.ERROR")));
        // A refused type goes from QUEUED to ERROR with no DOWNLOADING step, and leaves no file.
        assertEquals(List.of("QUEUED", "ERROR"), statuses(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals(uri, cache.getLocalPath(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        String uri = base + "slow.wav";
        send("DOWNLOAD", "FROM_URI", uri);
        // Cancelling only after DOWNLOADING is seen makes it hit a running transfer rather than a
        // queued one.
        host.waitUntil(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING);
        cache.cancelDownload(uri);
        // The slow body can run for up to 10 s, so leaving DOWNLOADING this soon comes from the
        // cancel.
        host.waitUntil(() -> cache.getStatus(uri) != CacheStatus.DOWNLOADING);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() {
        String a = base + "a.wav";
        String b = base + "b.wav";
        send("DOWNLOAD", "FROM_URI", a);
        await("DOWNLOADED", "FROM_URI", a);
        String pathA = cache.getFilePath(a);
        send("SAVE_CACHE", "FILENAME", "one.dat");
        await("SAVED", "FILENAME", "one.dat");

        // No file is loaded yet: two.dat, never written, loads at once as an empty cache.
        cache.queueCacheFile("two.dat");
        await("LOADED", "FILENAME", "two.dat");
        assertFalse(cache.hasItem(a));
        send("DOWNLOAD", "FROM_URI", b);
        await("DOWNLOADED", "FROM_URI", b);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(b));

        // Switching saves two.dat first, then loads one.dat.
        cache.queueCacheFile("one.dat");
        await("LOADED", "FILENAME", "one.dat");
        // got keeps every broadcast, so these two awaits pass in either order and do not check
        // which came first.
        await("SAVED", "FILENAME", "two.dat");
        assertTrue(cache.isCached(a));
        assertEquals(pathA, cache.getLocalPath(a));
        assertFalse(cache.hasItem(b));

        // Clearing got makes the next await see only the new LOADED broadcast, not the earlier one
        // for two.dat.
        got.clear();
        send("LOAD_CACHE", "FILENAME", "two.dat");
        await("LOADED", "FILENAME", "two.dat");
        assertTrue(cache.isCached(b));
        assertFalse(cache.hasItem(a));
    }

    @Test
    public void activityBindsTheCacheService() {
        Audio44984 activity = Robolectric.buildActivity(Audio44984.class).setup().get();
        // Compares identity: the activity must bind the very instance the host created.
        host.waitUntil(() -> activity.audioCacheService == cache);
    }
}
