package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService s)
	{
		this.service = s;
	}

	/**
	 * A reply whose filename is not the current loadingFile is ignored, so a late answer to an
	 * earlier load changes nothing.
	 */
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		if ("teldedor.khmerradio.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
		{
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			if ((filename != null) && (filename.equals(this.service.loadingFile)))
			{
				this.service.loadedFile = filename;
				// The loaded map replaces the service's whole cache. The listener set in onCreate
				// went with the old map, so a new one is attached below.
				this.service.cache = ((AudioCacheMap) intent.getParcelableExtra("teldedor.khmerradio.extra.AUDIO_CACHE"));
				if (filename.equals(this.service.pendingFile)) this.service.pendingFile = "";
				this.service.cache.setListener(new LoaderCacheListener(this));
				this.service.broadcastLoaded(filename);
				// Clearing loadingFile lets the same file be loaded again later.
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}
		else if ("teldedor.khmerradio.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
		{
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			if ((filename != null) && (filename.equals(this.service.loadingFile)))
			{
				this.service.broadcastCancelled(filename);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}
		else if ("teldedor.khmerradio.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
		{
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			if ((filename != null) && (filename.equals(this.service.loadingFile)))
			{
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}
	}
}
