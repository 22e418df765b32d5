/*
 * Routes audio service broadcasts to the episode screen. A state change is applied only when it
 * comes from player type 2 for the same item at the playlist position the screen shows. Any other
 * state change gives the screen a stopped look. Position changes move the seek bar and store the
 * position in the cache service, and track changes switch the shown track.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6409_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast6409_Episode episode;

    public Podcast6409_Episode$AudioServiceReceiver(Podcast6409_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
            int playerType = intent.getIntExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
            AudioItem trackInfo = intent.getParcelableExtra("teldedor.khmerradio.extra.CURRENT_ITEM");
            
            // Example: if the playlist's current index is 3 but the screen shows track 5, the
            // check fails, so the else branch resets the progress, shows the play button and stops
            // the ticker.
            if(playerType == 2 && 
               episode.playlist != null && 
               trackInfo != null &&
               episode.playlist.getCurrentIndex() == episode.trackIndex &&
               trackInfo.isSameItem(episode.playlist.getCurrentItem())) {
                // The state extra must name a PlayerState constant, otherwise valueOf throws.
                Podcast6409_Episode.applyPlayerState(episode, PlayerState.valueOf(state));
                
                if(PlayerState.valueOf(state) == PlayerState.Playing) {
                    episode.updateGotoMenu();
                }
            }
            else {
                episode.resetProgress();
                Podcast6409_Episode.showPlayButton(episode);
                episode.stopTicker();
            }
        }
        else if("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
            String from = intent.getStringExtra("teldedor.khmerradio.extra.FILE");
            if(episode.isCurrentFile(from)) {
                // The position uses the seek bar's units. showTrack sets the seek bar's maximum to
                // the duration in seconds times 1000.
                int position = intent.getIntExtra("teldedor.khmerradio.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormat.formatTime(position));
                }
                
                // Stored so that restoreProgress can put the seek bar back at this point when the
                // track is shown again.
                if(episode.cacheService != null) {
                    episode.cacheService.setProgress(from, position);
                }
            }
        }
        else if("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Ignored.
        }
        else if("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
            int newTrackIndex = intent.getIntExtra("teldedor.khmerradio.extra.TRACK_INDEX", -1);
            // A missing extra gives -1. showTrack changes nothing when the playlist has no item at
            // that index.
            if(newTrackIndex != episode.trackIndex) {
                Podcast6409_Episode.displayTrack(episode, newTrackIndex);
            }
        }
        else if("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
            // The error status is shown only while the screen is bound to the audio service.
            if(episode.audioService != null) {
                Podcast6409_Episode.showStatus(episode, CacheStatus.ERROR);
            }
        }
    }
}
