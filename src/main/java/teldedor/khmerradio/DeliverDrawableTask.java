package teldedor.khmerradio;

import android.graphics.drawable.Drawable;

/**
 * Delivers a <tt>Drawable</tt> from background loader task.
 */
final class DeliverDrawableTask implements Runnable {
    /**
     * The loader.
     */
    final LoaderThread loader;

    /**
     * The original request.
     */
    final PendingImage request;

    /**
     * The drawable.
     */
    final Drawable drawable;

    /**
     * Creates a new <tt>DeliverDrawableTask</tt> instance.
     *
     * @param parent  the parent <tt>LoaderThread</tt>
     * @param ref     the <tt>PendingImage</tt>
     * @param deliver the loaded <tt>Drawable</tt>
     */
    DeliverDrawableTask(final LoaderThread parent, final PendingImage ref,
                        final Drawable deliver) {
        super();

        this.loader = parent;
        this.request = ref;
        this.drawable = deliver;
    }

    /**
     * Delivers the drawable to the request callback.
     */
    public final void run() {
        // Runs on the handler's thread. With no callback set, the loaded drawable is discarded.
        if (this.request.callback != null) {
            this.request.callback.onDrawableLoaded(this.drawable);
        }
    }
} // DeliverDrawableTask
