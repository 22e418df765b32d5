/*
 * Sets up and tears down, as a JUnit rule, the runtime a podcast screen test needs. before starts
 * the stubs server, mounts storage, fixes media durations, and creates the cache and audio
 * services. It registers their binders so the screens' binds resolve to them. run hands every
 * queued service start to one instance per class and steps the main looper; waitFor repeats run
 * until a condition holds. The services map owns every created controller, and after destroys them
 * all and stops whichever server is running.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

/**
 * The host and the system a podcast screen test runs on: the stubs server on the port the track
 * arrays name, mounted storage, MediaPlayer's media info standing for the audio device (every
 * track lasts a minute), and the real AudioCacheService and AudioService, which the screens' binds
 * reach. Every service intent the screens start is handed to one real instance of that service.
 */
final class ScreenHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the service intents started so far, in order. */
    final List<String> sent = new ArrayList<>();
    /**
     * Keyed by class name; it holds both the services bound in before and any IntentService built
     * by run, so after destroys each one exactly once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Run after each main looper task, to see what each step shows; null for none. */
    Runnable afterTask;
    MediaServer server;
    AudioCacheService cache;
    AudioService audio;
    /**
     * Shared by all services and pre-incremented, so the first start of a test gets id 1 and ids
     * never repeat.
     */
    private int startId;

    @Override
    protected void before() throws Exception {
        server = MediaServer.start(MediaServer.DEFAULT_PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cache first: AudioService binds it when created.
        cache = (AudioCacheService) bindable(AudioCacheService.class, AudioCacheService.START);
        audio = (AudioService) bindable(AudioService.class, "teldedor.khmerradio.audio.action.START",
                "teldedor.khmerradio.audio.action.PLAY");
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }

    /** Serves the files of the given folder in place of the stubs' own data. */
    void serve(File data) throws Exception {
        // The old server must stop first because the new one takes the same default port.
        server.stop();
        server = MediaServer.start(MediaServer.DEFAULT_PORT, data);
    }

    /** Creates the service and binds the screens' intents with these actions to it. */
    private Service bindable(Class<? extends Service> type, String... actions) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        // onBind is called once here, and every registered action returns this same binder, so all
        // screens share one instance.
        IBinder binder = controller.get().onBind(new Intent(app, type));
        for (String action : actions) {
            // A bind is matched on action and component together, so an intent whose action is not
            // listed here finds no service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
        return controller.get();
    }

    /** Hands the started services their intents, then runs the main looper task by task. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            sent.add(next.getAction());
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // An IntentService, run as one instance on its own worker thread.
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            // withIntent sets the intent and startCommand calls onStartCommand with flags 0; the
            // third start of a test gets id 3, whichever service it goes to.
            services.get(name).withIntent(next).startCommand(0, ++startId);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            // Tasks run one at a time rather than idling all at once, so afterTask sees the screen
            // between tasks; tasks that post new ones keep the loop going until none are left.
            looper.runOneTask();
            if (afterTask != null) {
                afterTask.run();
            }
        }
    }

    /** Runs the services and the main looper until the condition holds. */
    void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each round, so one that already holds runs nothing.
        // Otherwise rounds of run plus a 5 ms sleep continue for up to 20 seconds before the
        // assertion fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            run();
            Thread.sleep(5);
        }
    }
}
