/*
 * Forwards the play button's click to the static Podcast6423_Episode.play, passing the screen and
 * its playMode.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Play button of Podcast6423_Episode: plays the episode on screen in the chosen play mode.
 */
final class Podcast6423_EpisodePlayClickListener implements View.OnClickListener {
    /**
     * The episode screen.
     */
    final Podcast6423_Episode episode;

    /**
     * Creates a new <tt>Podcast6423_EpisodePlayClickListener</tt> instance.
     *
     * @param parent the episode screen
     */
    Podcast6423_EpisodePlayClickListener(final Podcast6423_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Starts playback.
     */
    public final void onClick(final View v) {
        // playMode is read at click time, so a change made after the listener was built applies to
        // the next click.
        Podcast6423_Episode.play(this.episode, this.episode.playMode);
    }
} // Podcast6423_EpisodePlayClickListener
