/*
 * A list screen for one podcast's episodes that plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. Its playlist is built straight from resource
 * arrays, or, when those mark it expandable, comes from Podcast6423_PlaylistManager. The manager
 * loads, expands and saves it in the background and reports back by broadcast. The manager's
 * static shared slot carries the playlist between this screen, the manager and the episode screen.
 * onStart binds both services and registers four receivers, onStop saves, unbinds and unregisters,
 * and the receivers and connections write straight into this activity's package-private fields.
 */
package teldedor.khmerradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast6423 extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int MEDIA_ERROR_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_RETRIEVAL_DIALOG = 3;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
     * carries the list position.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int INFO_CONTEXT_MENU_GROUP = 6;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 11;
    private static final int DOWNLOAD_WITHOUT_PLAYBACK_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_FROM_URI_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int REWIND_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP = 19;

    /**
     * Static, so every instance shares it. When false, the context menu leaves out both download
     * entries but still offers cancel and stream.
     */
    private static boolean downloadMenuEnabled = true;

    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Set by the cache receiver when this podcast's cache file is loaded; onStop cancels and
     * clears it.
     */
    CacheLoader cacheLoader;

    // The Track Info dialog's layout
    private View trackInfoView;

    // Used to restore the Track Info dialog's ScrollView position.
    int trackInfoScrollY;

    // The fields are stored in case the dialog is re-created.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // AudioItem that's having its metadata loaded
    AudioItem trackInfoItem;
    // The task used to load the metadata for the Track Info dialog
    LoadingTask trackInfoTask;

    /**
     * True when the track arrays describe a playlist that the manager has to expand. It is kept in
     * the saved state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next updateList with a bound service starts track 0 if the service is
     * stopped, or paused on another playlist, and then clears the flag. onCreate always sets it
     * false.
     */
    boolean playlistLoading;

    private boolean configChanging;

    /**
     * The ListView's own saved state. It is written in onSaveInstanceState or read in
     * onRestoreInstanceState, and applied and dropped once in onResume.
     */
    private Parcelable listState;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever refresh is
     * not needed. While it is null, showRefreshProgress records the request in refreshInProgress
     * instead.
     */
    private MenuItem refreshMenuItem;

    // Shows the refresh progress once the refresh action is available.
    private boolean refreshInProgress;

    // True if the refresh action is shown in the options menu.
    private boolean refreshNeeded;

    // True if the Track Info dialog is displayed.
    boolean showingTrackInfo;

    /**
     * Added to list positions to turn them into playlist indexes in item clicks and context menu
     * actions.
     */
    private int listOffset;

    // The current playlist.
    Playlist playlist;

    CacheStore trackLoadListener;

    SeekBar progressBar;
    TextView currentTimeView;
    private TextView trackTitleView;

    private ImageView backgroundImage;

    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * Set by AudioServiceConnection. A disconnect or onStop only clears audioServiceBound; this
     * reference is dropped in onDestroy.
     */
    AudioService audioService;
    private Podcast6423$AudioServiceReceiver audioServiceReceiver;

    boolean audioCacheBound;
    /**
     * Keeps onStart from binding a second time while a bind is pending. onStop clears both flags
     * only once the bind has completed.
     */
    private boolean audioCacheBinding;
    AudioCacheService audioCacheService;
    private Podcast6423$AudioCacheServiceReceiver audioCacheServiceReceiver;

    private Podcast6423$SetRingtoneReceiver setRingtoneReceiver;

    private Podcast6423$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means the index has not been resolved yet. onCreate resolves it only in that case.
     */
    int screenId = -1;

    private PlayMode playMode = PlayMode.STREAM;

    /**
     * One toast reused for repeat-mode messages, so a new message replaces the text of the toast
     * on screen instead of queueing a second one.
     */
    private Toast statusToast = null;

    boolean audioServiceBound = false;
    /**
     * Set before bindService and checked by startAudioService to avoid a second bind; onStop
     * resets it after unbinding.
     */
    private boolean bindingInProgress = false;

    /**
     * With these false, choosing the ringtone, notification or alarm groups does nothing, and
     * onCreateContextMenu adds no items for them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When false, the share item is removed from the options menu instead of being wired to a
     * ShareActionProvider.
     */
    private boolean shareActionEnabled = false;

    boolean trackInfoShowing = false;

    /**
     * Created with the activity on the main thread, so runnables posted by dialog preparation run
     * there after the current callback returns.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Each connection is created once and reused for every bind and unbind, because unbindService
     * needs the same object that was passed to bindService.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

    private ProgressTicker progressTicker =
            new ProgressTicker(new Podcast6423_ToggleVisibilityTask(this));

    Runnable scrollRunnable = new ScrollRunnable(this);

    /**
     * Also run by AudioServiceReceiver on every state change of this playlist.
     */
    Runnable updateRunnable = new UpdateRunnable(this);

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Attaches or refreshes the adapter for the current playlist, then restores the scroll
     * position saved by saveListState. A null ListView does nothing.
     */
    void updateList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter. Later calls only swap in the playlist and, when
            // bound, the cache store, so the existing list view is kept.
            if (this.getListAdapter() == null) {
                PlaylistAdapter listAdapter =
                        new PlaylistAdapter(this,
                                playlist, audioCacheService, R.layout.podcast_list_row_podcast6423);
                setListAdapter(listAdapter);
            } else {
                PlaylistAdapter listAdapter =
                        (PlaylistAdapter)this.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        listAdapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Restores the row and offset written by saveListState, which runs in onPause and
            // before a refresh. Missing values put the list at the top.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                int listTop = sp.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Autoplay of the first track is attempted once, and the flag clears even when nothing
            // was started. Example: the service is paused on another podcast's playlist, so
            // matches gives false and playTrack(0) runs.
            if (playlistLoading && (playlist != null) &&
                    (audioService != null)) {
                boolean playlistIsPlaying =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                playlistLoading = false;
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the path the
     * service maps it to exists. Null or empty URIs give false without calling the service.
     */
    boolean isCachedFileAvailable(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and sends it the play action.
     * When the cache has a saved position for that URI, the service seeks to it. The adapter item
     * at the same index is read, so list positions and playlist indexes must agree. Without a
     * bound service, only the playlist index moves.
     */
    final void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
            audioService.setAutoAdvance(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int lastPosition = audioCacheService.getProgress(item.getUri());
                // A negative progress sends no SEEK_TO; 0 and above are passed on as they are.
                if (lastPosition >= 0) {
                    playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", lastPosition);
                }
            }
            startService(playIntent);
            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;
            // audioService outlives onStop, which clears audioServiceBound, so in that case this
            // binds again.
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the SoundBoardActivity preferences file. A null or empty message skips the toast, which is
     * how the options menu calls it.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs =
                this.getSharedPreferences("teldedor.khmerradio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's shared slot before starting the SAVE
     * action, so the request has a playlist to write to Podcast6423_playlist.json.
     */
    final void savePlaylist() {
        Intent i = new Intent("teldedor.khmerradio.Podcast6423.PlaylistManager.action.SAVE", null, this,
                Podcast6423_PlaylistManager.class);
        i.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6423_playlist.json");
        Podcast6423_PlaylistManager.setSharedPlaylist(playlist);
        this.startService(i);
    }

    /**
     * Builds an empty manual playlist with this podcast's id, owner and current order, and puts it
     * in the shared slot. It then asks the manager to fill it from the four resource arrays and
     * save it afterwards. PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, later hides the
     * progress shown here. If the builder returns null, a toast is shown and the list is redrawn
     * with the old playlist.
     */
    final void expandPlaylist() {
        Intent i = new Intent("teldedor.khmerradio.Podcast6423.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast6423_PlaylistManager.class);

        Playlist thisPlaylist = new PlaylistBuilder(this)
            .setId("Podcast6423/podcast_playlist_292526_215647_6423")
            .setLoadMode(LoadMode.MANUAL)
            .setPlayOrder(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner("teldedor.khmerradio.Podcast6423_Episode")
            .build();
        if (thisPlaylist != null) {
            Podcast6423_PlaylistManager.setSharedPlaylist(thisPlaylist);
            i.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast6423_track_files);
            i.putExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast6423_track_titles);
            i.putExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast6423_track_descriptions);
            i.putExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast6423_track_types);
            i.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6423_playlist.json");
            i.putExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            Podcast6423.this.startService(i);
            showRefreshProgress();
        } else {
            Toast.makeText(
                Podcast6423.this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            updateList(this.getListView());
        }
    }

    /**
     * Takes the order from the playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlayOrder();
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * False when either side is missing; otherwise it defers to Playlist.matches against the
     * service's playlist. The receivers and UpdateRunnable rely on this to ignore playback of
     * other playlists.
     */
    final boolean isPlayingThisPlaylist() {
        return ((this.audioService != null) &&
                (playlist != null) &&
                playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Builds "title (album, artist, date) uri" inside the listening_to string and leaves out empty
     * parts; without a title, only the URI is used. Example: title "Ep 1", no album, artist "Host"
     * and no date give "Ep 1 (Host) " followed by the URI. A null item formats an empty message.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.getTitle();
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String albumTitle = item.getAlbum();
                String artistName = item.getArtist();
                String trackYear = item.getDate();
                boolean isAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean isArtist = ((artistName != null) && (artistName.length() > 0));
                boolean isYear = ((trackYear != null) && (trackYear.length() > 0));
                message = trackTitle;
                if (isAlbum || isArtist || isYear) {
                    message += " (";
                    if (isAlbum) {
                        message += albumTitle;
                        if (isArtist) {
                            message += ", " + artistName;
                        }
                        if (isYear) {
                            // DateParser turns the stored date text into a Date, and DateUtils
                            // shows it with an abbreviated month.
                            message += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (isArtist) {
                            message += artistName;
                            if (isYear) {
                                message += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH |
                                        DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (isYear) {
                                message += DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH |
                                        DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    message += ")";
                }
                // The space separates the label from the URI appended next.
                if (message.length() > 0) {
                    message += " ";
                }
                String uri = item.getUri();
                message += uri;
            } else {
                String uri = item.getUri();
                boolean hasUri = (
                        (uri != null) &&
                        (uri.length() > 0));
                if (hasUri) {
                    message = item.getUri();
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /** Builds the intent that shares what is being listened to. */
    private Intent createShareIntent() {
        String shareText = "";
        Intent shareIntent = null;
        // A started service takes priority: its now-playing text, unless it is the no_track
        // placeholder, plus the current item's URI. Otherwise the playlist's current item is
        // labelled, and if both yield nothing, the screen title is shared.
        if ((this.audioService != null) && this.audioService.isStarted()) {
            String trackDescription = this.audioService.getNowPlayingText();
            if (trackDescription != null) {
                if ((trackDescription.length() > 0) &&
                        !trackDescription.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackDescription);
                }
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        } else if ((this.playlist != null) &&
                (this.playlist.getCurrentIndex() != -1)) {
            AudioItem item = this.playlist.getCurrentItem();
            shareText = buildTrackLabel(item);
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, screenId));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * With the menu item present, the spinner replaces it at once. Before the menu exists,
     * refreshInProgress is set instead, and onCreateOptionsMenu starts the spinner when it finds
     * the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clears the pending request too, so a later menu rebuild does not restart the spinner.
        refreshInProgress = false;
    }

    /**
     * Binds with a START intent unless a bind is done or pending. BIND_AUTO_CREATE creates the
     * service if needed, and AudioServiceConnection then sets audioServiceBound. It is called from
     * onStart and after autoplay downloads.
     */
    final void startAudioService() {
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startAudioServiceIntent = new Intent("teldedor.khmerradio.audio.action.START", null,
                    this, AudioService.class);
            startAudioServiceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
            bindService(startAudioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so onSaveInstanceState keeps the text even when the view
        // is not found.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play sends the playlist's current index, or 0 without a playlist. Without a bound
            // service, the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    Analytics.trackEvent("Podcast", "Play", "Podcast6423");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist or none, previous and next only move
                // this playlist's current index and redraw the list; playback is left alone.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(TrackAdvance.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // The toggled shuffle mode and its message are worked out but not applied.
                CharSequence message = null;
                PlayOrder shuffleMode =
                        (getShuffleMode() == PlayOrder.SEQUENTIAL) ?
                        PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
                if (shuffleMode == PlayOrder.SHUFFLE) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // The mode is read from the playlist first, then the service, and is OFF when
                // neither exists.
                RepeatMode mode = (playlist != null) ? playlist.getRepeatMode()
                        : (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
                // Switches to the next one in line:
                // Repeat Off -> Repeat One -> Repeat All -> Repeat Off.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void saveListState() {
        // Stores the first visible row and its top offset in pixels, which updateList restores
        // with setSelectionFromTop. An empty list stores offset 0.
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = (view == null) ? 0 : view.getTop();
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                // The player state is written by name and the current index as is, which may be
                // -1.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type, that there is a phone radio. Each
     * failure shows its own toast. Only after all checks pass is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        boolean onPhoneNetwork =
                                (telephonyManager != null) &&
                                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        if (!onPhoneNetwork && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            i.putExtra("teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage to copy the sound to.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types used by setRingtone. Any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        final String ringtoneName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneName;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is sent as the maximum
     * age in milliseconds; callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("teldedor.khmerradio.Podcast6423.PlaylistManager.action.LOAD", null,
                this, Podcast6423_PlaylistManager.class);
        i.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6423_playlist.json");
        i.putExtra("teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);

        // The controls come from a stub, so they are inflated before the buttons are looked up;
        // otherwise findViewById would return null for them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // Play and pause are never swapped here, so both show.
        findViewById(R.id.pause).setVisibility(View.VISIBLE);
        // One listener serves all six controls; onClick tells them apart by view id.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
            findViewById(id).setOnClickListener(this);
        }

        Analytics.init(this);

        // The index is resolved only once per instance.
        if (screenId == -1) {
            screenId = ActionBarHelper.getScreenId(this);
        }

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            boolean isHomeAsUpEnabled = false;
            ActionBarHelper.setupActionBar(ab, isHomeAsUpEnabled,
                    themeHelper.getStyle(this, "list"));
            ActionBarHelper.showTitle(this, ab, screenId);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, this.getResources(),
                    R.drawable.podcast6423_background_image);
        }

        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            v.setBackgroundColor(0x7F333333);
        }

        // When restoring, the playlist counts as needed for a dialog if an item was still being
        // looked up or the info dialog was showing.
        boolean loadDialogInBackground = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadDialogInBackground = true;
            } else {
                loadDialogInBackground = showingTrackInfo;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // Pushes the saved title into the view straight away, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        playlistLoading = false;
        if (!Podcast6423_PlaylistManager.isLoadingOrExpanding(this)) {
            // Don't need to load in a playlist if the list is already on its way.
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast6423_track_types, R.array.Podcast6423_track_files);
            if (this.playlistExpandable) {
                // An expandable playlist needs the refresh action in the options menu.
                this.refreshNeeded = true;
                // One day. A dialog being restored uses 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo || loadDialogInBackground)) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, so the list shows at once without waiting for a manager broadcast.
                playlist = new PlaylistBuilder(this)
                        .setId("Podcast6423/podcast_playlist_292526_215647_6423")
                        .setTracks(this,
                                R.array.Podcast6423_track_files,
                                R.array.Podcast6423_track_titles,
                                R.array.Podcast6423_track_descriptions,
                                R.array.Podcast6423_track_types)
                        .setLoadMode(LoadMode.MANUAL)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner("teldedor.khmerradio.Podcast6423_Episode")
                        .build();
                this.updateList(lv);
            }
        } else {
            if (icicle == null) {
                // Not restoring a saved state, so work out the playlist type again.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast6423_track_types, R.array.Podcast6423_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion in flight shows the spinner; a plain load does not.
            if (Podcast6423_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleTracker.attach(this, ll);

        AppUpdater.check(this);

        // The rotation is recorded once, at the end of creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }


    /**
     * Creates each dialog on its first showing. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can fill and read it. Closing or cancelling the info
     * dialog removes it and clears its stored fields, so the next showing starts blank.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case MEDIA_ERROR_DIALOG:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory =
                        LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(TRACK_INFO_DIALOG);
                                trackInfoShowing = false;
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = null;
                                trackInfoScrollY = 0;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            removeDialog(TRACK_INFO_DIALOG);
                            trackInfoShowing = false;
                            trackInfoTitle = null;
                            trackInfoAlbum = null;
                            trackInfoArtist = null;
                            trackInfoYear = null;
                            trackInfoShoutcast = null;
                            trackInfoDescription = null;
                            trackInfoScrollY = 0;
                       }
                    })
                    .create();
                dialog = alertDialog;
                break;
            case TRACK_INFO_RETRIEVAL_DIALOG:
                // Creating this dialog starts nothing; onPrepareDialog starts the metadata task
                // each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Removes the ProgressDialog and stops loading the metadata.
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        trackInfoItem = null;
                        trackInfoShowing = false;
                        trackInfoTitle = null;
                        trackInfoAlbum = null;
                        trackInfoArtist = null;
                        trackInfoYear = null;
                        trackInfoShoutcast = null;
                        trackInfoDescription = null;
                        trackInfoScrollY = 0;
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Item ids are list positions and groups are actions; onContextItemSelected adds listOffset
     * back. Remote downloadable items that are not cached get download, cancel, stream, pause,
     * stop and rewind, chosen from their cache status. Cached or local items get play, pause,
     * stop, rewind and delete, chosen from the player state. Without a bound cache service, only
     * info and share are offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem audioItem = null;
        // The same offset that onContextItemSelected adds to the item id, so both resolve the same
        // playlist item.
        int position = listOffset + info.position;
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(INFO_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (((audioItem != null) &&
                        (audioItem.isDownloadable()) &&
                        !(audioItem.isLocalFile())) &&
                        !audioCacheService.isCached(audioItem.getUri())) {
                    if (downloadMenuEnabled) {
                        CacheStatus download =
                                audioCacheService.getStatus(audioItem.getUri());
                        // Download is hidden while the item is queued, downloading, downloaded or
                        // playing. "Download and play" is also hidden while streaming, which
                        // leaves plain download.
                        boolean startDownloadVisible =
                                ((download != CacheStatus.QUEUED) &&
                                        (download != CacheStatus.DOWNLOADING) &&
                                        (download != CacheStatus.DOWNLOADED) &&
                                        (download != CacheStatus.PLAYING));

                        if (startDownloadVisible) {
                            if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_WITHOUT_PLAYBACK_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // The status is read again after the download entries, so cancel appears only
                    // for an item that is actively downloading.
                    CacheStatus download = audioCacheService.getStatus(audioItem.getUri());
                    if (download == CacheStatus.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    download =
                            audioCacheService.getStatus(audioItem.getUri());
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    boolean startStreamingVisible =
                            ((download != CacheStatus.STREAMING) &&
                                    (download != CacheStatus.DOWNLOADING) &&
                                    (download != CacheStatus.DOWNLOADED) &&
                                    (download != CacheStatus.PLAYING));

                    if (startStreamingVisible) {
                        menu.add(PLAY_FROM_URI_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // Pause/Stop/Rewind.
                    boolean playlistIsPlaying =
                            ((this.audioService != null) &&
                            playlist.matches(this.audioService.getPlaylist()));
                    boolean itemIsPlaying =
                            (playlistIsPlaying &&
                            playlist.isCurrent(position));
                    // Pause, stop and rewind appear only for the item the service is playing from
                    // this playlist. Other items offer rewind when the cache holds a saved
                    // position above 0.
                    if (itemIsPlaying && audioService.isPlaying()) {
                        menu.add(PAUSE_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (itemIsPlaying && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        menu.add(STOP_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
                        menu.add(REWIND_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playlistIsPlaying =
                            ((this.audioService != null) &&
                            playlist.matches(this.audioService.getPlaylist()));
                    boolean itemIsPlaying =
                            (playlistIsPlaying &&
                            playlist.isCurrent(position));
                    PlayerState playerState =
                            playlist.getPlayerState();
                    // Play shows for every item except the one this playlist is actively playing.
                    if (!itemIsPlaying ||
                                (playerState != PlayerState.Playing)) {
                        menu.add(PLAY_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (itemIsPlaying) {
                        if ((playerState == PlayerState.Playing) ||
                                (playerState == PlayerState.Preparing)) {
                            menu.add(PAUSE_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered while the current item is playing, preparing or paused,
                        // and dropped once it is stopped.
                        if (playerState != PlayerState.Stopped) {
                            menu.add(STOP_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int lastPosition = audioCacheService.getProgress(audioItem.getUri());
                        if (lastPosition > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Only an item whose file is in the cache can be deleted.
                    if ((audioItem != null) && audioCacheService.isCached(audioItem.getUri())) {
                        menu.add(DELETE_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns the item id back into a playlist index and runs the action for its group. An id of -1
     * or an unknown group goes to the superclass. Cache actions call the bound service directly
     * or, when it is not bound, send the same request to AudioCacheService as an intent.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {
        // Returning true stops it showing up anywhere else.
        boolean wasHandled = true;

        int itemId = aItem.getItemId();
        if (itemId != -1) {
            itemId += listOffset;

            switch (aItem.getGroupId()) {
                case RINGTONE_CONTEXT_MENU_GROUP:
                    if (ringtoneEnabled) {
                        setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU_GROUP:
                    if (notificationEnabled) {
                        setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case ALARM_CONTEXT_MENU_GROUP:
                    if (alarmEnabled) {
                        setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case SHARE_CONTEXT_MENU_GROUP:
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                // The same label as the share action provider uses for the current
                                // item, here built for the chosen item.
                                String shareText = buildTrackLabel(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, screenId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            this.startActivity(i);
                        }
                    }
                    break;
                case INFO_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.getType().isLiveStream();
                            // The metadata is loaded when the retrieval dialog is prepared.
                            trackInfoItem = item;
                            // The retrieval dialog's preparation reads trackInfoItem, so the item
                            // is set before showDialog.
                            showDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) &&
                                item.isDownloadable() &&
                                !item.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", item.getUri());
                                // With autoplay, playback starts later when
                                // AudioCacheServiceReceiver gets DOWNLOADED or ALREADY_IN_CACHE
                                // for this URI.
                                downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Podcast", "Play", "Podcast6423");
                        }
                    }
                    break;
                case DOWNLOAD_WITHOUT_PLAYBACK_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) &&
                                item.isDownloadable() &&
                                !item.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", item.getUri());
                                downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
                    if ((playlist != null) &&
                            (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case PLAY_FROM_URI_CONTEXT_MENU_GROUP:
                    playTrack(itemId);
                    Analytics.trackEvent("Podcast", "Play", "Podcast6423");
                    break;
                case PLAY_CONTEXT_MENU_GROUP: {
                    playTrack(itemId);
                    Analytics.trackEvent("Podcast", "Play", "Podcast6423");
                    break;
                }
                case PAUSE_CONTEXT_MENU_GROUP: {
                    boolean isPlaylistEquality =
                            ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()));
                    // Pause and stop act only when this playlist is the service's and the item is
                    // its current one; otherwise the choice is ignored.
                    if (isPlaylistEquality && playlist.isCurrent(itemId)) {
                        audioService.setPlayerType(2);
                        audioService.setAutoAdvance(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case STOP_CONTEXT_MENU_GROUP: {
                    boolean isPlaylistEquality =
                            ((this.audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()));
                    if (isPlaylistEquality && playlist.isCurrent(itemId)) {
                        audioService.setPlayerType(2);
                        audioService.setAutoAdvance(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case REWIND_CONTEXT_MENU_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistEquality =
                                playlist.matches(audioService.getPlaylist());
                        boolean rewound = false;
                        // Rewinding the playing item also seeks the player to 0. Any other item
                        // only has its saved cache position reset, which needs the cache service.
                        if (isPlaylistEquality && playlist.isCurrent(itemId)) {
                            audioService.setPlayerType(2);
                            audioService.setAutoAdvance(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(itemId), 0);
                                rewound = true;
                            }
                        }
                        // The list redraws so rows showing a saved position update.
                        if (rewound) {
                            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // The cache then broadcasts DELETED, which toasts if the file
                                // belongs to this playlist.
                                audioCacheService.deleteItem(item.getUri());
                            } else {
                                Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", item.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    wasHandled = super.onContextItemSelected(aItem);
            }
        } else {
            wasHandled = super.onContextItemSelected(aItem);
        }
        return wasHandled;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Cancels any running metadata lookup, drops the service reference and releases the
        // background drawables.
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the episode screen for the tapped track. The playlist travels through the
        // manager's shared slot, and CLEAR_TOP clears activities above an episode screen already
        // in the task.
        int trackIndex = listOffset + position;

        if (trackIndex >= 0) {
            Intent i = new Intent(this, Podcast6423_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", trackIndex);
            Podcast6423_PlaylistManager.setSharedPlaylist(playlist);
            LifecycleTracker.launch(this, new EpisodeLauncher(this, i));
        }
        super.onListItemClick(l, v, position, id);
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The provider's intent is built once, when the menu is created, from whatever is playing
        // at that moment.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            ShareActionProvider provider;
            if (item != null) {
                provider = (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");

                    // Set the intent that shares the track.
                    Intent intent = createShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);

        // Refresh is kept only when refreshNeeded is set; a refresh requested before the menu
        // existed starts its spinner here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;

        int itemId = item.getItemId();

        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            wasHandled = true;
        } else if (itemId == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            wasHandled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, so updateList can restore it after the expanded
            // playlist replaces the rows.
            saveListState();
            expandPlaylist();

            Analytics.trackEvent("Podcast", "Refresh", "Podcast6423");
            Analytics.logEvent("Podcast", "Refresh", null);

            wasHandled = true;
        } else if (itemId == R.id.share) {
            startActivity(createShareIntent());
            wasHandled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            PlayOrder shuffleMode = PlayOrder.SHUFFLE;
        } else if (itemId == R.id.shuffle_mode_off) {
            PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items need a playlist and show no toast, unlike the repeat button.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            if ((playlist != null) && (audioService != null)) {
                // Only go to the track if this playlist is the one being played.
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (playlistIsPlaying && (currentTrackIndex != -1)) {
                    Intent i = new Intent(this, Podcast6423_Episode.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast6423_PlaylistManager.setSharedPlaylist(playlist);
                    startActivity(i);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            wasHandled = true;
        }

        // Items this method does not handle go to ActionBarHelper and then to the superclass.
        return wasHandled || ActionBarHelper.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saving here stores the list position before every stop and every recreation.
        saveListState();

        configChanging = false;
    }

    /**
     * For the info dialog, each of artist, album, year, shoutcast and description shows its
     * heading, line and text only when the field is non-empty, and hides all three otherwise. For
     * the retrieval dialog, preparing starts the metadata lookup for trackInfoItem. The listeners
     * report back and call showTrackInfo, which swaps in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while showingTrackInfo is set, which showTrackInfo sets
            // and onCreate restores.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(
                                R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits for the dialog's layout, so the saved offset is
                            // applied to content that already has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_RETRIEVAL_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams are read by URI through ItemTask. Assets are opened from the
                // APK, and other items are read as files.
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    StreamTrackInfoListener streamListener = new StreamTrackInfoListener(this, item);
                    ItemTask streamLoader =
                            new ItemTask(streamListener);
                    // Kept so cancelling the retrieval dialog or destroying the activity can
                    // cancel the lookup.
                    trackInfoTask = streamLoader;
                    streamLoader.execute(new String[]{item.getUri()});
                } else {
                    trackInfoItem = item;
                    TrackInfoListener fileListener = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask assetLoader =
                                new MetadataTask(fileListener);
                        trackInfoTask = assetLoader;
                        try {
                            // Asset items are read from the playlist's folder.
                            String audioMediaSource = item.getUri();
                            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens the URI as it is.
                            String sourceFolder = (playlist != null) ?
                                    playlist.getFolder() : null;
                            String assetPath = ((sourceFolder != null) &&
                                    !("".equals(sourceFolder))) ?
                                    sourceFolder + "/" + audioMediaSource : audioMediaSource;
                            assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and item are cleared, and the info dialog still
                            // opens after this callback returns, showing the item's own title and
                            // description.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask fileLoader = new RemoteInfoTask(
                                fileListener);
                        trackInfoTask = fileLoader;
                        fileLoader.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // Without an item, no task starts and an error runnable is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new ShowNoItemRunnable(this));
                }
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == MEDIA_ERROR_DIALOG) {
            DialogFactory.prepare(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows only when the service plays this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (this.audioService != null)) {
                boolean playlistIsPlaying =
                        (playlist.matches(this.audioService.getPlaylist()));
                int currentTrackIndex = playlist.getCurrentIndex();
                item.setVisible((playlistIsPlaying && currentTrackIndex != -1));
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist, the manager's last status decides: EXPANDED expands
     * again, SAVED reloads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Podcast6423_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then dropped, so later resumes keep the user's current scroll.
        if (listState != null) {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the list state and every Track Info field with the refresh flags. The dialog's
        // scroll offset is written only while the dialog is showing; otherwise onCreate reads 0.
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            ScrollView scrollView =
                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers each time the screen becomes visible.
     * The null checks keep a receiver from being registered twice, and onStop nulls them so the
     * next start registers new ones. The views are looked up before any receiver is registered, so
     * broadcasts find them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStop clears progressBar, so it is looked up again here.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateTitle(this.getSupportActionBar(), screenId);
        playMode = PodcastPreferences.getPlayMode(this);

        startAudioService();

        // Binding triggers AudioCacheServiceConnection, which opens this podcast's cache file and,
        // once it is loaded, starts a CacheLoader through the cache receiver.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent audioCacheIntent =
                    new Intent("teldedor.khmerradio.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(audioCacheIntent, audioCacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.LOADED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Podcast6423$AudioCacheServiceReceiver(this);
            if (audioCacheServiceReceiver != null) {
                this.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast6423$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.khmerradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast6423$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast6423$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache loader, unbinds both services and unregisters each receiver. The adapter drops the
     * cache store before the cache service is unbound. audioService itself stays set until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast6423_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheLoader != null) {
            this.cacheLoader.cancel(true);
            this.cacheLoader = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }

        // The adapter stops reading cache state from a service that is about to be unbound.
        PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
        if (listAdapter != null) {
            listAdapter.setCacheStore(null);
        }

        if (audioCacheBound) {
            this.unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing progressBar stops UpdateRunnable and position broadcasts from touching views
        // while the screen is stopped.
        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Used by the playlist receiver. When the service already holds a playlist with a different
     * track list, it returns without handing over the new one. Otherwise the new playlist's
     * current index is moved to the service's current track, found by item and then by URI, and it
     * takes the service's player state. Example: the service's index 3 holds its current item, so
     * index 3 is kept; if they disagree, the current item is looked up in the new playlist. A
     * service with no playlist simply receives it.
     */
    static void applyPlaylist(
            Podcast6423 activity, Playlist playlist) {
        // Matches the playlist's current track and state to the
        // AudioService's, then hands it over to the service.
        if ((activity.audioService != null) &&
                (playlist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(activity.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        // Cannot apply this playlist onto that one. They're not the same track list.
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) ||
                            (!AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex),
                                    activity.audioService.getCurrentItem()))) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = playlist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the current index as it was.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Runs even when the playlists are the same, so the player state always follows the
                // service.
                playlist.setPlayerState(activity.audioService.getState());
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.setPlayerType(2);
        }
    }

    /**
     * Closes the loading dialog and shows the Track Info dialog for the fields already set. The
     * lookup is over, so its task and item are dropped.
     */
    final void showTrackInfo(AudioItem item) {
        removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoDescription = item.getDescription();
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Connection to the AudioService. On connect it keeps the service and redraws the list and
     * the menu, so they show what the service plays.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast6423 podcast;

        AudioServiceConnection(Podcast6423 parent) {
            this.podcast = parent;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder; any other binder type throws ClassCastException
            // here.
            podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
            podcast.audioServiceBound = true;
            // The list is redrawn only if a playlist exists; otherwise the playlist broadcast
            // draws it later.
            if (podcast.playlist != null) {
                podcast.updateList(podcast.getListView());
            }
            podcast.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            podcast.audioServiceBound = false;
        }
    }

    /**
     * Connection to the AudioCacheService. On connect it keeps the service, asks it to load this
     * podcast's cache file and gives the list the cache.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast6423 podcast;

        AudioCacheServiceConnection(Podcast6423 parent) {
            this.podcast = parent;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            podcast.audioCacheBound = true;
            // The LOADED broadcast for this file starts the CacheLoader.
            podcast.audioCacheService.openCache("Podcast6423_cache.dat");
            if (podcast.playlist != null) {
                podcast.updateList(podcast.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            podcast.audioCacheService = null;
            podcast.audioCacheBound = false;
        }
    }

    /**
     * Receives the tags of a file or asset for the Track Info dialog.
     */
    static final class TrackInfoListener implements MetadataCallback {
        final Podcast6423 podcast;
        final AudioItem item;

        TrackInfoListener(Podcast6423 parent, AudioItem audioItem) {
            this.podcast = parent;
            this.item = audioItem;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            // The title comes from the item; artist, album and year come from the file's tags, and
            // showTrackInfo takes the description from the item.
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoArtist = metadata.getArtist();
            podcast.trackInfoAlbum = metadata.getAlbum();
            podcast.trackInfoYear = metadata.getYear();
            podcast.trackInfoShoutcast = "";
            podcast.showTrackInfo(item);
        }
    }

    /**
     * Posted when the asset could not be opened: the dialog shows the item's own title and
     * description only.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast6423 podcast;
        final AudioItem item;

        TrackInfoErrorRunnable(Podcast6423 parent, AudioItem audioItem) {
            this.podcast = parent;
            this.item = audioItem;
        }

        @Override
        public void run() {
            podcast.trackInfoTitle = item.getTitle();
            // Empty strings, not nulls, so the dialog hides those rows while the fields still
            // count as filled in the saved state.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.showTrackInfo(item);
        }
    }

    /**
     * Scrolls the Track Info dialog to trackInfoScrollY, as read when it runs.
     */
    static final class ScrollRunnable implements Runnable {
        final Podcast6423 podcast;

        ScrollRunnable(Podcast6423 parent) {
            this.podcast = parent;
        }

        @Override
        public void run() {
            if (podcast.trackInfoView != null) {
                View scrollView = podcast.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.scrollTo(0, podcast.trackInfoScrollY);
                }
            }
        }
    }

    /**
     * Sets the progress bar and current time from the service position, then posts itself again
     * a second later while the service plays this playlist.
     */
    static final class UpdateRunnable implements Runnable {
        final Podcast6423 podcast;

        UpdateRunnable(Podcast6423 parent) {
            this.podcast = parent;
        }

        @Override
        public void run() {
            if (podcast.progressBar != null && podcast.isPlayingThisPlaylist()) {
                int position = podcast.audioService.getPosition();
                podcast.progressBar.setProgress(position);
                // currentTimeView is used without a null check, so the layout must contain
                // time_current whenever the seek bar exists.
                podcast.currentTimeView.setText(TimeFormat.formatTime(position));
                if (podcast.audioService.isPlaying()) {
                    // One pending update at most, however often a state change runs this.
                    podcast.progressBar.removeCallbacks(this);
                    podcast.progressBar.postDelayed(this, 1000);
                }
            }
        }
    }
}
