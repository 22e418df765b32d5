/*
 * Each run flips the Podcast6409_Episode screen's currentTimeText between visible and invisible,
 * reading the field afresh every time.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Tick of Podcast6409_Episode's ticker, which runs while playback is paused: each tick shows or
 * hides the current time, so it blinks.
 */
final class TickerCallback implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>TickerCallback</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    TickerCallback(final Podcast6409_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Flips the current time between visible and invisible.
     */
    public final void run() {
        // The view may not be set yet, or no longer; the tick then does nothing.
        if (this.episode.currentTimeText != null) {
            // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift on
            // each blink; after an odd number of ticks, the time is left hidden.
            this.episode.currentTimeText.setVisibility(
                    this.episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }
} // TickerCallback
