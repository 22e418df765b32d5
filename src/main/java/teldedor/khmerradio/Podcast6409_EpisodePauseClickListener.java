/*
 * Forwards the pause button's click to the episode screen and keeps no state of its own. Any check
 * of what the player is on is left to pausePlayback.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Pause button of Podcast6409_Episode: pauses the track on screen when the player is on it.
 */
final class Podcast6409_EpisodePauseClickListener implements View.OnClickListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>Podcast6409_EpisodePauseClickListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    Podcast6409_EpisodePauseClickListener(final Podcast6409_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Pauses playback.
     */
    public final void onClick(final View v) {
        // The clicked view is ignored, so this listener fits any button.
        this.episode.pausePlayback();
    }
} // Podcast6409_EpisodePauseClickListener
