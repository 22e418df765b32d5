package teldedor.khmerradio;

/**
 * Tick of the episode screen's timer: while the player plays the track on screen, the current
 * time shows its position.
 */
final class TimerCallback implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6408_Episode episode;

    /**
     * Creates a new <tt>TimerCallback</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    TimerCallback(final Podcast6408_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Shows the player's position as the current time.
     */
    public final void run() {
        final AudioService service = this.episode.audioService;
        if (service != null && service.isPlaying() && this.episode.playlist != null
                && this.episode.playlist.contains(service.getCurrentItem())
                && service.getCurrentIndex() == this.episode.currentTrack) {
            this.episode.setTimeCurrent(TimeFormat.formatTime(service.getPosition()));
        }
    }
} // TimerCallback
