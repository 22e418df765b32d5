package teldedor.khmerradio;

import android.view.View;

/**
 * Pause button of Podcast6409_Episode: pauses the track on screen when the player is on it.
 */
final class PauseClickListener2 implements View.OnClickListener {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>PauseClickListener2</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param unused as the screen passes it
     */
    PauseClickListener2(final Podcast6409_Episode parent, final byte unused) {
        super();
        this.episode = parent;
    }

    /**
     * Pauses playback.
     */
    public final void onClick(final View v) {
        this.episode.pausePlayback();
    }
} // PauseClickListener2
