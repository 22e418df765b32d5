package teldedor.khmerradio;

import android.widget.Toast;

/**
 * Posted when track info was asked for with no item: closes Podcast6423's loading dialog and says
 * so.
 */
final class MissingTrackInfoRunnable implements Runnable {
    /**
     * The list screen showing the loading dialog.
     */
    final Podcast6423 podcast;

    /**
     * Creates a new <tt>MissingTrackInfoRunnable</tt> instance.
     *
     * @param parent the list screen
     */
    MissingTrackInfoRunnable(final Podcast6423 parent) {
        super();
        this.podcast = parent;
    }

    /**
     * Closes the loading dialog (id 3) and shows an error.
     */
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
} // MissingTrackInfoRunnable
