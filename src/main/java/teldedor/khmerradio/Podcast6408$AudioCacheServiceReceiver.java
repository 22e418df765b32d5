/*
 * Receives audio cache broadcasts for the podcast list activity and turns them into list redraws,
 * autoplay or toasts. Status changes and a finished load of this podcast's cache file redraw the
 * list through its adapter. A finished or already cached download starts playback only when the
 * broadcast asked for autoplay and its uri is in the activity's playlist. The receiver reads and
 * writes the activity's playlist, audioService and cacheLoader fields directly, so it depends on
 * what the activity's service connections have set. Cancelled downloads change nothing.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import teldedor.khmerradio.Podcast6408.CacheLoadTask;

/** Listens for changes to cache */
public class Podcast6408$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** Activity containing details about audio files */
	final Podcast6408 podcast;

	/** Create receiver from an activity */
	public Podcast6408$AudioCacheServiceReceiver(Podcast6408 podcastActivity) {
		super();
		this.podcast = podcastActivity;
	}

	/** Handle notification that cache has changed */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// The adapter is null until updateListView has set one, so early broadcasts redraw
			// nothing.
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				// The index stays -1 when there is no playlist, which keeps playNow false.
				int index = -1;
				if (podcast.playlist != null) {
					index = podcast.playlist.indexOfUri(fromUri);
				}
				// Example: a uri found at index 3 with AUTOPLAY true plays track 3; a uri not in
				// the playlist gives -1, so the download finishes without playing.
				boolean playNow = (index != -1) && intent
						.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
				if (playNow) {
					// The service is pointed at this playlist before the play intent goes out, so
					// it plays these tracks and advances; when it is not bound yet, the intent
					// still starts it.
					if (podcast.audioService != null) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.setPlayerType(2);
						podcast.audioService.setAutoAdvance(true);
					}

					Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, podcast,
							AudioService.class);
					serviceIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					podcast.startService(serviceIntent);
					// This does nothing when the service is already bound or a bind is pending.
					podcast.startAndBindAudioService();
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (podcast.playlist != null) {
					int index = podcast.playlist.indexOfUri(fromUri);
					if (index != -1) {
						Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			// Loads of any other cache file name are ignored.
			if (fileName != null && fileName.equals("Podcast6408_cache.dat")) {
				// This replaces any earlier task reference, and onStop cancels the one held here.
				podcast.cacheLoader = new CacheLoadTask(podcast);
				if (podcast.cacheLoader != null) {
					podcast.cacheLoader.execute();
				}
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Nothing to do when a download is cancelled
		} else if ("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
			// A missing or empty message shows no toast.
			String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
