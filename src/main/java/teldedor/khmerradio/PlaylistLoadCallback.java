/*
 * A Runnable that asks Podcast6408_PlaylistManager about this activity each time it runs. Only
 * when that check returns false does it call hideRefreshProgress, so a run made while a job is
 * still in progress changes nothing.
 */
package teldedor.khmerradio;

/**
 * Tick of Podcast6408's playlist loader: once the playlist manager no longer loads or expands,
 * the refresh spinner is hidden.
 */
final class PlaylistLoadCallback implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6408 podcast;

    /**
     * Creates a new <tt>PlaylistLoadCallback</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    PlaylistLoadCallback(final Podcast6408 parent) {
        super();
        this.podcast = parent;
    }

    /**
     * Hides the spinner when the manager is done.
     */
    public final void run() {
        if (!Podcast6408_PlaylistManager.isLoadingOrExpanding(this.podcast)) {
            this.podcast.hideRefreshProgress();
        }
    }
} // PlaylistLoadCallback
