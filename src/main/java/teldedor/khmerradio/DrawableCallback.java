package teldedor.khmerradio;

import android.graphics.drawable.Drawable;

/**
 * Receives a drawable loaded by <tt>DrawableLoader</tt>, on the main thread.
 */
interface DrawableCallback {
    /**
     * Called with the loaded drawable.
     *
     * @param drawable the <tt>Drawable</tt>
     */
    void onDrawableLoaded(Drawable drawable);
} // DrawableCallback
