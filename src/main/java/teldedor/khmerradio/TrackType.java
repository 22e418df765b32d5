/*
 * Classifies each entry of a track types array. parse maps the entry text to a constant, and the
 * predicates group the constants into live streams, tracks already on the device, and entries to
 * be expanded.
 */
package teldedor.khmerradio;

/**
 * Kind of a track, as named in a screen's track types array ("asset", "file", "remote",
 * "stream", "feed", "playlist"). Feed and playlist entries are expanded by a playlist manager
 * into remote files and streams.
 */
public enum TrackType {
    /** A file bundled in the app's assets, under the playlist's folder. */
    ASSET,
    /** A file on the device. */
    LOCAL_FILE,
    /** A file on a server, which may be downloaded to the cache. */
    REMOTE_FILE,
    /** A live stream, which can only be played while it is received. */
    LIVE_STREAM,
    /** A podcast feed (RSS 2.0), expanded into its episodes. */
    FEED,
    /** A radio playlist (.pls or .m3u), expanded into its streams. */
    PLAYLIST,
    /** Anything else; such a track cannot be played. */
    UNKNOWN;

    /**
     * Reads a track types array entry.
     * @param name Entry, in any case; <code>null</code> or unknown text gives UNKNOWN.
     * @return The type.
     */
    static TrackType parse(String name) {
        // equalsIgnoreCase is called on the literal, so "Stream" or "STREAM" gives LIVE_STREAM and
        // a null entry never throws.
        if ("asset".equalsIgnoreCase(name)) {
            return ASSET;
        } else if ("file".equalsIgnoreCase(name)) {
            return LOCAL_FILE;
        } else if ("remote".equalsIgnoreCase(name)) {
            return REMOTE_FILE;
        } else if ("stream".equalsIgnoreCase(name)) {
            return LIVE_STREAM;
        } else if ("feed".equalsIgnoreCase(name)) {
            return FEED;
        } else if ("playlist".equalsIgnoreCase(name)) {
            return PLAYLIST;
        }
        // Text is not trimmed, so " file" with a leading space gives UNKNOWN.
        return UNKNOWN;
    }

    /** @return <code>true</code> for a live stream. */
    public boolean isLiveStream() {
        // Only LIVE_STREAM; a REMOTE_FILE is a file that can be downloaded, not a stream.
        return this == LIVE_STREAM;
    }

    /** @return <code>true</code> for a track already on the device (asset or local file). */
    public boolean isLocal() {
        // REMOTE_FILE and LIVE_STREAM are never local, even when a remote file is cached, since
        // only the type is checked.
        return this == ASSET || this == LOCAL_FILE;
    }

    /** @return <code>true</code> for an entry a playlist manager expands. */
    boolean isExpandable() {
        // Only FEED and PLAYLIST; UNKNOWN is neither local, expandable nor a stream.
        return this == FEED || this == PLAYLIST;
    }
}
