/*
 * Callback handed a TrackMetadata. It copies artist, album and year into the activity's track info
 * fields, takes the title from the item, blanks the Shoutcast field and opens the dialog, then
 * records an analytics event.
 */
package teldedor.khmerradio;

/**
 * Receives the tags of a Radio40656 track that is not a live stream and shows them in the track
 * info dialog.
 */
final class Radio40656_TrackInfoListener implements MetadataCallback {
    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Radio40656 activity;

    /**
     * Creates a new <tt>Radio40656_TrackInfoListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    Radio40656_TrackInfoListener(final Radio40656 parent, final AudioItem audio) {
        super();
        this.activity = parent;
        this.item = audio;
    }

    /**
     * Fills the track info fields from the tags and shows the dialog.
     *
     * @param metadata the <tt>TrackMetadata</tt>, empty if none could be read
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // The title comes from the item, not the tags, so it shows even when the tags are empty.
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = metadata.getArtist();
        this.activity.trackInfoAlbum = metadata.getAlbum();
        this.activity.trackInfoYear = metadata.getYear();
        this.activity.trackInfoShoutcast = "";
        // showTrackInfo receives only the item, so the fields above must be set before this call.
        this.activity.showTrackInfo(this.item);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
} // Radio40656_TrackInfoListener
