/*
 * Posted runnable that scrolls the dialog to Radio40656's scrollY and then resets that field to 0,
 * so only the first run after a restore uses a saved offset.
 */
package teldedor.khmerradio;

import android.widget.ScrollView;

/**
 * Scrolls Radio40656's track info dialog to the position restored with the screen's state, once;
 * every later dialog opens at its top.
 */
final class ScrollToTop implements Runnable {
    /**
     * The ScrollView.
     */
    final ScrollView scrollView;

    /**
     * The parent <tt>Activity</tt>.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>ScrollToTop</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param sv     the ScrollView
     */
    ScrollToTop(final Radio40656 parent, final ScrollView sv) {
        super();
        this.activity = parent;
        this.scrollView = sv;
    }

    /**
     * Scrolls to scrollY, then sets it back to the top.
     */
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.scrollY);
        // Without this reset, every later dialog would reopen at the old offset.
        this.activity.scrollY = 0;
    }
} // ScrollToTop
