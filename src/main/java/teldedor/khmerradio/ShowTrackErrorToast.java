package teldedor.khmerradio;

import android.widget.Toast;

/**
 * Shows a toast that the track info could not be obtained.
 */
final class ShowTrackErrorToast implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>ShowTrackErrorToast</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ShowTrackErrorToast(final Audio32428 parent) {
        super();

        // Shows no track info dialog. It only removes the loading dialog and shows a long toast.
        this.activity = parent;
    }

    /**
     * Invoked when unable to show track information.
     */
    public final void run() {
        // Dismiss the loading dialog.
        this.activity.removeDialog(3);

        // Notify user
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
