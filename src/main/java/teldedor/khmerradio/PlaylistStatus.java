/*
 * Fourteen job states. Loading, expanding and saving each have an in-progress value and outcome
 * values, and UNKNOWN stands outside those groups.
 */
package teldedor.khmerradio;

/**
 * Status of a playlist manager's last job, kept in its preferences under the constant's name and
 * sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
