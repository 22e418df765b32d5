package teldedor.khmerradio;

/**
 * How a built playlist picks its first current track.
 */
public enum LoadMode {
    /** No track is current until the user picks one. */
    MANUAL,
    /** The first track (in play order) is current at once. */
    AUTOMATIC
}
