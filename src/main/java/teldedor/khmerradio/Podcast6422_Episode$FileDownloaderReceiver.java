/*
 * Shows the file downloader's progress, cancel and error broadcasts on the episode screen, acting
 * only when FROM_URI matches the episode's current URI. Progress with a known total sets an x-of-y
 * message and fills the download bar; with no total only the byte count is shown. Cancel and error
 * hide the bar and set the status, and every matched broadcast then calls updateCacheItems so the
 * options menu follows the download.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast6422_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast6422_Episode episode;
	
	public Podcast6422_Episode$FileDownloaderReceiver(Podcast6422_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				long progressBytes = intent.getLongExtra("teldedor.khmerradio.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("teldedor.khmerradio.extra.TOTAL_BYTES", 0);
				// TOTAL_BYTES defaults to 0 when missing, which is handled as an unknown size.
				if (totalBytes > 0) {
					episode.setStatusMessage(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// ProgressBar takes int values, so both long byte counts pass through the same
					// toProgressUnits conversion to keep max and progress on one scale.
					int scaledProgress = TimeFormat.toProgressUnits(progressBytes);
					int scaledTotal = TimeFormat.toProgressUnits(totalBytes);
					
            		if (episode.downloadProgress == null) {
            			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            		}
            		if (episode.downloadProgress != null) {
            			episode.downloadProgress.setMax(scaledTotal);
            			episode.downloadProgress.setProgress(scaledProgress);
            			
            			// The bar stays visible while scaled progress is below the total, e.g. 40
            			// of 100, and hides at 100 of 100.
            			episode.downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
            		}
				} else {
					episode.setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				
				// Reset visibility of options menu items
				episode.updateCacheItems();
			}
		} else if ("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.setStatusText(CacheStatus.CANCELLED);
				
	        	// Looked up on first use and shared with the cache receiver; it may still be null,
	        	// hence the second check.
	        	if (episode.downloadProgress == null) {
	        		episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	        	}
	        	if (episode.downloadProgress != null) {
	        		episode.downloadProgress.setVisibility(View.GONE);
	        	}
				
				// Reset visibility of options menu items
				episode.updateCacheItems();
			}
		} else if ("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
				// A non-empty message is placed into the error_message string; otherwise the plain
				// ERROR label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				
	        	if (episode.downloadProgress == null) {
	        		episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	        	}
	        	if (episode.downloadProgress != null) {
	        		episode.downloadProgress.setVisibility(View.GONE);
	        	}
				
				// Reset visibility of options menu items
				episode.updateCacheItems();
			}
		}
	}
	
}
