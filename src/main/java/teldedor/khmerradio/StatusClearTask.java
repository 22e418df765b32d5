/*
 * A Runnable that blanks the status line of the Podcast6423_Episode screen, reaching the screen
 * through the receiver that posted it.
 */
package teldedor.khmerradio;

/**
 * Clears Podcast6423_Episode's status text, posted a while after the "deleted" message.
 */
final class StatusClearTask implements Runnable {
    /**
     * The receiver that posted this task.
     */
    final Podcast6423_Episode$AudioCacheServiceReceiver receiver;

    /**
     * Creates a new <tt>StatusClearTask</tt> instance.
     *
     * @param parent the receiver whose screen shows the message
     */
    StatusClearTask(final Podcast6423_Episode$AudioCacheServiceReceiver parent) {
        super();
        this.receiver = parent;
    }

    /**
     * Empties the status text.
     */
    public final void run() {
        // The episode field is read when the task runs, so the task acts on whatever screen the
        // receiver holds at that moment.
        this.receiver.episode.setStatusText("");
    }
} // StatusClearTask
