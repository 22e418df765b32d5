/*
 * Fallback for Podcast6410's track info when the tags could not be read. The dialog fields come
 * from the item's title alone, and artist, album, year and the Shoutcast text are blanked so
 * nothing from an earlier track shows. Then showTrackInfo displays the dialog and the failure is
 * counted as an analytics event.
 */
package teldedor.khmerradio;

/**
 * Posted when the track's file could not be opened for its tags: the track info dialog shows the
 * item's own title and description only.
 */
final class InfoErrorRunnable implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6410 activity;

    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * Creates a new <tt>InfoErrorRunnable</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> whose information was requested
     */
    InfoErrorRunnable(final Podcast6410 parent, final AudioItem audio) {
        super();
        this.activity = parent;
        this.item = audio;
    }

    /**
     * Displays the track information dialog without tags.
     */
    public final void run() {
        // These fields are set first, so they already hold this item's values when showTrackInfo
        // runs.
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.showTrackInfo(this.item);

        // Logged under the Podcast category, unlike ErrorPoster's Radio category for the same
        // failure.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
} // InfoErrorRunnable
