package teldedor.khmerradio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * Simple memory cache <tt>ImageCache</tt>.
 */
public final class MemoryImageCache implements ImageCache {
    /**
     * The cache.
     */
    private final LruCache cache;

    /**
     * Weak reference to the context for accessing the resources.
     */
    private WeakReference contextRef = null;

    /**
     * Creates a new <tt>MemoryImageCache</tt> instance.
     *
     * @param context the context
     */
    public MemoryImageCache(final Context context) {
        super();
        // Picasso LruCache built from the context. Keys are resource identifiers as decimal
        // strings, so get, set and the contains check must all use Integer.toString.
        this.cache = new LruCache(context);
        // Held weakly so the cache does not keep the context alive. Once the context is gone,
        // getDrawable returns null even for cached bitmaps.
        this.contextRef = new WeakReference(context);
    }

    /**
     * Get a <tt>Drawable</tt> directly from the cache.
     *
     * @param resourceId the <tt>Drawable</tt> resource identifier
     * @return the <tt>Drawable</tt> or <b>null</b> if not found in the cache
     */
    @Override
    public final Drawable getDrawable(final int resourceId) {
        final Bitmap bitmap = (Bitmap) this.cache.get(Integer.toString(resourceId));
        final Context context;
        final Resources resources;
        if (this.contextRef != null
                && (context = (Context) this.contextRef.get()) != null) {
            resources = context.getResources();
        } else {
            resources = null;
        }
        // Each call wraps the same cached Bitmap in a new BitmapDrawable. It returns null when
        // either the bitmap or the resources are missing.
        return (bitmap != null && resources != null) ? new BitmapDrawable(resources, bitmap) : null;
    }

    /**
     * Puts a <tt>Drawable</tt> directly into the cache.
     *
     * @param resourceId the <tt>Drawable</tt> resource identifier
     * @param drawable   the <tt>Drawable</tt>
     */
    @Override
    public final void putDrawable(final int resourceId, final Drawable drawable) {
        final Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            final int bitmapWidth = drawable.getIntrinsicWidth();
            final int bitmapHeight = drawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report zero or less and get a 1x1 bitmap,
            // because createBitmap rejects non-positive dimensions.
            bitmap = Bitmap.createBitmap((bitmapWidth > 0 ? bitmapWidth : 1),
                    (bitmapHeight > 0 ? bitmapHeight : 1), Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);

            // Bounds span the whole canvas so the drawable renders at the bitmap's size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            drawable.draw(canvas);
        }
        // A BitmapDrawable may hold no bitmap; then nothing is stored.
        if (bitmap != null) {
            this.cache.set(Integer.toString(resourceId), bitmap);
        }
    }

    /**
     * Does the cache contain a <tt>Drawable</tt>?
     *
     * @param resourceId the resource identifier
     * @return <b>true</b> if it exists, <b>false</b> otherwise
     */
    @Override
    public final boolean containsDrawable(final int resourceId) {
        // Presence only; getDrawable can still return null for a present entry.
        return this.cache.get(Integer.toString(resourceId)) != null;
    }
} // MemoryImageCache
