/*
 * Logs at debug level, under the tag AppUpdater, that no update is found for the calling screen's
 * package; it contacts nothing and changes nothing.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app store's update check, which is not part of this build: it finds no
 * update.
 */
final class AppUpdater {

    private AppUpdater() {
        super();
    }

    /**
     * Checks for a newer version of the app; the stand-in finds none.
     *
     * @param activity the screen asking
     */
    static void check(final Activity activity) {
        Log.d("AppUpdater", "no update for " + activity.getPackageName());
    }
} // AppUpdater
