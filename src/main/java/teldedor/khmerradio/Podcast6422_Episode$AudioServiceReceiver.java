/*
 * Keeps the episode screen in step with AudioService broadcasts. A STATE_CHANGED update is
 * followed only when its player type is 2 and the playlist's current index and item are the
 * episode shown; otherwise the screen falls back to a stopped look. Followed states set the play
 * or pause button, the blinking time label and the status text, and position updates move the seek
 * bar and store the position in the cache.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6422_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6422_Episode episode;
	
	public Podcast6422_Episode$AudioServiceReceiver(Podcast6422_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
			
			// Check that the update is coming from the same source
			int playerType = intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
			AudioItem audioItem = intent.getParcelableExtra("teldedor.khmerradio.extra.CURRENT_ITEM");
			// Any mismatch, such as another player type or a different current item, resets the
			// bar, shows the play button and stops the blink.
			if (playerType != 2 || episode.playlist == null || audioItem == null || episode.playlist.getCurrentIndex() != episode.trackIndex || !audioItem.isSameItem(episode.playlist.getCurrentItem())) {
				episode.resetProgress();
				
				episode.setPlayButtons(false);
				
				episode.stopTicker();
			} else {
				// valueOf throws when the STATE extra is missing or is not a PlayerState name.
				PlayerState playerState = PlayerState.valueOf(state);
	        	
				episode.setPlayButtons(playerState == PlayerState.Playing);
				
				if (playerState == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.stopTicker();
					// getStatusOf keeps a cache status other than NONE, such as STREAMING, and
					// falls back to PLAYING only when there is none.
					episode.setStatusText(episode.getStatusOf(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (playerState == PlayerState.Paused) {
					episode.startTicker();
					episode.setStatusText(CacheStatus.PAUSED);
				} else if (playerState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopTicker();
					episode.setStatusText(episode.getStatusOf(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (playerState == PlayerState.Preparing) {
					episode.stopTicker();
					if (episode.playlist != null) {
						AudioItem currentItem = episode.playlist.getItem(episode.trackIndex);
						// Buffering is shown only for a downloadable item the cache does not hold,
						// or when the cache service is unbound.
						if (currentItem != null && currentItem.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isCached(currentItem.getUri()))) {
							episode.setStatusMessage(episode.getString(R.string.buffering));
						}
					}
				}
				
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			}
		} else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
			if (episode.isCurrentEpisode(file)) {
				
				// A missing position reads as 0. Storing it with setProgress lets the episode resume
				// there later.
				int pos = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(pos);
					episode.setCurrentTime(TimeFormat.formatTime(pos));
				}
				
				if (episode.cacheService != null) {
					episode.cacheService.setProgress(file, pos);
				}
			}
		} else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to do here for now
    	} else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("teldedor.khmerradio.extra.TRACK_INDEX", -1);
			// A missing extra reads as -1; showTrack runs only when the index differs from the one
			// shown.
			if (track != episode.trackIndex) {
    			episode.showTrack(track);
			}
    	} else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
    		// The error label is shown only while AudioService is bound.
    		if (episode.audioService != null) {
    			episode.setStatusText(CacheStatus.ERROR);
    		}
		}
	}
	
}
