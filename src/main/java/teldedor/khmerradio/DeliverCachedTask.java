package teldedor.khmerradio;

import android.graphics.drawable.Drawable;

/**
 * Delivers a cached <tt>Drawable</tt> from a background loader task.
 */
final class DeliverCachedTask implements Runnable {
    /**
     * The loader.
     */
    final LoaderThread loader;

    /**
     * The original request.
     */
    final PendingImage request;

    /**
     * Creates a new <tt>DeliverCachedTask</tt> instance.
     *
     * @param parent the parent <tt>LoaderThread</tt>
     * @param ref    the <tt>PendingImage</tt>
     */
    DeliverCachedTask(final LoaderThread parent, final PendingImage ref) {
        super();

        this.loader = parent;
        this.request = ref;
    }

    /**
     * Delivers the cached drawable to the request callback.
     */
    public final void run() {
        if (this.request.callback != null) {
            // Fetched at delivery time rather than carried along. If the entry was evicted or the
            // context is gone, the result is null and the callback is skipped.
            final Drawable drawable = this.loader
                    .owner.imageCache.getDrawable(this.request.index);

            if (drawable != null) {
                this.request.callback.onDrawableLoaded(drawable);
            }
        }
    }
} // DeliverCachedTask
