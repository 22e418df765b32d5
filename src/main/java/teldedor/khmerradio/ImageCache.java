package teldedor.khmerradio;

import android.graphics.drawable.Drawable;

/**
 * A cache of loaded drawables, keyed by the loader's drawable index.
 */
public interface ImageCache {
    /**
     * Gets a cached <tt>Drawable</tt>.
     *
     * @param index the drawable index
     * @return the <tt>Drawable</tt> or <b>null</b> if not cached
     */
    Drawable getDrawable(int index);

    /**
     * Puts a <tt>Drawable</tt> into the cache.
     *
     * @param index      the drawable index
     * @param drawable   the <tt>Drawable</tt>
     */
    void putDrawable(int index, Drawable drawable);

    /**
     * Does the cache hold a <tt>Drawable</tt>?
     *
     * @param index the drawable index
     * @return <b>true</b> if it does
     */
    boolean containsDrawable(int index);
} // ImageCache
