package teldedor.khmerradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the <tt>AudioService</tt>.
 */
final class PlayerServiceConnection implements ServiceConnection {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>PlayerServiceConnection</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    PlayerServiceConnection(final Audio32428 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Called when the connection with the service has been established.
     */
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
        // The service runs in our own process, so we can
        // cast its IBinder to a concrete class and directly access it.
        this.activity.audioService = (AudioService) ((ServiceBinder)
                service).getService();
        // The bound flag is set together with audioService; onServiceDisconnected clears only this
        // flag.
        this.activity.serviceBound = true;

        // One refresh on connect, then any scheduled repeating update is cancelled.
        this.activity.updateSeekBar();

        Audio32428.cancelSeekBarUpdateTask();

        // Check if playback has been paused.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio32428.showPlayButton(this.activity);
        }

        // audioService was just assigned, so in practice the activity's playlist decides whether
        // syncing happens.
        if (this.activity.playlist != null &&
                this.activity.audioService != null) {
            final Playlist playlist =
                    this.activity.audioService.getPlaylist();

            // If service doesn't have a playlist or if
            // service playlist was empty
            if (playlist == null || playlist.size() == 0) {
                // Update the service with the latest playlist model
                this.activity.audioService.setPlaylist(this.activity.playlist);

                // Tag the player with this screen's player type.
                this.activity.audioService.setPlayerType(0);

                // Let the player go on to the next track when one ends.
                this.activity.audioService.setAutoAdvance(true);
            }

            // Comparison if current service playlist equivalent to this
            // Activity playlist
            else if (this.activity.playlist.matches(playlist)) {
                // Use the copy of the playlist currently used by the
                // audio service.
                this.activity.playlist = playlist;

                // Even with an equivalent playlist already in the service, the player type is set
                // again.
                this.activity.audioService.setPlayerType(0);

                // Let the player go on to the next track when one ends.
                this.activity.audioService.setAutoAdvance(true);
                Audio32428.getPlaybackStartTime();

                // Obtain a reference of the list adapter
                final PlaylistAdapter adapter = (PlaylistAdapter)
                        this.activity.getListAdapter();

                if (adapter != null) {
                    // The adapter now shares the service's playlist instance with the activity.
                    adapter.setPlaylist(playlist);
                }
            }

            Audio32428.getPlaybackStartTime();

            // A pending sync is handled only after the playlists have been reconciled above, so
            // the track index refers to the shared playlist.
            if (this.activity.playlistSyncPending) {
                Audio32428.clearSyncFlagOnPlay(this.activity);
                Audio32428.playCurrentTrack(this.activity);
            }
        }

        // Reload the playlist to update the list adapter.
        Audio32428.notifyListOfPlaylistDataChanged(this.activity);
    }

    /**
     * Only the bound flag changes. The audioService field keeps its last reference.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        this.activity.serviceBound = false;
    }
}
