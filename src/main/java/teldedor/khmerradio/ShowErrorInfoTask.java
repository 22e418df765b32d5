package teldedor.khmerradio;

/**
 * Displays the track information dialog without metadata after an error.
 */
final class ShowErrorInfoTask implements Runnable {
    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * Creates a new <tt>ShowErrorInfoTask</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    ShowErrorInfoTask(final Audio32428 parent, final AudioItem audio) {
        super();

        this.activity = parent;
        this.item = audio;
    }

    /**
     * Displays the track information dialog without metadata.
     */
    public final void run() {
        // Dismiss the loading dialog.
        this.activity.removeDialog(3);

        // Dismiss the track info loader.
        Audio32428.removeTrackInfoLoaderTask(this.activity);

        Audio32428.prepareTrackInfoDialog(this.activity);

        // Only title and description remain. Every metadata field is blanked so no earlier values
        // appear.
        this.activity.trackInfoTitle = this.item.getTitle();

        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Audio32428.saveTrackInfo(this.activity);

        // Flag set before showing, as in the other track info paths.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
} // ShowErrorInfoTask
