package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * Cancel listener for the loading dialog.
 */
final class CancelTrackLoadListener implements DialogInterface.OnCancelListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>CancelTrackLoadListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    CancelTrackLoadListener(final Audio32428 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Called when the loading dialog is cancelled; cancels the loading task.
     *
     * @param dialog the cancelled dialog
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // With no loading task, cancelling does nothing. cancel(true) also allows the running task
        // to be interrupted.
        if (this.activity.loadingTask != null) {
            this.activity.loadingTask.cancel(true);

            Audio32428.prepareTrackInfoDialog(this.activity);

            // Dismiss the track info loader.
            Audio32428.removeTrackInfoLoaderTask(this.activity);

            this.activity.removeDialog(3);
        }
    }
} // CancelTrackLoadListener
