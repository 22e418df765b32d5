/*
 * A list screen that shows one bundled audio playlist, drives AudioService through intents and a
 * bound connection, and mirrors the player's state in its controls. onCreate builds the playlist
 * directly from resource arrays. When Playlist.isExpandable holds, it asks
 * Audio32428_PlaylistManager to load or expand the list instead, and the results come back through
 * Audio32428$PlaylistManagerReceiver. onStart binds the service and registers three broadcast
 * receivers. onStop saves an expandable playlist, unbinds the service, unregisters the receivers
 * and drops cached views. The package-private fields (playlist, audioService, seekBar, statusText,
 * the trackInfo fields) are shared state that the receivers and helper objects built with this
 * read and write. Shuffle and repeat modes are kept in the "teldedor.khmerradio.AudioActivity"
 * preferences and read back on each use, while the list scroll position goes to the activity's own
 * preferences.
 */
package teldedor.khmerradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio32428 extends SherlockListActivity implements View.OnClickListener {
    
    private static boolean debugEnabled = true;
    
    private View trackInfoView;
    
    private ImageView backgroundImage;
    
    /**
     * The track info lookup started by onPrepareDialog for dialog 3. onDestroy cancels it, and
     * removeTrackInfoLoaderTask clears it.
     */
    LoadingTask loadingTask;
    /**
     * onStop cancels this task with interruption and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    
    /**
     * This is a lazily found view. playTrack and onStop set it to null, so the next setTrackTitle
     * looks the view up again, and updateSeekBar then restores the title from the service.
     */
    private TextView trackTitleView;
    /**
     * stopTimeBlinking does nothing until setCurrentTimeText has found this view.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    
    /**
     * updatePlayPauseButtons shows exactly one of these two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * updateSeekBar looks this bar up again on each call and onStop nulls it, so every other user
     * checks it for null first.
     */
    SeekBar seekBar;
    
    /* This screen's index among the app's screens, resolved in onCreate(). */
    int screenId = -1;
    
    /**
     * Static, so all instances share it. It supplies the "list" action bar style in onCreate.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. A non-null field therefore means the receiver is
     * registered.
     */
    private Audio32428$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio32428$SetRingtoneReceiver setRingtoneReceiver;
    private Audio32428$AudioServiceReceiver audioServiceReceiver;
    
    /**
     * These flags gate the context menu entries and the setAsRingtone calls. shareMenuEnabled
     * decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * True when Playlist.isExpandable over the track types and files arrays holds. It is saved
     * with the instance state and decides whether onCreate, onRestart and onStop go through
     * Audio32428_PlaylistManager.
     */
    private boolean playlistIsExpandable;
    
    /** Media (audio/video) playlist. */
    Playlist playlist;
    
    CacheStore playlistLoadTask;
    boolean playlistRequested = false;

    /**
     * The display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The list's scroll state, taken in onSaveInstanceState and read back in
     * onRestoreInstanceState. onResume applies it once and clears it.
     */
    private Parcelable savedListState;
    
    /**
     * Created together with the activity, so posted tasks run on the thread that built the
     * activity. onPrepareDialog posts its error tasks through it.
     */
    private final Handler handler = new Handler();
    
    /* Variables used to persist the Track Info dialog and its contents. */
    AudioItem pendingTrackItem;
    /**
     * onPrepareDialog fills dialog 2 only while this is true. The flag is saved and restored with
     * the instance state.
     */
    boolean showingTrackInfo;
    /**
     * These strings are saved in onSaveInstanceState and restored in onCreate, so dialog 2 can be
     * filled again after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the track info ScrollView. It is saved only while the dialog is
     * showing, and prepareTrackInfoDialog resets it to 0.
     */
    int trackInfoScrollY;
    
    /* Local instance of the Audio service */
    AudioService audioService;
    
    /**
     * When this service is non-null, downloads, cancels, deletes and progress resets go to it
     * directly. Otherwise downloads and deletes are sent as AudioCacheService intents, and cancel
     * and progress reset are skipped.
     */
    AudioCacheService audioCacheService;
    boolean autoPlayEnabled;
    
    /**
     * Reassigned from PodcastPreferences.getPlayMode on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * bindRequested is set before each bindService call, so onStart and playTrack do not bind a
     * second time. onStop unbinds when either flag is set and clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Both connection objects receive this activity, so the connection code can reach the
     * activity.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection(
            this);
    
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(
            this);

    /* Local property used to play the track that is requested when we're
     * waiting for the playlist to be set. */
    boolean playlistSyncPending;
    
    /* Reused toast for status messages. */
    private Toast toast = null;
    
    /**
     * This menu item exists only after onCreateOptionsMenu, and only when needRefreshAction is
     * set. Until then showProgressAction records its request in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu for expandable playlists.
     * progressPending remembers a spinner requested before the menu existed. Both survive
     * recreation through the instance state.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    
    /* Offset of the first list row into the playlist. */
    private int listOffset = 0;
    
    /**
     * The last text passed to setTrackTitle, even when no title view was found. The receivers
     * compare it with the no-track placeholder, and onSaveInstanceState stores it.
     */
    String statusText;

    /**
     * updateSeekBar posts progressRunnable on the seek bar once a second while playback runs.
     * progressController drives ToggleVisibilityTask, which makes the current time blink while
     * playback is paused.
     */
    Runnable progressRunnable = new ProgressUpdater(this);
    ProgressTicker progressController = new ProgressTicker(
            new ToggleVisibilityTask(this));
    /**
     * Flipped by ToggleVisibilityTask on each tick: true when the next tick shows the current time.
     */
    boolean showTimeOnNextTick;
    


    /**
     * Utility that is used to create descriptive item text.
     */
    private String describeItem(AudioItem item) {
        
        // description stays empty for a null item, or for one with neither a title nor a uri. The
        // result is still passed through the listening_to format below.
        String description = "";
        
        if (item != null) {
            /* First, let's try to format a good title. */
            String title = item.getTitle();
            
            if ((title != null) && (title.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                
                // Each of these three parts counts only when it is non-null and non-empty.
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                
                boolean hasDate = false;
                if ((date != null) && (date.length() > 0)) {
                    hasDate = true;
                }
                
                String text = title;
                
                // The parentheses list artist, album and date in that order, joined by ", ". For
                // example, title "Song" with artist "A" and date "2001" but no album gives "Song
                // (A, 2001)", while a title alone gives "Song".
                if (hasArtist || hasAlbum || hasDate) {
                    text += " (";
                    
                    // The else-if chain picks the first part that is present to open the
                    // parentheses, so no leading ", " is ever written.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            text += ", " + date;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            text += ", " + date;
                        }
                    }
                    else if (hasDate) {
                        text += date;
                    }
                    
                    text += ")";
                }
                description = text;
                
                // When item.hasLink() holds, item.getUri() is appended after a space, the same
                // rule createShareIntent applies to the service's item.
                if (item.hasLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
            else {
                /* Just use the filename instead of the title. */
                String filename = item.getUri();
                // With no title, the uri is used only when it is non-empty. Otherwise description
                // stays empty.
                if ((filename != null) && (filename.length() > 0)) {
                    description = item.getUri();
                }
            }
        }
        
        // listening_to is a format string that takes description as its argument.
        String tts = getString(R.string.listening_to, description);
        
        return tts;
    }
    
    
    /**
     * Sets the selected track as a ringtone, notification or alarm sound.
     */
    private void setAsRingtone(int listItem, final int ringtoneType) {
        
        /* Make sure we have write access to external storage. */
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            
            /* Make sure we have a playlist. */
            if (playlist != null) {

                /* Get a copy of the selected item. */
                AudioItem item = null;
                // playlist.getItem is only called once playlist.isValidIndex accepts the index;
                // otherwise item stays null and the could-not-get-item toast is shown.
                if (playlist.isValidIndex(listItem)) {
                    item = playlist.getItem(listItem);
                }

                // Items for which item.getType().isLiveStream() is true are refused with a toast
                // that names the requested type.
                if (item != null) {
                    /* Check for live streams. */
                    if (item.getType().isLiveStream()) {
                        /* This is a live stream and can't be set. */
                        Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony())
                             && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Devices whose phone type is PHONE_TYPE_NONE can still take notification
                        // and alarm sounds. Only TYPE_RINGTONE is refused here.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        // The intent carries the item, the playlist's folder and the
                        // RingtoneManager type. The service reports back with a RINGTONE_SET or
                        // ERROR broadcast, which Audio32428$SetRingtoneReceiver receives.
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        
                        ringtoneIntent.putExtra(
                                "teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM", item);
                        
                        ringtoneIntent.putExtra(
                                "teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER", 
                                playlist.getFolder()
                                );
                        
                        ringtoneIntent.putExtra(
                                "teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    // Reached when playlist.isValidIndex rejects the index or getItem returned
                    // null.
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than
            // ringtone, notification or alarm.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Loads the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The file
        // name must be the same one that expandPlaylist and savePlaylist use.
        Intent loadIntent = new Intent(
                "teldedor.khmerradio.Audio32428.PlaylistManager.action.LOAD", 
                null,
                this, Audio32428_PlaylistManager.class);
        
        loadIntent.putExtra(
                "teldedor.khmerradio.PlaylistManager.extra.FILENAME", 
                "Audio32428_playlist.json");

        // onCreate passes 0 when it restores a track info state and DAY_IN_MILLIS otherwise;
        // onRestart passes DAY_IN_MILLIS.
        loadIntent.putExtra(
                "teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }
    
    
    /**
     * @param listView the {@link ListView} to update or null.
     */
    void updateListView(ListView listView) {
        // A null listView skips everything, including the pending playback below.
        if (listView != null) {
            /* Create the adapter on first use, otherwise just update the
             * data in the existing one.
             */
            if (getListAdapter() == null) {
                /* Simple adapter with download status. */
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, 
                        playlist,
                        R.layout.audio_list_row_audio32428);
                
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // getPreferences is the activity's own preferences file, separate from the
            // "AudioActivity" file that holds the modes. savePlaylistPosition writes these keys.
            SharedPreferences savedPlaylistPosition = getPreferences(MODE_PRIVATE);
            
            if (savedPlaylistPosition != null) {
                // With nothing saved, both default to 0 and the list opens at its top.
                int listIndex = savedPlaylistPosition.getInt("listIndex", 0);
                int listTop = savedPlaylistPosition.getInt("listTop", 0);
                
                /* Move list to the saved offset. */
                getListView().setSelectionFromTop(listIndex, listTop);

            }
            
            /* If the user requested playback before the playlist was
             * ready, perform it now that we have a playlist.
             */
            if ((playlistSyncPending) && (playlist != null)
                && (audioService != null)) {
                
                // isCurrentPlaylist is the same test isPlayingThisPlaylist makes on the service's
                // playlist.
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                
                // Plays from position 0 when audioService.isStopped() holds, or when isPaused()
                // holds and the service is not on this playlist.
                if ((audioService.isStopped())
                     || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    // Playback starts at row 0, and playTrack also makes 0 the playlist's current
                    // index.
                    playTrack(0);
                }
                
                // The flag is cleared even when neither condition allowed playback, so a request
                // is acted on at most once.
                playlistSyncPending = false;
            }
        }
    }
    
    
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (indicator != null) {
            // SEQUENTIAL and any other order show the "off" icon; only SHUFFLE shows "on".
            switch (playOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                    
                case SHUFFLE:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                
            }
        }
    }
    
    
    /**
     * The order is set on the local list and on the service's list, and each distinct list is
     * shuffled once. The indicator is then updated, the choice saved and the toast shown.
     */
    private void setShuffleMode(PlayOrder playOrder, String toastText) {

        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            
            if (playOrder == PlayOrder.SHUFFLE) {
                // playlist.shuffle() runs only when switching to SHUFFLE, never for SEQUENTIAL.
                playlist.shuffle();
            }
        }
        
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.setPlayOrder(playOrder);
            
            if (playOrder == PlayOrder.SHUFFLE) {
                // shuffle() is skipped on the service's playlist when
                // activePlaylist.isIdenticalTo(playlist) holds,
                // leaving only the call made on the local playlist above. With no local playlist
                // it always runs.
                boolean separateList = true;

                if (playlist != null) {
                    separateList = !activePlaylist.isIdenticalTo(playlist);
                }
                if (separateList) {
                    activePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(playOrder);
        
        // The order is stored as its enum name under PLAYLIST_MODE, which getPlaylistMode reads
        // back with PlayOrder.valueOf.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "teldedor.khmerradio.AudioActivity",
                Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(
                        "PLAYLIST_MODE",
                        playOrder.name());
                
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new value.
                preferencesEditor.commit();
            }
        }

        // The menu items pass null and so show no toast; the indicator taps pass text.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (indicator != null) {
            // OFF, ONE_TRACK and ALL_TRACKS each have an icon, and anything else falls back to the
            // "off" icon.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                        break;
                        
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    
    /**
     * Refreshes both the shuffle and the repeat indicator.
     */
    void updateModeIndicators() {
        // Both modes are read from preferences, not from the playlist.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    
    /**
     * Unlike setShuffleMode, the service is given the mode through its own setter and nothing is
     * reordered.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences preferences = getSharedPreferences(
                "teldedor.khmerradio.AudioActivity",
                Context.MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                // Stored as the enum name under REPEAT_MODE, which getRepeatMode reads back.
                preferencesEditor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                
                preferencesEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    
    /**
     * Shows a toast on screen.
     * 
     * @param text the toast text to be displayed
     */
    private void showToast(String text) {
        // One Toast is reused, so quick taps replace the shown text instead of queuing more
        // toasts. Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                // The toast is created once with empty text; its text is set on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    
    /**
     * Updates the Play/Pause buttons display.
     * 
     * @param playing true if the media is playing for this playlist.
     */
    void updatePlayPauseButtons(boolean playing) {
        
        // "Playing" counts only for this screen's list. For example, when the service is playing
        // another playlist, playing=true still shows Play.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        
        // These are lazy lookups, so the call also works before onCreate has cached the buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Returns true if the cache service holds a local copy of the given track.
     */
    boolean isTrackCached(String uri) {
        // A null service or a null or empty uri yields false before new
        // File(audioCacheService.getPath(uri)) touches the file system.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }
    
    
    /**
     * Plays the track referenced by the supplied list position.
     * 
     * @param position
     */
    void playTrack(int position) {

        // The index is set before the list is handed to the service, so the service receives it
        // already pointing at the chosen item.
        if (playlist != null) {
            playlist.setCurrentIndex(position); // mark current item
        }
        
        // The item is read through the adapter, so updateListView must already have set one.
        AudioItem currentItem = (AudioItem) getListAdapter().getItem(position);
        
        // Without a service, only the local current index changes and nothing plays.
        if ((currentItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);        // use current playlist
            audioService.setPlayerType(0);
            audioService.setAutoAdvance(true);

            /* Start the service asynchronously. */
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            
            // TRACK_INDEX tells the service which row to play.
            intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
                    position);
            // The service is started as well as bound, so starting playback does not depend on the
            // binding.
            startService(intent);
            
            /* Clear out the track title and make sure we're bound to the
             * service.
             */
            trackTitleView = null;

            // The bind uses the same play intent. bindRequested keeps onStart from binding again
            // before the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                /* Already bound, so update the seek bar directly. */
                updateSeekBar();
            }
        }
    }
    
    
    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when it is still in the list.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist yet,
        // the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.prepare();
                
                // When the service holds another list and servicePlaylist.matches(newPlaylist)
                // fails,
                // the method returns early and the service keeps its own playlist unchanged.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    
                    // For example, when the service's list is at index 3 and still holds the
                    // service's current item, index 3 is carried over. Otherwise the item is
                    // looked up by reference and then by uri.
                    int listItem = servicePlaylist.getCurrentIndex();
                    
                    // The new list is searched when the service's index is -1 or no longer points
                    // at audioService.getCurrentItem().
                    if ((listItem == -1)
                            || (!AudioItem.isSameItem(servicePlaylist.getItem(listItem),
                                    audioService.getCurrentItem()))) {
                        /* Look the service's current item up in the new list. */
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            /* Find it by reference. */
                            listItem = newPlaylist.indexOf(serviceItem);
                            
                            /* Find it by matching the Uri. */
                            if (listItem == -1) {
                                // A uri match finds the item when the new list holds a different
                                // object for the same track.
                                listItem = newPlaylist.indexOfUri(serviceItem.getUri());
                            }
                        }
                        else {
                            listItem = -1;
                        }
                    }
                    
                    // An index of -1, or one that newPlaylist.isValidIndex rejects, leaves the new
                    // playlist's selection as it was.
                    if (newPlaylist.isValidIndex(listItem)) {
                        newPlaylist.setCurrentIndex(listItem);
                    }
                }
                
                // audioService.getState() is the PlayerState value the receivers compare against
                // Stopped and Paused.
                newPlaylist.setPlayerState(audioService.getState());
            }
            
            // Reached unless the early return above fired. The service gets the new list with the
            // player type reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(0);
        }
    }


    /**
     * Lazy lookup like setCurrentTimeText; text is dropped when the view is missing.
     */
    private void setTotalTimeText(String timeText) {

        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }
    
    
    /**
     * Maps the three RingtoneManager types to the labels used in the setAsRingtone toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                text = getString(R.string.alarm_sound);
                break;
                
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            
        }
        
        return text;
    }
    

    /**
     * The view is found lazily and then kept; stopTimeBlinking checks the same field.
     */
    void setCurrentTimeText(String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    
    
    /**
     * Stops the blinking of the current time and leaves it shown.
     */
    void stopTimeBlinking() {
        // The view is made visible after stopping, so the time ends up shown whatever the last
        // blink step left.
        if ((progressController != null) && (timeCurrentView != null)) {
            progressController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Blinks the current time while playback is paused.
     */
    void startTimeBlinking() {
        if (progressController != null) {
            progressController.start();
        }
    }
    
    
    /**
     * Moves the seek bar and the current time back to the start.
     */
    void resetSeekBar() {
        // Unlike updateSeekBar, this does not enable or disable the bar or change its max.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * statusText is updated even when the title view is missing, so the text can still be saved
     * and compared.
     */
    final void setTrackTitle(String title) {
        /* Keep the status text so it can be saved and compared later. */
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    final void expandPlaylist() {
        /* Ask the playlist manager to expand this playlist. */
        Intent scanIntent = new Intent("teldedor.khmerradio.Audio32428.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), 
                Audio32428_PlaylistManager.class);

        // The list is built with the same id and owner as the one onCreate builds, and with the
        // modes from preferences. No tracks are set here; the resource ids below go to the
        // manager.
        Playlist scanPlaylist = new PlaylistBuilder(this)
                .setId("Audio32428/playlist_292526_215647_32428")
                .setLoadMode(LoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
                .build();

        if (scanPlaylist != null) {
            
            // The manager works on the static current playlist, so it has to be set before the
            // service starts. The receiver later reads the result from the same place.
            Audio32428_PlaylistManager.setCurrentPlaylist(scanPlaylist);
            
            // Resource ids, not the arrays themselves, are sent, so the manager reads the arrays
            // itself.
            scanIntent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio32428_track_files);
            
            scanIntent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio32428_track_titles);

            scanIntent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio32428_track_descriptions);

            scanIntent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio32428_track_types);

            scanIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
                    "Audio32428_playlist.json");
            // The manager is asked to save the expanded list itself, which is why the receiver's
            // EXPANDED branch does not call savePlaylist.
            scanIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(scanIntent);

            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            showProgressAction();
        }
        else {
            // When build() returns null, the existing playlist is shown again instead.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            
            updateListView(getListView());
        }
    }
    
    
    /**
     * The stored name wins, and a missing key gives OFF. RepeatMode.valueOf throws for a stored
     * name that matches no constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        
        SharedPreferences sharedPreferences = getSharedPreferences(
                "teldedor.khmerradio.AudioActivity",
                Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            
            repeatMode = RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        // This fallback runs only while repeatMode is still null, which happens when
        // getSharedPreferences returned null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    
    /**
     * Works like getRepeatMode: the stored PLAYLIST_MODE wins, and SEQUENTIAL is the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        
        SharedPreferences sharedPreferences = getSharedPreferences(
                "teldedor.khmerradio.AudioActivity",
                Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            
            playOrder = PlayOrder.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name()));

        }
        
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playOrder;
    }
    
    
    /**
     * Saves the first visible row and its pixel offset. For example, row 5 scrolled 20 px up saves
     * listIndex 5 and listTop -20, and updateListView's setSelectionFromTop(5, -20) restores the
     * same view.
     */
    private void savePlaylistPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        /* This is the offset used by first visible item. */
        View firstChild = getListView().getChildAt(0);
        // An empty list has no first child, so the offset becomes 0.
        int listTop = firstChild == null ? 0 : firstChild.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt("listIndex", listIndex);
                prefsEdit.putInt("listTop", listTop);

                if (playlist != null) {
                    // The player state and current index are stored with the scroll position when
                    // a playlist exists.
                    prefsEdit.putString("playerState", playlist.getPlayerState().name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEdit.commit();
            }
        }
    }

    

    /**
     * Only the playlist is compared, not the playback state, so a stopped or paused service still
     * counts when it holds this list.
     */
    final boolean isPlayingThisPlaylist() {
        boolean playing = (audioService != null) && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
        
        return playing;
    }

    
    /**
     * The default is true, and only PHONE_TYPE_NONE counts as no telephony, so a missing
     * TelephonyManager still allows ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        
        TelephonyManager manager = 
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        /* Ringtones aren't currently supported for WiFi-only devices. */
        
        if ((manager != null)
            && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = false;
        }

        return hasTelephony;
    }
    
    
    /**
     * Text comes from, in order: the service's now-playing text plus item.getUri() when
     * getCurrentItem().hasLink() holds;
     * the local current item through describeItem; the title ActionBarHelper gives for screenId.
     */
    private Intent createShareIntent() {
        
        String text = "";
        
        // The service's data is used only once it reports isStarted(); before that the local
        // playlist is used.
        if ((audioService != null)
             && (audioService.isStarted())) {
            /* Use the now playing text only when it is non-empty and
             * not the "no track" placeholder.
             */
            String nowPlayingText = audioService.getNowPlayingText();
            
            // The no-track placeholder is left out, so a started service with no track contributes
            // at most its link.
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                text = getString(R.string.listening_to, nowPlayingText);
            }
            
            /* Append the URL to the intent text if it is valid. */
            AudioItem item = audioService.getCurrentItem();
            
            if ((item != null) && (item.hasLink())) {

                if (text.length() > 0) {
                    text += " ";
                }
                
                text += item.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // When the service is not started, the local current item is described, but only when
            // there is a current index.
            text = describeItem(playlist.getCurrentItem());
        }
        
        // The show title fills in when no text was found. For a started service with placeholder
        // text and no link, text is still empty here.
        if (text.length() == 0) {
            /* Just assign the show name instead of full description. */
            text = getString(
                 R.string.listening_to, 
                 ActionBarHelper.getTitle(this, screenId));
        }
        
        // A plain-text ACTION_SEND intent, which the share action provider and the share menu item
        // both use.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }
    
    
    private void showProgressAction() {
        /* The refresh menu item isn't instantiated until onCreateOptionsMenu() is called
         * so we need to also save a pending progress flag.
         */
        if (refreshMenuItem != null) {
            
            // The item's action view is replaced by the indeterminate progress layout;
            // hideProgressAction removes it again.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // The request is stored until onCreateOptionsMenu provides the item, and it also
            // survives recreation through the instance state.
            progressPending = true;
        }
    }
    
    
    /**
     * Clears progressPending too, so a menu created later does not start a spinner that was
     * already dismissed.
     */
    final void hideProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    

    final void updateSeekBar() {

        // The bar is looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled when there is no service or the service holds another list, and
            // nothing else about it changes.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                
                // When isStarted() is false the bar is zeroed, but its max and the time labels keep
                // their previous values.
                if (audioService.isStarted()) {
                    // The max is the service's duration, so positions from getPosition and from
                    // POSITION_CHANGED broadcasts share its scale.
                    seekBar.setMax(audioService.getDuration());

                    /* If we don't have a locally cached copy of the track title,
                     * restore it from the service.
                     */
                    if (trackTitleView == null) {
                        // A null trackTitleView means the title was dropped by playTrack or
                        // onStop, so it is taken from the service again.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // A position of -1 from getPosition() shows "0:00"; any other value goes
                    // through TimeFormat.formatTime.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.formatTime(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    
                    /* Only need to update the display if we're playing. */
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // The update is posted on the seek bar, so it runs on the UI thread after
                        // 1000 ms. A paused or stopped player schedules nothing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // A new listener is set on each call; it replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                
                // The buttons follow the service's isPlaying(), further limited to this playlist
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    
    final void savePlaylist() {
        /* Start service to save the playlist. */
        Intent intent = new Intent("teldedor.khmerradio.Audio32428.PlaylistManager.action.SAVE",
                null,
                this, 
                Audio32428_PlaylistManager.class);
        
        intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
                "Audio32428_playlist.json");
        
        // The manager saves its static current playlist, so the static is pointed at this list
        // before the service starts.
        Audio32428_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    
    /**
     * This callback that receives the result of any activities that this
     * one initiated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * {@inheritDoc}
     *
    */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            
            int viewId = view.getId();
            
            // Play hands the latest local list to the service, then asks it to play the current
            // index, or 0 when there is no playlist. Nothing happens while the service is null.
            if (viewId == R.id.play) {
                /* Create an intent to start the playback service. */
                if (audioService != null) {
                    /* Make sure the latest playlist is cued up. */
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(0);
                    
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    
                    intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    
                    intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    // The event is tracked only when a play intent was actually sent.
                    Analytics.trackEvent("Audio", "Play", "Audio32428");
                }
            }
            else if (viewId == R.id.pause) {
                
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this list, the service moves to the previous track.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
            } 
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    // The same as the previous button, but the local move passes
                    // TrackAdvance.MANUAL.
                    playlist.next(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
            }
            
            else if (viewId == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as on, so a tap always switches between
                // SEQUENTIAL and SHUFFLE.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                String toastText;

                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF :
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, toastText);
                        break;
                        
                    case ONE_TRACK :
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
                        break;
                        
                    case ALL_TRACKS :
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, toastText);
                        break;
                        
                    default :
                        break;
                }
            }
        }
    }
    
    
    /**
     * {@inheritDoc}
     *
    */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        
        // An item id of -1 goes to the superclass. Otherwise the id is the list row that
        // onCreateContextMenu stored, and listOffset turns it into a playlist index; with
        // listOffset 0, row 4 maps to index 4.
        if (item.getItemId() != -1) {
            /* Get the position of the item. */
            int listItem = item.getItemId() + listOffset;
            
            // The group id selects the action. Groups 1 to 4 are checked against the same flags
            // that onCreateContextMenu used, because the flags are tested again here.
            switch (item.getGroupId()) {
                
                case 1 : // ringtone
                    if (ringtoneEnabled) {
                        setAsRingtone(listItem, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
    
                case 2 : // notification
                    if (notificationSoundEnabled) {
                        setAsRingtone(listItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
    
                case 3 : // alarm
                    if (alarmSoundEnabled) {
                        setAsRingtone(listItem, RingtoneManager.TYPE_ALARM);
                    }
                    break;
    
                case 4 : // share
                    if (shareEnabled) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listItem);
                            
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                
                                // When the description is empty, the show title takes its place.
                                if (text.length() == 0) {
                                     /* Just assign the show name instead of full description. */
                                     text = getString(
                                          R.string.listening_to, 
                                          ActionBarHelper.getTitle(this, screenId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                    
                case 6 : // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItem);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingTrackItem to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                    
                case 11 : // auto-play, download if needed
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItem);

                        // Acts only when isDownloadable() holds and getType().isLiveStream() is
                        // false. With a bound cache service it calls the service directly,
                        // otherwise it sends a DOWNLOAD intent with FROM_URI and AUTOPLAY true.
                        if ((audioItem != null) && (audioItem.isDownloadable())
                                && (!audioItem.getType().isLiveStream())) {
                            
                            if (audioCacheService != null) {
                                // The third argument is true here and false in the download-only
                                // case below, matching the AUTOPLAY extra that the intent path
                                // sends.
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "teldedor.khmerradio.extra.FROM_URI", 
                                        audioItem.getUri());
                                intent.putExtra(
                                        "teldedor.khmerradio.extra.AUTOPLAY", 
                                        true);
                                
                                startService(intent);
                            }

                            Analytics.trackEvent("Audio", "Play", "Audio32428");
                        }
                    }
                    break;
                    
                case 12 : // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItem);

                        if ((audioItem != null) && (audioItem.isDownloadable())
                                && (!audioItem.getType().isLiveStream())) {
                            
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "teldedor.khmerradio.AudioCache.action.DOWNLOAD",
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                
                                intent.putExtra(
                                        "teldedor.khmerradio.extra.FROM_URI", 
                                        audioItem.getUri());
                                
                                intent.putExtra(
                                        "teldedor.khmerradio.extra.AUTOPLAY", 
                                        false);
                                
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                case 13 : // cancel download
                    // Cancelling needs a bound cache service; without one the menu choice does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(listItem);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    
                    break;
                    
                case 14 :
                    // Groups 14 and 15 both start playback of the row and track it the same way.
                    playTrack(listItem);
                    Analytics.trackEvent("Audio", "Play", "Audio32428");
                    break;
                    
                case 15 : // play
                    playTrack(listItem);
                    Analytics.trackEvent("Audio", "Play", "Audio32428");
                    
                    break;
                    
                case 16 : // pause current track
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        
                        // Acts only when this playlist is the service's and
                        // playlist.isCurrent(listItem) holds. setPlayerType(0) and
                        // setAutoAdvance(true) are set before the pause intent, as in playTrack.
                        if (isCurrentPlaylist && playlist.isCurrent(listItem)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoAdvance(true);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            
                            startService(intent);
                        }
                    }
                    break;
                    
                    
                case 17 : // stop current track
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        
                        if (isCurrentPlaylist && playlist.isCurrent(listItem)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoAdvance(true);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            
                            startService(intent);
                        }
                    }
                    break;
                    
                    
                case 18 :
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean listChanged = false;
                        
                        // When this row is the service's current track, it is rewound to 0.
                        // Separately, a bound cache service resets the row's stored progress. The
                        // rows are redrawn when either of these happened.
                        if (isCurrentPlaylist && playlist.isCurrent(listItem)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoAdvance(true);
                            
                            audioService.seekTo(0);
                            
                            listChanged = true;
                        }
                        
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listItem), 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
    
                case 19 : // delete from storage
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItem);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent(
                                        "teldedor.khmerradio.AudioCache.action.DELETE", 
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "teldedor.khmerradio.extra.FROM_URI", 
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
    
                default :
                    // Unknown groups go to the superclass, which decides the return value.
                    handled = super.onContextItemSelected(item);
                    break;
                    
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must come first, because every findViewById below depends on it.
        setContentView(R.layout.audio_list);
        
        // The stub is replaced by the music_controls layout. With setInflatedId(NO_ID), the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            /* Set attributes for the inflated layout. */
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            
            /* Now actually inflate the controls. */
            View inflatedStub = stub.inflate();
            
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                /* Make the track title light. */
                TextView titleView = (TextView) inflatedStub
                        .findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // When ColorParser.parse throws IllegalArgumentException, the title keeps
                        // its layout color.
                        int textColor = ColorParser.parse("#bebebe");
                        titleView.setTextColor(textColor);
                    }
                    catch (IllegalArgumentException exception) {
                    }
                }
            }
        }
        
        // Play, pause, previous, next and both indicator boxes all route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        Analytics.init(this);
        
        /* Look up this screen's index. */
        if (screenId == -1) {
            // Resolved only while still -1, so an id already set is kept.
            screenId = ActionBarHelper.getScreenId(this);
        }
        
        // The action bar uses the screenId resolved above for its title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
            ActionBarHelper.showTitle(this, actionBar, screenId);
        }
        
        ListView listView = getListView();

        // The list's long presses open the menu that onCreateContextMenu builds.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(), 
                    R.drawable.audio32428_background_image);
        }

        // True when a track info lookup was pending or the dialog was showing. It makes an
        // expandable playlist load without an age limit.
        boolean restoringTrackInfo = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            pendingTrackItem = 
                 savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view is filled right away, before the service reports anything.
                setTrackTitle(statusText);
            }
            
            /* This is needed for progress updates so we don't lose track
             * of when we've asked to start an indeterminate progress
             * action bar button.
             */
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These flags carry the refresh action state across recreation, so a spinner that was
            // requested reappears once the menu exists.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // A playback request is not carried over to a new instance.
        playlistSyncPending = false;
        
        // When Audio32428_PlaylistManager.isLoading(this) holds, no load is started here.
        // Otherwise an expandable playlist is loaded through the manager, and any other is built in
        // place from the arrays.
        if (!Audio32428_PlaylistManager.isLoading(this)) {
            // The check is repeated on every fresh load, so the saved flag is replaced whenever no
            // load is in progress.
            playlistIsExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio32428_track_types, 
                    R.array.Audio32428_track_files);
            
            if (playlistIsExpandable) {
                /* This is a partial playlist. */
                needRefreshAction = true;
                
                if (showingTrackInfo || restoringTrackInfo) {
                    /* Restoring a previous state: accept any cached playlist. */
                    loadPlaylist(0);
                }
                else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
            else {
                // A list that cannot be expanded is built in place from the four arrays, with the
                // modes from preferences, and shown at once.
                playlist = new PlaylistBuilder(this)
                        .setId("Audio32428/playlist_292526_215647_32428")
                        .setTracks(this,
                        R.array.Audio32428_track_files,
                        R.array.Audio32428_track_titles,
                        R.array.Audio32428_track_descriptions,
                        R.array.Audio32428_track_types)
                                .setLoadMode(LoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
                                .build();
                
                updateListView(listView);
                updateModeIndicators();
            }
        }
        else {
            // The manager is already loading, so the playlist arrives later through the receiver.
            // Without saved state the flags are worked out here; with saved state they keep the
            // bundle's values.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this, 
                        R.array.Audio32428_track_types, 
                        R.array.Audio32428_track_files);
                
                needRefreshAction = playlistIsExpandable;
            }
            
            // Shows the spinner again when Audio32428_PlaylistManager.isExpanding(this) holds.
            if (Audio32428_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate(this);
        AppUpdater.check(this);

        /* Remember the display rotation at creation. */
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            // The rotation is read from the default display through WindowManager.
            displayRotation = display.getRotation();
        }
    }
    
    
    /**
     * {@inheritDoc}
     *
    */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The cast assumes the menu was opened on an adapter row, as registerForContextMenu on the
        // list provides.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Worked as in onContextItemSelected: with listOffset 0, row position and playlist index
        // are the same.
        int listItem = info.position + listOffset;
        
        // No entries at all when there is no playlist or playlist.isValidIndex rejects the index.
        if ((playlist != null) && (playlist.isValidIndex(listItem))) {

            AudioItem audioItem = playlist.getItem(listItem);
            
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                
                // The item id stores the row position, which onContextItemSelected turns back into
                // a playlist index.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is left out on devices without telephony; setAsRingtone checks
            // this again.
            if (ringtoneEnabled
                    && (hasTelephony())) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    
    /**
     * Creates the track info and progress dialogs.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Id 0 comes from DialogFactory, id 2 is the track info dialog and id 3 is the progress
        // dialog shown during a lookup; other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 0 :
                dialog = DialogFactory.create(this);
                break;

            case 2 :
                // The inflated view is kept, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new ResetFlagOnClick(this))
                        .setOnCancelListener(
                                new ResetFlagOnCancel(this))
                        .create();

                break;

            case 3 : {
                // The dialog's cancel listener is a CancelTrackLoadListener built on this
                // activity.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new CancelTrackLoadListener(
                                this));

                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    

    /**
     * {@inheritDoc}
     *
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
                
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so its text is whatever
                    // createShareIntent finds at that moment.
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            /* Remove the item. */
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addMenuItems(inflater, menu);

        // Only expandable playlists keep the refresh item. Any spinner that was requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            /* Show the progress animation if needed. */
            if (progressPending) {
                showProgressAction();
            }
        }
        else {
            /* The current playlist can't be refreshed so we won't show the button. */
            refreshMenuItem = null;
            // The item field is cleared as well as removed from the menu, so showProgressAction
            // falls back to progressPending.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        
        super.onDestroy();
        
        // cancel(true) may interrupt the running lookup; the field is then cleared.
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        // The pending track item is also dropped here.
        pendingTrackItem = null;
        
        /* Release the strong references. */
        this.audioService = null;
        
        // Both drawables are cleared so the background image is no longer held by a destroyed
        // screen.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int listItem = position + listOffset;
        
        // A negative index is ignored; every other row starts playback through playTrack.
        if (listItem >= 0) {
            playTrack(listItem);
            Analytics.trackEvent("Audio", "Play", "Audio32428");
        }
        super.onListItemClick(l, v, position, id);
    }
    
    
    /**
     * {@inheritDoc}
     *
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
                
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    
                    startService(intent);
                }
                break;
                
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListView returns the
                // list there once the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio32428");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            case R.id.share:
                startActivity(createShareIntent());
                break;
                
            // These return false after acting, so ActionBarHelper and the superclass still see the
            // item.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
                
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise they are passed on as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
                
            case R.id.goto_current_track:
                if (playlist != null) {
                    if ((audioService != null)) {
                        // The bundled list cues its first track, so the current index alone does
                        // not tell that the service has played it.
                        if ((isPlayingThisPlaylist())
                                && (AudioItem.isSameItem(playlist.getCurrentItem(),
                                        audioService.getCurrentItem()))) {
                            // Jumps to the current track and skips the toast below.
                            getListView().setSelection(playlist.getCurrentIndex());
                            break;
                        }
                    }
                }
                
                // The toast is shown whenever the current track cannot be shown in the list.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default :
                handled = false;
                break;
        }
        
        // ActionBarHelper.handleMenuItem and the superclass are consulted only for items not
        // handled above.
        return handled || (ActionBarHelper.handleMenuItem(this, item)) || 
                       (super.onOptionsItemSelected(item));
    }
    
    
    /**
     * Saves current player state.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        
        super.onPause();
        
        // The scroll position is saved on every pause, so updateListView can restore it later.
        savePlaylistPosition();
        
        // Cleared here after onRetainNonConfigurationInstance set it.
        retainingInstance = false;
    }
    
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is marked as showing and its view was inflated
            // in onCreateDialog.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView textView;

            /* Assign the track's title. */
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title is replaced with the track_has_no_title text.
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            /* Use this view to show hide some elements. */
            View view;

            /* Assign or hide the track artist. */
            view = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each field moves its heading, divider line and text together: all three are shown
            // when the value is non-empty and all are hidden when it is empty.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Assign or hide the track album. */
            view = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Assign or hide the track year. */
            view = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Assign or hide the Shoutcast stream info. */
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            View streamDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null)
                    && (trackInfoShoutcast.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (streamDivider != null) {
                    streamDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (streamDivider != null) {
                    streamDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Assign or hide the track description. */
            view = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    /* Scroll the view back to its previous position once
                     * the dialog's views are ready.
                     */
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted, so it runs after the dialog has laid out its views
                        // and the saved offset can apply.
                        scrollView.post(new ScrollToPositionTask(this, scrollView));
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem: live streams go to ItemTask, assets
            // to MetadataTask and everything else to RemoteInfoTask, each reporting to its
            // listener.
            AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                /* Branch off based on the media type. */
                if (trackItem.getType().isLiveStream()) {
                    /* Stream items are queried for their stream info. */
                    pendingTrackItem = trackItem;

                    // A live stream's uri is passed to ItemTask, whose result goes to a
                    // TrackInfoListener for the item.
                    TrackInfoListener infoListener = 
                            new TrackInfoListener(this, trackItem);

                    loadingTask = new ItemTask(
                            infoListener);
                    
                    ((ItemTask) loadingTask).execute(new String[] {trackItem.getUri() });
                }
                else {
                    pendingTrackItem = trackItem;
                    
                    /* Otherwise read the track's own metadata. */
                    MetadataListener metadataListener = 
                        new MetadataListener(this, trackItem);
                    
                    // Assets are opened through the AssetManager, and a non-empty folder is put
                    // before the name; for example, folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        /* This is a local asset. */
                        loadingTask = new MetadataTask(metadataListener);
                        
                        try {
                            String audioFile = trackItem.getUri();
                            
                            /* If a folder is provided, we prepend it to the filename. */
                            String folderName = playlist.getFolder();
                            if ((folderName != null)
                                    && (!("".equals(folderName)))) {
                                audioFile = folderName + '/' + audioFile;
                            }
                            
                            ((MetadataTask) loadingTask).execute(
                                    getAssets().openFd(audioFile));
                        }
                        catch (IOException exception) {
                            // When openFd fails, the task and the pending item are dropped and the
                            // error task is posted instead of being run from inside dialog
                            // preparation.
                            exception.printStackTrace();
                            
                            loadingTask = null;
                            
                            pendingTrackItem = null;
                            
                            if (handler != null) {
                                handler.post(new ShowErrorInfoTask(this,
                                        trackItem));
                            }
                        }
                    }
                    else {
                        /* All other media is read remotely. */
                        loadingTask = new RemoteInfoTask(metadataListener);
                        ((RemoteInfoTask) loadingTask)
                                .execute(new String[] {
                                    trackItem.getUri()
                                });
                    }
                }
            }
            else {
                // With no item to look up, an error toast task is posted and the case is logged.
                if (handler != null) {
                    handler.post(new ShowTrackErrorToast(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0) {
            // Dialog 0 is prepared by the same factory that created it.
            DialogFactory.prepare(dialog);
        }
    }
    
    
    /**
     * {@inheritDoc}
     *
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Check the current shuffle and repeat modes in their submenus. */
        
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The submenus check the item that matches the stored order; anything other than
        // SEQUENTIAL checks "on".
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            
            if (shuffleSubMenu != null) {
                int shuffleModeMenuId = 0;
                
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    shuffleModeMenuId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeMenuId = R.id.shuffle_mode_on;
                }
                
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleModeMenuId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            
            if (repeatSubMenu != null) {
                int repeatModeMenuId = 0;
                // Each stored repeat mode checks its own item, and anything else checks "off".
                RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode) {
                    case OFF :
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK :
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS :
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                        
                    default :
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem repeatItem = repeatSubMenu.findItem(repeatModeMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads or re-expands an expandable playlist on restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are refreshed on restart; a playlist built from the arrays is
        // kept as it is.
        if (playlistIsExpandable) {
            LifecycleTracker.onRestart();
            
            /* Query the status of the existing playlist. */
            PlaylistStatus status = Audio32428_PlaylistManager.getStatus(this);
            
            // EXPANDED runs the expand again, while SAVED reloads the saved copy up to a day old.
            // Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                /* Load the saved playlist, accepting it if it is at most
                 * a day old.
                 */
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The list state is only stored here; onResume applies it once the list view is in place.
        savedListState = savedInstanceState.getParcelable("listState");
    }


    @Override
    protected void onResume() {
        super.onResume();
        
        /* Restore the saved list state. */
        if (savedListState != null) {
            // The state is applied once and then cleared, so later resumes do not move the list.
            getListView().onRestoreInstanceState(savedListState);
            
            savedListState = null;
        }
        
        LifecycleTracker.onResume(this);
    }
    

    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // This marks a configuration change, which the next onPause clears again.
        retainingInstance = true;
        
        return super.onRetainNonConfigurationInstance();
    }
    

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list state is also kept in the field, not only written to the bundle.
        savedListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", savedListState);
        
        // A pending lookup is saved, so onCreate can restore it and load the playlist without an
        // age limit.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the bundle has no
        // TrackInfoScrollY and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        
        // These flags go back into onCreate and recreate the refresh and spinner state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", 
                playlistIsExpandable);
        savedInstanceState.putString("StatusText", 
                      statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();
        
        LifecycleTracker.onStart(this);

        // The title is refreshed on every start with the screenId that onCreate resolved.
        ActionBarHelper.updateTitle(getSupportActionBar(), screenId);

        playerType = PodcastPreferences.getPlayMode(this);
        
        // Binds only when not bound and no bind is pending. The START intent with player type 0
        // creates the service if needed.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            
            Intent intent = new Intent("teldedor.khmerradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered once per start, with CATEGORY_DEFAULT added to its filter.
        if (audioServiceReceiver == null) {

            /* Instruct the engine to call us back when the state changes. */
            IntentFilter intentFilter = new IntentFilter(
                    "teldedor.khmerradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio32428$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "teldedor.khmerradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.khmerradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio32428$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.khmerradio.Audio32428.PlaylistManager.broadcast.ERROR");
    
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            playlistManagerReceiver = new Audio32428$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // The seek bar, time and buttons are brought up to date with whatever the service was
        // doing while the screen was stopped.
        updateSeekBar();
        
        Analytics.trackScreen(this, "Audio");
    }
    
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Expandable playlists are saved on every stop unless
        // Audio32428_PlaylistManager.isSaving(this) holds.
        if (playlistIsExpandable) {
            // The save is skipped while the manager is still saving, so two saves are not started.
            if (!Audio32428_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelled with interruption and dropped, like loadingTask in onDestroy.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        
        // Both flags are reset so the next onStart binds again; a pending bind is undone too.
        if (serviceBound || bindRequested) {
            /* Unbind the activity from the audio service. */
            unbindService(serviceConnection);
            // Both flags are cleared after the unbind.
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again; updateSeekBar also
        // restores the title from the service.
        trackTitleView = null;
        seekBar = null;
        
        // The spinner and any pending spinner request are cleared when the screen stops.
        hideProgressAction();

        LifecycleTracker.onStop(this);
        
        Analytics.endSession(this);
    }
    
    
    /**
     * The override does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Returns true if the cache directory holds the file of the given track.
     */
    static boolean cacheDirectoryContainsFile(Audio32428 activity, String uri) {
        // Delegates to isTrackCached, so a null cache service or an empty uri gives false.
        return activity.isTrackCached(uri);
    }


    /**
     * Formats a track position in milliseconds for the time views.
     */
    static String formatTrackTime(int millis) {
        // The same formatting that updateSeekBar and the position broadcasts use.
        return TimeFormat.formatTime(millis);
    }


    /**
     * Shows the given text as the current track time.
     */
    static void updateCurrentTrackTime(Audio32428 activity, String timeText) {
        activity.setCurrentTimeText(timeText);
    }


    /**
     * Shows the Play button in place of Pause.
     */
    static void showPlayButton(Audio32428 activity) {
        activity.updatePlayPauseButtons(false);
    }


    /**
     * Clears the request to play once the playlist is synced with the service.
     */
    static void clearSyncFlagOnPlay(Audio32428 activity) {
        activity.playlistSyncPending = false;
    }


    /**
     * Plays the playlist's current track, or the first when none is current.
     */
    static void playCurrentTrack(Audio32428 activity) {
        // activity.playlist must be non-null. An index that isValidIndex rejects, such as -1,
        // plays row 0 instead.
        int index = activity.playlist.getCurrentIndex();
        activity.playTrack(activity.playlist.isValidIndex(index) ? index : 0);
    }


    /**
     * Redraws the list after the playlist it shows has changed.
     */
    static void notifyListOfPlaylistDataChanged(Audio32428 activity) {
        // The adapter is null before updateListView first runs, and then nothing is redrawn.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Drops the cache service after its connection is lost.
     */
    static void clearCacheService(Audio32428 activity) {
        // Once cleared, downloads and deletes fall back to AudioCacheService intents, while cancel
        // and progress reset do nothing.
        activity.audioCacheService = null;
    }


    /**
     * Drops the finished or cancelled track info lookup, so onDestroy has nothing to cancel.
     */
    static void removeTrackInfoLoaderTask(Audio32428 activity) {
        activity.loadingTask = null;
    }


    /**
     * Marks the track info as held in the trackInfo fields: the item is no longer pending, so a
     * restored state shows those fields instead of looking the item up again.
     */
    static void saveTrackInfo(Audio32428 activity) {
        // Only the pending item is cleared; the trackInfo strings stay and are saved with the
        // instance state.
        activity.pendingTrackItem = null;
    }


    /**
     * Returns the time, in ms of uptime, from which playback handed to the service now starts.
     */
    static long getPlaybackStartTime() {
        // The result is the uptime clock, which counts milliseconds since boot and excludes deep
        // sleep.
        return SystemClock.uptimeMillis();
    }


    /**
     * Leaves the seek bar update to itself: ProgressUpdater is posted on a screen's own seek bar
     * and stops reposting once that bar is gone or playback ends, so no screen-less task is left.
     */
    static void cancelSeekBarUpdateTask() {
    }


    /**
     * Makes the track info dialog open at its top for the next track.
     */
    static void prepareTrackInfoDialog(Audio32428 activity) {
        // Only the stored offset is reset; onPrepareDialog applies it the next time the
        // description is shown.
        activity.trackInfoScrollY = 0;
    }
}
