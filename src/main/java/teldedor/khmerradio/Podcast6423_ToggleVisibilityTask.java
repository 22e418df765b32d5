/*
 * Runnable for a repeating ticker: each run inverts the list screen's current time visibility, so
 * running it once a second makes the text blink.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Tick of Podcast6423's progress ticker: each tick shows or hides the current time, so it blinks.
 */
final class Podcast6423_ToggleVisibilityTask implements Runnable {
    /**
     * The list screen.
     */
    final Podcast6423 podcast;

    /**
     * Creates a new <tt>Podcast6423_ToggleVisibilityTask</tt> instance.
     *
     * @param parent the list screen
     */
    Podcast6423_ToggleVisibilityTask(final Podcast6423 parent) {
        super();
        this.podcast = parent;
    }

    /**
     * Flips the current time between visible and invisible.
     */
    public final void run() {
        if (this.podcast.currentTimeView != null) {
            // INVISIBLE keeps the view's space, so the layout does not shift. A view that is GONE
            // counts as not visible and becomes VISIBLE.
            this.podcast.currentTimeView.setVisibility(
                    (this.podcast.currentTimeView.getVisibility() == View.VISIBLE) ?
                            View.INVISIBLE : View.VISIBLE);
        }
    }
} // Podcast6423_ToggleVisibilityTask
