/*
 * Ends a track info request that had no item. removeDialog(3) dismisses the loading dialog with id
 * 3 and discards it, so it is built afresh next time. Then a long toast tells the user that the
 * track info is unavailable.
 */
package teldedor.khmerradio;

import android.widget.Toast;

/**
 * Posted by Radio40656 when track info was asked without an item: closes the loading dialog and
 * says that the track info could not be had.
 */
final class NullItemPoster implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>NullItemPoster</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    NullItemPoster(final Radio40656 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Dismisses the loading dialog and shows a toast.
     */
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
} // NullItemPoster
