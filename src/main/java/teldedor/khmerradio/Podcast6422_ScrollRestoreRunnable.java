/*
 * Posted runnable that scrolls the track info dialog's scroll view to Podcast6422's
 * trackInfoScrollY. The offset is read when run executes, not when the runnable is built, so a
 * value stored after posting still applies.
 */
package teldedor.khmerradio;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog down to the activity's saved offset, trackInfoScrollY (0 for a
 * new lookup, the old offset after recreation). Posted, so the text is laid out first.
 */
final class Podcast6422_ScrollRestoreRunnable implements Runnable {
    /**
     * The <tt>Activity</tt> holding the offset.
     */
    final Podcast6422 activity;

    /**
     * The dialog's scroll view.
     */
    final ScrollView scrollView;

    /**
     * Creates a new <tt>Podcast6422_ScrollRestoreRunnable</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param scroll the track info dialog's scroll view
     */
    Podcast6422_ScrollRestoreRunnable(final Podcast6422 parent, final ScrollView scroll) {
        super();

        this.activity = parent;
        this.scrollView = scroll;
    }

    /**
     * Restores the scroll offset.
     */
    public final void run() {
        // The horizontal offset is always 0, and the stored offset itself is left unchanged.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
} // Podcast6422_ScrollRestoreRunnable
