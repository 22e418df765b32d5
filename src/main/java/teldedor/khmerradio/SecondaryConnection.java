/*
 * Binds Radio40656 to the cache service. On connect it stores the service and sets
 * cacheServiceBound, and on disconnect it clears both, so activity code sees null in
 * audioCacheService after a lost connection. Unlike the episode screen's cache connection, it
 * opens no cache file.
 */
package teldedor.khmerradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the <tt>AudioCacheService</tt>, Radio40656's second service: it keeps the service
 * while bound and drops it when the connection is lost.
 */
final class SecondaryConnection implements ServiceConnection {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>SecondaryConnection</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     */
    SecondaryConnection(final Radio40656 parent) {
        super();
        this.activity = parent;
    }

    /**
     * Keeps the bound cache service.
     */
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
        // Casting fails with ClassCastException unless the binder is a ServiceBinder wrapping an
        // AudioCacheService.
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheServiceBound = true;
    }

    /**
     * Drops the cache service.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        this.activity.audioCacheService = null;
        this.activity.cacheServiceBound = false;
    }
} // SecondaryConnection
