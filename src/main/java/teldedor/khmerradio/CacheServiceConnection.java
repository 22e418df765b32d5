package teldedor.khmerradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the AudioCacheService. On connect it enables auto-play and starts the named cache file; on
 * loss it disables auto-play and drops the stored connection.
 */
final class CacheServiceConnection implements ServiceConnection {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>CacheServiceConnection</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    CacheServiceConnection(final Audio32428 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Establishes a connection with the service.
     */
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
        // Because we have bound to a explicit service that we know is running in our own process,
        // we can cast its IBinder to a concrete class and directly access it.
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();

        // Auto-play is enabled before the cache service is asked to play.
        this.activity.autoPlayEnabled = true;

        this.activity.audioCacheService.openCache("Audio32428_cache.dat");
    }

    /**
     * Invoked when the connection to the service is lost.
     *
     * @param name the <tt>ComponentName</tt>
     */
    public final void onServiceDisconnected(final ComponentName name) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        this.activity.autoPlayEnabled = false;

        // After an unexpected loss, the activity's reference to the service is dropped.
        Audio32428.clearCacheService(this.activity);
    }
} // CacheServiceConnection
