/*
 * Mirrors AudioService broadcasts onto the podcast list screen, but only while the service plays
 * this activity's playlist; broadcasts about any other playlist change nothing. A state change
 * refreshes the position display and redraws the list. A position change moves the seek bar and
 * the time label. Now-playing text and error messages replace the track title.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6423$AudioServiceReceiver extends BroadcastReceiver {

  final Podcast6423 podcast;

  public Podcast6423$AudioServiceReceiver(Podcast6423 podcast) {
      this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (this.podcast.isPlayingThisPlaylist()) {
      if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
        int playerType = intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
        // Shows the position now; while playing, the runnable repeats each second.
        this.podcast.updateRunnable.run();
        BaseAdapter listAdapter = (BaseAdapter)this.podcast.getListAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      } else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (this.podcast.progressBar != null) {
          // A missing extra reads as 0, which puts the bar and the time label back at the start.
          int position = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
          this.podcast.progressBar.setProgress(position);
          // progressBar being null, as after onStop, skips this whole update. The time view is
          // looked up again here only if it was never found.
          if (this.podcast.currentTimeView == null) {
            this.podcast.currentTimeView = (TextView)this.podcast.findViewById(R.id.time_current);
          }
          if (this.podcast.currentTimeView != null) {
            this.podcast.currentTimeView.setText(TimeFormat.formatTime(position));
          }
        }
      } else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        this.podcast.setTrackTitle(intent.getStringExtra("teldedor.khmerradio.extra.NOW_PLAYING_TEXT"));
      } else if (!"teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)
          && "teldedor.khmerradio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
        // A null message leaves the current title as it was.
        if (errorMessage != null) {
          this.podcast.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
