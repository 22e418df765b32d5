package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService s)
	{
		this.service = s;
	}

	/**
	 * Saved, cancelled and error replies all end the save the same way: they clear savingFile,
	 * then load any pendingFile. This completes the cache switch begun in play(), whatever the
	 * outcome of the save.
	 */
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		if ("teldedor.khmerradio.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
		{
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			if ((filename != null) && (filename.equals(this.service.savingFile)))
			{
				this.service.broadcastSaved(filename);
				this.service.saving = false;
				this.service.savingFile = "";
				if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
				{
					// loadCache checks loadingFile, not savingFile, so this starts even while the
					// name just saved is being reused.
					this.service.loadCache(this.service.pendingFile);
					this.service.pendingFile = "";
				}
			}
		}
		else if ("teldedor.khmerradio.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
		{
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			if ((filename != null) && (filename.equals(this.service.savingFile)))
			{
				this.service.broadcastCancelled(filename);
				this.service.saving = false;
				this.service.savingFile = "";
				if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
				{
					this.service.loadCache(this.service.pendingFile);
					this.service.pendingFile = "";
				}
			}
		}
		else if ("teldedor.khmerradio.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
		{
			String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
			if ((filename != null) && (filename.equals(this.service.savingFile)))
			{
				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFile = "";
				if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
				{
					this.service.loadCache(this.service.pendingFile);
					this.service.pendingFile = "";
				}
			}
		}
	}
}
