/*
 * Each run flips the Podcast6423_Episode screen's currentTimeText between visible and invisible,
 * reading the field afresh every time.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Tick of Podcast6423_Episode's progress ticker, which runs while playback is paused: each tick
 * shows or hides the current time, so it blinks.
 */
final class TickerTask implements Runnable {
    /**
     * The episode screen.
     */
    final Podcast6423_Episode episode;

    /**
     * Creates a new <tt>TickerTask</tt> instance.
     *
     * @param parent the episode screen
     */
    TickerTask(final Podcast6423_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Flips the current time between visible and invisible.
     */
    public final void run() {
        // The view may not be set yet, or no longer; the tick then does nothing.
        if (this.episode.currentTimeText != null) {
            // INVISIBLE rather than GONE keeps the view's space, so nothing shifts while it
            // blinks; after an odd number of ticks, the time is left hidden.
            this.episode.currentTimeText.setVisibility(
                    (this.episode.currentTimeText.getVisibility() == View.VISIBLE) ?
                            View.INVISIBLE : View.VISIBLE);
        }
    }
} // TickerTask
