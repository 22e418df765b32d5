package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Receiver for progress updates when downloading a file.
 */
public class Podcast6408_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views this receiver updates. Each branch acts only when the broadcast's
	 * uri equals the uri of the track on screen; a missing or empty uri is ignored.
	 */
	final Podcast6408_Episode episode;

	public Podcast6408_Episode$FileDownloaderReceiver(
			Podcast6408_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS".equals(action)) {

			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				long progressBytes = intent.getLongExtra(
						"teldedor.khmerradio.extra.PROGRESS_BYTES", 0);
				long contentBytes = intent.getLongExtra(
						"teldedor.khmerradio.extra.TOTAL_BYTES", 0);

				// With a known total, the status shows "x of y" and the progress bar is updated.
				// With an unknown total (0), only the downloaded size is shown and the bar is left
				// alone.
				if (contentBytes > 0) {
					
					// The total file size is known, so provide progress indicator
					String message = TimeFormat.formatByteProgress(context, progressBytes, contentBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.showStatusMessage(message);

					// Update the progress via the progress indicator
					int progressUnits = TimeFormat.toProgressUnits(progressBytes);
					int totalUnits = TimeFormat.toProgressUnits(contentBytes);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalUnits);
						episode.downloadProgress.setProgress(progressUnits);
						// The bar hides once the progress reaches the total, for example 100 of
						// 100 units.
						episode.downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
					}
				} else {
					// Total file size is not available, so provide progress in size only

					String message = TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					episode.showStatusMessage(message);
				}

				// Update menu items
				episode.updateMenuItems();
			}
		} else if ("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				// A cancelled download hides the progress bar and refreshes the menu, so the
				// download entry can reappear.
				episode.showStatus(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				// Update menu items
				episode.updateMenuItems();
			}
		} else if ("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(action)) {
			// Check current file
			String uri = intent
					.getStringExtra("teldedor.khmerradio.extra.FROM_URI");

			// Need to make sure this applies to the current file, if the name
			// is available
			if (uri != null && uri.length() > 0
					&& uri.equals(episode.getCurrentUri())) {

				// One of the service operations has encountered an error.

				// Get error message, if any
				String errorMessage = intent
						.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");

				// A specific error message takes precedence over the generic ERROR label. The
				// progress bar is hidden in both cases.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.showStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				// Update menu items
				episode.updateMenuItems();
			}
		}
	}
}
