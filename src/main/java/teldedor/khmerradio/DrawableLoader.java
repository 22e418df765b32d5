/*
 * Queues index-based drawable requests and serves them from a background LoaderThread, handing the
 * results to the main thread through handler. Each load call adds a PendingImage to the
 * synchronized requests list. It then starts a new thread, and every such thread runs the same
 * LoaderThread object. The context and the typed array are held only weakly. drawablesRef stays
 * null until loadDrawables stores a reference to a freshly obtained array, and imageCache is
 * shared by every request this loader serves.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the drawables of the <tt>R.array.background_images</tt> array off the main thread and
 * delivers them on the main thread; a request names a drawable by its index in that array.
 */
final class DrawableLoader {
    /**
     * The queued <tt>PendingImage</tt> requests, drained by the <tt>LoaderThread</tt>.
     */
    final List requests = Collections.synchronizedList(new ArrayList());

    /**
     * The main thread's handler, which delivers the drawables.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context, held weakly.
     */
    final WeakReference contextRef;

    /**
     * The typed array of drawables, held weakly and reloaded when collected.
     */
    WeakReference drawablesRef = null;

    /**
     * The cache of loaded drawables.
     */
    final ImageCache imageCache;

    /**
     * The task that drains the requests.
     */
    private final LoaderThread loader = new LoaderThread(this);

    /**
     * Creates a new <tt>DrawableLoader</tt> instance.
     *
     * @param context the application context
     */
    DrawableLoader(final Context context) {
        super();
        // Held weakly so the loader does not keep the context alive. ImageLoader compares this
        // reference with the current application context to decide whether to build a new loader.
        this.contextRef = new WeakReference(context);
        // One cache per loader instance, so replacing the loader also replaces its cache.
        this.imageCache = new MemoryImageCache(context);
    }

    /**
     * Loads the typed array of drawables.
     *
     * @param resources the resources to read
     */
    void loadDrawables(final Resources resources) {
        // Obtains a new TypedArray on every call and replaces the previous reference.
        this.drawablesRef = new WeakReference(resources.obtainTypedArray(R.array.background_images));
    }

    /**
     * Queues a request and starts a background thread to serve it.
     *
     * @param index    the drawable's index in the array
     * @param callback the callback that receives it on the main thread
     */
    void load(final int index, final DrawableCallback callback) {
        final PendingImage request = new PendingImage(this);
        request.index = index;
        request.callback = callback;
        // The request is added before the thread starts, so the new thread can already find it in
        // the list.
        this.requests.add(request);
        new Thread(this.loader, "DrawableLoader").start();
    }
} // DrawableLoader
