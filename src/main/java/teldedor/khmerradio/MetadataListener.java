package teldedor.khmerradio;

/**
 * Fills track info from loaded audio metadata and shows the track info dialog.
 */
final class MetadataListener implements MetadataCallback {
    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>MetadataListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    MetadataListener(final Audio32428 parent, final AudioItem audio) {
        super();

        this.activity = parent;
        this.item = audio;
    }

    /**
     * Callback when track metadata is ready.
     *
     * @param metadata the <tt>TrackMetadata</tt>  (may be <b>null</b>)
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // Dismiss the loading dialog.
        this.activity.removeDialog(3);

        // Dismiss the track info loader.
        Audio32428.removeTrackInfoLoaderTask(this.activity);

        this.activity.trackInfoTitle = this.item.getTitle();

        // Null metadata blanks artist, album and year so values from an earlier track do not show.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Stream status is blanked because this path carries no stream info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Audio32428.saveTrackInfo(this.activity);

        // Set before showDialog. The dialog's cancel and click listeners clear it again.
        this.activity.showingTrackInfo = true;
        Audio32428.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
} // MetadataListener
