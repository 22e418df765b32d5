/*
 * Receives the ringtone service's result broadcasts for the podcast list screen, which registers
 * it in onStart and unregisters it in onStop.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6423$SetRingtoneReceiver extends BroadcastReceiver
{
  final Podcast6423 podcast;

  public Podcast6423$SetRingtoneReceiver(Podcast6423 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (!"teldedor.khmerradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "teldedor.khmerradio.SetRingtoneService.ERROR".equals(action);
    }
  }
}
