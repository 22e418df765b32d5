/*
 * Wraps the start of the episode screen in a Runnable so that LifecycleTracker.launch decides when
 * it runs. It holds the list screen and the prepared intent, and each call to run starts that
 * intent from the list screen.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens an episode screen from a podcast list. LifecycleTracker.launch runs it.
 */
final class EpisodeLauncher implements Runnable {
    /**
     * The list screen.
     */
    final Activity activity;

    /**
     * The intent for the episode screen.
     */
    final Intent intent;

    /**
     * Creates a new <tt>EpisodeLauncher</tt> instance.
     *
     * @param parent  the list screen
     * @param episode the intent for the episode screen
     */
    EpisodeLauncher(final Activity parent, final Intent episode) {
        super();
        this.activity = parent;
        this.intent = episode;
    }

    /**
     * Starts the episode screen.
     */
    public final void run() {
        // Started from the list screen itself, so the episode screen opens on top of it in the
        // same task.
        this.activity.startActivity(this.intent);
    }
} // EpisodeLauncher
