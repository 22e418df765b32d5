package teldedor.khmerradio;

/**
 * What a playlist does when a track ends.
 */
public enum RepeatMode {
    /** Moves on, and stops after the last track. */
    OFF,
    /** Plays the same track again. */
    ONE_TRACK,
    /** Moves on, and starts again after the last track. */
    ALL_TRACKS
}
