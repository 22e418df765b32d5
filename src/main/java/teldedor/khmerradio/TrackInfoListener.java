package teldedor.khmerradio;

/**
 * Invoked when to show stream status information.
 */
final class TrackInfoListener implements TrackInfoListenerApi {
    /**
     * The <tt>AudioItem</tt> to display.
     */
    final AudioItem item;

    /**
     * The <tt>Activity</tt> to execute on.
     */
    final Audio32428 activity;

    /**
     * Creates a new <tt>TrackInfoListener</tt> instance.
     *
     * @param parent the parent <tt>Activity</tt>
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    TrackInfoListener(final Audio32428 parent, final AudioItem audio) {
        super();

        this.activity = parent;
        this.item = audio;
    }

    /**
     * Callback method to show the stream status information.
     *
     * @param status the <tt>ServerStatus</tt> or null if no data available
     */
    @Override
    public final void onInfoReady(final ServerStatus status) {
        // Dismiss the loading dialog.
        this.activity.removeDialog(3);

        // Dismiss the track info loader.
        Audio32428.removeTrackInfoLoaderTask(this.activity);

        // Null, or the shared empty status compared by identity, shows only the title and no
        // stream block.
        if (status != null && status != ServerStatus.empty()) {
            final String newline = System.getProperty("line.separator");

            // A present song title goes under a blank line, e.g. "Station", newline, newline,
            // "Song".
            if (status.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + newline + newline + status.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            // One line each for online or offline, current and unique listeners, peak, max and
            // bitrate. Any nonzero status counts as online.
            this.activity.trackInfoShoutcast =
                    ((status.getStatus() != 0) ?
                            this.activity.getString(R.string.metadata_status_online) :
                            this.activity.getString(R.string.metadata_status_offline))
                            + newline +
                            this.activity.getString(R.string.metadata_current_listeners,
                                    status.getCurrentListeners(), status.getUniqueListeners()) + newline +
                            this.activity.getString(R.string.metadata_peak_listeners, status.getPeakListeners()) + newline +
                            this.activity.getString(R.string.metadata_max_listeners, status.getMaxListeners()) + newline +
                            this.activity.getString(R.string.metadata_bitrate, status.getBitrate())
            ;
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // This path has no artist, album or year. They are blanked so an earlier track's values do
        // not show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Audio32428.saveTrackInfo(this.activity);

        // Set before showDialog. ResetFlagOnCancel and ResetFlagOnClick clear it when the dialog
        // goes away.
        this.activity.showingTrackInfo = true;
        Audio32428.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
