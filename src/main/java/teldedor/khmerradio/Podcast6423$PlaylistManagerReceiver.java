/*
 * Handles results from Podcast6423_PlaylistManager for the podcast list screen. A loaded or
 * expanded playlist is taken from the manager's static shared slot and given repeat off and the
 * current play order. It is then matched against the audio service and shown in the list. A
 * playlist that failed to load is rebuilt by expansion, and an expansion error hides the refresh
 * spinner.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6423$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Podcast6423 podcast;

  public Podcast6423$PlaylistManagerReceiver(Podcast6423 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Worked out before the activity's playlist is replaced. The service counts as synced when
      // it holds no playlist, or one that matches the old playlist, and only then is it handed the
      // new one below.
      boolean audioServiceIsSynced = (this.podcast.audioService != null) && ((this.podcast.audioService.getPlaylist() == null) || (this.podcast.audioService.getPlaylist().matches(this.podcast.playlist)));

      RepeatMode repeatMode = RepeatMode.OFF;

      // Read while the old playlist is still in place, so the new playlist keeps the order the
      // user had.
      PlayOrder playOrder = this.podcast.getShuffleMode();

      Playlist playlist = Podcast6423_PlaylistManager.getSharedPlaylist();
      if (playlist != null) {
        this.podcast.playlist = playlist;
        this.podcast.playlist.setRepeatMode(repeatMode);
        this.podcast.playlist.setPlayOrder(playOrder);
        // applyPlaylist copies the service's current track and state onto the new playlist before
        // the list is drawn.
        Podcast6423.applyPlaylist(this.podcast, this.podcast.playlist);

        this.podcast.updateList(this.podcast.getListView());
        // Only the LOADED path writes the playlist back; expandPlaylist already asks the manager
        // to save after expanding.
        this.podcast.savePlaylist();

        if (audioServiceIsSynced) {
          this.podcast.audioService.setPlaylist(this.podcast.playlist);
          this.podcast.audioService.setPlayerType(2);
        }

        // Rebuilds the options menu so items that depend on the playlist, such as going to the
        // current track, are re-evaluated.
        this.podcast.invalidateOptionsMenu();
      }
    }
    else if ("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // With no saved playlist to use, the list is rebuilt from the resource arrays. The spinner
      // that expandPlaylist shows stays until EXPANDED or an expansion error arrives.
      this.podcast.expandPlaylist();
    }
    else if ("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean audioServiceIsSynced = (this.podcast.audioService != null) && ((this.podcast.audioService.getPlaylist() == null) || (this.podcast.audioService.getPlaylist().matches(this.podcast.playlist)));

      RepeatMode repeatMode = RepeatMode.OFF;

      PlayOrder playOrder = this.podcast.getShuffleMode();

      Playlist playlist = Podcast6423_PlaylistManager.getSharedPlaylist();
      if (playlist != null) {
        this.podcast.playlist = playlist;
        this.podcast.playlist.setRepeatMode(repeatMode);
        this.podcast.playlist.setPlayOrder(playOrder);
        Podcast6423.applyPlaylist(this.podcast, this.podcast.playlist);

        this.podcast.updateList(this.podcast.getListView());

        if (audioServiceIsSynced) {
          this.podcast.audioService.setPlaylist(this.podcast.playlist);
          this.podcast.audioService.setPlayerType(2);
        }

        this.podcast.invalidateOptionsMenu();
      }
      // Hidden even when the shared slot is null, so the spinner started by expandPlaylist stops
      // either way.
      this.podcast.hideRefreshProgress();
    }
    else if (!"teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusText = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS");
      if (statusText != null) {
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant.
        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        switch (status) {
        case ERROR_EXPANDING:
          this.podcast.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
