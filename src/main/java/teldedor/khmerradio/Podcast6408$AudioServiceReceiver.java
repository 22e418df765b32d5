/*
 * Keeps the activity's playback display in step with AudioService broadcasts. State changes redraw
 * the list and rerun the position updater, position changes move the seek bar and time text, and
 * now-playing text and errors go to the status line. Every broadcast is dropped unless
 * isPlayingPlaylist finds the service on the playlist this activity shows. Track changes need no
 * update here.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Syncs display with status from AudioService */
	public class Podcast6408$AudioServiceReceiver extends BroadcastReceiver {
		/** Activity containing status areas that need to be updated */
		final Podcast6408 podcast;

		/** Create receiver from an activity */
		public Podcast6408$AudioServiceReceiver(Podcast6408 podcastActivity) {
			super();
			this.podcast = podcastActivity;
		}

		/** Handle notification that playback state changed */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// isPlayingPlaylist is false while audioService is null, so broadcasts that arrive
			// before binding are ignored.
			if (podcast.isPlayingPlaylist()) {
				if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("teldedor.khmerradio.extra.STATE");
					intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
					// Shows the position now; while playing, the runnable repeats each second.
					podcast.updateRunnable.run();

					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
					if (podcast.seekBar != null) {
						// A missing extra gives 0, which moves the bar to the start and shows
						// formatTime(0).
						int seekPos = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
						podcast.seekBar.setProgress(seekPos);

						// The time view is looked up once and kept in the activity, where
						// UpdateRunnable uses the same field.
						if (podcast.timeCurrentView == null) {
							podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
						}

						if (podcast.timeCurrentView != null) {
							podcast.timeCurrentView.setText(TimeFormat.formatTime(seekPos));
						}
					}
				} else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A missing extra passes null to setStatusText.
					podcast.setStatusText(intent.getStringExtra("teldedor.khmerradio.extra.NOW_PLAYING_TEXT"));
				} else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update
				} else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
					// A null message leaves the current status text in place.
					if (errorMessage != null) {
						podcast.setStatusText(errorMessage);
					}
				}
			}
		}
	}
