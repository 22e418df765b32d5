/*
 * Acts only on Podcast6422's showingTrackInfo field. Closing the dialog is left to the
 * AlertDialog, which dismisses itself after a button click.
 */
package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog's OK button is pressed, so the activity no
 * longer treats it as shown.
 */
final class TrackInfoPositiveListener implements DialogInterface.OnClickListener {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Podcast6422 activity;

    /**
     * Creates a new <tt>TrackInfoPositiveListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    TrackInfoPositiveListener(final Podcast6422 parent) {
        super();

        this.activity = parent;
    }

    /**
     * Resets the track info UI flag.
     *
     * @param dialog dialog
     * @param which  the button pressed
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cleared whichever button is passed in, so this listener belongs on the positive button
        // only.
        this.activity.showingTrackInfo = false;
    }
} // TrackInfoPositiveListener
