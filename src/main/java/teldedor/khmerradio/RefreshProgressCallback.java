package teldedor.khmerradio;

import android.view.View;

/**
 * Tick of Podcast6423's progress ticker: each tick shows or hides the current time, so it blinks.
 */
final class RefreshProgressCallback implements Runnable {
    /**
     * The list screen.
     */
    final Podcast6423 podcast;

    /**
     * Creates a new <tt>RefreshProgressCallback</tt> instance.
     *
     * @param parent the list screen
     */
    RefreshProgressCallback(final Podcast6423 parent) {
        super();
        this.podcast = parent;
    }

    /**
     * Flips the current time between visible and invisible.
     */
    public final void run() {
        if (this.podcast.currentTimeView != null) {
            this.podcast.currentTimeView.setVisibility(
                    (this.podcast.currentTimeView.getVisibility() == View.VISIBLE) ?
                            View.INVISIBLE : View.VISIBLE);
        }
    }
} // RefreshProgressCallback
