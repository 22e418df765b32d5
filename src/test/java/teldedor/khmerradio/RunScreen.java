/*
 * Drives one app screen from start to finish under Robolectric and prints what it shows. The run
 * test starts the stubs media server and gives every MediaPlayer source a fixed duration. It
 * builds the screen named by the screen property and can click one list row. settle repeatedly
 * hands started service intents to live service instances and drains the main looper. follow then
 * walks any chain of screens the last one opened, and print dumps the final screen's title,
 * visible texts and list rows. The static services map is kept across all settle rounds, so each
 * service class gets one instance for the whole run.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import stubs.MediaServer;

/**
 * Runs one launcher screen as a user would, for the README's run command:
 * {@code mvn -B -q test -Dtest=RunScreen -Dscreen=Audio32428 [-Dtap=0]}.
 * It does the host's part and no more: starts the stubs server on its default port and
 * registers media info for MediaPlayer (standing for the audio device), and plays the system's
 * part for the app's services: binds reach them, and the intents the screen starts are handed
 * to them. Then it opens the screen, optionally taps a row, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScreen {

    /** Action of RunScreen's own binds, which Robolectric lists among the started intents. */
    private static final String BIND = "RunScreen.BIND";

    /** The app's services that intents were started for, one instance each. */
    private static final Map<String, Service> services = new HashMap<>();

    /** Hands the intents the screens started to their services, bound or created as needed. */
    @SuppressWarnings("unchecked")
    private static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each call to getNextStartedService removes one intent from the queue, so intents already
        // handed over are not seen again in the next settle round.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            // Without this skip, a bind made below would reach onStartCommand as if the screen had
            // started it.
            if (BIND.equals(intent.getAction())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            // The component's class is loaded by name, so the service must be on the test
            // classpath.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            // IntentService classes are built and created directly, since here they are only
            // driven through onStartCommand. Every other service is reached through a bind, so it
            // is the same instance the screens' own binds reach.
            if (!services.containsKey(name) && IntentService.class.isAssignableFrom(type)) {
                services.put(name, Robolectric.buildService(type).create().get());
            } else if (!services.containsKey(name)) {
                // Kept bound, as a started service stays, so the screens share this instance.
                app.bindService(new Intent(BIND).setComponent(intent.getComponent()),
                        new ServiceConnection() {
                            public void onServiceConnected(ComponentName component, IBinder binder) {
                                // The cast requires the service's onBind to return a
                                // ServiceBinder; getService yields the live instance that is then
                                // stored under the class name.
                                services.put(name, ((ServiceBinder) binder).getService());
                            }

                            public void onServiceDisconnected(ComponentName component) {
                            }
                        }, Context.BIND_AUTO_CREATE);
                // Running the main looper delivers onServiceConnected, which fills the map before
                // the get below. If no connection arrives, get returns null and the start call
                // throws a NullPointerException.
                ShadowLooper.idleMainLooper();
            }
            // Flags are always 0 and the start id always 1; with one instance per class, a
            // repeated intent for a service goes to the same object as the first.
            services.get(name).onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void run() throws Exception {
        MediaServer server = MediaServer.start(MediaServer.DEFAULT_PORT);
        try {
            // Every data source reports a duration of 60000 ms with no preparation delay, so
            // playback can prepare with no real audio.
            ShadowMediaPlayer.setMediaInfoProvider(
                    (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Set before the screen is built, so the binds it makes during setup go to real
            // service instances.
            System.setProperty("robolectric.bindRealServices", "true");
            // Falls back to Audio32428 when no screen property is given; the name is resolved
            // inside the teldedor.khmerradio package.
            String screen = System.getProperty("screen", "Audio32428");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName("teldedor.khmerradio." + screen);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type).setup();
            settle();
            // tap is a zero-based row index. A non-number throws NumberFormatException, and a
            // screen without a ListView fails with a NullPointerException on the next line.
            String tap = System.getProperty("tap");
            if (tap != null) {
                ListView list = findList(controller.get().getWindow().getDecorView());
                int position = Integer.parseInt(tap);
                // The clicked row view is freshly built by the adapter rather than taken from the
                // screen, so rows outside the visible area can be tapped too. The id comes from
                // the list's item id for that position.
                list.performItemClick(list.getAdapter().getView(position, null, list),
                        position, list.getItemIdAtPosition(position));
                settle();
            }
            // follow runs before printing, so a tap that opens another screen prints that screen,
            // not the list it came from.
            print(follow(controller.get()));
        } finally {
            server.stop();
        }
    }

    /** Opens the screen that {@code activity} started, if any, the way the system would. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // An intent with no explicit component cannot be resolved to a class here, so the chain
        // stops and the current screen is the one printed.
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(next.getComponent().getClassName());
        // The new screen receives the started intent itself, so its extras arrive as the system
        // would deliver them.
        Activity started = Robolectric.buildActivity(type, next).setup().get();
        settle();
        // Recursion goes on for as long as each new screen starts another one.
        return follow(started);
    }

    /** Lets the services' worker threads and the main looper run for a while. */
    private static void settle() throws Exception {
        // 30 rounds with 100 ms sleeps give worker threads about three seconds in all. Each round
        // first hands over any service intents that the previous round's tasks started.
        for (int i = 0; i < 30; i++) {
            startServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // This last pass delivers whatever the worker threads posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        ListView list = findList(root);
        printTexts(root, list);
        if (list != null) {
            ListAdapter adapter = list.getAdapter();
            // Rows are built from the adapter with no recycled view, so every item prints,
            // including ones beyond the visible area; a three-item list prints lines "row 0:" to
            // "row 2:", each text preceded by " | ".
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder("row " + i + ":");
                collect(adapter.getView(i, null, list), row);
                System.out.println(row);
            }
        }
    }

    /** Prints the shown TextViews outside the list. */
    private static void printTexts(View view, ListView list) {
        // Stopping at the list keeps its rows out of this block, since print lists them
        // separately; a view that is invisible or gone hides its whole subtree.
        if (view == list || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Other AdapterViews are not descended into either, so their children print nowhere.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), list);
            }
        }
    }

    /**
     * Appends every visible non-empty text in the row, depth first and including nested adapter
     * views, so a row with a title and a duration becomes " | title | duration".
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first search in child order; the first ListView found wins, and null means the screen
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
