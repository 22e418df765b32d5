/*
 * Listens for AudioService broadcasts and mirrors player state, position and track changes onto
 * the episode screen. A state change is applied only when the player type is 2 and the broadcast
 * item is the one this screen shows. Any other state broadcast resets the screen to a stopped look
 * with the play button. Position updates for the current URI move the seek bar and are also stored
 * in the cache.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6423_Episode$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen this receiver updates; it is set once in the constructor.
	 */
	final Podcast6423_Episode episode;
	
	public Podcast6423_Episode$AudioServiceReceiver(Podcast6423_Episode parent) {
		episode = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
			
		if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
			String stateText = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
			int playerType = intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("teldedor.khmerradio.extra.CURRENT_ITEM");
	
			// All four tests must pass: player type 2, a playlist and a broadcast item, the
			// playlist's current index equal to the track on screen, and the same item. For
			// example, while the player is on track 5 and the screen shows track 2, the else
			// branch runs.
			if (playerType == 2 && (episode.playlist != null && currentItem != null) && episode.playlist.getCurrentIndex() == episode.currentTrack && currentItem.isSameItem(episode.playlist.getCurrentItem())) {
				// The STATE extra must name a PlayerState constant; valueOf throws if it is
				// missing or unknown.
				PlayerState state = PlayerState.valueOf(stateText);
						
				Podcast6423_Episode.showPlayerState(episode, state);
						
				if (state == PlayerState.Playing) {
					// Only a Playing state re-evaluates the goto-current-track menu item.
					episode.updateGotoItem();
				}
			} else {
				// The screen does not show the playing item, so progress, buttons and the blink
				// ticker are reset to a stopped look.
				episode.resetProgress();
				Podcast6423_Episode.showPlayButton(episode);
				episode.stopProgressTicker();
			}
		} else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
					
			// isCurrentUrl rejects a null or empty FILE extra, so a broadcast without it is
			// ignored.
			if (episode.isCurrentUrl(uriText)) {
				// Position in milliseconds, also stored with setProgress so the next play starts from
				// it.
				int position = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
						
				// getSeekBar looks the bar up on first use, which makes the direct field access
				// below safe once it returns non-null.
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormat.formatTime(position));
				}
						
				if (episode.audioCache != null) { 
					// The position is stored even when there is no seek bar, so a later play or
					// restoreSavedPosition starts from it.
					episode.audioCache.setProgress(uriText, position);
				}
			}
		} else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Now playing text is not displayed on this screen.
		} else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing extra gives -1. showTrack passes it to loadTrack, which returns early when
			// the playlist has no item at that index.
			int track = intent.getIntExtra("teldedor.khmerradio.extra.TRACK_INDEX", -1);
					
			// The episode on screen is reloaded only when the player moved to a different track.
			if (track != episode.currentTrack) {
				Podcast6423_Episode.showTrack(episode, track);
			}
		} else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
			// Display error.
			if (episode.audioService != null) {
				// The error status is shown only while AudioService is bound to this screen.
				Podcast6423_Episode.showCacheStatus(episode, CacheStatus.ERROR);
			}
		}
	}
}
