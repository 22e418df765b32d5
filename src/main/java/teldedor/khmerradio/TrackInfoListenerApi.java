package teldedor.khmerradio;

/**
 * Receives the status of a live stream's server once an <tt>ItemTask</tt> has read it.
 */
interface TrackInfoListenerApi {
    /**
     * Callback method to show the stream status information.
     *
     * @param status the <tt>ServerStatus</tt>, <tt>ServerStatus.empty()</tt> if it could not be
     *               read
     */
    void onInfoReady(ServerStatus status);
} // TrackInfoListenerApi
