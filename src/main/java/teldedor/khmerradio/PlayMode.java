package teldedor.khmerradio;

/**
 * How a remote episode is played, as chosen in PodcastPreferences.
 */
public enum PlayMode {
    /** Played at once from its address. */
    STREAM,
    /** Downloaded to the cache first, then played from there. */
    DOWNLOAD
}
