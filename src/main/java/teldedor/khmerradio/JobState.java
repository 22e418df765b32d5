/*
 * A plain enum without fields or methods: states are compared by identity and print as their
 * constant names.
 */
package teldedor.khmerradio;

/**
 * State of a background job (a playlist file read or write, a playlist expansion). Another thread
 * may set CANCELLED; the job checks it between steps.
 */
public enum JobState {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
