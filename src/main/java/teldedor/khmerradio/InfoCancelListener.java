/*
 * Pairs with InfoOkListener so that both ways of closing Radio40656's track info dialog clear
 * showingTrackInfo. This one runs when the dialog is cancelled, for example with the back key,
 * instead of through its button.
 */
package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * Cancel listener of Radio40656's track info dialog: the dialog no longer counts as shown.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>InfoCancelListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    InfoCancelListener(final Radio40656 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Resets the track info UI flag.
     */
    public final void onCancel(final DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
} // InfoCancelListener
