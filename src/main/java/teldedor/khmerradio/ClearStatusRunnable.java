/*
 * Holds the receiver rather than the screen and reaches the screen through receiver.episode only
 * when run. It therefore clears the status text of whichever episode screen that field names at
 * that moment.
 */
package teldedor.khmerradio;

/**
 * Clears the episode screen's status text some time after a deleted notice.
 */
final class ClearStatusRunnable implements Runnable {
    /**
     * The receiver that posted this task.
     */
    final Podcast6410_Episode$AudioCacheServiceReceiver receiver;

    /**
     * Creates a new <tt>ClearStatusRunnable</tt> instance.
     *
     * @param parent the receiver whose screen shows the notice
     */
    ClearStatusRunnable(final Podcast6410_Episode$AudioCacheServiceReceiver parent) {
        super();
        this.receiver = parent;
    }

    /**
     * Empties the status text.
     */
    public final void run() {
        this.receiver.episode.setStatusText("");
    }
} // ClearStatusRunnable
