/*
 * Turns audio cache broadcasts into updates of the episode screen. Apart from the cache-file
 * LOADED case, each branch acts only when the broadcast's URI extra equals the episode's current
 * URI, so news about other episodes is ignored. Matched broadcasts set the status line and hide
 * the download bar when a download ends, and most of them call updateCacheItems so the download,
 * cancel and delete menu items follow the cache. A finished download that asks for AUTOPLAY also
 * marks the item PLAYING in the cache and starts AudioService on the episode's track.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast6422_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity that every branch reads and changes; its shared fields, such as
	 * downloadProgress, are also used by the other receivers.
	 */
	final Podcast6422_Episode episode;
	
	public Podcast6422_Episode$AudioCacheServiceReceiver(Podcast6422_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			// Only a load of this podcast's own cache file, the one onStop saves, refreshes the
			// menu items.
			if (fileName != null && fileName.equals("Podcast6422_cache.dat")) {
				episode.updateCacheItems();
			}
    	} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			// getCurrentUri returns an empty string when there is no playlist or no valid track,
			// so the length check keeps an empty extra from matching it.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				
				episode.updateCacheItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// Looked up once and kept in the shared field; it can still be null when the
				// layout has no such bar, hence the second check.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				
				episode.updateCacheItems();
				
				// A missing AUTOPLAY extra reads as false, so the item is then only shown as
				// DOWNLOADED.
				boolean autoPlay = intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					
					episode.setStatusText(CacheStatus.PLAYING);
					
					if (uri != null) {
						if (episode.cacheService != null && episode.playlist != null) {
							// -1 stands for no bound AudioService; the cache then gets a plain
							// status, otherwise the status is stored together with the playback
							// position.
							int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
			        		if (position != -1) {
			        			episode.cacheService.setItemState(uri, position, CacheStatus.PLAYING);
			        		} else {
			        			episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
			        		}
						}
					}
					
					// TRACK_INDEX is the playlist index of the episode shown, whose URI matched
					// this broadcast.
					playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					episode.startAudioService(playIntent);
				} else {
					episode.setStatusText(CacheStatus.DOWNLOADED);
					
					if (uri != null) {
						if (episode.cacheService != null && episode.playlist != null) {
							int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
			        		if (position != -1) {
			        			episode.cacheService.setItemState(uri, position, CacheStatus.DOWNLOADED);
			        		} else {
			        			episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
			        		}
						}
					}
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				
				if (episode.handler != null) {
					// After 1500 * 3 = 4500 ms the handler runs a DeleteResetRunnable built around
					// this receiver; without a handler the deleted message simply stays.
					episode.handler.postDelayed(new DeleteResetRunnable(this), 1500 * 3);
				}
				
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.setStatusText(CacheStatus.CANCELLED);
				
				episode.updateCacheItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				
				episode.updateCacheItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This action carries its URI in the FILE extra rather than FROM_URI.
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String statusText = intent.getStringExtra("teldedor.khmerradio.extra.STATUS");
				if (statusText != null) {
					// Enum valueOf throws IllegalArgumentException when the text is not a
					// CacheStatus name, and nothing here catches it.
					CacheStatus status = CacheStatus.valueOf(statusText);
					episode.setStatusText(status);
					
					// Reset visibility of options menu items
					episode.updateCacheItems();
				}
			}
		}
	}
	
}
