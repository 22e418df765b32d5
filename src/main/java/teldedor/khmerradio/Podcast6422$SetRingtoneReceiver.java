/*
 * Listens for the two result broadcasts of SetRingtoneService for the list screen, which registers
 * it in onStart and unregisters it in onStop; it reads the action and compares it with the
 * ringtone-set and error names, and neither match touches the activity.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the set-ringtone service.
 */
public class Podcast6422$SetRingtoneReceiver extends BroadcastReceiver {

	private final Podcast6422 podcast;

	public Podcast6422$SetRingtoneReceiver(Podcast6422 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if("teldedor.khmerradio.SetRingtoneService.ERROR".equals(action)) {
        }
	}
}
