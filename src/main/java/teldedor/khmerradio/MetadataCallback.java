package teldedor.khmerradio;

/**
 * Receives the metadata of a track once a <tt>MetadataTask</tt> or <tt>RemoteInfoTask</tt> has
 * read it.
 */
interface MetadataCallback {
    /**
     * Callback when track metadata is ready.
     *
     * @param metadata the <tt>TrackMetadata</tt>, <tt>TrackMetadata.empty()</tt> if it could not
     *                 be read
     */
    void onMetadataLoaded(TrackMetadata metadata);
} // MetadataCallback
