/*
 * Turns broadcasts from the audio cache service into updates of the episode screen it was built
 * with. Each branch first checks that the broadcast is about that screen: LOADED must name the
 * cache file, and every other branch needs a URI extra that is non-empty and equal to
 * episode.getCurrentUri(). It then changes the status text, the download progress bar and the
 * menus through package-private fields and methods of Podcast6410_Episode. On a finished or
 * already cached download it writes the new state into the cache, and with AUTOPLAY it also starts
 * playback by sending a PLAY intent to AudioService.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * One receiver belongs to one screen: onStart creates and registers it, and onStop unregisters it
 * and drops the reference.
 */
public class Podcast6410_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Screen whose views, services and state every branch reads and changes.
	 */
	final Podcast6410_Episode episode;
	
	public Podcast6410_Episode$AudioCacheServiceReceiver(Podcast6410_Episode episode) {
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // LOADED only matters for CACHE_FILENAME, the file this screen opens and saves; once that
        // file is loaded, the cache states can change which download items apply.
        if ("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
        	final String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
        	if (filename != null && filename.equals(Podcast6410_Episode.CACHE_FILENAME)) {
        		this.episode.updateMenuVisibility();
        	}
        } else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        	final String downloadingUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	// A missing or empty URI is skipped; because getCurrentUri returns an empty string
        	// when no track is shown, the length check also keeps an empty extra from matching
        	// that case.
        	if (downloadingUri != null && downloadingUri.length() > 0) { 
        		if (downloadingUri.equals(this.episode.getCurrentUri())) {
        			this.episode.updateMenuVisibility();
        		}
        	}
        } else if ("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action)
        		|| "teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        	final String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0) { 
        		if (fromUri.equals(this.episode.getCurrentUri())) {
        			// The progress bar is looked up on first use and kept on the screen; the
        			// download is over, so the bar is hidden.
        			if (this.episode.downloadProgress == null)
        				this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
        			if (this.episode.downloadProgress != null) {
        				this.episode.downloadProgress.setVisibility(View.GONE);
        			}
        			this.episode.updateMenuVisibility();
        			
	        		// AUTOPLAY defaults to false, so a broadcast without it only marks the file as
	        		// downloaded.
	        		boolean autoPlay = intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
	        		if (autoPlay) {
	        			// Same PLAY intent as startPlayback builds: the shown track index and
	        			// player type 2, the type AudioServiceReceiver accepts for this screen.
	        			Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
	        			this.episode.updateStatusText(CacheStatus.PLAYING);
	        			if (fromUri != null && this.episode.audioCache != null && this.episode.playlist != null) {
	        				// With the audio service bound, its position is stored together with
	        				// the state through setItemState; unbound gives -1, and then only
	        				// setStatus is called.
	        				int currentPosition = (this.episode.audioService != null) ? this.episode.audioService.getPosition() : -1;
	        				if (currentPosition != -1)
	        					this.episode.audioCache.setItemState(fromUri, currentPosition, CacheStatus.PLAYING);
	        				else
	        					this.episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
		        		}
	        			playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", this.episode.currentTrackIndex);
	        			playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
	        			// startAudioService starts the service and binds it if this screen is not
	        			// bound yet.
	        			this.episode.startAudioService(playIntent);
	        		} else {
	        			// Without autoplay the same cache update is made, with DOWNLOADED in place
	        			// of PLAYING.
	        			this.episode.updateStatusText(CacheStatus.DOWNLOADED);
	        			if (fromUri != null && this.episode.audioCache != null && this.episode.playlist != null) {
	        				int currentPosition = (this.episode.audioService != null) ? this.episode.audioService.getPosition() : -1;
	        				if (currentPosition != -1)
	        					this.episode.audioCache.setItemState(fromUri, currentPosition, CacheStatus.DOWNLOADED);
	        				else
	        					this.episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
		        		}
	        		}
        		}
        	}
        } else if ("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
        	final String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0) { 
        		if (fromUri.equals(this.episode.getCurrentUri())) {
        			// After the deleted text is set, a ClearStatusRunnable is posted on the
        			// screen's handler to run 4500 ms later, and a long toast also reports the
        			// deletion.
        			this.episode.setStatusText(context.getString(R.string.status_deleted));
        			if (this.episode.handler != null) {
        				this.episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
        			}
        			Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        		}
        	}
        } else if ("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String cancelledUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (cancelledUri != null && cancelledUri.length() > 0) { 
        		if (cancelledUri.equals(this.episode.getCurrentUri())) {
        			// The status shows CANCELLED and the download menu items are evaluated again
        			// for the new cache state.
        			this.episode.updateStatusText(CacheStatus.CANCELLED);
        			this.episode.updateMenuVisibility();
        		}
        	}
        } else if ("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
            final String errorUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (errorUri != null && errorUri.length() > 0) { 
        		if (errorUri.equals(this.episode.getCurrentUri())) {
        			// A non-empty ERROR_MESSAGE is shown through the error_message format string;
        			// a missing or empty one shows the generic ERROR label.
        			String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
        			if (errorMessage != null && errorMessage.length() > 0)
    					this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
	    			else
	    				this.episode.updateStatusText(CacheStatus.ERROR);
        			this.episode.updateMenuVisibility();
        		}
        	}
        } else if ("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        	// STATUS_CHANGE names its file in the FILE extra, not in FROM_URI.
        	final String fileUri = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
        	if (fileUri != null && fileUri.length() > 0) {
        		if (fileUri.equals(this.episode.getCurrentUri())) {
		        	final String status = intent.getStringExtra("teldedor.khmerradio.extra.STATUS");
		        	if (status != null) {
		        		// STATUS must be the exact name of a CacheStatus constant; valueOf throws
		        		// IllegalArgumentException for any other string.
		        		CacheStatus newStatus = CacheStatus.valueOf(status);
		        		this.episode.updateStatusText(newStatus);
		        		this.episode.updateMenuVisibility();
		        	}
        		}
        	}
        }
    }
}
