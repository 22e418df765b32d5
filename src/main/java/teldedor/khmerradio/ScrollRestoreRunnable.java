/*
 * Posted runnable that applies Podcast6410's trackInfoScrollY to the dialog's scroll view. It
 * leaves the stored offset as is, so each run goes to the same place until the activity changes
 * it.
 */
package teldedor.khmerradio;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the position it had before the screen was recreated.
 */
final class ScrollRestoreRunnable implements Runnable {
    /**
     * The parent <tt>Activity</tt>.
     */
    final Podcast6410 activity;

    /**
     * The dialog's ScrollView.
     */
    final ScrollView scrollView;

    /**
     * Creates a new <tt>ScrollRestoreRunnable</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param sv     the ScrollView
     */
    ScrollRestoreRunnable(final Podcast6410 parent, final ScrollView sv) {
        super();
        this.activity = parent;
        this.scrollView = sv;
    }

    /**
     * Scrolls to the saved vertical position, as read when this runs.
     */
    public final void run() {
        // ScrollView clamps the offset to its content, so a value past the end stops at the
        // bottom.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
} // ScrollRestoreRunnable
