/*
 * Turns audio cache broadcasts into updates of the episode screen passed to the constructor. Every
 * action except LOADED acts only when its URI extra equals the URI of the track the screen shows,
 * so events for other tracks are dropped. LOADED checks the cache file name instead. A finished or
 * already cached download either starts playback through the audio service, when the autoplay
 * extra is set, or records the downloaded state. A deletion shows a status that a posted runnable
 * resets later.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast6409_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6409_Episode episode;

    public Podcast6409_Episode$AudioCacheServiceReceiver(Podcast6409_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("teldedor.khmerradio.AudioCache.broadcast.LOADED".equals(action)) {
            String cacheName = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
            // Only the cache file name that the episode screen saves in onStop triggers a refresh;
            // a null or different name is ignored.
            if(cacheName != null && cacheName.equals("Podcast6409_cache.dat")) {
                episode.updateMenuItems();
            }
        }
        else if("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            // The length check matters because getCurrentUri returns an empty string when no track
            // is shown, so an empty extra would otherwise match and refresh the wrong screen
            // state.
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.updateMenuItems();
            }
        }
        else if("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                    "teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                // The download is over, so the progress bar is hidden before the menus and status
                // are refreshed.
                Podcast6409_Episode.hideDownloadProgress(episode);
                
                episode.updateMenuItems();
                
                // A missing extra counts as false, so a finished download plays only when the
                // request asked for it.
                if(intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false)) {
                    Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    // The status is shown and saved as PLAYING before the service is started;
                    // saveCacheState also stores the playback position when the audio service
                    // reports one.
                    Podcast6409_Episode.showStatus(episode, CacheStatus.PLAYING);
                    Podcast6409_Episode.saveCacheState(episode, fromUri, CacheStatus.PLAYING);
                
                    // Play the downloaded file.
                    playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", episode.trackIndex);
                    // Player type 2 is the type this screen uses everywhere; the audio service
                    // receiver ignores state changes of any other type.
                    playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
                    Podcast6409_Episode.launchPlaybackService(episode, playIntent);
                }
                else {
                    Podcast6409_Episode.showStatus(episode, CacheStatus.DOWNLOADED);
                    Podcast6409_Episode.saveCacheState(episode, fromUri, CacheStatus.DOWNLOADED);
                }
            }
        }
        else if("teldedor.khmerradio.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.setStatusText(context.getString(R.string.status_deleted));
                
                if(episode.handler != null) {
                    // Posted only when the handler exists; StatusResetRunnable runs 4.5 seconds
                    // after the deleted status appears.
                    episode.handler.postDelayed(new StatusResetRunnable(this), 4500L);
                }
                
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if("teldedor.khmerradio.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                Podcast6409_Episode.showStatus(episode, CacheStatus.CANCELLED);
                episode.updateMenuItems();
            }
        }
        else if("teldedor.khmerradio.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                // A non-empty message is formatted into the error string; a null or empty one
                // falls back to the generic ERROR label.
                String msg = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
                if(msg != null && msg.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, msg));
                }
                else {
                    Podcast6409_Episode.showStatus(episode, CacheStatus.ERROR);
                }
                episode.updateMenuItems();
            }
        }
        else if("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action carries the track in the FILE extra, not in FROM_URI like the other
            // actions.
            String from = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
            if(from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
                String status = intent.getStringExtra("teldedor.khmerradio.extra.STATUS");
                if(status != null) {
                    // The status string must name a CacheStatus constant, because valueOf throws
                    // IllegalArgumentException otherwise.
                    CacheStatus state = CacheStatus.valueOf(status);
                    Podcast6409_Episode.showStatus(episode, state);
                    episode.updateMenuItems();
                }
            }
        }
    }
}
