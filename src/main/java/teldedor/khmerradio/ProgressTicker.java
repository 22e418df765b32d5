/*
 * Reposting runnable on a main-looper Handler. start posts the first tick once, run executes the
 * task and posts the next, and stop clears the flag and removes the pending tick. Ticks always run
 * on the main thread, whichever thread called start.
 */
package teldedor.khmerradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once a second on the main thread until stopped, for example to blink the current
 * time while playback is paused.
 */
final class ProgressTicker implements Runnable {
    /**
     * The time between two runs, in milliseconds.
     */
    private static final long INTERVAL = 1000;

    /**
     * The handler that runs the ticks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The task run at each tick.
     */
    private final Runnable task;

    /**
     * Whether the ticker is running.
     */
    private boolean running = false;

    /**
     * Creates a new <tt>ProgressTicker</tt> instance.
     *
     * @param tick the task run at each tick
     */
    ProgressTicker(final Runnable tick) {
        super();
        this.task = tick;
    }

    /**
     * Starts the ticks, the first one a second from now. Does nothing while running.
     */
    void start() {
        // The flag keeps a second start from posting a second chain, which would double the tick
        // rate.
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this, INTERVAL);
        }
    }

    /**
     * Stops the ticks.
     */
    void stop() {
        this.running = false;
        this.handler.removeCallbacks(this);
    }

    /**
     * Runs the task and schedules the next tick.
     */
    public final void run() {
        this.task.run();
        // The next tick is posted after the task returns, so a task taking 200 ms spaces ticks
        // about 1.2 s apart.
        this.handler.postDelayed(this, INTERVAL);
    }
} // ProgressTicker
