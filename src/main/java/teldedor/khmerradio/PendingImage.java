package teldedor.khmerradio;

/**
 * Loading requests.
 */
final class PendingImage {
    /**
     * The <tt>DrawableLoader</tt> instance.
     */
    final DrawableLoader owner;

    /**
     * The <tt>Drawable</tt> resource identifier.
     */
    public int resourceId;

    /**
     * The callback.
     */
    public DrawableCallback callback;

    /**
     * Creates a new <tt>PendingImage</tt> instance.
     *
     * @param parent the parent
     */
    PendingImage(final DrawableLoader parent) {
        super();
        // resourceId and callback are assigned after construction. The callback may stay null, and
        // delivery then does nothing.
        this.owner = parent;
    }
} // PendingImage
