package teldedor.khmerradio;

/**
 * A track info lookup running in the background, held by a screen so that it can be cancelled.
 */
interface LoadingTask {
    /**
     * Cancels the lookup; its result is then never delivered.
     *
     * @param mayInterruptIfRunning whether the running lookup may be interrupted
     * @return <tt>false</tt> if the lookup could not be cancelled
     */
    boolean cancel(boolean mayInterruptIfRunning);
} // LoadingTask
