package teldedor.khmerradio;

import android.widget.SeekBar;

/**
 * Seekbar listener.
 */
final class SeekBarListener
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>SeekBarListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    SeekBarListener(final Audio32428 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Allows the user to jump to a specific time position.
     *
     * @param seekBar  track position bar
     * @param progress new position to jump to
     * @param fromUser indicates user interation
     */
    public final void onProgressChanged(final SeekBar seekBar,
                                        final int progress,
                                        final boolean fromUser) {
        // Only user changes act. Programmatic setProgress from the progress updater must not seek
        // the service.
        if (fromUser && this.activity.audioService != null) {
            // If the currently playing playlist matches this
            // UI playlist, then update the audio player.
            if (this.activity.isPlayingThisPlaylist()) {
                // Seeks only when the service plays this playlist, so another playlist's track is
                // not moved.
                this.activity.audioService.seekTo(progress);
            }

            // Always update the time string
            Audio32428.updateCurrentTrackTime(this.activity,
                    Audio32428.formatTrackTime(progress));
        }
    } // onProgressChanged

    /**
     * Unused.
     *
     * @param seekBar track position bar
     */
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Unused.
     *
     * @param seekBar track position bar
     */
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
} // SeekBarListener
