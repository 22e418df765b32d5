package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for notifications that a ringtone has been added to system ringtones */
	public class Podcast6408$SetRingtoneReceiver extends BroadcastReceiver {
		/** Activity containing list of selected items */
		final Podcast6408 podcast;

		/** Create receiver from an activity */
		public Podcast6408$SetRingtoneReceiver(Podcast6408 podcastActivity) {
			super();
			this.podcast = podcastActivity;
		}

		/**
		 * Both outcomes of SetRingtoneService arrive here while the activity is started; neither
		 * changes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update
			} else if ("teldedor.khmerradio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to update
			}
		}
	}
