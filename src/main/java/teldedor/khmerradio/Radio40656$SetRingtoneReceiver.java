package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver used to handle notifications related to setting
 * tracks as system ringtones.
 */
public class Radio40656$SetRingtoneReceiver
extends BroadcastReceiver
{
	final Radio40656 radio;

    public Radio40656$SetRingtoneReceiver(Radio40656 radio)
    {
    	this.radio = radio;
    }

	/**
	 * Matches the two actions registered in onStart. Neither one changes the UI, and any other
	 * action is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent data)
	{		
		String notification = data.getAction();
	   	if ("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET".equals(notification))
	   	{
	   		// Nothing to do
		}
		else if ("teldedor.khmerradio.SetRingtoneService.ERROR".equals(notification))
		{
			// Nothing to do
		}
	}
}
