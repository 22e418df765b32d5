/*
 * A Runnable that ends the wait for track info when the screen has no item to show: it removes the
 * managed dialog with id 3 and tells the user with a toast. It takes any Activity, so every list
 * screen can share it.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the track info loading dialog (id 3 in the podcast list screens) when no item was
 * stored for it, and says so.
 */
final class ShowNoItemRunnable implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Activity activity;

    /**
     * Creates a new <tt>ShowNoItemRunnable</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ShowNoItemRunnable(final Activity parent) {
        super();

        this.activity = parent;
    }

    /**
     * Dismisses the loading dialog and shows a long toast.
     */
    public final void run() {
        // removeDialog also drops the saved dialog instance, so the next showDialog with this id
        // builds it anew.
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
    }
} // ShowNoItemRunnable
