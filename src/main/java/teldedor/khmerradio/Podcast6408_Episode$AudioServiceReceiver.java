/*
 * Turns AudioService broadcasts into updates of the episode screen. State changes set the buttons,
 * timer and status; position changes move the seek bar and save the position in the cache; track
 * changes show the new track; errors show an error status. The receiver holds only the activity
 * and calls its package-private members and fields directly.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6408_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6408_Episode episode;

	public Podcast6408_Episode$AudioServiceReceiver(
			Podcast6408_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent
					.getStringExtra("teldedor.khmerradio.extra.STATE");
			int playerType = intent.getIntExtra(
					"teldedor.khmerradio.extra.PLAYER_TYPE", 0);

			// An update counts for this screen only when four things hold: the player type is 2,
			// as startPlayback sets; a playlist exists; the playlist's current index is the shown
			// track; and the broadcast item is the same as that playlist's current item. stateName
			// must name a PlayerState constant, because Enum.valueOf throws for any other value.
			AudioItem currentItem = intent
					.getParcelableExtra("teldedor.khmerradio.extra.CURRENT_ITEM");

			// Make sure this applies to the current playlist
			if (playerType == 2
					&& episode.playlist != null
					&& currentItem != null
					&& episode.playlist.getCurrentIndex() == episode.currentTrack
					&& currentItem.isSameItem(episode.playlist
							.getCurrentItem())) {

				// This update applies to the current track.
				PlayerState state = PlayerState.valueOf(stateName);
				episode.updateButtons(state == PlayerState.Playing);
				if (state == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.showTimer();

					// resolveStatus lets a status the cache holds for this uri win over PLAYING.
					// For example, a cached DOWNLOADED file that starts playing still shows
					// DOWNLOADED.
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					episode.pauseTimer();

					episode.showStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {

					episode.resetProgress();

					episode.showTimer();

					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
					episode.showTimer();
					
					if (episode.playlist != null) {
						// If we are loading an item from the network, display status
						AudioItem currentTrack = episode.playlist.getItem(episode.currentTrack);
						// Buffering is shown only for a downloadable item the cache does not hold,
						// or when the cache is not bound.
						if (currentTrack != null && currentTrack.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isCached(currentTrack.getUri()))) {
							episode.showStatusMessage(episode.getString(R.string.buffering));
						}
					}
				}

				if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
					episode.updateGotoMenuItem();
				}
			} else {
				// This update is for another track.
				episode.resetProgress();

				// Any other update, including one from another player type, zeroes the progress
				// and shows the play button.
				episode.updateButtons(false);
				episode.showTimer();
			}
		} else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
			
			// Only the shown track's position is applied to the seek bar and saved in the cache.
			if (episode.isCurrentFile(uri)) {
				// The position is stored with setProgress, as in startPlayback, so it is restored when
				// the track is reopened.
				int seekPosition = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setTimeCurrent(TimeFormat.formatTime(seekPosition));
				}
				if (episode.cacheService != null) {
					// Store the seek position in the cache
					episode.cacheService.setProgress(uri, seekPosition);
				}
			}
		} else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// Nothing to update

		} else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing extra gives -1. showTrack leaves the screen unchanged whenever getItem
			// returns no item for the index.
			int trackIndex = intent.getIntExtra("teldedor.khmerradio.extra.TRACK_INDEX", -1);
			
			// When the current track changes, update the UI.
			if (trackIndex != episode.currentTrack) {
				episode.showTrack(trackIndex);
			}
		} else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
			// The error status is shown only while the player is bound.
			if (episode.audioService != null) {
				episode.showStatus(CacheStatus.ERROR);
			}
		}
	}
}
