/*
 * Forwards the pause button's click to Podcast6423_Episode and keeps no state besides that screen.
 * Whether the player is on the episode is decided inside pausePlayback.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Pause button of Podcast6423_Episode: pauses the episode on screen when the player is on it.
 */
final class Podcast6423_EpisodePauseClickListener implements View.OnClickListener {
    /**
     * The episode screen.
     */
    final Podcast6423_Episode episode;

    /**
     * Creates a new <tt>Podcast6423_EpisodePauseClickListener</tt> instance.
     *
     * @param parent the episode screen
     */
    Podcast6423_EpisodePauseClickListener(final Podcast6423_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Pauses playback.
     */
    public final void onClick(final View v) {
        // The clicked view is not used.
        this.episode.pausePlayback();
    }
} // Podcast6423_EpisodePauseClickListener
