package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService s)
	{
		this.service = s;
	}

	/**
	 * The cache is not null-checked because onDestroy unregisters this receiver before clearing
	 * it. Reports are applied only to URIs in the current map, so replies for items dropped when a
	 * new cache was loaded are skipped.
	 */
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		if ("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
		{
			String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
			{
				String toPath = intent.getStringExtra("teldedor.khmerradio.extra.TO_PATH");
				this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				this.service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
		{
			String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
			{
				String toPath = intent.getStringExtra("teldedor.khmerradio.extra.TO_PATH");

				// The item is marked available before its status turns DOWNLOADED, so anything
				// reacting to the status change already sees it as available.
				this.service.cache.setAvailable(fromUri, true);
				this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
				this.service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		}
		else if ("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(intentAction))
		{
			String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
			{
				// A cancellation only updates the item's status; this service sends no broadcast
				// for it.
				this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		}
		else if ("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(intentAction))
		{
			String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
			{
				this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String message = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to the generic error broadcast.
				if ((message != null) && (message.length() > 0))
				{
					this.service.broadcastErrorMessage(fromUri, message);
				}
				else
				{
					this.service.broadcastError();
				}
			}
		}
	}
}
