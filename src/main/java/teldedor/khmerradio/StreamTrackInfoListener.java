/*
 * Turns the ServerStatus an ItemTask has read into the text fields of Podcast6423's Track Info
 * dialog, then shows the dialog. The fields live on the Podcast6423 instance, so each call
 * overwrites all of them before showTrackInfo. A status that could not be read leaves just the
 * item's title and an empty stream block.
 */
package teldedor.khmerradio;

/**
 * Receives a live stream's status for Podcast6423's Track Info dialog: the song title under the
 * item's title and the listener figures as the stream block.
 */
final class StreamTrackInfoListener implements TrackInfoListenerApi {
    /**
     * The list screen showing the dialog.
     */
    final Podcast6423 podcast;

    /**
     * The <tt>AudioItem</tt> the info was asked for.
     */
    final AudioItem item;

    /**
     * Creates a new <tt>StreamTrackInfoListener</tt> instance.
     *
     * @param parent the list screen
     * @param audio  the <tt>AudioItem</tt> where information was requested
     */
    StreamTrackInfoListener(final Podcast6423 parent, final AudioItem audio) {
        super();
        this.podcast = parent;
        this.item = audio;
    }

    /**
     * Fills the track info fields and shows the dialog.
     *
     * @param status the <tt>ServerStatus</tt>, the shared empty one if the page could not be read
     */
    @Override
    public final void onInfoReady(final ServerStatus status) {
        // The platform line separator, used both to split the title from the song and between the
        // lines of the stream block.
        final String newline = System.getProperty("line.separator");
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoShoutcast = "";
        // Compared by identity with the shared empty instance, which stands for a failed read.
        if (status != ServerStatus.empty()) {
            if (status.getSongTitle().length() > 0) {
                // For example, title "Morning News" and song "Live" give "Morning News", a blank
                // line, then "Live"; an empty song title adds nothing.
                this.podcast.trackInfoTitle += newline + newline + status.getSongTitle();
            }
            // Five lines: online or offline (any nonzero status counts as online), then current
            // and unique listeners, peak, maximum and bitrate, each through a formatted string
            // resource.
            this.podcast.trackInfoShoutcast =
                    this.podcast.getString((status.getStatus() != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    this.podcast.getString(R.string.metadata_current_listeners,
                            status.getCurrentListeners(), status.getUniqueListeners()) + newline +
                    this.podcast.getString(R.string.metadata_peak_listeners,
                            status.getPeakListeners()) + newline +
                    this.podcast.getString(R.string.metadata_max_listeners,
                            status.getMaxListeners()) + newline +
                    this.podcast.getString(R.string.metadata_bitrate, status.getBitrate());
        }
        // Blanked on every call, so an earlier item's tags never show with a stream.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.showTrackInfo(this.item);
    }
} // StreamTrackInfoListener
