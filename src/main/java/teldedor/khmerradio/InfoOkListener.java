/*
 * Counterpart of InfoCancelListener for the positive button: pressing OK clears Radio40656's
 * showingTrackInfo. The button index is not checked, so any button wired to this listener has the
 * same effect.
 */
package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * OK button of Radio40656's track info dialog: the dialog no longer counts as shown.
 */
final class InfoOkListener implements DialogInterface.OnClickListener {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>InfoOkListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    InfoOkListener(final Radio40656 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Resets the track info UI flag.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.showingTrackInfo = false;
    }
} // InfoOkListener
