/*
 * Mirrors the audio service's playback broadcasts onto the podcast activity's screen, but only
 * while isPlaylistActive holds, meaning the bound service plays a playlist matching this
 * activity's. Broadcasts that arrive while another playlist is playing are dropped. A state change
 * refreshes the time display and redraws the list. Position changes move the seek bar and time
 * text, and now-playing text or error messages replace the title.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Receives the audio service's broadcasts while this activity's playlist is
 * the active one.
 */
public class Podcast6410$AudioServiceReceiver extends BroadcastReceiver 
{
	final Podcast6410 activity;
	
	public Podcast6410$AudioServiceReceiver(Podcast6410 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Also false while the audio service is unbound or no playlist is loaded, so broadcasts
		// arriving that early are ignored.
		if (activity.isPlaylistActive()) {
			if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
				@SuppressWarnings("unused")
				String playerState = intent
						.getStringExtra("teldedor.khmerradio.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
						0);

				// Shows the position now; while playing, the action repeats each second.
				activity.progressRunnable.run();

				// Update list to re-show play indicator
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// The adapter can be null before the list has been set up.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
				// progressBar is null from onStop until the next onStart; the time text is updated
				// only while the bar exists.
				if (activity.progressBar != null) {
					int currentTime = intent.getIntExtra(
							"teldedor.khmerradio.extra.SEEK_POSITION", 0);

					activity.progressBar.setProgress(currentTime);

					String timeText = TimeFormat.formatTime(currentTime);

					// Looked up again here because onStart may have found no view with this id.
					if (activity.currentTimeView == null) {
						activity.currentTimeView = (TextView) activity
								.findViewById(R.id.time_current);
					}

					if (activity.currentTimeView != null) {
						activity.currentTimeView.setText(timeText);
					}
				}
			} else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				activity.setTitleText(intent.getStringExtra("teldedor.khmerradio.extra.NOW_PLAYING_TEXT"));
			} else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");

				// A missing message leaves the title as it is; an empty one clears it.
				if (error != null) {
					activity.setTitleText(error);
				}
			}
		}
	}
}
