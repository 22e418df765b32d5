/*
 * Each run copies the audio service's position to the seek bar and time text, then reposts itself
 * on the seek bar only while the service plays. Once playback stops the chain ends, and the
 * updater must be run again to restart it.
 */
package teldedor.khmerradio;

/**
 * Sets the list screen's seek bar and current time from the service position, then posts itself
 * again a second later while the service plays this playlist.
 */
final class Podcast6410_ProgressUpdater implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6410 activity;

    /**
     * Creates a new <tt>Podcast6410_ProgressUpdater</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    Podcast6410_ProgressUpdater(final Podcast6410 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Updates the seek bar and time text. Without a seek bar nothing is updated or posted.
     */
    public final void run() {
        if (this.activity.progressBar != null && this.activity.isPlaylistActive()) {
            final int position = this.activity.audioService.getPosition();
            this.activity.progressBar.setProgress(position);
            if (this.activity.currentTimeView != null) {
                // Negative positions are clamped for the text only: -1 shows as formatTime(0),
                // while the bar still receives -1.
                this.activity.currentTimeView.setText(TimeFormat.formatTime(Math.max(position, 0)));
            }
            if (this.activity.audioService.isPlaying()) {
                // One pending update at most, however often a state change runs this.
                this.activity.progressBar.removeCallbacks(this);
                // Posting on the seek bar lets removeCallbacks on that same view cancel the
                // pending run.
                this.activity.progressBar.postDelayed(this, 1000);
            }
        }
    }
} // Podcast6410_ProgressUpdater
