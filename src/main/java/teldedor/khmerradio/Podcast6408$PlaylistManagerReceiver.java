/*
 * Reacts to PlaylistManager broadcasts for the podcast activity. A loaded or expanded playlist is
 * taken from the manager's static current playlist, set to repeat off and the activity's shuffle
 * mode, handed to the audio service and shown in the list. After a load it is also saved. A
 * playlist that could not be loaded is expanded from resources instead, and both a finished
 * expansion and ERROR_EXPANDING hide the refresh indicator. Saved broadcasts need nothing.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

/** Syncs display with status from PlaylistManager */
	public class Podcast6408$PlaylistManagerReceiver extends BroadcastReceiver {
		/** Activity containing status areas that need to be updated */
		final Podcast6408 podcast;

		/** Create receiver from an activity */
		public Podcast6408$PlaylistManagerReceiver(Podcast6408 podcastActivity) {
			super();
			this.podcast = podcastActivity;
		}

		/** Get the results */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before podcast.playlist is replaced, so the service is compared with
				// the old playlist; it is also true when the service holds no playlist yet.
				boolean playingPlaylist = podcast.audioService != null
						&& (podcast.audioService.getPlaylist() == null || podcast.audioService
								.getPlaylist().matches(podcast.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the replacement, so the old playlist's play order carries over to
				// the new one.
				PlayOrder shuffleMode = podcast.getShuffleMode();

				// A null result leaves the activity's playlist and list unchanged.
				Playlist newPlaylist = Podcast6408_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					podcast.playlist = newPlaylist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setPlayOrder(shuffleMode);

					// syncServicePlaylist keeps the service's current track when its playlist
					// matches the new one.
					podcast.syncServicePlaylist(podcast.playlist);

					ListView list = podcast.getListView();
					podcast.updateListView(list);
					// Only the load path saves here; expandPlaylist asks the manager to save
					// through SAVE_AFTER_EXPANDING.
					podcast.savePlaylist();
					if (playingPlaylist) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.setPlayerType(2);
					}
					// Redraws the menu so goto_current_track follows the new playlist.
					podcast.invalidateOptionsMenu();
				}
			} else if ("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The result of the expansion arrives back here as PLAYLIST_EXPANDED or ERROR.
				podcast.expandPlaylist();
			} else if ("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = podcast.audioService != null
						&& (podcast.audioService.getPlaylist() == null || podcast.audioService
								.getPlaylist().matches(podcast.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlayOrder shuffleMode = podcast.getShuffleMode();

				Playlist newPlaylist = Podcast6408_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					podcast.playlist = newPlaylist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setPlayOrder(shuffleMode);

					podcast.syncServicePlaylist(podcast.playlist);

					ListView list = podcast.getListView();
					podcast.updateListView(list);
					if (playingPlaylist) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.setPlayerType(2);
					}
					podcast.invalidateOptionsMenu();
				}
				// Runs even when no playlist came back, so the indicator stops after every
				// expansion broadcast.
				podcast.hideRefreshProgress();
			} else if ("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							podcast.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
