/*
 * Exercises the cache service end to end against the stub server. Each test sends start intents
 * through send, then waitFor repeatedly hands the queued started-service intents to helper
 * services and idles the main looper until a condition holds. Meanwhile a receiver registered in
 * setUp records every cache broadcast in order. Tests then read the recorded extras through
 * received and query the service's status, path and cache directory directly. Each helper
 * controller lives for the whole test, so one helper instance sees all its intents, and tearDown
 * destroys the helpers before stopping the server.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.MediaServer;

/**
 * Drives the real AudioCacheService with the intents the screens send, against the stubs server.
 * The services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run as the
 * system would, each as one instance handling its intents on its own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the broadcasts carry; tests append names such as ".STATUS" or
     * ".TO_PATH" to it.
     */
    private static final String EXTRA = "teldedor.khmerradio.extra";

    private MediaServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per started service class name, created on first use by runStarted and
     * destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Every matching broadcast in arrival order; it is never cleared, so a test's checks cover
     * everything since its own setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Shared counter, so every startCommand, whether to the cache service or to a helper, gets a
     * distinct start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub server take any free port; url reads the port back, so no test
        // hard-codes one.
        server = MediaServer.start(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The progress action is not built from AudioCacheService.BUNDLE_BROADCAST, so it seeds
        // the filter and the seven cache actions are added in the loop below.
        IntentFilter filter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(AudioCacheService.BUNDLE_BROADCAST + "." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Only created here; each test starts it through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /** Starts the service with an action and uri as the screens do. */
    private void send(String action, String uri) {
        // Explicit intent to AudioCacheService; every request, SAVE_CACHE and LOAD_CACHE included,
        // carries the same cache filename.
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, "Podcast6423_cache.dat");
        // Runs onStartCommand at once; any services it starts stay queued on the shadow
        // application until runStarted takes them.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the intents of started services to their one instance each, then runs the main looper. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Drains the queue of started-service intents; intents queued while delivering are taken
        // in the same pass, and later ones wait for the next waitFor iteration.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (!helpers.containsKey(name)) {
                // The class is loaded from the intent's component name, so any service the cache
                // service starts gets a controller without the test naming it.
                helpers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            helpers.get(name).withIntent(next).startCommand(0, ++startId);
        }
        // Delivers the broadcasts and other main-thread work that the helpers' worker threads
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Ten-second limit; checking it before each pass turns a hang into a "timed out" failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            runStarted();
            // A short sleep gives the worker threads time to make progress between passes.
            Thread.sleep(5);
        }
    }

    /** The extra of each broadcast received whose action ends in ".name". */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matching on the suffix lets "PROGRESS" pick out the downloader's action as well as
            // the cache actions; String.valueOf turns a missing extra into "null" instead of
            // throwing.
            if (intent.getAction().endsWith("." + name)) {
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private String download(String uri) throws Exception {
        send(AudioCacheService.DOWNLOAD, uri);
        // Returns only once the status is DOWNLOADED, so the path names a finished file.
        waitFor(() -> service.getStatus(uri) == CacheStatus.DOWNLOADED);
        return service.getPath(uri);
    }

    @Test
    public void downloadsEpisodeThenFindsItInCache() throws Exception {
        String uri = url("/audio/Low_Tone.mp3");
        send(AudioCacheService.DOWNLOAD, uri);
        // QUEUED is already set on return from send, before any helper has run.
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
        waitFor(() -> !received("DOWNLOADED", EXTRA + ".TO_PATH").isEmpty());

        // Exact status sequence of a normal download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", EXTRA + ".STATUS"));
        List<String> progress = received("PROGRESS", EXTRA + ".PROGRESS_BYTES");
        // Progress must be reported more than once and rise strictly, ending at 4320 bytes, the
        // same total the first TOTAL_BYTES extra reports.
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(Long.parseLong(progress.get(i)) > Long.parseLong(progress.get(i - 1)));
        }
        assertEquals("4320", progress.get(progress.size() - 1));
        assertEquals("4320", received("PROGRESS", EXTRA + ".TOTAL_BYTES").get(0));

        String path = service.getPath(uri);
        assertEquals(List.of(path), received("DOWNLOADED", EXTRA + ".TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertTrue(service.isCached(uri));
        // Compared byte for byte with the stub's source file, read relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/audio/Low_Tone.mp3").toPath()),
                Files.readAllBytes(new File(path).toPath()));

        // A second DOWNLOAD for a cached uri starts no service and is answered on the main looper
        // with ALREADY_IN_CACHE and the same path.
        send(AudioCacheService.DOWNLOAD, uri);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(path), received("ALREADY_IN_CACHE", EXTRA + ".TO_PATH"));
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        String uri = url("/stream");
        send(AudioCacheService.DOWNLOAD, uri);
        // Waiting for more than two progress broadcasts puts the cancel in the middle of a
        // transfer, as the DOWNLOADING check confirms.
        waitFor(() -> received("PROGRESS", EXTRA + ".PROGRESS_BYTES").size() > 2);
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        waitFor(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
        // Index 2 is the change that comes after QUEUED and DOWNLOADING.
        assertEquals("CANCELLED", received("STATUS_CHANGE", EXTRA + ".STATUS").get(2));
        assertFalse(service.isCached(uri));
        // An empty cache directory shows that no partial file survived the cancel.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/audio/High_Tone.mp3");
        String path = download(uri);
        assertTrue(new File(path).exists());

        send(AudioCacheService.DELETE, uri);
        waitFor(() -> !received("DELETED", EXTRA + ".FROM_URI").isEmpty());
        assertEquals(List.of(uri), received("DELETED", EXTRA + ".FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void missingEpisodeGivesError() throws Exception {
        String uri = url("/audio/Missing.mp3");
        send(AudioCacheService.DOWNLOAD, uri);
        waitFor(() -> service.getStatus(uri) == CacheStatus.ERROR);
        assertEquals(List.of(uri), received("ERROR", EXTRA + ".FROM_URI"));
        // The error message must mention the server's 404 response, and no file may be left
        // behind.
        assertTrue(received("ERROR", EXTRA + ".ERROR_MESSAGE").get(0).contains("404"));
        assertFalse(service.isCached(uri));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void savedCacheComesBackInFreshService() throws Exception {
        String uri = url("/audio/Two_Tones.mp3");
        String path = download(uri);
        // A null uri, since saving and loading concern the whole cache rather than one episode.
        send(AudioCacheService.SAVE_CACHE, null);
        waitFor(() -> !received("SAVED", EXTRA + ".FILENAME").isEmpty());
        // Rebuilding the service means the entry can only come back from the saved file, not from
        // memory.
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The fresh service starts without the entry, so whatever LOAD_CACHE restores came from
        // the file.
        assertFalse(service.contains(uri));
        send(AudioCacheService.LOAD_CACHE, null);
        waitFor(() -> !received("LOADED", EXTRA + ".FILENAME").isEmpty());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isCached(uri));
    }
}
