/*
 * Handles binding to the AudioService. On connect it stores the service taken from the
 * ServiceBinder, sets serviceBound, redraws the current track if there is one and makes sure the
 * seek bar is refreshed. On disconnect only serviceBound is cleared.
 */
package teldedor.khmerradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection from Podcast6408_Episode to the <tt>AudioService</tt>. On connect the track on
 * screen is shown again, so its buttons, status and seek bar follow the player.
 */
final class PlaybackConnection implements ServiceConnection {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6408_Episode episode;

    /**
     * Creates a new <tt>PlaybackConnection</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    PlaybackConnection(final Podcast6408_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Keeps the bound service and syncs the screen with it.
     */
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
        // The binder must be a ServiceBinder; any other binder would throw a ClassCastException
        // here.
        this.episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        // Set before showTrack runs, so code that checks the flag during the redraw already sees
        // the service as bound.
        this.episode.serviceBound = true;

        // With no playlist, or with currentTrack -1, no track is chosen and nothing is redrawn.
        if (this.episode.playlist != null && this.episode.currentTrack != -1) {
            this.episode.showTrack(this.episode.currentTrack);
        }

        // showTrack updates the seek bar only while playing; otherwise it is done here, which
        // also attaches the seek bar listener.
        if (!this.episode.audioService.isPlaying()) {
            // Both branches may run: a paused track is redrawn by showTrack and then gets its seek
            // bar here.
            this.episode.updateSeekBar();
        }
    }

    /**
     * Only the bound flag changes. The audioService field keeps its last reference.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        this.episode.serviceBound = false;
    }
} // PlaybackConnection
