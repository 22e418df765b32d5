/*
 * Renaming a constant changes the value that is broadcast and stored.
 */
package teldedor.khmerradio;

/**
 * State of the audio player, broadcast and stored under the constant's name.
 */
public enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
