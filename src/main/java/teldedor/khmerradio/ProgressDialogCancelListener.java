/*
 * Cancel listener for Podcast6422's loading dialog: it cancels and clears trackInfoTask, and
 * clears trackInfoItem on the activity.
 */
package teldedor.khmerradio;

import android.content.DialogInterface;

/**
 * Stops the running track info lookup when its loading dialog is cancelled.
 */
final class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Podcast6422 activity;

    /**
     * Creates a new <tt>ProgressDialogCancelListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ProgressDialogCancelListener(final Podcast6422 parent) {
        super();

        this.activity = parent;
    }

    /**
     * Cancels the lookup and drops its item, so no track info dialog follows.
     *
     * @param dialog dialog
     */
    public final void onCancel(final DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            // With true the worker thread may be interrupted, and a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            this.activity.trackInfoTask.cancel(true);
            // Nulling the field makes a repeated cancel a no-op.
            this.activity.trackInfoTask = null;
        }
        // Cleared even when no task is running.
        this.activity.trackInfoItem = null;
    }
} // ProgressDialogCancelListener
