/*
 * Runs after a delete broadcast to put the episode screen back in step with the cache. It reaches
 * the episode through the receiver that posted it, then redraws the status for the current track's
 * uri and refreshes the download menu items.
 */
package teldedor.khmerradio;

/**
 * Replaces the episode screen's "deleted" message with the episode's cache status again, and
 * brings the download menu items up to date.
 */
final class DeleteResetRunnable implements Runnable {
    /**
     * The receiver that showed the message.
     */
    final Podcast6422_Episode$AudioCacheServiceReceiver receiver;

    /**
     * Creates a new <tt>DeleteResetRunnable</tt> instance.
     *
     * @param parent the receiver of the DELETED broadcast
     */
    DeleteResetRunnable(final Podcast6422_Episode$AudioCacheServiceReceiver parent) {
        super();

        this.receiver = parent;
    }

    /**
     * Shows the status the cache now holds for the shown episode.
     */
    public final void run() {
        final Podcast6422_Episode episode = this.receiver.episode;
        // With no playlist, or with trackIndex -1, nothing is updated, so whatever message is on
        // screen stays as it is.
        if (episode.playlist != null && episode.trackIndex != -1) {
            episode.updateStatus(episode.getCurrentUri());
            episode.updateCacheItems();
        }
    }
} // DeleteResetRunnable
