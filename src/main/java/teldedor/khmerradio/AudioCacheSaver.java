/*
 * Runs each request on the IntentService worker thread, one intent at a time. It serializes the
 * cache entries it receives into a private app file with ObjectOutputStream, then broadcasts the
 * outcome with the same FILENAME extra, so the sender can match the result to its file.
 */
package teldedor.khmerradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the AudioCacheMap given as AUDIO_CACHE to the app's file FILENAME, then
 * broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "teldedor.khmerradio.extra";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + ".FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + ".AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE without append replaces any earlier contents, so each save writes the
			// whole set of entries anew.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
			try {
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failure to open or write turns the broadcast into the ERROR action; the finally
			// block above still closes a stream that was opened.
			result = "ERROR";
		}
		Intent done = new Intent("teldedor.khmerradio.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + ".FILENAME", filename);
		sendBroadcast(done);
	}
}
