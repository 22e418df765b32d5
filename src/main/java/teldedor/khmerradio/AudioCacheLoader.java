/*
 * Runs on the IntentService worker thread: if the named file exists in the app's private files
 * directory, it deserialises one HashMap of CacheItem entries and wraps it in an AudioCacheMap.
 * The broadcast always carries the filename and a cache, and its action tells whether the read
 * worked.
 */
package teldedor.khmerradio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the items kept in the app's file FILENAME into an AudioCacheMap and broadcasts it as
 * AUDIO_CACHE with LOADED, or broadcasts ERROR. A file not yet written loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "teldedor.khmerradio.extra";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + ".FILENAME");
		Intent done = new Intent("teldedor.khmerradio.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache = new AudioCacheMap();
		// A missing file is not an error: the action stays LOADED and the cache empty.
		if (new File(getFilesDir(), filename).exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
				try {
					cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
				} finally {
					// Closed in finally, so the stream is released even when readObject throws.
					in.close();
				}
			} catch (IOException | ClassNotFoundException e) {
				// Only the action changes, so the ERROR broadcast carries the cache built so far,
				// the empty one when readObject failed.
				done.setAction("teldedor.khmerradio.AudioCacheLoader.broadcast.ERROR");
			}
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + ".FILENAME", filename);
		done.putExtra(EXTRA + ".AUDIO_CACHE", cache);
		sendBroadcast(done);
	}
}
