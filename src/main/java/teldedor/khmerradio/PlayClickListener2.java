package teldedor.khmerradio;

import android.view.View;

/**
 * Play button of Podcast6409_Episode: plays the track on screen in the play mode chosen in
 * PodcastPreferences.
 */
final class PlayClickListener2 implements View.OnClickListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>PlayClickListener2</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param unused as the screen passes it
     */
    PlayClickListener2(final Podcast6409_Episode parent, final byte unused) {
        super();
        this.episode = parent;
    }

    /**
     * Starts playback.
     */
    public final void onClick(final View v) {
        Podcast6409_Episode.beginPlayback(this.episode, this.episode.playbackSource);
    }
} // PlayClickListener2
