/*
 * Stateless runnable that calls the episode screen's updateSeekBar. The repost happens inside
 * updateSeekBar, so this class alone never repeats.
 */
package teldedor.khmerradio;

/**
 * Posted while Podcast6409_Episode's track plays: updateSeekBar sets the bar and posts this again
 * a second later.
 */
final class ProgressRunnable implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>ProgressRunnable</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    ProgressRunnable(final Podcast6409_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Updates the seek bar.
     */
    public final void run() {
        this.episode.updateSeekBar();
    }
} // ProgressRunnable
