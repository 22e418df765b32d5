/*
 * Listens for FileDownloader broadcasts about the episode on screen and shows download progress,
 * cancellation and errors. Each branch first checks the FROM_URI extra against the screen's
 * current URL. Progress updates write a byte-count status and, when the total size is known, drive
 * the download progress bar. Cancel and error hide the bar, and every matched branch ends by
 * refreshing the download menu items.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6423_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The screen this receiver updates; it is set once in the constructor.
	 */
	final Podcast6423_Episode episode;
	
	public Podcast6423_Episode$FileDownloaderReceiver(Podcast6423_Episode parent) {
		episode = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {
				// A missing byte-count extra reads as 0.
				long progressBytes = intent.getLongExtra("teldedor.khmerradio.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("teldedor.khmerradio.extra.TOTAL_BYTES", 0L);
			
				// Show download progress.
				if (totalBytes > 0L) {
					// With a known total, the status reads as progress of total.
					// showDownloadProgress then shows the bar while the converted progress is
					// below the converted total, and hides it once they are equal.
					episode.setStatusText(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// ProgressBar takes ints, so both byte counts go through the same
					// toProgressUnits conversion before use.
					Podcast6423_Episode.showDownloadProgress(episode, TimeFormat.toProgressUnits(progressBytes), TimeFormat.toProgressUnits(totalBytes));
				} else {
					// A total of 0 (unknown or missing) shows only the bytes received so far and
					// leaves the progress bar as it was.
					episode.setStatusText(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				
				episode.updateDownloadMenuItems();
			}
		} else if ("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {
				// The cancelled status is shown before the bar is hidden; the menu refresh then
				// brings the download item back when the cache status allows it.
				Podcast6423_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
				Podcast6423_Episode.hideDownloadProgress(episode);
				
				episode.updateDownloadMenuItems();
			}
		} else if ("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
				
				// A non-empty message is shown through the error_message format; otherwise the
				// generic ERROR label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					Podcast6423_Episode.showCacheStatus(episode, CacheStatus.ERROR);
				}
				
				// The bar is hidden after the error text is set, so a failed download leaves no
				// partial progress on screen.
				Podcast6423_Episode.hideDownloadProgress(episode);
				episode.updateDownloadMenuItems();
			}
		}		
	}
}
