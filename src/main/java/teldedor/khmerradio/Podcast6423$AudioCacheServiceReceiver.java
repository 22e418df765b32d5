/*
 * Reacts to broadcasts from the audio cache service for the podcast list activity it holds. The
 * activity registers it in onStart and unregisters it in onStop. A status change redraws the list.
 * A finished or already cached download of a track in the current playlist starts playback through
 * AudioService when the intent asks for autoplay. Deleting a playlist track shows a toast, loading
 * this podcast's cache file starts a CacheLoader, and an error shows its message.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6423$AudioCacheServiceReceiver extends BroadcastReceiver {
  final Podcast6423 podcast;

  public Podcast6423$AudioCacheServiceReceiver(Podcast6423 podcast) {
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Status changes carry no payload here; the adapter re-reads each row's cache state when
    // notified.
    if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      BaseAdapter listAdapter = (BaseAdapter)this.podcast.getListAdapter();
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    } else if (("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
               ("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
      String audioItemURI = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
      // An empty or missing URI is ignored.
      if ((audioItemURI != null) && (audioItemURI.length() > 0)) {
        // indexOfUri gives -1 for a URI that is not in this playlist, and a null playlist counts
        // the same. Downloads for other podcasts therefore start nothing here.
        int trackIndex = (this.podcast.playlist != null) ? this.podcast.playlist.indexOfUri(audioItemURI) : -1;
        if ((trackIndex != -1) && (intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false))) {
          // Only a bound service is handed this playlist, the player type and auto-advance before
          // the PLAY intent. Without one, only the intent is sent, and startAudioService binds
          // afterwards.
          if (this.podcast.audioService != null) {
            this.podcast.audioService.setPlaylist(this.podcast.playlist);
            this.podcast.audioService.setPlayerType(2);
            this.podcast.audioService.setAutoAdvance(true);
          }
          Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, this.podcast, AudioService.class);
          playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
          this.podcast.startService(playIntent);
          // startAudioService binds only when no bind is done or pending, so calling it after
          // every autoplay is harmless.
          this.podcast.startAudioService();
        }
      }
    } else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
      String audioItemURI = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
      // The toast appears only for files that belong to this playlist; deletions from other
      // playlists pass silently.
      if ((audioItemURI != null) && (audioItemURI.length() > 0) && (this.podcast.playlist != null) && (this.podcast.playlist.indexOfUri(audioItemURI) != -1)) {
        Toast.makeText(this.podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
      }
    } else if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
      // Only this podcast's cache file matters; LOADED for any other file name is ignored.
      if ((filename != null) && (filename.equals("Podcast6423_cache.dat"))) {
        // A new loader replaces the field each time, and onStop cancels whichever one is stored
        // last.
        this.podcast.cacheLoader = new CacheLoader(this.podcast);
        if (this.podcast.cacheLoader != null) {
          this.podcast.cacheLoader.execute(new Void[0]);
        }
        BaseAdapter listAdapter = (BaseAdapter)this.podcast.getListAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    } else if (!"teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)
        && "teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
      String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
      if ((errorMessage != null) && (errorMessage.length() > 0)) {
        Toast.makeText(this.podcast, errorMessage, Toast.LENGTH_LONG).show();
      }
    }
  }
}
