/*
 * Drains the owner's queue of pending image requests on a background thread and hands each result
 * back through the owner's handler. Each request is served from the image cache when the cache
 * yields a drawable. Otherwise the drawable is read from the owner's typed array, stored in the
 * cache and then delivered. Requests that cannot be served get no callback.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Background loader thread.
 */
final class LoaderThread implements Runnable {
    /**
     * The <tt>DrawableLoader</tt> instance.
     */
    final DrawableLoader owner;


    LoaderThread(final DrawableLoader parent) {
        super();
        this.owner = parent;
    }

    /**
     * Processes images to load.
     */
    public final void run() {
        synchronized (this) {
            // Requests are taken from index 0 until the queue reads empty.
            while (this.owner.requests.size() > 0) {
                final PendingImage request = (PendingImage) this.owner.requests.remove(0);

                if (request == null) {
                    continue;
                }

                // Both checks are needed: an entry counts as cached only when getDrawable actually
                // returns a drawable, otherwise it is loaded again.
                if (this.owner.imageCache.containsDrawable(request.index)
                        && this.owner.imageCache.getDrawable(request.index) != null) {
                    this.owner.handler.post(new DeliverCachedTask(this, request));
                    continue;
                }

                final Context context;
                if (this.owner.contextRef != null) {
                    context = (Context) this.owner.contextRef.get();
                } else {
                    context = null;
                }

                TypedArray drawables;
                if (this.owner.drawablesRef != null) {
                    drawables = (TypedArray) this.owner.drawablesRef.get();
                } else {
                    drawables = null;
                }

                // If the array reference was cleared, the owner reloads it, and the reference is
                // read again.
                if ((drawables == null) && context != null) {
                    this.owner.loadDrawables(context.getResources());

                    if (this.owner.drawablesRef != null) {
                        drawables = (TypedArray) this.owner.drawablesRef.get();
                    }
                }

                // The index must lie in 0..16777214 and within the array, so index 20 in a
                // 16-entry array is skipped with no callback.
                if (context != null && drawables != null && request != null
                        && (request.index >= 0 && request.index < 16777215)
                        && request.index < drawables.length()) {
                    // A missing resource is swallowed, and that request is dropped.
                    try {
                        final Drawable drawable = drawables.getDrawable(request.index);

                        if (drawable != null) {
                            this.owner.imageCache.putDrawable(request.index, drawable);
                            this.owner.handler.post(new DeliverDrawableTask(this, request, drawable));
                        }
                    } catch (Resources.NotFoundException e) {
                    }
                }
            }
        }
    }
} // LoaderThread
