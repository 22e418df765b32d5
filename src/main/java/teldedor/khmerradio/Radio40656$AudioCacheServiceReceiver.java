package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to a Radio40656 activity through the package-visible radio field.
 */
public class Radio40656$AudioCacheServiceReceiver
extends BroadcastReceiver
{
	Radio40656 radio;

    /**
     * Receive audio cache broadcasts.
     * @param context The Context in which the receiver is running.
     * @param intent The intent being received.
     */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
