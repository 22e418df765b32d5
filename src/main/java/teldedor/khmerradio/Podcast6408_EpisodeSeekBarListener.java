/*
 * Handles the episode screen's seek bar. Only user drags act: they update the current time label
 * and, when the shared AudioService is on the track this screen shows, move the player to the
 * dragged position.
 */
package teldedor.khmerradio;

import android.widget.SeekBar;

/**
 * Seek bar listener of Podcast6408_Episode.
 */
final class Podcast6408_EpisodeSeekBarListener
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6408_Episode episode;

    /**
     * Creates a new <tt>Podcast6408_EpisodeSeekBarListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    Podcast6408_EpisodeSeekBarListener(final Podcast6408_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * A user change shows the new time, and seeks the player when it is on the track on screen.
     * Otherwise the bar keeps the position that the next play starts from.
     */
    public final void onProgressChanged(final SeekBar seekBar,
                                        final int progress,
                                        final boolean fromUser) {
        // Progress set from code arrives with fromUser false and is skipped, so the screen's own
        // bar updates never cause a seek.
        if (fromUser) {
            this.episode.setTimeCurrent(TimeFormat.formatTime(progress));

            final AudioService service = this.episode.audioService;
            // Each check is needed: the service and the playlist must exist, this playlist must
            // hold the service's current item, and the service's track index must equal
            // currentTrack. Otherwise the seek would move a different track.
            if (service != null && this.episode.playlist != null
                    && this.episode.playlist.contains(service.getCurrentItem())
                    && service.getTrackIndex() == this.episode.currentTrack) {
                service.seekTo(progress);
            }
        }
    }

    /**
     * Unused.
     */
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Unused.
     */
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
} // Podcast6408_EpisodeSeekBarListener
