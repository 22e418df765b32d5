/*
 * Lets an in-process client get hold of the Service object itself. The client casts the IBinder
 * from onServiceConnected to ServiceBinder, then casts getService() to the service's own class, as
 * the test's connection does with AudioService.
 */
package teldedor.khmerradio;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to the clients of a service running in this process (AudioService,
 * AudioCacheService), so that they can call the service directly.
 */
public class ServiceBinder extends Binder {
    /**
     * The bound <tt>Service</tt>.
     */
    private final Service service;

    /**
     * Creates a new <tt>ServiceBinder</tt> instance.
     *
     * @param service the service that this binder hands out
     */
    public ServiceBinder(final Service service) {
        super();
        // The reference is fixed at construction, so every client of one binder reaches the same
        // service instance.
        this.service = service;
    }

    /**
     * @return the bound service; callers cast it to its class
     */
    public final Service getService() {
        // Returns the same object on every call; a cast to the wrong class by the caller fails
        // with ClassCastException.
        return this.service;
    }
} // ServiceBinder
