/*
 * Handles the playlist manager's broadcasts for the podcast list. A loaded or expanded playlist is
 * taken from the manager's static current playlist and given repeat off. It is synced with
 * whatever the audio service is playing and shown in the list; after a load it is saved again. If
 * the service had no playlist or one matching the old list, it is handed the new one. A failed
 * load falls back to expanding from resources, and a finished or failed expansion stops the
 * refresh spinner.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6410$PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * Activity whose playlist, service and list this receiver updates.
	 */
	final Podcast6410 activity;
	
	public Podcast6410$PlaylistManagerReceiver(Podcast6410 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();


		if ("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced, because the match is checked against the
      // old list; with no bound service it is false.
      boolean shouldPlay = ((activity.audioService != null)
          && ((activity.audioService.getPlaylist() == null) ||
              (activity.audioService.getPlaylist().matches(activity.playlist))));

      // Done loading a playlist, replace old data with new if successful
			Playlist newPlaylist = Podcast6410_PlaylistManager
					.getCurrentPlaylist();
			
			// A null result leaves the old list, the list view and the menu as they were.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode(RepeatMode.OFF);
				activity.playlist.setPlayOrder(activity.getShuffleMode());

				// Sync runs before the list is drawn, so a current index copied from the service
				// shows in the first redraw.
				syncPlaylistWithAudioService();

				activity.updateListView(activity.getListView());

				activity.savePlaylist();
				
				// When the sync returned early because the service's list does not match the new
				// one, this still hands the new list over if the service had none or was on the
				// old activity list.
				if (shouldPlay == true) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(2);
				}

				// The menu is rebuilt so the go-to-current-track item and the share text follow
				// the new list.
				activity.invalidateOptionsMenu();
			}
		} else if ("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so it is rebuilt from the resource arrays; expandPlaylist
			// also starts the refresh spinner.
			activity.expandPlaylist();
			
		} else if ("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean shouldPlay = ((activity.audioService != null)
          && ((activity.audioService.getPlaylist() == null) ||
              (activity.audioService.getPlaylist().matches(activity.playlist))));

      // Done expanding a playlist, replace old data with new if successful
			Playlist newPlaylist = Podcast6410_PlaylistManager
					.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode(RepeatMode.OFF);
				activity.playlist.setPlayOrder(activity.getShuffleMode());

        syncPlaylistWithAudioService();

				activity.updateListView(activity.getListView());
				
				if (shouldPlay == true) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(2);
				}

				activity.invalidateOptionsMenu();
			}
			// Runs even when no playlist came back, so the spinner started by expandPlaylist stops
			// once this broadcast arrives.
			activity.stopRefreshIndicator();
		} else if ("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS");

			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);

				switch (status) {
				// Only an expansion failure stops the spinner; other error statuses leave the
				// screen unchanged.
				case ERROR_EXPANDING:
					activity.stopRefreshIndicator();
				break;

				default:
				break;
				}
			}
		}
	}
			
	/**
	 * Carries the service's playback position over to activity.playlist, copies the service's play
	 * order and hands the list to the service with player type 2. When the service holds a list
	 * that is neither identical to nor matching the new one, it returns without touching the
	 * service.
	 */
	private void syncPlaylistWithAudioService() {
		Playlist newList = activity.playlist;

		// If we are already playing something, sync up the
		// list with the currently playing track
		if ((activity.audioService != null) && (newList != null)) {
			Playlist oldList = activity.audioService.getPlaylist();

			if (oldList != null) {
				Playlist.prepare();

				// Identical lists need no index work, only the play order copy below.
				if (!oldList.isIdenticalTo(activity.playlist)) {
					if (!oldList.matches(newList)) {
						return;
					}

					// First check if the track that has been selected
					// in the current playlist is available in the new
					// playlist, and if so select that one
					int currentIndex = oldList.getCurrentIndex();
					// The old list's index is kept only if it still points at the item the service
					// plays; otherwise that item is looked up in the new list, first as an item,
					// then by URI. For example, if the old index is 3 but the service plays
					// another item found at 5 by URI, currentIndex becomes 5.
					if ((currentIndex == -1) ||
							(!AudioItem.isSameItem(oldList.getItem(currentIndex),
									activity.audioService.getCurrentItem()))) {
						AudioItem currentPlaying = activity.audioService.getCurrentItem();

						if (currentPlaying != null) {
							currentIndex = newList.indexOf(currentPlaying);

							if (currentIndex == -1) {
								currentIndex = newList.indexOfUri(currentPlaying.getUri());	
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that isValidIndex rejects, such as -1 when nothing was found,
					// leaves the new list's own current index.
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}

				// The service's play order replaces the one taken from getShuffleMode.
				newList.setPlayOrder(activity.audioService.getPlayOrder());
			}

			// Also reached when the service had no list, so a service with nothing loaded gets
			// this one.
			activity.audioService.setPlaylist(newList);
			activity.audioService.setPlayerType(2);
		}
	}
}
