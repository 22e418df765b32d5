package teldedor.khmerradio;

import android.widget.ScrollView;

/**
 * Restores trackInfoScrollY as read when the task runs, not when it was created.
 */
final class ScrollToPositionTask implements Runnable {
    /**
     * The ScrollView.
     */
    final ScrollView scrollView;

    /**
     * The parent <tt>Activity</tt>.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>ScrollToPositionTask</tt> class.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param sv     the ScrollView
     */
    ScrollToPositionTask(final Audio32428 parent, final ScrollView sv) {
        super();

        this.activity = parent;
        this.scrollView = sv;
    }

    /**
     * Scrolls the track information view to the saved vertical position.
     */
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
} // ScrollToPositionTask
