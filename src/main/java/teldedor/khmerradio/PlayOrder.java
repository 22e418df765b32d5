package teldedor.khmerradio;

/**
 * Order in which a playlist plays its tracks.
 */
public enum PlayOrder {
    /** In list order. */
    SEQUENTIAL,
    /** In the playlist's shuffled order. */
    SHUFFLE
}
