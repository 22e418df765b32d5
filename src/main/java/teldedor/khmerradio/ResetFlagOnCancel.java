package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog is cancelled, so the activity no longer
 * treats it as shown.
 */
final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>ResetFlagOnCancel</tt> class.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ResetFlagOnCancel(final Audio32428 parent) {
        super();

        this.activity = parent;
    }

    /**
     * Upon receiving dialog event, resets the track info UI flag.
     *
     * @param dialog dialog
     */
    public final void onCancel(final DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
} // ResetFlagOnCancel
