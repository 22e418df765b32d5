/*
 * Each run flips the Podcast6408_Episode screen's timeCurrent view between visible and invisible,
 * reading the field afresh every time.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Tick of the episode screen's timer, which runs while playback is paused: each tick shows or
 * hides the current time, so it blinks.
 */
final class TimerCallback implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6408_Episode episode;

    /**
     * Creates a new <tt>TimerCallback</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    TimerCallback(final Podcast6408_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Flips the current time between visible and invisible.
     */
    public final void run() {
        // The view may not be set yet, or no longer; the tick then does nothing.
        if (this.episode.timeCurrent != null) {
            // INVISIBLE rather than GONE keeps the view's space, so the layout holds still while
            // it blinks; after an odd number of ticks, the time is left hidden.
            this.episode.timeCurrent.setVisibility(
                    this.episode.timeCurrent.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }
} // TimerCallback
