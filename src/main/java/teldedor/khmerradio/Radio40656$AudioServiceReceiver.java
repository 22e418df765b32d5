/*
 * Updates the activity's player controls from the playback service's broadcasts, but only while
 * isPlayingPlaylist holds, meaning the service has a playlist that matches the activity's. State
 * changes switch the play and pause buttons, the seek bar, the time text and controlTimer, then
 * redraw the list. Position changes move the seek bar and the time text. Now-playing text and
 * error messages go to the track title. It reads and writes the activity's package-private fields
 * directly; onStart registers it without a handler, so onReceive runs on the main thread.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * A BroadcastReceiver to handle state changes from the background
 * playback service.
 */
public class Radio40656$AudioServiceReceiver
extends BroadcastReceiver
{
	/**
	 * Activity whose fields and views this receiver changes, set once by the constructor that
	 * onStart calls.
	 */
	final Radio40656 radio;

    public Radio40656$AudioServiceReceiver(Radio40656 radio)
    {
    	this.radio = radio;
    }

    /**
     * Receive playback state changes.
     * @param context The Context in which the receiver is running.
     * @param intent The intent being received.
     */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts about another playlist are dropped entirely, so playback started elsewhere
		// never moves this screen's controls.
		if (radio.isPlayingPlaylist())
		{
			if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action))
			{
	   			// Get the player state and type
		   		String stateName = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
	   			intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
	   			
	   			// The STATE extra must hold a PlayerState constant name, because Enum.valueOf
	   			// throws on null or an unknown name.
	   			PlayerState state = PlayerState.valueOf(stateName);
		   		switch (state)
		   		{
				// Preparing shows the service's now-playing text and the Pause button, and resets
				// the position to the start.
				case Preparing:
			        if (radio.audioService != null)
			        	radio.setTrackTitle(radio.audioService.getNowPlayingText());
			        radio.updatePlayButtons(true);
				
			        // Stop the timer and show the current time
			        if (radio.controlTimer != null &&
        			    radio.timeCurrentView != null)
		        	{
			        	// The Paused case starts controlTimer; each of the other handled states
			        	// stops it and makes the time text visible again.
			        	radio.controlTimer.stop();
			        	radio.timeCurrentView.setVisibility(View.VISIBLE);
				    }
				
			        if (radio.seekBar != null)
			        	radio.seekBar.setProgress(0);
			        radio.setCurrentTime("0:00");
			        break;
				
				case Stopped:
			        // onStop sets seekBar to null, so Stopped looks the view up again before
			        // resetting it.
			        if (radio.seekBar == null)
				        radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
			        if (radio.seekBar != null)
			        	radio.seekBar.setProgress(0);
			        radio.setCurrentTime("0:00");			        
			        radio.updatePlayButtons(false);
			        
			        // Stop the timer and show the current time
			        if (radio.controlTimer != null &&
       			        radio.timeCurrentView != null)
			        {
				    	radio.controlTimer.stop();
				    	radio.timeCurrentView.setVisibility(View.VISIBLE);
				    }
			        // The title is cleared unless it already shows the no_track text, so a stopped
			        // player keeps that prompt but not a stale track name.
			        if (radio.statusText != null && radio.statusText.equals(radio.getString(R.string.no_track)) == false)
			        	radio.setTrackTitle("");
		        	break;
				
				case Playing:
			        // refreshPlaybackUi sets the title and time from the service and, while it
			        // plays, starts the one-second progress updates.
			        radio.refreshPlaybackUi();
				    radio.updatePlayButtons(true);
					
				    // Stop the timer and show the current time
				    if (radio.controlTimer != null &&
				        radio.timeCurrentView != null)
				    {
				    	radio.controlTimer.stop();
				    	radio.timeCurrentView.setVisibility(View.VISIBLE);
				    }
			        break;
		       	
				case Paused:
				    radio.updatePlayButtons(false);
				    if (radio.controlTimer != null)
	                    radio.controlTimer.start();
			        break;
		       	
				default:
					break;
			    }
			    // Refresh so it displays properly
			    BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			    // Every STATE_CHANGED ends by redrawing the list rows, including for states the
			    // switch ignores.
			    if (adapter != null)
			    	adapter.notifyDataSetChanged();
		   	}
			else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action))
			{
 	   			// SEEK_POSITION defaults to 0 when absent. Both branches format the same value for
 	   			// the time text; only the seek bar update depends on that view being present.
 	   			if (radio.seekBar != null)
	   			{
		   			int position = intent.getIntExtra(
		   				"teldedor.khmerradio.extra.SEEK_POSITION", 0);
			        radio.seekBar.setProgress(position);
			        radio.setCurrentTime(TimeFormat.formatTime(position));
	   			}
	   			else
	   			{
		   			int position = intent.getIntExtra(
		   				"teldedor.khmerradio.extra.SEEK_POSITION", 0);
			        radio.setCurrentTime(TimeFormat.formatTime(position));
	   			}
	   		}
			else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
	   	   		String title = intent.getStringExtra("teldedor.khmerradio.extra.NOW_PLAYING_TEXT");
	   			// Missing or empty text shows no_track. Non-empty text is blanked while the
	   			// service is stopped, unless the title is no_track, which matches the Stopped case
	   			// above.
	   			if (title == null || title.length() == 0)
	   				title = radio.getString(R.string.no_track);
	   			else if (radio.audioService != null &&
        			     radio.audioService.getState() == PlayerState.Stopped &&
        			     radio.statusText != null &&
        			     radio.statusText.equals(radio.getString(R.string.no_track)) == false)
	   				title = "";
	   			radio.setTrackTitle(title);
			}
			else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action))
			{
	   			// Nothing to do
			}
			else if ("teldedor.khmerradio.broadcast.ERROR".equals(action))
			{
			   	String message = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
			   	// Without a message the current title stays as it is.
			   	if (message != null)
			   		radio.setTrackTitle(message);
			}
		}
	}
}
