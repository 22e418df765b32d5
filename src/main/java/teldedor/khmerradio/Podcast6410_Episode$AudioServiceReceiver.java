/*
 * Turns player broadcasts from AudioService into updates of the episode screen. STATE_CHANGED is
 * applied only when it concerns this screen's track; the state is then mapped onto the play and
 * pause buttons, the blinking pause ticker and the status text, in the same way loadTrack does for
 * a bound service. POSITION_CHANGED moves the seek bar and stores the position in the cache,
 * TRACK_CHANGED loads the service's new track onto the screen, and ERROR shows the error status.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6410_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6410_Episode episode;
	
	public Podcast6410_Episode$AudioServiceReceiver(Podcast6410_Episode episode) {
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
        	final String state = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
        	int ptype = intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
        	AudioItem item = intent.getParcelableExtra("teldedor.khmerradio.extra.CURRENT_ITEM");
        	// The broadcast counts as this screen's only with player type 2, an item in the
        	// extras, and the playlist's current index and item both matching the track on screen;
        	// any other state change resets the seek bar, shows the play button and stops the
        	// ticker.
        	if (ptype == 2 && this.episode.playlist != null && item != null
        			&& this.episode.playlist.getCurrentIndex() == this.episode.currentTrackIndex && item.isSameItem(this.episode.playlist.getCurrentItem())) {
        		// STATE must be a PlayerState constant name; valueOf throws for anything else,
        		// including a missing extra.
        		PlayerState newState = PlayerState.valueOf(state);

        		// Only Playing shows the pause button; Paused, Stopped and Preparing show play.
        		this.episode.setPlayPauseVisible(newState == PlayerState.Playing);

        		if (newState == PlayerState.Playing) {
					// refreshPlaybackUi posts the one-second position updates while playing, so
					// the pause blinking is stopped and the time stays visible.
					this.episode.refreshPlaybackUi();
					this.episode.stopProgressTicker();
					// A status set in the cache wins over PLAYING, e.g. DOWNLOADED stays on
					// screen; NONE or an unbound cache gives PLAYING.
					this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (newState == PlayerState.Paused) {
					this.episode.startProgressTicker();
					this.episode.updateStatusText(CacheStatus.PAUSED);
				} else if (newState == PlayerState.Stopped) {
					this.episode.resetProgress();
					this.episode.stopProgressTicker();
					this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (newState == PlayerState.Preparing) {
					this.episode.stopProgressTicker();
					if (this.episode.playlist != null) {
						AudioItem currentTrack = this.episode.playlist.getItem(this.episode.currentTrackIndex);
						if (currentTrack != null) {
							if (currentTrack.isDownloadable()) {
								if (this.episode.audioCache == null || !this.episode.audioCache.isCached(currentTrack.getUri())) {
									// Buffering is shown only for a downloadable track that is not
									// cached or whose cache cannot be asked; other tracks keep the
									// previous status text.
									this.episode.setStatusText(this.episode.getString(R.string.buffering));
								}
							}
						}
					}
				}
        		
        		// The go-to-current-track item is recomputed only when playback starts.
        		if (PlayerState.valueOf(state) == PlayerState.Playing) {
        			this.episode.updateGotoMenu();
        		}
        	} else {
				this.episode.resetProgress();
				this.episode.setPlayPauseVisible(false);
				this.episode.stopProgressTicker();
			}
        } else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
        	final String file = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
        	// Positions for any file other than the shown track are ignored.
        	if (this.episode.isCurrentFile(file)) {
				// A missing SEEK_POSITION counts as 0. The position also goes to the cache through
				// setProgress.
				final int currentTime = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
				if (this.episode.getSeekBar() != null) {
					this.episode.seekBar.setProgress(currentTime);
					this.episode.setCurrentTimeText(TimeFormat.formatTime(currentTime));
				}
				
				if (this.episode.audioCache != null)
					this.episode.audioCache.setProgress(file, currentTime);
        	}
        } else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	/* Ignore */
        } else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
        	// A missing TRACK_INDEX reads as -1; loadTrack returns without changes whenever there
        	// is no playlist or no item at the index.
        	final int currentTrackIndex = intent.getIntExtra("teldedor.khmerradio.extra.TRACK_INDEX", -1);
        	if (currentTrackIndex != this.episode.currentTrackIndex) {
                this.episode.loadTrack(currentTrackIndex);
        	}
        } else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
        	// An error status is shown only while the audio service is bound.
        	if (this.episode.audioService != null)
        		this.episode.updateStatusText(CacheStatus.ERROR);
        }
    }
}
