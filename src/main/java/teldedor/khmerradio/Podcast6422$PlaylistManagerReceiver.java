/*
 * Applies results from Podcast6422_PlaylistManager to the list screen. The manager hands the
 * playlist over through its static current playlist. This receiver copies it into the activity,
 * forces repeat off, keeps the play order already in use, syncs the audio service and redraws the
 * list. A broadcast that no playlist was loaded triggers an expansion from resources, and the end
 * of an expansion, successful or failed, hides the refresh spinner.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the playlist manager.
 */
public class Podcast6422$PlaylistManagerReceiver extends BroadcastReceiver {

	private final Podcast6422 podcast;

	public Podcast6422$PlaylistManagerReceiver(final Podcast6422 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the activity's playlist field is replaced, so it compares the
			// service's list with the playlist shown until now; true when the service is bound and
			// holds either no list or one matching that one.
			boolean audioServiceIsSynced =
                    this.podcast.audioService != null &&
                            (this.podcast.audioService.getPlaylist() == null ||
                            this.podcast.audioService.getPlaylist().matches(
                                    this.podcast.playlist));

			// A loaded playlist always starts with repeat off, while the play order comes from
			// getShuffleMode, which still reads the old playlist at this point.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder =
                    this.podcast.getShuffleMode();

			// The manager's static holder is the only channel for the list; null leaves the screen
			// and the service untouched.
			Playlist tempPlaylist = Podcast6422_PlaylistManager.getCurrentPlaylist();
			if(tempPlaylist != null) {
				this.podcast.playlist = tempPlaylist;
				this.podcast.playlist.setRepeatMode(repeatMode);
                this.podcast.playlist.setPlayOrder(playOrder);

				this.podcast.syncAudioServicePlaylist(this.podcast.playlist);

				this.podcast.updateList(this.podcast.getListView());

				// The expanded branch below skips this step because expandPlaylist already asks
				// the manager to save after expanding.
				this.podcast.savePlaylist();

				// If the service held no list or the old one, it now gets the new one regardless
				// of what syncAudioServicePlaylist decided.
				if(audioServiceIsSynced) {
					this.podcast.audioService.setPlaylist(this.podcast.playlist);
					this.podcast.audioService.setPlayerType(2);
				}

                // Rebuilding the options menu recomputes items that depend on the playlist, such
                // as go-to-current-track.
                this.podcast.invalidateOptionsMenu();
			}
		} else if("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list was loaded, so the list is rebuilt from the resource arrays.
            this.podcast.expandPlaylist();
        } else if("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean audioServiceIsSynced =
                    this.podcast.audioService != null &&
                            (this.podcast.audioService.getPlaylist() == null ||
                            this.podcast.audioService.getPlaylist().matches(
                                    this.podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = this.podcast.getShuffleMode();

			Playlist tempPlaylist = Podcast6422_PlaylistManager.getCurrentPlaylist();
			if(tempPlaylist != null) {
				this.podcast.playlist = tempPlaylist;
				this.podcast.playlist.setRepeatMode(repeatMode);
                this.podcast.playlist.setPlayOrder(playOrder);

				this.podcast.syncAudioServicePlaylist(this.podcast.playlist);

				this.podcast.updateList(this.podcast.getListView());

				if(audioServiceIsSynced) {
					this.podcast.audioService.setPlaylist(this.podcast.playlist);
					this.podcast.audioService.setPlayerType(2);
				}

                this.podcast.invalidateOptionsMenu();
			}
			// Outside the null check, so the spinner goes away even when no playlist came back.
			this.podcast.hideRefreshing();
		} else if("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS");
			if(status != null) {
				// valueOf throws IllegalArgumentException for a status name the enum lacks.
				PlaylistStatus playlistStatus =
						PlaylistStatus.valueOf(status);
				// Only an expansion failure changes the screen, by stopping the spinner that
				// expandPlaylist started; other statuses are ignored.
				switch(playlistStatus) {
					case ERROR_EXPANDING:
						this.podcast.hideRefreshing();
						break;
				}
			}
		}
	}
}
