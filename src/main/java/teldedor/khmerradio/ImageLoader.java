/*
 * Finds a drawable's position in R.array.background_images with a linear scan, then asks a shared
 * DrawableLoader to load that index and set the result on the view through SetImage. The loader is
 * kept in a static field. It is rebuilt whenever the view's application context differs from the
 * one it holds, or when its weak reference has been cleared.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets a screen's background image from its drawable, loaded off the main thread through one
 * shared <tt>DrawableLoader</tt>.
 */
final class ImageLoader {
    /**
     * The shared loader, made again when the application context changes.
     */
    private static DrawableLoader loader = null;

    private ImageLoader() {
        super();
    }

    /**
     * Loads a drawable in the background and sets it on an <tt>ImageView</tt>. A drawable that is
     * not in <tt>R.array.background_images</tt> is not loaded.
     *
     * @param view       the view to show the drawable
     * @param resources  the resources holding the drawable
     * @param drawableId the drawable's resource id
     */
    static void setImage(final ImageView view, final Resources resources, final int drawableId) {
        int index = -1;
        final TypedArray drawables = resources.obtainTypedArray(R.array.background_images);
        // Stops at the first match; if no entry matches, index stays -1.
        for (int i = 0; i < drawables.length() && index == -1; i++) {
            if (drawables.getResourceId(i, 0) == drawableId) {
                index = i;
            }
        }
        // Recycled here because only the ids were needed; the loader obtains its own array through
        // loadDrawables.
        drawables.recycle();

        // The application context is used so that the static loader never holds a screen.
        final Context context = view.getContext().getApplicationContext();
        // A cleared weak reference returns null, which never equals the context, so a new loader
        // is made in that case too.
        if (loader == null || loader.contextRef.get() != context) {
            loader = new DrawableLoader(context);
        }
        loader.load(index, new SetImage(view));
    }

    /**
     * Sets the loaded drawable on its view.
     */
    private static final class SetImage implements DrawableCallback {
        /**
         * The view to show the drawable.
         */
        private final ImageView view;

        SetImage(final ImageView target) {
            super();
            this.view = target;
        }

        /**
         * Runs on the main thread through the loader's handler, where the view may be changed.
         */
        public void onDrawableLoaded(final Drawable drawable) {
            this.view.setImageDrawable(drawable);
        }
    }
} // ImageLoader
