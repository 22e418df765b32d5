/*
 * Forwards the play button's click to the episode screen's static beginPlayback, passing the
 * screen and its playbackSource field.
 */
package teldedor.khmerradio;

import android.view.View;

/**
 * Play button of Podcast6409_Episode: plays the track on screen in the play mode chosen in
 * PodcastPreferences.
 */
final class Podcast6409_EpisodePlayClickListener implements View.OnClickListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>Podcast6409_EpisodePlayClickListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    Podcast6409_EpisodePlayClickListener(final Podcast6409_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Starts playback.
     */
    public final void onClick(final View v) {
        // playbackSource is read at click time, not when the listener was built, so a later change
        // to it applies to the next click.
        Podcast6409_Episode.beginPlayback(this.episode, this.episode.playbackSource);
    }
} // Podcast6409_EpisodePlayClickListener
