/*
 * Applies the results that the playlist manager service broadcasts to the activity. A loaded or
 * expanded playlist is taken from the static shared slot in Radio40656_PlaylistManager. It gets
 * repeat OFF and the activity's current play order, and is handed to the service and the list. A
 * loaded playlist is also saved again. A load that finds nothing starts an expansion, and a
 * finished or failed expansion stops the refresh spinner.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40656$PlaylistManagerReceiver
extends BroadcastReceiver
{
	final Radio40656 radio;
	
	public Radio40656$PlaylistManagerReceiver(Radio40656 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{	
			// This is computed before radio.playlist is replaced, so it compares the service's
			// list with the activity's previous playlist. The service is switched only when it had
			// no list or was playing this screen's old one.
			boolean updatePlayer = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
			RepeatMode repeat = RepeatMode.OFF;
			// Read before the playlist is replaced, so the order comes from the old playlist, else
			// from the service, else SEQUENTIAL.
			PlayOrder order = radio.getPlaybackOrder();
			Playlist list = Radio40656_PlaylistManager.getSharedPlaylist();
			if (list != null) {
				radio.playlist = list;
   				radio.playlist.setRepeatMode(repeat);
   				radio.playlist.setPlayOrder(order);
   				// attachPlaylist carries the service's current track over into the new list.
   				// restoreListState then rebinds the adapter, restores the saved scroll position
   				// and may start track 0 when autoPlayPending is set.
   				radio.attachPlaylist(radio.playlist);
				radio.restoreListState(radio.getListView());

				// Save the playlist
				radio.savePlaylist();
				if (updatePlayer) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}
	   			// Tell the user about the current track
	   			radio.refreshPlaybackUi();
	   			// A paused track starts controlTimer, as AudioConnection does on connect.
	   			if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
	   			{
		            // Display the paused state
   					if (radio.controlTimer != null)
   						radio.controlTimer.start();
	   			}
			}
		}
		else if ("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist, so expand one
			radio.expandPlaylist();
		}
		else if ("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean updatePlayer = radio.audioService != null &&
	        	(radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
			RepeatMode repeat = RepeatMode.OFF;
	   		PlayOrder order = radio.getPlaybackOrder();
	    	Playlist list = Radio40656_PlaylistManager.getSharedPlaylist();
	    	if (list != null)
           	{
				radio.playlist = list;
               	radio.playlist.setRepeatMode(repeat);
              	radio.playlist.setPlayOrder(order);
              	radio.attachPlaylist(radio.playlist);
				radio.restoreListState(radio.getListView());
				if (updatePlayer) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}
	   		}
			// The spinner stops even when the shared slot held no playlist.
			radio.hideRefreshProgress();
		}
		else if ("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do
		}
		else if ("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.ERROR".equals(action))
		{
	   		String stateName = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS");
	   		if (stateName != null)
	       	{
				// Enum.valueOf throws if STATUS holds a name that is not a PlaylistStatus
				// constant; null is already filtered out above.
				PlaylistStatus state = PlaylistStatus.valueOf(stateName);
		   		switch (state)
		   		{
		   		// Only an expansion failure changes the UI, by stopping the refresh spinner; other
		   		// statuses are ignored.
		   		case ERROR_EXPANDING:
   					radio.hideRefreshProgress();
		   			break;
		   		
		   		default:
		   			break;
   		   		}
	       	}
		}
	}
}
