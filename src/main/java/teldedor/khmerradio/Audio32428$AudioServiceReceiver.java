/*
 * Keeps the list screen in step with the audio service by reacting to the service's broadcasts.
 * Every broadcast is dropped unless activity.isPlayingThisPlaylist() holds, so events from a
 * service that is playing another playlist leave this screen untouched. State changes switch the
 * play/pause buttons, the blinking of the current time and the seek bar, and then redraw the list.
 * Position changes move the seek bar and the time text. Now-playing text and error messages reach
 * the track title through activity.setTrackTitle, which also stores them in activity.statusText.
 * The activity creates and registers the receiver in onStart and unregisters it in onStop; the
 * receiver keeps no state but that activity.
 */
package teldedor.khmerradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This internal class handles audio service broadcasts.
 */
public class Audio32428$AudioServiceReceiver extends BroadcastReceiver {

    /** The activity this receiver belongs to. */
    final Audio32428 activity;


    /**
     * Constructor.
     * 
     * @param audioActivity the audio activity to which this receiver instance
     *                      belongs.
     */
    public Audio32428$AudioServiceReceiver(Audio32428 audioActivity) {
        
        // The receiver reads and writes the activity's fields directly, so it must be given the
        // live activity instance.
        this.activity = audioActivity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action selects one branch below by comparing against constant strings, so an action
        // outside the five handled ones, or a null action, falls through and does nothing.
        String action = intent.getAction();

        /* Only broadcasts for this activity's playlist are handled. */
        if (activity.isPlayingThisPlaylist()) {
            if ("teldedor.khmerradio.broadcast.STATE_CHANGED".equals(action)) {
                /* Handle changes in state. */
                String playerState = intent.getStringExtra("teldedor.khmerradio.extra.STATE");
                // The default of 0 applies when the broadcast carries no player type extra.
                int playerType = intent.getIntExtra(
                        "teldedor.khmerradio.extra.PLAYER_TYPE",
                        0);
                
                // The STATE extra holds the name of a PlayerState constant, and valueOf maps it
                // back, so the text must match a constant name exactly.
                switch (PlayerState.valueOf(playerState)) {
    
                    // A track is about to start. The title is refreshed from the service, Pause is
                    // shown, blinking stops, and the bar and time are zeroed so the previous
                    // track's position is not left on screen.
                    case Preparing :
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlinking();
                        
                        // seekBar can be null here: onStop nulls it, and only updateSeekBar or
                        // resetSeekBar look it up again.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                
                    // resetSeekBar looks the bar up again when needed, so the zeroing works even
                    // after onStop cleared the field.
                    case Stopped :
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlinking();
                        
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so that placeholder stays visible after a stop. A null
                        // statusText also leaves the title as it is.
                        if ((activity.statusText != null)
                                && (!activity.statusText.equals(activity
                                        .getString(R.string.no_track)))) {
                            activity.setTrackTitle("");
                        }
    
                        break;
                        
                    case Playing :
                        // updateSeekBar rereads the duration and position from the service and
                        // schedules the periodic progress update while playback runs.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlinking();
                        break;
    
                    case Paused :
                        activity.updatePlayPauseButtons(false);
                        // The current time starts blinking through activity.progressController,
                        // and stays that way until a Preparing, Stopped or Playing state stops it.
                        activity.startTimeBlinking();
                        break;
    
                    default :
                        break;
                }
                
                /* Refresh the list so it reflects the new state. */
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                // Rows are redrawn after every state change, so anything a row draws from the
                // player state follows it. There is no adapter before updateListView first runs.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            }
            /* Handle position changes in the playlist. */
            else if ("teldedor.khmerradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is not looked up. The seek bar
                // and the time text both take the same SEEK_POSITION value, which defaults to 0.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "teldedor.khmerradio.extra.SEEK_POSITION", 0);
                    
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                }
            }
            /* Handle changes in track title. */
            else if ("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track placeholder. When the title currently
                // shows that placeholder, new text is shown even while the player is stopped.
                String trackLabel = intent.getStringExtra("teldedor.khmerradio.extra.NOW_PLAYING_TEXT");
                
                if ((trackLabel == null)
                        || (trackLabel.length() == 0)) {
                    trackLabel = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null)
                        && (activity.audioService.getState() == PlayerState.Stopped)
                        && (activity.statusText != null)
                        && (!activity.statusText.equals(activity
                                .getString(R.string.no_track)))) {
                    /* We never show new text while the player is stopped. */
                    trackLabel = "";
                }
                
                // setTrackTitle also stores the text in activity.statusText, which the Stopped
                // case above and onSaveInstanceState read.
                activity.setTrackTitle(trackLabel);
            }
            else if ("teldedor.khmerradio.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to do. */
            }
            else if ("teldedor.khmerradio.broadcast.ERROR".equals(action)) {
                /* Handle errors reported by the player service. */
                String errorMessage = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
