/*
 * An immutable bundle of a track's tags, made by TrackMetadataBuilder.build(), which hands the
 * builder to the constructor. The values are copied at construction, so changing the builder
 * afterwards leaves a built instance as it was. empty() hands out one shared instance with every
 * field null, so callers can compare against it by identity.
 */
package teldedor.khmerradio;

/**
 * The tags read from an audio track. Any field may be <b>null</b> when the track lacks it.
 */
final class TrackMetadata {
    /**
     * The shared instance for a track whose tags could not be read.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    /**
     * The track title.
     */
    private final String title;

    /**
     * The artist, or the album artist when the track names no artist.
     */
    private final String artist;

    /**
     * The album.
     */
    private final String album;

    /**
     * The year.
     */
    private final String year;

    /**
     * The duration in milliseconds, as the tag gives it.
     */
    private final String duration;

    /**
     * The genre.
     */
    private final String genre;

    /**
     * Creates a new <tt>TrackMetadata</tt> instance from a builder's values.
     *
     * @param builder the <tt>TrackMetadataBuilder</tt>
     */
    TrackMetadata(final TrackMetadataBuilder builder) {
        super();

        // Copies each value, so no reference to the builder is kept.
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /**
     * Returns the metadata of a track whose tags could not be read: every field is <b>null</b>.
     *
     * @return the shared empty <tt>TrackMetadata</tt>
     */
    static TrackMetadata empty() {
        // Always the same object, created when the class loads.
        return EMPTY;
    }

    /**
     * @return the artist or <b>null</b>
     */
    String getArtist() {
        return this.artist;
    }

    /**
     * @return the album or <b>null</b>
     */
    String getAlbum() {
        return this.album;
    }

    /**
     * @return the year or <b>null</b>
     */
    String getYear() {
        return this.year;
    }
} // TrackMetadata
