package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * Button counterpart of ResetFlagOnCancel. Any button clears showingTrackInfo, whichever was
 * pressed.
 */
final class ResetFlagOnClick
        implements DialogInterface.OnClickListener {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>ResetFlagOnClick</tt> class.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ResetFlagOnClick(final Audio32428 parent) {
        super();

        this.activity = parent;
    }

    /**
     * Dialog <tt>Button</tt> listener. Resets the track info UI flag.
     *
     * @param dialog dialog
     * @param which  which <tt>Button</tt>
     */
    public final void onClick(final DialogInterface dialog,
                              final int which) {
        this.activity.showingTrackInfo = false;
    }
} // ResetFlagOnClick
