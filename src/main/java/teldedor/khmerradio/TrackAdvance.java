package teldedor.khmerradio;

/**
 * Why a playlist moves to its next track: the user asked, or the current track ended.
 */
public enum TrackAdvance {
    /** Asked for by the user: always moves, wrapping after the last track. */
    MANUAL,
    /** The track ended: follows the repeat mode. */
    AUTOMATIC
}
