package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This internal class handles cache service broadcasts.
 */
public class Audio32428$AudioCacheServiceReceiver extends BroadcastReceiver {

    /** The activity this receiver belongs to. */
    Audio32428 activity;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
