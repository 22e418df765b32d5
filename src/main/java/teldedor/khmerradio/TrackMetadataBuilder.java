/*
 * A mutable builder whose setters store one tag each and return the builder, so calls chain.
 * build() may be called more than once, each time making a new TrackMetadata from the current
 * values. The fields are package-private so that TrackMetadata's constructor can read them
 * directly.
 */
package teldedor.khmerradio;

/**
 * Collects the tags of a track and builds its <tt>TrackMetadata</tt>.
 */
final class TrackMetadataBuilder {
    /**
     * The values collected so far; <b>null</b> until set.
     */
    String title;
    String artist;
    String album;
    String year;
    String duration;
    String genre;

    /**
     * Each setter overwrites any earlier value, null included; tags never set stay null in the
     * result.
     */
    TrackMetadataBuilder title(final String value) {
        this.title = value;
        return this;
    }

    TrackMetadataBuilder artist(final String value) {
        this.artist = value;
        return this;
    }

    TrackMetadataBuilder album(final String value) {
        this.album = value;
        return this;
    }

    TrackMetadataBuilder year(final String value) {
        this.year = value;
        return this;
    }

    TrackMetadataBuilder duration(final String value) {
        this.duration = value;
        return this;
    }

    TrackMetadataBuilder genre(final String value) {
        this.genre = value;
        return this;
    }

    /**
     * @return a new <tt>TrackMetadata</tt> holding the collected values
     */
    TrackMetadata build() {
        // The builder stays usable after this call; later setters do not affect the instance
        // returned here.
        return new TrackMetadata(this);
    }
} // TrackMetadataBuilder
