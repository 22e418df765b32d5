/*
 * Follows file download broadcasts for the track the episode screen shows and ignores other URIs.
 * Progress events set the status text and, when the total size is known, the download progress
 * bar. Cancel and error events set a status and hide the bar. Each branch ends by refreshing the
 * menu items, because the visibility of download, cancel and delete depends on the cache status.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6409_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast6409_Episode episode;

    public Podcast6409_Episode$FileDownloaderReceiver(Podcast6409_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
                
        if("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String from = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            // A null or empty URI never matches. This matters because getCurrentUri returns an
            // empty string when no track is shown.
            if(from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
                // Both values default to 0; a total of 0 or less means the size is unknown, and
                // only the byte count is shown.
                long pos = intent.getLongExtra("teldedor.khmerradio.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("teldedor.khmerradio.extra.TOTAL_BYTES", 0);
                
                // With a known total size, show progress against it; otherwise just the bytes downloaded.
                if(max > 0) {
                    episode.setStatusText(TimeFormat.formatByteProgress(context, pos, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                    
                    // ProgressBar takes int values while byte counts are long, so both counts pass
                    // through the same conversion.
                    int current = TimeFormat.toProgressUnits(pos);
                    int total = TimeFormat.toProgressUnits(max);
                    
                    // setDownloadProgress hides the bar once current reaches total, for example
                    // 250 of 250.
                    Podcast6409_Episode.setDownloadProgress(episode, current, total);
                }
                else {
                    episode.setStatusText(TimeFormat.formatBytes(context, pos, context.getString(R.string.downloading_x_bytesize)));
                }

                episode.updateMenuItems();
            }
        }
        else if("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            if(from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
                Podcast6409_Episode.showStatus(episode, CacheStatus.CANCELLED);
                
                Podcast6409_Episode.hideDownloadProgress(episode);
                
                episode.updateMenuItems();
            }
        }
        else if("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            if(from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
                // A non-empty message is shown inside the error string; otherwise the generic
                // ERROR label appears.
                String msg = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
                if(msg != null && msg.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, msg));
                }
                else {
                    Podcast6409_Episode.showStatus(episode, CacheStatus.ERROR);
                }
                
                Podcast6409_Episode.hideDownloadProgress(episode);
                
                episode.updateMenuItems();
            }
        }
    }
}
