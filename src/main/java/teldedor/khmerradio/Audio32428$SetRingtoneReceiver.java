package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This internal class handles set ringtone broadcasts.
 */
public class Audio32428$SetRingtoneReceiver extends BroadcastReceiver {

    /** The activity to whom we report set ringtone status. */
    final Audio32428 activity;

    /**
     * Created and registered in the activity's onStart and unregistered in onStop; it holds the
     * activity passed in.
     */
    public Audio32428$SetRingtoneReceiver(Audio32428 ringtoneActivity) {
        this.activity = ringtoneActivity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            /* Nothing to do. */
        }
        else if ("teldedor.khmerradio.SetRingtoneService.ERROR".equals(action)) {
            /* Nothing to do. */
        }
    }
}
