/*
 * Immutable holder for a stream server's status: seven final fields set once by the constructor
 * and read through package-private getters. One shared EMPTY instance, with all counts 0 and an
 * empty title, stands for a status that could not be read.
 */
package teldedor.khmerradio;

/**
 * The status a live stream's server reports on its Shoutcast status page.
 */
final class ServerStatus {
    /**
     * The shared instance for a server whose status could not be read; callers compare by
     * identity.
     */
    private static final ServerStatus EMPTY = new ServerStatus(0, 0, 0, 0, 0, 0, "");

    /**
     * The stream status, nonzero while the source is online.
     */
    private final int status;

    /**
     * The listeners connected now.
     */
    private final int currentListeners;

    /**
     * The most listeners connected at once.
     */
    private final int peakListeners;

    /**
     * The most listeners the server allows.
     */
    private final int maxListeners;

    /**
     * The distinct listeners connected now.
     */
    private final int uniqueListeners;

    /**
     * The bitrate in kbit/s.
     */
    private final int bitrate;

    /**
     * The title playing now, never <b>null</b>.
     */
    private final String songTitle;

    /**
     * Creates a new <tt>ServerStatus</tt> instance.
     *
     * @param status  the stream status
     * @param current the current listeners
     * @param peak    the peak listeners
     * @param max     the maximum listeners
     * @param unique  the unique listeners
     * @param bitrate the bitrate
     * @param title   the song title
     */
    ServerStatus(final int status, final int current, final int peak, final int max,
            final int unique, final int bitrate, final String title) {
        super();

        this.status = status;
        this.currentListeners = current;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        // The title is stored as given, so callers must pass a non-null value to keep the rule on
        // songTitle.
        this.songTitle = title;
    }

    /**
     * @return the shared status of a server that could not be read
     */
    static ServerStatus empty() {
        // Always this same object, so == finds it; a new ServerStatus with equal zeros is a
        // different object and fails that test.
        return EMPTY;
    }

    /**
     * 0 in EMPTY, so an unread server reads as offline.
     */
    int getStatus() {
        return this.status;
    }

    /**
     * The counts are returned as passed, and no relation among them, such as current not exceeding
     * max, is enforced.
     */
    int getCurrentListeners() {
        return this.currentListeners;
    }

    int getPeakListeners() {
        return this.peakListeners;
    }

    int getMaxListeners() {
        return this.maxListeners;
    }

    int getUniqueListeners() {
        return this.uniqueListeners;
    }

    int getBitrate() {
        return this.bitrate;
    }

    String getSongTitle() {
        return this.songTitle;
    }
} // ServerStatus
