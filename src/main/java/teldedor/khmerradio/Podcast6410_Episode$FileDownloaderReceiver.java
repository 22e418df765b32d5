/*
 * Turns file downloader broadcasts into download feedback on the episode screen. PROGRESS,
 * CANCELLED and ERROR are acted on only when the FROM_URI extra is non-empty and equals the track
 * on screen. Progress appears as byte text and, when the total size is known, on the download
 * progress bar; cancel and error hide that bar and show a status. Each handled broadcast ends by
 * evaluating the download menu items again.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * One receiver per screen, registered in onStart and unregistered in onStop.
 */
public class Podcast6410_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast6410_Episode episode;
	
	public Podcast6410_Episode$FileDownloaderReceiver(Podcast6410_Episode episode) {
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	final String trackUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (trackUri != null && trackUri.length() > 0) {
        		if (trackUri.equals(this.episode.getCurrentUri())) {
		        	final long progress = intent.getLongExtra("teldedor.khmerradio.extra.PROGRESS_BYTES", 0);
		        	final long total = intent.getLongExtra("teldedor.khmerradio.extra.TOTAL_BYTES", 0);
		        	// A total of 0, also the value when TOTAL_BYTES is missing, means the size is
		        	// unknown: only the downloaded byte count is shown and the bar is left as it
		        	// was.
		        	if (total > 0) {
		        		this.episode.setStatusText(TimeFormat.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
		        		
		        		// ProgressBar takes int values, so both long byte counts go through the
		        		// same TimeFormat.toProgressUnits call, keeping max and progress on one
		        		// scale.
		        		int scaledProgress = TimeFormat.toProgressUnits(progress);
		        		int scaledTotal = TimeFormat.toProgressUnits(total);
		        		if (this.episode.downloadProgress == null) {
		        			this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
		        		}
		        		if (this.episode.downloadProgress != null) {
		        			this.episode.downloadProgress.setMax(scaledTotal);
		        			this.episode.downloadProgress.setProgress(scaledProgress);
		        			// The bar hides once the scaled progress reaches the scaled total,
		        			// e.g. on the last chunk, and shows while it is still below.
		        			this.episode.downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
		        		}
		        	} else {
		        		this.episode.setStatusText(TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
		        	}
		        	// Runs for known and unknown sizes alike, keeping the download, cancel and
		        	// delete items in step with the cache state.
		        	this.episode.updateMenuVisibility();
        		}
        	}
        } else if ("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	final String trackUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (trackUri != null && trackUri.length() > 0) {
        		if (trackUri.equals(this.episode.getCurrentUri())) {
        			this.episode.updateStatusText(CacheStatus.CANCELLED);
	        		// The bar is looked up on first use as in the other receivers, then hidden
	        		// because the download ended.
	        		if (this.episode.downloadProgress == null) {
	        			this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
	        		}
	        		if (this.episode.downloadProgress != null) {
	        			this.episode.downloadProgress.setVisibility(View.GONE);
	        		}
	        		this.episode.updateMenuVisibility();
        		}
        	}
        } else if ("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(action)) {
        	final String trackUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
        	if (trackUri != null && trackUri.length() > 0) { 
        		if (trackUri.equals(this.episode.getCurrentUri())) {
	    			String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
	    			// A non-empty ERROR_MESSAGE is formatted into the status text; otherwise the
	    			// ERROR label appears.
	    			if (errorMessage != null && errorMessage.length() > 0)
    					this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
	    			else
	    				this.episode.updateStatusText(CacheStatus.ERROR);
	        		if (this.episode.downloadProgress == null) {
	        			this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
	        		}
	        		if (this.episode.downloadProgress != null) {
	        			this.episode.downloadProgress.setVisibility(View.GONE);
	        		}
	        		this.episode.updateMenuVisibility();
        		}
        	}
        }
    }
}
