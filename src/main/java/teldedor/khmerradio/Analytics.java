/*
 * Writes one debug log line per call under the tag Analytics and keeps no state, so its calls may
 * come in any order and none of them fails on missing set-up. Screen calls log the class's simple
 * name or the given name, and event calls log category, action and label joined by slashes.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the usage analytics service, which is not part of this build: it only logs the
 * sessions, screens and events it is told of.
 */
final class Analytics {
    /**
     * The log tag.
     */
    private static final String TAG = "Analytics";

    private Analytics() {
        super();
    }

    /**
     * A screen is created.
     *
     * @param context the screen
     */
    static void init(final Context context) {
        Log.d(TAG, "init " + context.getClass().getSimpleName());
    }

    /**
     * A screen starts and is shown.
     *
     * @param context the screen
     * @param name    the screen's name for the analytics
     */
    static void trackScreen(final Context context, final String name) {
        // Only the name is logged; the context is not used.
        Log.d(TAG, "screen " + name);
    }

    /**
     * A screen stops.
     *
     * @param context the screen
     */
    static void endSession(final Context context) {
        Log.d(TAG, "end " + context.getClass().getSimpleName());
    }

    /**
     * A user action, such as Play or Refresh.
     *
     * @param category the category
     * @param action   the action
     * @param label    the label, or <b>null</b>
     */
    static void trackEvent(final String category, final String action, final String label) {
        // A null label is written as the text "null" by the string concatenation.
        Log.d(TAG, "event " + category + "/" + action + "/" + label);
    }

    /**
     * The second event feed, told of refreshes and of errors.
     *
     * @param category the category
     * @param action   the action
     * @param label    the label, or <b>null</b>
     */
    static void logEvent(final String category, final String action, final String label) {
        Log.d(TAG, "log " + category + "/" + action + "/" + label);
    }
} // Analytics
