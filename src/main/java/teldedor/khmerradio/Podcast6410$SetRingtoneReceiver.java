/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; the activity registers it in
 * onStart, unregisters it in onStop and passes itself in.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6410$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast6410 activity;
	
	public Podcast6410$SetRingtoneReceiver(Podcast6410 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET".equals(action)) 
		{

		} else if ("teldedor.khmerradio.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
