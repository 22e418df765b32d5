/*
 * A Runnable that recomputes the Podcast6409_Episode screen's cache status for its current track
 * URI, reaching the screen through the receiver that posted it.
 */
package teldedor.khmerradio;

/**
 * Replaces Podcast6409_Episode's "deleted" message with the track's cache status, posted a while
 * after the message.
 */
final class StatusResetRunnable implements Runnable {
    /**
     * The receiver that posted this task.
     */
    final Podcast6409_Episode$AudioCacheServiceReceiver receiver;

    /**
     * Creates a new <tt>StatusResetRunnable</tt> instance.
     *
     * @param parent the receiver whose screen shows the message
     */
    StatusResetRunnable(final Podcast6409_Episode$AudioCacheServiceReceiver parent) {
        super();
        this.receiver = parent;
    }

    /**
     * Shows the cache status of the track on screen.
     */
    public final void run() {
        // The URI is read when the task runs, not when it was posted; if the user moved to another
        // track meanwhile, that track's status is shown.
        this.receiver.episode.updateCacheStatus(this.receiver.episode.getCurrentUri());
    }
} // StatusResetRunnable
