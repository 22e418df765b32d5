/*
 * Reacts to the broadcasts that Audio32428_PlaylistManager sends while it loads, expands and saves
 * this screen's playlist. The loaded or expanded playlist is not carried in the intent; it is
 * taken from the static Audio32428_PlaylistManager.getCurrentPlaylist(), so the manager has to set
 * it before it broadcasts. After a load or an expand, the shuffle and repeat modes kept in
 * preferences are copied onto the new list. That list then replaces activity.playlist, is offered
 * to the audio service and is shown in the list, and after a load it is also saved again. A
 * PLAYLIST_NOT_LOADED broadcast starts an expand, and an expand or an expand error ends by hiding
 * the refresh spinner.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This internal class handles audio playlist manager broadcasts.
 */
public class Audio32428$PlaylistManagerReceiver extends BroadcastReceiver {

    /** The activity this receiver belongs to. */
    final Audio32428 activity;

    /**
     * The activity is the receiver's only state; every branch works on its fields and methods.
     */
    public Audio32428$PlaylistManagerReceiver(Audio32428 playlistActivity) {
        this.activity = playlistActivity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();

        // updatePlayer is worked out before activity.playlist is replaced, because its matches
        // test compares the service's list with the old local list.
        boolean updatePlayer = false;
        
        Playlist newPlaylist = null;
        PlayOrder playOrder = null;
        RepeatMode repeatMode = null;
        
        if ("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            /* If the service has no playlist, or is using this one, its
             * queue must be updated with the latest.
             */
            updatePlayer = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || 
                             (activity.audioService.getPlaylist().matches(activity.playlist)));
            
            /* Get the cached modes before we reset the playlist. */
            repeatMode = activity.getRepeatMode();
            // Both modes come from the shared preferences (see getRepeatMode and getPlaylistMode),
            // so the user's last choice overrides whatever modes the loaded list carries.
            playOrder = activity.getPlaylistMode();
            
            // When the manager holds no playlist, nothing on screen changes and the service keeps
            // its list.
            newPlaylist = Audio32428_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // updateServicePlaylist keeps the service's current track selected in the new list
                // when the service's playlist matches it. It gives the list to the service unless
                // the service is playing a different playlist.
                activity.updateServicePlaylist(activity.playlist);
                
                // updateListView creates or refills the adapter, restores the saved scroll
                // position and starts any playback that was requested before the list existed.
                activity.updateListView(activity.getListView());
                activity.updateModeIndicators();

                /* Save it immediately. */
                activity.savePlaylist();

                if (updatePlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }

                // The seek bar is enabled only when the service is playing this list; otherwise it
                // is disabled.
                activity.updateSeekBar();
                
                // A player that is paused on this list gets its blinking time back, as a Paused
                // state broadcast would have given it.
                if ((activity.audioService != null)
                    && (activity.isPlayingThisPlaylist())
                    && (activity.audioService.getState() == PlayerState.Paused)) {

                    activity.startTimeBlinking();
                }
            }
        }
        else if ("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The manager had no saved copy it could use, so the list is rebuilt from the resource
            // arrays. expandPlaylist also shows the spinner.
            activity.expandPlaylist();
        }
        else if ("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            /* If the service has no playlist, or is using this one, its
             * queue must be updated with the latest.
             */
            updatePlayer = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || 
                             (activity.audioService.getPlaylist().matches(activity.playlist)));
            
            /* Get the cached modes before we reset the playlist. */
            repeatMode = activity.getRepeatMode();
            // This follows the same steps as PLAYLIST_LOADED except the save, because
            // expandPlaylist asks the manager to save after expanding.
            playOrder = activity.getPlaylistMode();
            
            newPlaylist = Audio32428_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.updateServicePlaylist(activity.playlist);
                
                activity.updateListView(activity.getListView());
                activity.updateModeIndicators();
                
                if (updatePlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
            }

            // The spinner is hidden even when getCurrentPlaylist returned null.
            activity.hideProgressAction();
        }
        else if ("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            /* Do nothing. */
        }
        else if ("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING leads to an action, which
            // is to hide the spinner that expandPlaylist showed; any other status, or a missing
            // extra, is ignored.
            String status = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS");
            
            if (status != null) {
                PlaylistStatus failure = PlaylistStatus.valueOf(status);
                
                switch (failure) {
                    case ERROR_EXPANDING :
                        activity.hideProgressAction();
                        break;
                        
                    default:
                        break;
                    
                }
            }
        }
    }
}
