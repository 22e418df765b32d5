/*
 * Writes a debug log line for each screen lifecycle callback it is given. Each line is a step word
 * plus the screen's simple class name under one tag, so the order of calls across screens can be
 * read from the log. The lifecycle hooks and attach only log, and attach ignores its layout
 * argument. launch logs and then runs the launcher on the caller's thread before returning, so
 * whatever the launcher does, such as EpisodeLauncher starting a screen, happens inside the launch
 * call.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's lifecycle hooks, which are not part of this build: it logs each
 * lifecycle step, back press and layout it is told of, and runs a launcher at once.
 */
final class LifecycleTracker {
    /**
     * The log tag.
     */
    private static final String TAG = "LifecycleTracker";

    private LifecycleTracker() {
        super();
    }

    private static void log(final String step, final Activity activity) {
        // getSimpleName drops the package, giving lines such as "resume Radio40656".
        Log.d(TAG, step + " " + activity.getClass().getSimpleName());
    }

    /**
     * A list screen is created, with the layout the service would show in.
     *
     * @param activity the screen
     * @param layout   the content layout
     */
    static void attach(final Activity activity, final LinearLayout layout) {
        log("attach", activity);
    }

    static void onCreate(final Activity activity) {
        log("create", activity);
    }

    static void onStart(final Activity activity) {
        log("start", activity);
    }

    static void onResume(final Activity activity) {
        log("resume", activity);
    }

    static void onPause(final Activity activity) {
        log("pause", activity);
    }

    static void onStop(final Activity activity) {
        log("stop", activity);
    }

    static void onDestroy(final Activity activity) {
        log("destroy", activity);
    }

    static void onBackPressed(final Activity activity) {
        log("back", activity);
    }

    /**
     * A screen restarts.
     */
    static void onRestart() {
        // No screen is passed in, so this line names none.
        Log.d(TAG, "restart");
    }

    /**
     * Runs a launcher, which the service could delay for an ad; the stand-in runs it at once.
     *
     * @param activity the screen launching
     * @param launcher the launcher
     */
    static void launch(final Activity activity, final Runnable launcher) {
        log("launch", activity);
        // Runs synchronously; an exception from the launcher propagates out of launch.
        launcher.run();
    }
} // LifecycleTracker
