/*
 * Reacts to AudioCacheService broadcasts for the list screen, which registers it in onStart and
 * unregisters it in onStop. Status changes redraw the list. A finished or already-cached download
 * of a track in the current playlist starts that track when the broadcast asks for autoplay.
 * Deletions and errors raise toasts, and the load of this podcast's cache file starts a
 * CacheLoadTask. Receivers registered this way run on the main thread, so it can touch the
 * activity's package-private fields and views directly.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import teldedor.khmerradio.Podcast6422.CacheLoadTask;

/**
 * Receives messages from the audio cache service.
 */
public class Podcast6422$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The owning activity; every branch works through its fields rather than through the context
	 * argument.
	 */
	private final Podcast6422 podcast;

	public Podcast6422$AudioCacheServiceReceiver(final Podcast6422 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Any row's cache status may have changed, so the whole adapter redraws; a null adapter
        // means updateList has not built the list yet.
        if("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String link = intent.getStringExtra(
                    "teldedor.khmerradio.extra.FROM_URI");
            // Only a link found in the current playlist is acted on; indexOfUri returning -1, or
            // no playlist at all, ends the branch without playing.
            if(link != null && link.length() > 0) {
                int index = -1;
                if(this.podcast.playlist != null) {
                    index = this.podcast.playlist.indexOfUri(link);
                }
                // Autoplay defaults to false, so a plain download ends here; with autoplay set,
                // the index found above becomes the track to play.
                if(index != -1 && intent.getBooleanExtra(
                        "teldedor.khmerradio.extra.AUTOPLAY", false)) {
                    // A bound service is handed this playlist first, so the TRACK_INDEX below
                    // refers to the same list the screen shows.
                    if(this.podcast.audioService != null) {
                        this.podcast.audioService.setPlaylist(this.podcast.playlist);
                        this.podcast.audioService.setPlayerType(2);
                        this.podcast.audioService.setAutoAdvance(true);
                    }
                    // The play intent is sent even when the service is not bound yet; it carries
                    // the track index and player type itself.
                    final Intent playIntent = new Intent(
                                "teldedor.khmerradio.audio.action.PLAY",
                                null,
                                this.podcast,
                                AudioService.class);
                    playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
                                index);
                    playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
                                2);
                    this.podcast.startService(playIntent);

					// Binding afterwards gives the screen its service reference; startAudioService
					// skips the bind when one is already done or under way.
					this.podcast.startAudioService();
                }
            }
        } else if("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
            String link = intent.getStringExtra(
                    "teldedor.khmerradio.extra.FROM_URI");
            if(link != null && link.length() > 0) {
                int index = -1;
                if(this.podcast.playlist != null) {
                    index = this.podcast.playlist.indexOfUri(link);
                    // The toast appears only for links in this playlist; deletions of other links
                    // stay silent.
                    if(index != -1) {
                        Toast.makeText(this.podcast,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
            // Only the LOADED broadcast for the file that AudioCacheConnection opens starts the
            // reset task; other file names are ignored.
            if(filename != null && filename.equals("Podcast6422_cache.dat")) {

                // A new task is built on every matching broadcast because an AsyncTask can be
                // executed only once; onStop cancels the one kept in cacheLoadTask.
                this.podcast.cacheLoadTask = new CacheLoadTask(this.podcast);
                if(this.podcast.cacheLoadTask != null) {
                    this.podcast.cacheLoadTask.execute(new Void[0]);
                }

                // Redrawing here shows the loaded cache at once; CacheLoadTask redraws again only
                // if it changes a status.
                BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {

        } else if("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra(
                    "teldedor.khmerradio.extra.ERROR_MESSAGE");
            // A null or empty message shows nothing; any other text is shown as given.
            if(errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(this.podcast, errorMessage, Toast.LENGTH_LONG)
                    .show();
            }
        }
	}
}
