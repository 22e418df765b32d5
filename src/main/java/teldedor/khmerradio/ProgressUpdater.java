package teldedor.khmerradio;

/**
 * Sets the seek bar and time text from the service position, then reposts itself every second
 * while playing.
 */
final class ProgressUpdater implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    ProgressUpdater(final Audio32428 parent) {
        super();
        this.activity = parent;
    }

    public final void run() {
        // Avoid updating the UI or calling the service
        // until we're bound.
        if (this.activity.audioService != null) {
            // Check if component is still available
            if (this.activity.seekBar != null) {
                final int seekValue =
                        this.activity.audioService.getPosition();
                // A position of -1 is passed to the seek bar as is, and the time shows 0:00.
                if (seekValue != -1) {
                    this.activity.seekBar.setProgress(seekValue);
                    Audio32428.updateCurrentTrackTime(this.activity,
                            Audio32428.formatTrackTime(seekValue));
                } else {
                    this.activity.seekBar.setProgress(seekValue);
                    Audio32428.updateCurrentTrackTime(this.activity, "0:00");
                }
                // Once playback stops, rescheduling stops, and the task must be posted again from
                // elsewhere.
                if (this.activity.audioService.isPlaying()) {
                    // Repeat the above in 1 second.
                    this.activity.seekBar.postDelayed(
                            this.activity.progressRunnable, 1 * 1000);
                }
            } else {
                // Without a seek bar, the update task is cancelled instead of rescheduled.
                Audio32428.cancelSeekBarUpdateTask();
            }
        }
    }
} // ProgressUpdater
