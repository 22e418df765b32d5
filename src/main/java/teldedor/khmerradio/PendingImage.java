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
     * The drawable's index in the array.
     */
    public int index;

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
        // index and callback are assigned after construction. The callback may stay null, and
        // delivery then does nothing.
        this.owner = parent;
    }
} // PendingImage
