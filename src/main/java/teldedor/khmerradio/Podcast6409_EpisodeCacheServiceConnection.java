/*
 * Binds the episode screen to the cache service. On connect it stores the service and the bound
 * flag on the episode, opens the cache file and redraws the current track. On disconnect it clears
 * both fields, so code reading cacheService sees null after a lost connection.
 */
package teldedor.khmerradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection from Podcast6409_Episode to the <tt>AudioCacheService</tt>. On connect it loads the
 * podcast's cache file and shows the track on screen again, so its status, saved position and
 * menu items come from the cache.
 */
final class Podcast6409_EpisodeCacheServiceConnection implements ServiceConnection {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6409_Episode episode;

    /**
     * Creates a new <tt>Podcast6409_EpisodeCacheServiceConnection</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    Podcast6409_EpisodeCacheServiceConnection(final Podcast6409_Episode parent) {
        super();
        this.episode = parent;
    }

    /**
     * Keeps the bound cache service and syncs the screen with it.
     */
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService; any other binder makes
        // these casts throw ClassCastException.
        this.episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.episode.cacheServiceBound = true;

        // The file name is the one onStop saves and AudioCacheServiceReceiver checks on LOADED.
        this.episode.cacheService.openCache("Podcast6409_cache.dat");
        // Redrawn only after openCache has been called, using the episode's trackIndex at connect
        // time.
        Podcast6409_Episode.displayTrack(this.episode, this.episode.trackIndex);
    }

    /**
     * Drops the cache service.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        this.episode.cacheService = null;
        this.episode.cacheServiceBound = false;
    }
} // Podcast6409_EpisodeCacheServiceConnection
