/*
 * Holds the receiver rather than the screen and reads receiver.episode only when run. The message
 * is therefore emptied on whichever episode screen that field holds at that moment.
 */
package teldedor.khmerradio;

/**
 * Clears the episode screen's status message, posted a while after the "deleted" message.
 */
final class ClearStatusTask implements Runnable {
    /**
     * The receiver that posted this task.
     */
    final Podcast6408_Episode$AudioCacheServiceReceiver receiver;

    /**
     * Creates a new <tt>ClearStatusTask</tt> instance.
     *
     * @param parent the receiver whose screen shows the message
     */
    ClearStatusTask(final Podcast6408_Episode$AudioCacheServiceReceiver parent) {
        super();
        this.receiver = parent;
    }

    /**
     * Empties the status text.
     */
    public final void run() {
        this.receiver.episode.showStatusMessage("");
    }
} // ClearStatusTask
