/*
 * Mirrors AudioService broadcasts into the list screen while, and only while, the service plays
 * this screen's playlist; the first test drops everything else. State changes run the activity's
 * UpdateRunnable and redraw the rows. Position changes move the seek bar and time label, and
 * now-playing text or error messages replace the track title.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Receives messages from the audio service.
 */
public class Podcast6422$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The owning activity, whose views and fields the branches update.
     */
    private final Podcast6422 podcast;

    public Podcast6422$AudioServiceReceiver(final Podcast6422 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // isPlayingPlaylist compares the activity's playlist with the service's, so this also
        // ignores every broadcast while the service is unbound.
        if(podcast.isPlayingPlaylist()) {
            if("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "teldedor.khmerradio.extra.STATE");
                int playerType = intent.getIntExtra(
                        "teldedor.khmerradio.extra.PLAYER_TYPE", 0);
                // Shows the position now; while playing, the runnable repeats each second.
                podcast.updateRunnable.run();
                // Rows redraw so each reflects the new player state.
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
                // After onStop nulls progressBar, position broadcasts change nothing, the time
                // label included.
                if(podcast.progressBar != null) {
                    // A missing extra reads as 0, which puts the bar at its start and formats the
                    // label from 0.
                    int seekTo = intent.getIntExtra(
                            "teldedor.khmerradio.extra.SEEK_POSITION", 0);
                    podcast.progressBar.setProgress(seekTo);

                    String currentTime = TimeFormat.formatTime(seekTo);
                    // The time view is looked up lazily and cached on the activity, where
                    // UpdateRunnable reuses it.
                    if(podcast.currentTimeView == null) {
                        podcast.currentTimeView = (TextView)
                                podcast.findViewById(R.id.time_current);
                    }
                    if(podcast.currentTimeView != null) {
                        podcast.currentTimeView.setText(currentTime);
                    }
                }
            } else if("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                podcast.setTrackTitle(intent.getStringExtra(
                        "teldedor.khmerradio.extra.NOW_PLAYING_TEXT"));
            } else if("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "teldedor.khmerradio.extra.ERROR_MESSAGE");
                // A null error leaves the current title in place; any other text, even empty,
                // replaces it.
                if(errorMessage != null) {
                    podcast.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
