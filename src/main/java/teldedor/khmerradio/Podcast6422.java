/*
 * Shows one podcast's episodes as a list with playback controls and per-item actions, and passes
 * playback, download and ringtone requests to services. onStart binds AudioService and
 * AudioCacheService and registers four receivers that write back into this activity's
 * package-private fields; onStop undoes both. A fixed playlist is built from resource arrays,
 * while an expandable one is loaded or expanded by Podcast6422_PlaylistManager and handed back
 * through its static current playlist. Track details come from background tasks whose callbacks
 * fill the trackInfo fields before showTrackInfo opens the dialog.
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
import android.os.AsyncTask;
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

import java.io.IOException;

/**
 * Displays a list of tracks in a playlist.
 */
public class Podcast6422 extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * One helper shared by every instance of the screen, created when the class loads; onCreate
     * uses it to pick the action bar style for a list.
     */
    private static ThemeHelper themeHelper;

    static {
        themeHelper = new ThemeHelper();
    }

    CacheStore nowPlayingSource;
    /**
     * The playlist the screen shows. It stays null until onCreate builds it from resources or
     * PlaylistManagerReceiver installs a loaded or expanded one, so most methods test it first.
     */
    Playlist playlist;
    /**
     * Added to a list position to get a playlist index in the context menu and click handlers; no
     * code in this class assigns it, so positions map one to one onto indexes.
     */
    private int playlistOffset;
    /**
     * Set by AudioServiceConnection on connect and cleared on disconnect or in onDestroy.
     * unbindService in onStop does not trigger onServiceDisconnected, so the reference outlives
     * the binding until one of those happens.
     */
    AudioService audioService;
    /**
     * audioServiceBound and audioServiceBinding together keep bindService from running twice:
     * binding is set when a bind starts and cleared on connect, bound is set on connect, and
     * onStop resets both.
     */
    boolean audioServiceBound;
    /**
     * Bound cache service, managed by AudioCacheConnection the same way; the adapter also holds it
     * as its cache store until onStop clears it.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;

    /**
     * Looked up in onStart and nulled in onStop; UpdateRunnable and the position broadcast do
     * nothing while it is null.
     */
    SeekBar progressBar;

    /**
     * -1 means no index has been looked up yet; onCreate fills it from ActionBarHelper before the
     * action bar is themed.
     */
    int screenId = -1;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring a
     * ShareActionProvider to buildShareIntent.
     */
    private boolean shareActionEnabled = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Asynchronous task started once the audio cache has been loaded.
	 */
    CacheLoadTask cacheLoadTask = null;

    /**
     * Static, so it applies to every instance; when false the context menu offers no download
     * entries for uncached items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Each of these flags gates one context-menu action in onContextItemSelected; with these
     * starting values only sharing goes through, and onCreateContextMenu checks shareEnabled again
     * before adding that entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Inflated each time onCreateDialog builds the info dialog and filled section by section in
     * onPrepareDialog; onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog is cancelled. It is saved across recreation, and
     * when true onCreate loads the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    boolean trackInfoPending = false;
    /**
     * Texts for the track info dialog, written by the task callbacks before showTrackInfo.
     * onPrepareDialog hides a section whose text is null or empty, which is why callbacks set
     * unused ones to an empty string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched: set before the loading dialog shows, cleared when
     * the lookup ends or fails, and saved so a lookup survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so onDestroy can cancel it.
     */
    LoadingTask trackInfoTask;
    /**
     * Vertical scroll of the description text, saved in onSaveInstanceState and reset to 0 for
     * each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Reused for repeat-mode messages, so a quick series of taps replaces the text in one toast
     * instead of queueing several.
     */
    private Toast toast;
    private ImageView backgroundImage;
    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation.
     */
    private String statusText;
    /**
     * Cached lookup of the title view; nulled when it may be stale, after which setTrackTitle
     * finds it again.
     */
    private TextView titleView;
    TextView currentTimeView;
    /**
     * The refresh action item, present only when needRefreshAction held during
     * onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu shows the spinner once it does.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager instead of the resource arrays directly; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateList with a bound service starts track 0 if the service is
     * stopped, or paused on a different playlist; updateList clears it.
     */
    boolean pendingPlaylistLoad;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state captured in onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Listener for events from the audio service.
     */
    private Podcast6422$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Listener for events from the audio cache service.
	 */
    private Podcast6422$AudioCacheServiceReceiver audioCacheReceiver;

    private Podcast6422$SetRingtoneReceiver ringtoneReceiver;

    private Podcast6422$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds share text for one item: the title, then the non-empty fields among album, artist and
     * formatted date in parentheses, then the URI, all passed through the listening_to string. For
     * example, title Ep 1 with only an artist B gives the argument "Ep 1 (B) " followed by the
     * URI. With no title only the URI is used; with neither, or a null item, the argument is
     * empty.
     */
    private String describeItem(final AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.getTitle();
            if(title != null && title.length() > 0) {
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getDate();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's format; the same step repeats in the two
                            // branches below.
                            title += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else { // hasYear
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // title is non-empty at this point, so a space always separates it from the URI.
                if(title.length() > 0) {
                    title += " ";
                }
                result = title + item.getUri();
            } else {
                title = item.getUri();
                if(title != null && title.length() > 0) {
                    result = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Starts SetRingtoneService for the item at position after checks taken in order: external
     * storage mounted, playlist present, index valid, item not a live stream, and, for the
     * ringtone type only, a phone radio. Each failed check shows its own toast instead.
     * getRingtoneTypeName throws for types other than ringtone, notification and alarm, and two of
     * the messages call it.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    if(item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A missing TelephonyManager counts as having a phone. Only TYPE_RINGTONE
                        // needs one: a device reporting PHONE_TYPE_NONE can still set a
                        // notification or alarm sound.
                        final TelephonyManager tm =
                                (TelephonyManager) getSystemService(
                                        Context.TELEPHONY_SERVICE);
                        boolean hasPhone = true;
                        if (tm != null) {
                            hasPhone = tm.getPhoneType()
                                    != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item itself travels as an extra, alongside the playlist folder
                            // and the ringtone type.
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks Podcast6422_PlaylistManager to load the saved playlist file, passing maxAgeMillis on as
     * the age limit; PlaylistManagerReceiver handles the result. onCreate passes one day, or 0
     * while a track info dialog is being restored, and onRestart passes one day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent(
                "teldedor.khmerradio.Podcast6422.PlaylistManager.action.LOAD",
                null, this, Podcast6422_PlaylistManager.class);
        intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
                "Podcast6422_playlist.json");
        intent.putExtra(
                "teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

	/**
	 * Updates the list after the playlist has been updated.
	 */
	void updateList(final ListView list) {

        if(list != null) {

            // A null list view skips everything below. The first call creates the PlaylistAdapter;
            // later calls hand the existing one the current playlist and, when bound, the cache
            // service.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast6422);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Restores the position saved by saveListState; with nothing saved both read 0, the
            // top of the list. For example, listIndex 12 and listTop -30 put row 12 with its top
            // thirty pixels above the list's top edge.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (pendingPlaylistLoad && playlist != null &&
                    audioService != null) {
                boolean playlistIsPlaying =
                        playlist.matches(audioService.getPlaylist());
                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist; while it plays anything, or is paused on this playlist, it is left
                // alone. The flag is cleared either way.
                if (audioService.isStopped() || (audioService
                        .isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode  the repeat mode to be set.
	 * @param message  message to be displayed (or <code>null</code> to not
	 *           display a message).
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {

		// The mode goes to the service, the playlist and the preferences, each only when present,
		// so the choice is kept even when nothing is bound yet.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Persisted as the enum name under REPEAT_MODE in the
		// "teldedor.khmerradio.SoundBoardActivity" preferences. commit() writes synchronously.
		SharedPreferences prefs = getSharedPreferences(
                "teldedor.khmerradio.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE",
                        repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty message, as the options menu passes, saves the mode without a toast.
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets the status text shown as the track title.
	 *
	 * @param title  the text to show.
	 */
	void setTrackTitle(final String title) {
		// statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
		statusText = title;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

    /**
     * Makes index the current track and starts it through the service, resuming from the cached
     * position when there is one. The item is read from the list adapter, so the index is also a
     * list position here. Without a service reference only the playlist's current index changes.
     */
    final void playTrack(final int index) {

		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
                audioService.setAutoAdvance(true);
                final Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
                        index);
                // Resume from the cached playback position, if any.
                if(audioCacheService != null) {
                	// A negative result means no stored position and adds no SEEK_TO extra; 0 and
                	// above are sent.
                	int seekPos = audioCacheService.getProgress(
					        item.getUri());
					if(seekPos >= 0) {
						playIntent.putExtra(
     						"teldedor.khmerradio.extra.SEEK_TO", seekPos);
                    }
                }
                startService(playIntent);

				// Clears the cached title view so the next setTrackTitle looks it up again.
				titleView = null;

				// After onStop, audioService can still be set while audioServiceBound is false;
				// this bind then re-attaches, and marking audioServiceBinding keeps
				// startAudioService from binding a second time.
				if(!audioServiceBound) {
					audioServiceBinding = true;
					bindService(playIntent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
            }
        }
	}

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException instead of returning a default.
     */
    private String getRingtoneTypeName(final int type) {
        String result = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return result;
    }

    /**
     * Has Podcast6422_PlaylistManager rebuild the playlist from the four resource arrays. A
     * playlist shell with this screen's id, play order, repeat off and owner becomes the manager's
     * current playlist, and the resource ids and file name go in the intent.
     * PlaylistManagerReceiver hides the spinner shown here on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(
                "teldedor.khmerradio.Podcast6422.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast6422_PlaylistManager.class);
        final Playlist tempPlaylist =
                new PlaylistBuilder(this)
                        .setId("Podcast6422/podcast_playlist_292526_215647_6422")
                        .setLoadMode(LoadMode.MANUAL)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner("teldedor.khmerradio.Podcast6422_Episode")
                        .build();
        // Without a shell nothing is started; the toast explains and the list is redrawn from
        // whatever playlist is already set.
        if(tempPlaylist != null) {
            Podcast6422_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            intent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast6422_track_files);
            intent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast6422_track_titles);
            intent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast6422_track_descriptions);
            intent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast6422_track_types);
            intent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.FILENAME",
                    "Podcast6422_playlist.json");
            // Saving after the expansion is why PlaylistManagerReceiver's expanded branch does not
            // call savePlaylist.
            intent.putExtra(
                    "teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);

            showRefreshing();
        } else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            updateList(getListView());
        }
    }

    /**
     * Reads the play order from the playlist if there is one, else from the bound service, else
     * uses SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder result = null;
        if(result == null) {
            if(playlist != null) {
                result = playlist.getPlayOrder();
            } else if(audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Writes the scroll position and the playlist's player state and current index to this
     * activity's private preferences; updateList reads listIndex and listTop back. A first row
     * scrolled partly off the top gives a negative listTop, for example -30. An empty list has no
     * child, so listTop is 0. commit writes before returning.
     */
    private void saveListState() {
        final int listIndex =
                getListView().getFirstVisiblePosition();
        final View v =
                getListView().getChildAt(0);
        final int listTop =
                v == null ? 0 : v.getTop();

        SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if(playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState()
                                    .name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with a bound service and a playlist that matches the service's list; the
     * receivers, menus and controls use it to decide whether the service is on this screen's
     * playlist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(
                        audioService.getPlaylist());
    }

    /**
     * Hands a reloaded playlist to the audio service, keeping the current
     * track and player state when the service plays the same playlist.
     */
    final void syncAudioServicePlaylist(final Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            // With no list in the service there is nothing to carry over, and newPlaylist is
            // handed over as it stands.
            if(currentPlaylist != null) {
                // prepare runs right before isIdenticalTo; keep the two calls together.
                Playlist.prepare();
                // The identity test is against the playlist field; the receivers assign
                // newPlaylist to that field first. When the lists are not identical and do not
                // match either, the method returns and the service keeps its own list.
                if(!currentPlaylist.isIdenticalTo(playlist)) {
                    if(!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URI; for example an old index of -1 with the playing episode at
                    // position 5 of the new list sets 5. An index that is not valid leaves the new
                    // list's current index as it was.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.isSameItem(
                            currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Look up the playing track in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service had a list, identical or not.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(2);
        }
    }

    /**
     * Builds a plain-text send intent. While the service has started, the text is the listening_to
     * form of its now-playing text, skipped when that equals the no_track string, followed by the
     * current item's URI. Otherwise the playlist's current item is described by describeItem. If
     * both leave nothing, the screen title from ActionBarHelper is used.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if(this.audioService != null &&
                audioService.isStarted()) {
            String title = audioService.getNowPlayingText();
            if(title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem audioItem =
                    audioService.getCurrentItem();
            if(audioItem != null) {
                if(shareText.length() > 0) {
                    shareText += " ";
                }
                shareText +=
                        audioItem.getUri();
            }
        } else if(playlist != null) {
            if(playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
        }

        if(shareText.length() == 0) {
            shareText =
                    getString(R.string.listening_to, ActionBarHelper.getTitle(this, screenId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * With the refresh item present the spinner replaces its icon and no deferral is needed.
     * Before the menu exists, refreshInProgress records the request, and onCreateOptionsMenu calls
     * back here once the item is found.
     */
    private void showRefreshing() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a refresh that ended before the menu
     * appeared does not start a spinner later.
     */
    final void hideRefreshing() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, set before the service
     * is started; only the file name goes in the intent.
     */
    final void savePlaylist() {
        final Intent intent = new Intent(
                "teldedor.khmerradio.Podcast6422.PlaylistManager.action.SAVE",
                null, this,
                Podcast6422_PlaylistManager.class);
        intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
                "Podcast6422_playlist.json");
        Podcast6422_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks a bind started by startAudioService or playTrack and not yet connected;
     * AudioServiceConnection clears it.
     */
    private boolean audioServiceBinding = false;
    /**
     * Binds AudioService unless a bind is already done or pending; BIND_AUTO_CREATE creates the
     * service when it is not running. Called from onStart and after an autoplay download.
     */
    final void startAudioService() {
        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent playIntent =
                    new Intent("teldedor.khmerradio.audio.action.START",
                                null, this,
                                AudioService.class);
			playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
					2);
            bindService(playIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Same role as audioServiceBinding, for the cache service bind in onStart.
     */
    private boolean audioCacheBinding = false;

    /**
     * One connection object serves every bind and unbind, since unbindService must receive the
     * same connection that was bound.
     */
    private ServiceConnection audioServiceConnection =
            new AudioServiceConnection(this);

    @Override protected void onActivityResult(
            final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode,
                resultCode, data);
    }

    /**
     * LifecycleTracker hears of the back press before the default handling, which may finish the
     * activity.
     */
    @Override public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(final View v) {
        if(v != null) {
            final int id = v.getId();
            // Play hands the service this playlist and starts its current track, or track 0
            // without a playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);
                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
				    playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
                            2);
                    startService(playIntent);
                    Analytics.trackEvent("Podcast",
                            "Play", "Podcast6422");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's current index moves and the rows redraw to show
                // the new selection, without starting playback.
                if(isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if(playlist != null) {
                        //After skipping to a new track, we show the
                        //selected track on the screen.
                        playlist.previous();
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if(playlist != null) {
                        //After skipping to a new track, we show the
                        //selected track on the screen.
                        playlist.next(TrackAdvance.MANUAL);
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if(id == R.id.indicator_shuffle_box) {
                String message;
                if(getShuffleMode() ==
                        PlayOrder.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat_box) {
                String message = "";
                // The current mode comes from the playlist, else the service, else OFF, and each
                // tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with
                // a toast naming the new mode.
                RepeatMode repmode = playlist != null ? playlist.getRepeatMode()
                        : audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;

                switch(repmode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF,
                                message);
                        break;
                }
            }
        }
    }

    /**
     * The menu item's group id selects the action and its item id is the list position, as set in
     * onCreateContextMenu; an id of -1 or an unknown group goes to the default handling.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        final int position = item.getItemId();
        if(position != -1) {
            result = true;
            // The playlist index is the list position plus playlistOffset.
            final int itemIndex = position + playlistOffset;
            switch(item.getGroupId()) {
				// Stream falls through to Play, so both start the track with playTrack.
				case 14:
					//Stream...
				case 15:
					//Play...
                    playTrack(itemIndex);
                    Analytics.trackEvent("Podcast",
                            "Play", "Podcast6422");
                    break;
                case 16: //Pause
                    // Pause and stop act only if the service plays this playlist and this item is
                    // its current one; otherwise the pick does nothing.
                    if(audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.matches(
								audioService.getPlaylist()) &&
                                playlist.isCurrent(itemIndex);
                        if (itemIsPlaying) {
						    audioService.setPlayerType(2);
                            audioService.setAutoAdvance(true);
                            final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: //Stop
                    if(audioService != null && playlist != null) {
                        if (playlist.matches(
                                audioService.getPlaylist())
                                && playlist.isCurrent(
                                itemIndex)) {
						    audioService.setPlayerType(2);
                            audioService.setAutoAdvance(true);
                            final Intent stopIntent =
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18: //Rewind
                    if(audioService != null && playlist != null) {
                        // Rewinding the playing item seeks the service to 0 and clears its cached
                        // progress; any other item only has its cached progress set to 0, which
                        // needs the cache service. The rows redraw only when one of these
                        // happened.
                        boolean rewind = false;
                        //Current?
                        if (playlist.matches(
                                audioService.getPlaylist())
                                && playlist.isCurrent(
                                itemIndex)) {
						    audioService.setPlayerType(2);
                            audioService.setAutoAdvance(true);
                            audioService.seekTo(0);
                            rewind = true;
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(itemIndex), 0);
                            }
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(itemIndex), 0);
                            rewind = true;
                        }
                        if (rewind) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Ringtone, notification and alarm go through setRingtone only when their flags
                // allow it.
                case 1: //Ringtone
                    if(ringtoneEnabled) {
                        setRingtone(itemIndex,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: //Notification Sound
                    if(notificationEnabled) {
                        setRingtone(itemIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: //Alarm Sound
                    if(alarmEnabled) {
                        setRingtone(itemIndex,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: //Share
                    // Shares the chosen item as plain text; a missing playlist or item gives a
                    // toast instead and no activity starts.
                    if(shareEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(itemIndex);
                            if(audioItem != null) {
                                String message =
                                        describeItem(audioItem);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, screenId));
                                }
                                intent =
                                        new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
				// Info records the item and shows the loading dialog; onPrepareDialog for that
				// dialog starts the lookup.
				case 6: //Info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null) {
                            audioItem.getType().isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    }
					break;
                // Only downloadable items that are not live streams are fetched. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent carries the URI and an
                // AUTOPLAY flag, the key AudioCacheServiceReceiver reads to start playback on a
                // DOWNLOADED broadcast.
                case 11: //Download Now & Play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getType().isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI",
                                        audioItem.getUri());
                                downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Podcast",
                                    "Play", "Podcast6422");
                        }
                    }
                    break;
                // Same as Download Now & Play, except that the last download argument and the
                // AUTOPLAY extra are false.
                case 12: //Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getType().isLiveStream()) {
                            if(audioCacheService != null) {

                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI",
                                        audioItem.getUri());
                                downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                case 13: //Cancel Download
                    if(playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Deleting goes to the bound cache service, else through a DELETE intent;
                // AudioCacheServiceReceiver toasts on a DELETED broadcast for links in this
                // playlist.
                case 19: //Delete...
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent =
                                        new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.khmerradio.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the controls, themes the action bar, restores state saved by onSaveInstanceState, and
     * either asks the manager for the playlist or builds it from resources. Service binding and
     * receiver registration are left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls are inflated from a stub, and all six share this activity's onClick.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // Play and pause are never swapped here, so both show.
        findViewById(R.id.pause).setVisibility(View.VISIBLE);
        for(final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
            findViewById(id).setOnClickListener(this);
        }

        Analytics.init(this);

        // The index must be resolved before the action bar is themed below.
        if(screenId == -1) {
            screenId = ActionBarHelper.getScreenId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                    themeHelper.getStyle(this, "list"));
            ActionBarHelper.showTitle(this, actionBar, screenId);
        }

        final ListView list = getListView();
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if(backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast6422_background_image);
        }
        final View frost = findViewById(R.id.background_frosting);
        if(frost != null) {
            frost.setBackgroundColor(0x7F333333);
        }

        // trackInfoRestored is true when the bundle held an item being looked up or an open info
        // dialog; it makes the playlist load below pass a max age of 0 instead of a day.
        boolean trackInfoRestored = false;
        if(savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            trackInfoItem =
                    savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            trackInfoRestored = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle =
                    savedInstanceState.getString(
                            "TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString(
                            "TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString(
                            "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString(
                            "TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString(
                            "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner wanted before recreation is asked for again once the menu exists.
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built from the four resource arrays and shown at once. If the manager is
        // busy, no new request is made: only the refresh flags are worked out when there was no
        // saved state, and a running expansion gets its spinner back.
        pendingPlaylistLoad = false;
        if(!Podcast6422_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6422_track_types,
                    R.array.Podcast6422_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                long maxage = !showingTrackInfo && !trackInfoRestored ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxage);
            } else {
                playlist =
                        new PlaylistBuilder(this)
                                .setId("Podcast6422/podcast_playlist_292526_215647_6422")
                                .setTracks(this,
                                R.array.Podcast6422_track_files,
                                R.array.Podcast6422_track_titles,
                                R.array.Podcast6422_track_descriptions,
                                R.array.Podcast6422_track_types)
                                .setLoadMode(LoadMode.MANUAL)
                                .setPlayOrder(getShuffleMode())
                                .setRepeatMode(RepeatMode.OFF)
                                .setOwner("teldedor.khmerradio.Podcast6422_Episode")
                                .build();
                updateList(list);
            }
        } else {
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast6422_track_types,
                                R.array.Podcast6422_track_files);
            }
            if(Podcast6422_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.attach(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        AppUpdater.check(this);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final  Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-item menu; each group id matches a case in onContextItemSelected and each
     * item id is the list position. Items that play without a download (null, not downloadable,
     * local or cached) get play, pause, stop, rewind and delete as the player state allows. Others
     * get download, cancel, stream, pause, stop and rewind according to their cache status.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
            final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int position = info.position;
        final int itemIndex = position + playlistOffset;
        // An index outside the playlist adds nothing to the menu.
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
			if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(audioCacheService != null) {
				if(item == null ||
						!item.isDownloadable() ||
						item.isLocalFile() ||
						audioCacheService.isCached(item.getUri())) {
					// Play is offered unless this item is the service's current one and is
					// playing; pause only for playing or preparing, stop for any state but
					// stopped, and rewind once the service position is past 0.
					boolean itemIsPlaying = audioService != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(itemIndex);
					PlayerState playerState = playlist.getPlayerState();
					if (!itemIsPlaying || playerState != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
                    if(itemIsPlaying) {
                        if(playerState == PlayerState.Playing ||
                                playerState == PlayerState.Preparing) {
                            menu.add(16, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if(playerState != PlayerState.Stopped) {
                            menu.add(17, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For an item the service is not on, rewind appears when the cache holds a
                        // progress above 0.
                        int progress = audioCacheService.getProgress(item.getUri());
                        if(progress > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if(item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    // A null item takes the first branch, so item is non-null here. Download
                    // entries need the item not to be queued, downloading, downloaded or playing,
                    // and download-and-play also not streaming.
                    if(downloadEnabled) {
                        final CacheStatus status =
                                audioCacheService.getStatus(item.getUri());
                        if(status != CacheStatus.QUEUED &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING) {
                            if(audioCacheService.getStatus(item.getUri())
                                    != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the item is downloading.
                    if(audioCacheService.getStatus(item.getUri())
                            == CacheStatus.DOWNLOADING) {
                        menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    final CacheStatus streamStatus =
                            audioCacheService.getStatus(item.getUri());
                    if(streamStatus != CacheStatus.STREAMING &&
                            streamStatus != CacheStatus.DOWNLOADING &&
                            streamStatus != CacheStatus.DOWNLOADED &&
                            streamStatus != CacheStatus.PLAYING) {
                        menu.add(14, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    boolean itemIsPlaying = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemIndex);
                    if(itemIsPlaying && audioService.isPlaying()) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if(itemIsPlaying &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if(audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Share is added for any valid index, with or without the cache service.
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * AlertDialog for track info.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * ProgressDialog for pending track info.
     */
    private static final int TRACK_INFO_PENDING_DIALOG = 3;

    /**
     * Creates the managed dialogs; their contents are set in onPrepareDialog, which runs before
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_PENDING_DIALOG:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog goes to ProgressDialogCancelListener.
                progressDialog.setOnCancelListener(
                        new ProgressDialogCancelListener(this));

                dialog = progressDialog;
                break;
            case TRACK_INFO_DIALOG:
                // trackInfoView is replaced each time this dialog is created, and onPrepareDialog
                // and onSaveInstanceState reach its children through it.
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new TrackInfoPositiveListener(this))
                                .setOnCancelListener(new TrackInfoCancelListener(this))
                                .create();

                break;
            // Id 0 is both built and prepared by DialogFactory.
            case 0:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog= super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider provider =
                        (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // The refresh item is kept only when needRefreshAction is set; a spinner deferred by
        // showRefreshing starts now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track lookup and drops the item and service references; clearing the
     * background view's drawables releases the image from the view.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row: the index goes in TRACK_INDEX, the playlist
     * goes through the manager's static current playlist, and LifecycleTracker launches it through
     * EpisodeLauncher. CLEAR_TOP brings back an episode screen already in the task instead of
     * stacking another.
     */
    @Override
    protected void onListItemClick(
            final ListView list, final View view,
            final int pos, final long id) {
        final int selected =  pos + playlistOffset;
        if (selected >= 0) {
            final Intent intent =
                    new Intent(this, Podcast6422_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", selected);
            Podcast6422_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleTracker.launch(this,
                    new EpisodeLauncher(this, intent));
        }
        super.onListItemClick(list, view, pos, id);
    }

    @Override
    public boolean onOptionsItemSelected(
            final com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track opens the episode screen only when the service plays this
                // playlist and it has a current index, the same test onPrepareOptionsMenu uses to
                // show the item.
                if(playlist != null && audioService != null) {
                    boolean playingPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if(!playingPlaylist || currentIndex == -1) {
                        Toast.makeText(this, getString(R.string.no_current_track),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent =
                            new Intent(this,
                                    Podcast6422_Episode.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(
                                "TRACK_INDEX",
                                currentIndex);
                        Podcast6422_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.no_current_track),
                            Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
				handled = true;
                break;
            // Repeat choices from the menu save the mode without a toast and count as handled only
            // with a playlist.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(
                        RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Refresh saves the scroll position first so updateList can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Podcast",
                        "Refresh", "Podcast6422");
                Analytics.logEvent("Podcast",
                    "Refresh", null);
                handled = true;
                break;
        }
        // Unhandled items go to ActionBarHelper first, then to the default handling.
        return handled ||
                ActionBarHelper.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The scroll position is written on every pause, so updateList after a reload puts the
        // list back where it was.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(
            final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG) {
            // Each optional section, a heading, a line and a text, is shown only when its text is
            // non-empty and hidden otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // Posting to the scroll view defers the runnable until after the
                            // dialog has been prepared and laid out.
                            scroll.post(new Podcast6422_ScrollRestoreRunnable(this, scroll));
                        }
                    }
                } else {
                    if(head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PENDING_DIALOG) {
            // The loading dialog starts a lookup each time it is prepared: live streams through
            // ItemTask, assets through MetadataTask on an asset file descriptor, and anything else
            // through RemoteInfoTask with the URI. Each stores its task in trackInfoTask and ends
            // in a callback that calls showTrackInfo.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {

                    trackInfoItem = audioItem;

                    ItemTaskCallback callback = new ItemTaskCallback(this, audioItem);
                    ItemTask task = new ItemTask(callback);
                    trackInfoTask = task;
                    task.execute(audioItem.getUri());
                } else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                    if(audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetPath = audioItem.getUri();
                            // Asset paths are relative to the playlist folder when it is set; for
                            // example folder audio and URI ep1.mp3 open audio/ep1.mp3.
                            String baseFolder = playlist != null ? playlist.getFolder() : null;
                            if(baseFolder != null && !"".equals(baseFolder)) {
                                assetPath = baseFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                            task.execute(fd);
                        } catch(IOException e) {
                            e.printStackTrace();

                            // On a failed open the lookup is dropped, and the error is posted to
                            // the handler so it shows after this callback returns rather than
                            // while the dialog is being prepared.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new ShowErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // Without an item there is nothing to look up; the no-item message is posted the
                // same way and the failure is logged.
                if(handler != null) {
                    handler.post(new ShowNoItemRunnable(this));
                }
                Analytics.logEvent("Podcast",
                        "Show Track Info", "Error (AudioItem null)");
            }
        } else if(id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shows go-to-current-track only when the service plays this playlist and there is a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            if(playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item .setVisible(playingPlaylist && currentIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. A last status of EXPANDED asks
        // for a new expansion, SAVED reloads the file if it is at most a day old, and other
        // statuses leave the list as it is.
        if(playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Podcast6422_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is applied in onResume, after the list is set up, and then cleared so it
        // is applied only once.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flags that the activity is being torn down for a configuration change.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate and onRestoreInstanceState read back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is written only while the info dialog is showing;
        // otherwise the key is absent and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText",  statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on every start because onStop nulls it.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        LifecycleTracker.onStart(this);

        ActionBarHelper.updateTitle(getSupportActionBar(), screenId);

        playMode = PodcastPreferences.getPlayMode(this);

		// Binds the audio service, then the cache service unless it is already bound or binding;
		// AudioCacheConnection opens this podcast's cache file on connect.
		startAudioService();

        if(!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            final Intent bindIntent = new Intent(
                    "teldedor.khmerradio.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(bindIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start and stop pair registers it exactly once.
        if(audioCacheReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.LOADED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast6422$AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if(audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.khmerradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast6422$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.khmerradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast6422$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Podcast6422$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        Analytics.trackScreen(this, "Podcast");
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if(playlistExpandable && !Podcast6422_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A cache reset still running is cancelled; its loop checks isCancelled on every item.
        if(cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Unbinding does not call onServiceDisconnected, so audioService and audioCacheService
        // keep their last values until the next connection.
        if(audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops the cache store before the cache service is unbound, so rows drawn
        // after this do not query it.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if(adapter != null) {
            adapter.setCacheStore(null);
        }

        if(audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if(audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;

        // Clears any spinner and any deferred spinner request when the screen stops.
        hideRefreshing();

        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reused for bind and unbind, like audioServiceConnection.
     */
    private ServiceConnection audioCacheConnection =
            new AudioCacheConnection(this);

    /**
     * Ticker paired with ProgressCallback, which blinks the current time view on each tick.
     */
    private ProgressTicker progressTicker =
            new ProgressTicker(new ProgressCallback(this));

	/**
	 * Runnable to update the progress meter.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

    /**
     * Closes the loading dialog and shows the track info dialog for the fields already set. The
     * lookup is over, so its task and item are dropped.
     */
    final void showTrackInfo(final AudioItem item) {
        // removeDialog discards the loading dialog instead of dismissing it, so it is not restored
        // with the other managed dialogs after recreation.
        removeDialog(TRACK_INFO_PENDING_DIALOG);
        trackInfoTask = null;
        trackInfoItem = null;
        // The description always comes from the item, while the callbacks supply the other fields.
        trackInfoDescription = item.getDescription();
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        // showDialog runs onPrepareDialog for TRACK_INFO_DIALOG, which fills the view from these
        // fields.
        showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Connection to AudioService. On connect it keeps the service and redraws the list and menu
     * so they show what the service plays.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;

        AudioServiceConnection(final Podcast6422 parent) {
            this.podcast = parent;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast to ServiceBinder to reach the service; a binder of any other type
            // throws ClassCastException here.
            podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
            podcast.audioServiceBound = true;
            podcast.audioServiceBinding = false;

            // The list is refreshed only when a playlist exists, since the adapter is built around
            // it.
            if (podcast.playlist != null) {
                podcast.updateList(podcast.getListView());
            }
            // Recomputes go-to-current-track visibility now that the service is known.
            podcast.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the service's process goes away, not on unbindService;
            // audioServiceBinding is left as it is.
            podcast.audioService = null;
            podcast.audioServiceBound = false;
        }
    }

    /**
     * Connection to AudioCacheService. On connect it keeps the service, asks it to load this
     * podcast's cache file and gives the list the cache.
     */
    static final class AudioCacheConnection implements ServiceConnection {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;

        AudioCacheConnection(final Podcast6422 parent) {
            this.podcast = parent;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Same ServiceBinder cast as for the audio service.
            podcast.audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).getService();
            podcast.audioCacheBound = true;
            podcast.audioCacheBinding = false;

            // The LOADED broadcast for this file starts CacheLoadTask.
            podcast.audioCacheService.openCache("Podcast6422_cache.dat");

            // updateList passes the new cache service to the adapter as its cache store.
            if (podcast.playlist != null) {
                podcast.updateList(podcast.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            podcast.audioCacheService = null;
            podcast.audioCacheBound = false;
        }
    }

    /**
     * Runs after the cache file has loaded. Playback marks kept in the cache (playing, streaming,
     * paused) are reset to stopped for every item the service is not on, and the list redraws
     * when something changed.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;

        CacheLoadTask(final Podcast6422 parent) {
            this.podcast = parent;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changed = false;
            // The fields are read once, on the background thread; no playlist or no bound cache
            // leaves nothing to reset.
            final Playlist list = podcast.playlist;
            final AudioCacheService cache = podcast.audioCacheService;
            if (list != null && cache != null) {
                // The service's current item is looked up once and spared only while the service
                // plays this playlist.
                final AudioItem playing = podcast.isPlayingPlaylist()
                        ? podcast.audioService.getCurrentItem() : null;
                // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                for (int i = 0; i < list.size() && !isCancelled(); i++) {
                    final AudioItem item = list.getItem(i);
                    if (item != null && !AudioItem.isSameItem(item, playing)) {
                        final CacheStatus status = cache.getStatus(item.getUri());
                        // Example: statuses PLAYING, DOWNLOADED and PAUSED, with the service on
                        // the first item, set only the third to STOPPED and return true.
                        if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING
                                || status == CacheStatus.PAUSED) {
                            cache.setStatus(item.getUri(), CacheStatus.STOPPED);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            final BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            // onPostExecute runs on the main thread and is skipped for a cancelled task; a false
            // result skips the redraw.
            if (changed && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives a live stream's status for the track info dialog: the song title under the item's
     * title and the listener figures as the stream block.
     */
    static final class ItemTaskCallback implements TrackInfoListenerApi {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;
        /**
         * The item the info was asked for.
         */
        final AudioItem item;

        ItemTaskCallback(final Podcast6422 parent, final AudioItem audioItem) {
            this.podcast = parent;
            this.item = audioItem;
        }

        @Override
        public void onInfoReady(final ServerStatus status) {
            // The platform line separator joins the lines; the song title follows the item title
            // after a blank line.
            final String newline = System.getProperty("line.separator");
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
            // The shared empty status means the status page could not be read.
            if (status != ServerStatus.empty()) {
                if (status.getSongTitle().length() > 0) {
                    podcast.trackInfoTitle += newline + newline + status.getSongTitle();
                }
                // A status of 0 reads as offline and anything else as online; four more lines give
                // the current and unique listeners, the peak, the maximum and the bitrate.
                podcast.trackInfoShoutcast = podcast.getString(status.getStatus() != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + newline + podcast.getString(R.string.metadata_current_listeners,
                                status.getCurrentListeners(), status.getUniqueListeners())
                        + newline + podcast.getString(R.string.metadata_peak_listeners,
                                status.getPeakListeners())
                        + newline + podcast.getString(R.string.metadata_max_listeners,
                                status.getMaxListeners())
                        + newline + podcast.getString(R.string.metadata_bitrate,
                                status.getBitrate());
            }
            // Empty strings hide the artist, album and year sections of the dialog.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.showTrackInfo(item);
        }
    }

    /**
     * Receives the tags of a track for the track info dialog.
     */
    static final class TrackInfoCallback implements MetadataCallback {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;
        /**
         * The item the info was asked for.
         */
        final AudioItem item;

        TrackInfoCallback(final Podcast6422 parent, final AudioItem audioItem) {
            this.podcast = parent;
            this.item = audioItem;
        }

        @Override
        public void onMetadataLoaded(final TrackMetadata metadata) {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoArtist = metadata.getArtist();
            podcast.trackInfoAlbum = metadata.getAlbum();
            podcast.trackInfoYear = metadata.getYear();
            // An empty stream block hides that section for ordinary tracks; null tag values hide
            // their sections too.
            podcast.trackInfoShoutcast = "";
            podcast.showTrackInfo(item);
        }
    }

    /**
     * Cancel listener of the track info dialog: the dialog no longer counts as shown.
     */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;

        TrackInfoCancelListener(final Podcast6422 parent) {
            this.podcast = parent;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Cleared so onSaveInstanceState stops saving a scroll offset and onCreate no longer
            // treats the dialog as open.
            podcast.showingTrackInfo = false;
        }
    }

    /**
     * Ticks once a second for progressTicker: while it runs, the current time view blinks.
     */
    static final class ProgressCallback implements Runnable {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;

        ProgressCallback(final Podcast6422 parent) {
            this.podcast = parent;
        }

        @Override
        public void run() {
            final TextView view = podcast.currentTimeView;
            if (view != null) {
                // Each tick flips between visible and invisible; a view that is gone becomes
                // visible.
                view.setVisibility(view.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Sets the progress bar and current time from the service position, then posts itself again
     * a second later while the service plays this playlist.
     */
    static final class UpdateRunnable implements Runnable {
        /**
         * The list screen.
         */
        final Podcast6422 podcast;

        UpdateRunnable(final Podcast6422 parent) {
            this.podcast = parent;
        }

        @Override
        public void run() {
            // The cycle ends by not reposting once the progress bar is gone or the service no
            // longer plays this playlist.
            if (podcast.progressBar != null && podcast.isPlayingPlaylist()) {
                final int position = podcast.audioService.getPosition();
                podcast.progressBar.setProgress(position);
                if (podcast.currentTimeView == null) {
                    podcast.currentTimeView =
                            (TextView) podcast.findViewById(R.id.time_current);
                }
                if (podcast.currentTimeView != null) {
                    podcast.currentTimeView.setText(TimeFormat.formatTime(position));
                }
                // A paused or stopped service has its position shown once and is not polled
                // further until a later STATE_CHANGED runs this again.
                if (podcast.audioService.isPlaying()) {
                    // One pending update at most, however often a state change runs this.
                    podcast.progressBar.removeCallbacks(this);
                    podcast.progressBar.postDelayed(this, 1000);
                }
            }
        }
    }
}
