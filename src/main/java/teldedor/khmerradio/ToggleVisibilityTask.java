package teldedor.khmerradio;

import android.view.View;

/**
 * Toggles the visibility of the current time view to make it blink.
 */
final class ToggleVisibilityTask implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>ToggleVisibilityTask</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ToggleVisibilityTask(final Audio32428 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Shows or hides the current time view, then flips the flag.
     */
    public final void run() {
        if (this.activity.timeCurrentView != null) {
            // Each run flips showTimeOnNextTick, so repeated runs alternate visible and invisible. The
            // flag already holds the state for the next run. A null view leaves the flag
            // untouched.
            if (this.activity.showTimeOnNextTick) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Toggle visibility.
            this.activity.showTimeOnNextTick =
                    !this.activity.showTimeOnNextTick;
        }
    }
} // ToggleVisibilityTask
