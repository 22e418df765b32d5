/*
 * Reacts to the audio cache service's broadcasts for the podcast list activity, reading and
 * changing that activity's fields directly. A status change redraws the list. A finished or
 * already-cached download of a URI in the current playlist starts that track when the sender asked
 * for autoplay. A deletion of such a URI shows a toast, and a loaded cache file for this podcast
 * starts a CacheLoadTask. The activity registers the receiver in onStart and unregisters it in
 * onStop, so it only acts while the activity is started.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import teldedor.khmerradio.Podcast6410.CacheLoadTask;

/**
 * Receives the cache service's broadcasts, e.g. when files are downloaded to
 * or removed from the cache, and updates the list accordingly.
 */
public class Podcast6410$AudioCacheServiceReceiver extends BroadcastReceiver 
{
	/**
	 * Activity whose playlist, services, list adapter and cache task this receiver reads and
	 * replaces.
	 */
	final Podcast6410 activity;
	
	public Podcast6410$AudioCacheServiceReceiver(Podcast6410 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// An absent or empty URI cannot belong to a track, so the broadcast is ignored.
			if (fromUri != null && fromUri.length() > 0)
			{
				int trackIndex = -1;

				if (activity.playlist != null)
				{
					trackIndex = activity.playlist
							.indexOfUri(fromUri);
					}

				if (trackIndex != -1)
				{
					// Autoplay defaults to false; the context menu's download-and-play entry sets
					// it to true when it has to start the cache service by intent.
					if (intent
							.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false) == true)
					{
						// A bound service is given this playlist first, so the PLAY intent's track
						// index refers to this activity's list; player type 2 and auto-advance
						// match what playTrack sets.
						if (activity.audioService != null)
						{
              activity.audioService.setPlaylist(activity.playlist);
              activity.audioService.setPlayerType(2);
              activity.audioService.setAutoAdvance(true);
						}

						// The PLAY action goes through startService even when the service is
						// bound, so it also starts a service that is not yet running.
						Intent playIntent = new Intent(
								"teldedor.khmerradio.audio.action.PLAY", null,
								activity,
								AudioService.class);

						playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);

						// bindAudioService does nothing when a bind is already done or pending.
						activity.bindAudioService();
					}
				}
			}
		}
		else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action))
		{
			String fromUri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0)
			{
				int trackIndex = -1;

				if (activity.playlist != null) {
					trackIndex = activity.playlist
							.indexOfUri(fromUri);
				}

				if (trackIndex != -1)
				{
					// Deletions of URIs that are not in this playlist produce no toast.
					Toast.makeText(activity,
							R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent
					.getStringExtra("teldedor.khmerradio.extra.FILENAME");

			// Only the cache file that CacheConnection opens counts; LOADED broadcasts for other
			// files are ignored.
			if ((fileName != null) && fileName.equals("Podcast6410_cache.dat"))
			{
				// A new task replaces the field each time; onStop cancels whichever task the field
				// holds.
				activity.cacheLoadTask = new CacheLoadTask(
						activity);

				if (activity.cacheLoadTask != null)
				{
					activity.cacheLoadTask
							.execute(new Void[0]);
				}

				// Redraws at once with the loaded data, before the task has reset stale playback
				// marks; the task redraws again if it changes anything.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if ("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action))
		{
		}
		else if ("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action))
		{
			String error = intent
					.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");

			// A null or empty message shows no toast.
			if ((error != null) && (error.length() > 0))
			{
				Toast.makeText(activity, error,
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
