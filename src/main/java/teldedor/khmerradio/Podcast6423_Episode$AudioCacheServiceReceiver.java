/*
 * Listens for audio cache broadcasts and updates the owning episode screen when a broadcast
 * concerns the episode on screen. Each action is matched by its string. The cache-file LOADED
 * event is matched by file name; every other branch compares a URI extra with
 * episode.getCurrentUrl() and ignores other episodes. Depending on the action, it refreshes the
 * download menu items, hides the download progress bar, shows and saves a cache status, or starts
 * AudioService playback of the current track once an autoplay download finishes.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast6423_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose views, fields and static helpers every branch drives; it is set once in the
	 * constructor and never replaced.
	 */
	final Podcast6423_Episode episode;
	
	public Podcast6423_Episode$AudioCacheServiceReceiver(Podcast6423_Episode parent) {
		episode = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			
			if (filename != null) {
				// LOADED is matched on the cache file name, the same name onStop passes to
				// saveCache, not on an episode URI.
				if (filename.equals("Podcast6423_cache.dat")) {
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			// The null and length checks come before the comparison, so a broadcast without a URI
			// never matches, even when the screen has no track and getCurrentUrl returns an empty
			// string.
			if (uriText != null && uriText.length() > 0 && uriText.equals(episode.getCurrentUrl())) {
				episode.updateDownloadMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uriText != null && uriText.length() > 0 && uriText.equals(episode.getCurrentUrl())) {
				// The progress bar is hidden before the status is set, so the screen stops showing
				// byte progress once the file is complete.
				Podcast6423_Episode.hideDownloadProgress(episode);
				
				episode.updateDownloadMenuItems();
				
				/* Check if this was an autoplay download. */
				boolean isAutoplay = intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
				
				// AUTOPLAY defaults to false, so a broadcast without the extra only marks the
				// episode as downloaded.
				if (isAutoplay) {
					Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					
					/* Show playback status. */
					Podcast6423_Episode.showCacheStatus(episode, CacheStatus.PLAYING);
					// saveCacheStatus stores the player position together with the status while
					// AudioService is bound, and the status alone otherwise.
					Podcast6423_Episode.saveCacheStatus(episode, uriText, CacheStatus.PLAYING);
					
					// Since the URI matched the screen's current URL, currentTrack is the index of
					// the downloaded episode. Player type 2 is the value this screen puts in every
					// play intent and the value AudioServiceReceiver checks for.
					playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					Podcast6423_Episode.startAudio(episode, playIntent);
				} else {
					/* Show cached status. */
					Podcast6423_Episode.showCacheStatus(episode, CacheStatus.DOWNLOADED);
					Podcast6423_Episode.saveCacheStatus(episode, uriText, CacheStatus.DOWNLOADED);
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uriText != null && uriText.length() > 0 && uriText.equals(episode.getCurrentUrl())) {
				/* Show deleted status message. */
				episode.setStatusText(context.getString(R.string.status_deleted));
				
				// Posts a StatusClearTask on the episode's handler to run 4500 ms later, so the
				// deleted message set above stays visible at least that long.
				if (episode.handler != null) {
				    episode.handler.postDelayed(
				    	new StatusClearTask(this),
				    	4500
				    );
				}
				
				// The toast uses the activity as its context, so it is shown for the episode
				// screen.
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {			
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uriText != null && uriText.length() > 0 && uriText.equals(episode.getCurrentUrl())) {
				Podcast6423_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
				episode.updateDownloadMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uriText != null && uriText.length() > 0 && uriText.equals(episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
				
				// A non-empty message is shown through the error_message format. A missing or
				// empty one falls back to the generic ERROR label.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					Podcast6423_Episode.showCacheStatus(episode, CacheStatus.ERROR);
				}
				
				episode.updateDownloadMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries the episode URI in the FILE extra, not in FROM_URI as the
			// other branches do.
			String uriText = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
			
			if (uriText != null && uriText.length() > 0 && uriText.equals(episode.getCurrentUrl())) {
				String statusText = intent.getStringExtra("teldedor.khmerradio.extra.STATUS");
			
				if (statusText != null) {
					// The STATUS extra must be the exact name of a CacheStatus constant; valueOf
					// throws IllegalArgumentException for any other string.
					CacheStatus status = CacheStatus.valueOf(statusText);
					Podcast6423_Episode.showCacheStatus(episode, status);
					episode.updateDownloadMenuItems();
				}
			}
		}
	}
}
