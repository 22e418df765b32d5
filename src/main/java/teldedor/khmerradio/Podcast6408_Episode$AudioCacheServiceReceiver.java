package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Listener for updates from the cache service.
 */
public class Podcast6408_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose fields and views this receiver updates. Each branch acts only when the
	 * broadcast's uri equals the uri of the track on screen; a missing or empty uri is ignored.
	 */
	final Podcast6408_Episode episode;

	public Podcast6408_Episode$AudioCacheServiceReceiver(
			Podcast6408_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {

			// Check file name
			String filename = intent
					.getStringExtra("teldedor.khmerradio.extra.FILENAME");

			// Only the cache file that onStop saves for this podcast refreshes the menu.
			if (filename != null && filename.equals("Podcast6408_cache.dat")) {

				// The cache has been loaded, so update its status in the
				// activity.

				episode.updateMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {

			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				// Update menu and display
				episode.updateMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				// The file has been downloaded, so hide the progress bar
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				// Update menu items
				episode.updateMenuItems();

				// If this is an autoplay, start playing the file.
				boolean autoplay = intent.getBooleanExtra(
						"teldedor.khmerradio.extra.AUTOPLAY", false);
				// The PLAY intent sends no SEEK_TO. The position saved through setItemState is
				// what carries the playback position over.
				if (autoplay) {
					Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY",
							null, episode.getApplicationContext(),
							AudioService.class);

					episode.showStatus(CacheStatus.PLAYING);

					// Store the playback position and status in the cache
					if (episode.cacheService != null && episode.playlist != null) {
						// The position is -1 when the playback service is unbound. In that case
						// only the status is stored and any saved position is kept.
						int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if (position != -1) {
							// Keep the current playback position
							episode.cacheService.setItemState(uri, position, CacheStatus.PLAYING);
						} else {
							episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
						}
					}

					playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
							episode.currentTrack);
					playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
							2);

					episode.startAudioService(playIntent);
				} else {
					episode.showStatus(CacheStatus.DOWNLOADED);

					// Store the playback position and status in the cache
					if (episode.cacheService != null && episode.playlist != null) {
						int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if (position != -1) {
							// Keep the current playback position
							episode.cacheService.setItemState(uri, position, CacheStatus.DOWNLOADED);
						} else {
							episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
						}
					}					
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {

			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				// The file has been deleted, so show a status message for a while
				episode.showStatusMessage(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// Clears the "deleted" message after 4.5 s (4500 ms). The toast repeats the
					// message.
					episode.handler.postDelayed(new ClearStatusTask(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				episode.showStatus(CacheStatus.CANCELLED);

				// Update menu items
				episode.updateMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				// One of the service operations has encountered an error.

				// Get error message, if any
				String errorMessage = intent
						.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");

				// A specific error message takes precedence over the generic ERROR label.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.showStatusMessage(context.getString(
							R.string.error_message, errorMessage));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

			// Check current file
			String file = intent
					.getStringExtra("teldedor.khmerradio.extra.FILE");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (file != null && file.length() > 0
					&& file.equals(episode.getCurrentUri())) {

				// Update display
				String statusString = intent
						.getStringExtra("teldedor.khmerradio.extra.STATUS");
				if (statusString != null) {
					// The status string must exactly match a CacheStatus constant name;
					// Enum.valueOf throws on any other value.
					CacheStatus status = CacheStatus.valueOf(statusString);
					episode.showStatus(status);
					episode.updateMenuItems();
				}
			}
		}
	}
}
