/*
 * Fallback path for Radio40656's track info. The title is taken from the AudioItem and every other
 * tag field is blanked, so no values from an earlier track remain. Then showTrackInfo is called
 * and an analytics event records the failure.
 */
package teldedor.khmerradio;

/**
 * Posted by Radio40656 when a bundled track's file could not be opened: the track info dialog
 * shows the item's own title and description only.
 */
final class ErrorPoster implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Radio40656 activity;

    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * Creates a new <tt>ErrorPoster</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    ErrorPoster(final Radio40656 parent, final AudioItem audio) {
        super();
        this.activity = parent;
        this.item = audio;
    }

    /**
     * Shows the track info dialog without tags.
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

        // Logged only after the dialog has been requested, under the Radio category.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
} // ErrorPoster
