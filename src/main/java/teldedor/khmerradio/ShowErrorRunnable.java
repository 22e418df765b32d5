/*
 * A Runnable for when a track's file could not be read for its tags. It fills Podcast6422's shared
 * trackInfo fields with the item's title and blanks, then asks the activity to show its Track Info
 * dialog. The fields are set before showTrackInfo is called, so the dialog gets this item's
 * values.
 */
package teldedor.khmerradio;

/**
 * Displays the track information dialog without metadata after the track's file could not be
 * opened.
 */
final class ShowErrorRunnable implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Podcast6422 activity;

    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * Creates a new <tt>ShowErrorRunnable</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    ShowErrorRunnable(final Podcast6422 parent, final AudioItem audio) {
        super();

        this.activity = parent;
        this.item = audio;
    }

    /**
     * Displays the item's own title and description only.
     */
    public final void run() {
        // Every trackInfo field is overwritten, so values left from an earlier item never appear
        // with this one.
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.showTrackInfo(this.item);

        // Logged after the dialog has been asked for, under the Podcast category.
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
} // ShowErrorRunnable
