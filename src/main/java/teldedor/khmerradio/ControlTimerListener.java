/*
 * Each run flips the current-time view between VISIBLE and INVISIBLE, so repeated ticks make it
 * blink.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Tick of Radio40656's controlTimer: toggles the current time view, so that it blinks while
 * playback is paused.
 */
final class ControlTimerListener implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>ControlTimerListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ControlTimerListener(final Radio40656 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Hides the current time view if it shows, else shows it.
     */
    public final void run() {
        // A tick before the view is set does nothing.
        if (this.activity.timeCurrentView != null) {
            // INVISIBLE, not GONE, keeps the view's space, so the layout does not shift on each
            // tick. A GONE view turns VISIBLE on the next tick.
            this.activity.timeCurrentView.setVisibility(
                    this.activity.timeCurrentView.getVisibility() == View.VISIBLE ?
                            View.INVISIBLE : View.VISIBLE);
        }
    }
} // ControlTimerListener
