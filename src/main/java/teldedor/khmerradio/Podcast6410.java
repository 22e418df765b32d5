/*
 * Runs the list screen of one podcast. It builds or loads the episode playlist and shows it in a
 * PlaylistAdapter. Playback goes through AudioService and downloads through AudioCacheService,
 * both bound in onStart and unbound in onStop. Expandable playlists are loaded or rebuilt by
 * Podcast6410_PlaylistManager, which hands the result back through its static current playlist and
 * a broadcast; the receivers registered in onStart then change fields of this class directly.
 * Context menu entries carry an action in their group id and the row position in their item id,
 * and track info is fetched by a background task behind a progress dialog.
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

import java.io.File;
import java.io.IOException;

public class Podcast6410 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means the index is not resolved yet. onCreate asks ActionBarHelper only while it is still
	 * -1.
	 */
	int screenId = -1;
	
	/**
	 * Gate on the download and download-and-play context entries; it is static and not assigned
	 * anywhere in this class.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Shared by every instance; asked only for the "list" action bar style in onCreate.
	 */
	private static ThemeHelper screenHelper = new ThemeHelper();

	/**
	 * Added to a row position to get a playlist index; no code in this class assigns it, so it
	 * stays 0 and rows map one to one onto tracks.
	 */
	private int playlistOffset;
	/**
	 * The list on screen; null until built in onCreate or delivered by the playlist manager's
	 * broadcast, and replaced by the playlist receiver.
	 */
	Playlist playlist;

	private PlayMode playbackMode;
	/**
	 * One toast reused for repeat-mode messages, so repeated taps replace the text instead of
	 * queueing new toasts.
	 */
	private Toast statusToast = null;

	/**
	 * The bound and binding flags together keep bindAudioService from binding twice: binding is
	 * set when bindService is called, bound when the connection reports in, and onStop unbinds if
	 * either is set.
	 */
	boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Null until AudioConnection connects and after a disconnect; onStop unbinds but leaves the
	 * reference set until onDestroy clears it.
	 */
	AudioService audioService;

	/**
	 * Same bound and binding pair for the cache service, which onStart binds.
	 */
	boolean cacheServiceBound = false;
	private boolean cacheServiceBinding = false;
	/**
	 * Null until CacheConnection connects and after a disconnect, so each use checks it.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Task started by the cache receiver's LOADED branch; onStop cancels it.
	 */
	CacheLoadTask cacheLoadTask;

	/**
	 * List scroll state saved in onSaveInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	/**
	 * Kept equal to audioCacheService by CacheConnection.
	 */
	CacheStore audioCache;

	/**
	 * Gates for context groups 1, 2 and 3; setAsRingtone runs only when the matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * shareEnabled adds the Share context entry; shareMenuEnabled decides whether the action bar
	 * share provider is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	private TextView titleView;
	/**
	 * Last text given to setTitleText, saved in the instance state so a recreated activity shows
	 * it again.
	 */
	private String statusText;
	
	boolean pendingRefresh = false;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps a refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resources describe a list the manager can expand; it decides between
	 * loading through the manager and building the list locally, and whether onRestart and onStop
	 * involve the manager.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Inflated when dialog 2 is created and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	
	// The item whose track info is being fetched, if any
	AudioItem gettingTrackInfo;
	/**
	 * These track info fields are saved and restored across recreation, so an open dialog comes
	 * back with the same text and scroll offset.
	 */
	boolean showingTrackInfo = false;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running lookup; cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	LoadingTask trackInfoTask;

	/**
	 * Both views are found in onStart; progressBar is set to null in onStop.
	 */
	TextView currentTimeView;
	SeekBar progressBar;

	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private ImageView backgroundImage;

	/**
	 * When true, the next updateListView with a bound service may start track 0, then clears it;
	 * onCreate sets it false.
	 */
	boolean needsInitialSync = false;

	/**
	 * Posts error messages from onPrepareDialog so they run after the current dialog callback
	 * returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Each connection is created once with the activity, so the same object is passed to
	 * bindService and later to unbindService.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);

	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Each receiver is null while not registered; onStart creates and registers it once and onStop
	 * unregisters and clears it.
	 */
	private Podcast6410$AudioServiceReceiver audioServiceReceiver;
	private Podcast6410$AudioCacheServiceReceiver audioCacheReceiver;

	private Podcast6410$SetRingtoneReceiver ringtoneReceiver;

	private Podcast6410$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Ticker whose ticks toggle the current time view's visibility.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(
			new ProgressCallback(this));

	/**
	 * Run by the audio service receiver on a state change to show the current position at once.
	 */
	Runnable progressRunnable = new Podcast6410_ProgressUpdater(this);

	/**
	 * Streaming is the default until onStart reads the play mode from preferences.
	 */
	public Podcast6410() {
		super();

		// Initialize defaults
		playbackMode = PlayMode.STREAM;
	}

	/**
	 * Builds the listening_to line for one track: the title, then album, artist and date in
	 * parentheses where present, then the URI. For example, title "Ep 1" with artist "A", a date
	 * and no album gives "Ep 1 (A, <formatted date>) <uri>" as the string's argument. Without a
	 * title only a non-empty URI is used, and with neither the argument is empty.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";

		if (track != null) {
			String title = track.getTitle();

			if ((title != null) && (title.length() > 0)) {
				nowPlaying = title;

				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getDate();

				// Empty strings count as missing, so they add no comma or parentheses.
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// We only need the paranthesized contents if we have
				// at least one of album, artist or year
				if (hasAlbum || hasArtist || hasYear) {
					// Album leads and artist and date follow after commas; without an album the
					// artist leads; a date alone gets no comma. Dates go through DateParser and
					// are shown abbreviated.
					nowPlaying += " (";

					if (hasAlbum) {
						nowPlaying += album;

						if (hasArtist) {
							nowPlaying += ", " + artist;
						}

						if (hasYear) {
							nowPlaying += ", "
									+ DateUtils.formatDateTime(this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							nowPlaying += artist;

							if (hasYear) {
								nowPlaying += ", "
										+ DateUtils
												.formatDateTime(
														this,
														DateParser.parse(year)
																.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								nowPlaying += DateUtils.formatDateTime(this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}

					nowPlaying += ")";
				}

				// The title is non-empty in this branch, so a space separates it from the URI.
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}

				nowPlaying += track.getUri();
			} else {
				String path = track.getUri();

				if ((path != null) && (path.length() > 0)) {
					nowPlaying = track.getUri();
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Starts SetRingtoneService for the track at listPos after a chain of checks, each failure
	 * showing its own toast. External storage must be mounted, a playlist and a valid item must
	 * exist, and the item must not be a live stream. A ringtone, unlike a notification or alarm
	 * sound, additionally needs a device that reports a phone type.
	 */
	private void setAsRingtone(int listPos, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem;

				if (playlist.isValidIndex(listPos)) {
					selectedItem = playlist.getItem(listPos);
				} else {
					selectedItem = null;
				}

				if (selectedItem != null) {
					if (!selectedItem.getType().isLiveStream()) {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; a phone type of NONE
						// blocks only TYPE_RINGTONE, shown with the Wi-Fi message.
						boolean onCellular = (tm == null)
								|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

						if (onCellular || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							serviceIntent.putExtra(
									"teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							serviceIntent.putExtra(
									"teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							// The item, the playlist folder and the type travel as extras; the
							// result comes back as a RINGTONE_SET or ERROR broadcast.
							startService(serviceIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age; the
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by the
	 * playlist receiver.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis) {
		Intent serviceIntent = new Intent(
				"teldedor.khmerradio.Podcast6410.PlaylistManager.action.LOAD",
				null, this, Podcast6410_PlaylistManager.class);
		serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
				"Podcast6410_playlist.json");
		serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist and, when
	 * bound, the cache. It then restores the scroll position that saveListState stored and may
	 * start playback once. A null listView skips everything.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast6410));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);

					// A null cache is not passed on here; onStop detaches the cache explicitly.
					if (audioCacheService != null) {
						listAdapter.setCacheStore(audioCacheService);
					}
				}
			}

			// Restore scroll position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// The defaults 0 and 0 scroll to the top when nothing was saved.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// needsInitialSync is cleared below, so this runs at most once each time it is set.
			if (needsInitialSync && (playlist != null) && (audioService != null)) {
				boolean playlistActive = playlist.matches(audioService
						.getPlaylist());

				// Track 0 starts only if the service is stopped, or paused on another list; a
				// service that is playing, or paused on this list, is left alone.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistActive)) {
					playTrack(0);
				}

				needsInitialSync = false;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * a named preferences file and shows toastMsg if it is non-empty. The options menu passes null
	 * to skip the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences swooshPlayerPrefs = getSharedPreferences(
				"teldedor.khmerradio.SoundBoardActivity", MODE_PRIVATE);
		if (swooshPlayerPrefs != null) {
			SharedPreferences.Editor editor = swooshPlayerPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the value is stored before the toast shows.
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			if ((toastMsg != null) && (toastMsg.length() > 0)) {
				// The toast is created once with empty text and reused.
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (statusToast != null) {
					statusToast.setText(toastMsg);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Remembers the text even when no title view exists yet, so onSaveInstanceState keeps it; the
	 * view is looked up again after playTrack or onStop set it to null.
	 */
	void setTitleText(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * for that URI.
	 */
	boolean isCachedOnDisk(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Selects trackIndex in the playlist, hands the playlist to the service and sends the
	 * service's play action with that index. When the cache remembers a position, SEEK_TO is also
	 * sent. A list adapter must be set; without a bound service nothing is sent, although the
	 * playlist's current index still changes.
	 */
	final void playTrack(int trackIndex) {

		// Select the item we're going to play
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter, so trackIndex is used as a row position here; with
		// playlistOffset 0 the two agree.
		AudioItem item = (AudioItem) getListAdapter().getItem(
				trackIndex);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoAdvance(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra(
					"teldedor.khmerradio.extra.TRACK_INDEX",
					trackIndex);

			// Resume from the position remembered by the cache, if any
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.getUri());

				// A negative progress means no remembered position, so SEEK_TO is left out.
				if (seekTo >= 0) {
					serviceIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
				}
			}

			startService(serviceIntent);

			// Set to null so the next setTitleText looks the view up again.
			titleView = null;

			// onStop clears the bound flag but keeps audioService, so a play started after that
			// rebinds with the play intent.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the ringtone toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager. A
	 * playlist with this podcast's id and owner is set as the manager's current playlist. The
	 * EXPAND intent then carries the resource ids, the JSON file name and a save-after flag. The
	 * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and either of them stops the
	 * spinner started here.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"teldedor.khmerradio.Podcast6410.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast6410_PlaylistManager.class);
		Playlist newlist = new PlaylistBuilder(this)
				.setId("Podcast6410/podcast_playlist_292526_215647_6410")
				.setLoadMode(LoadMode.MANUAL)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner("teldedor.khmerradio.Podcast6410_Episode")
				.build();

		if (newlist != null) {
			Podcast6410_PlaylistManager.setCurrentPlaylist(newlist);

			serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast6410_track_files);
			serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast6410_track_titles);
			serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast6410_track_descriptions);
			serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast6410_track_types);
			serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
					"Podcast6410_playlist.json");
			serviceIntent.putExtra(
					"teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(serviceIntent);
			startRefreshIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// If the builder returns null, the old list is redrawn and no spinner starts.
			updateListView(getListView());
		}
	}

	/**
	 * Play order for new lists: the playlist's own order, else the bound service's, else
	 * SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder state = null;

		if (state == null) {
			if (playlist != null) {
				state = playlist.getPlayOrder();
			} else {
				if (audioService != null) {
					state = audioService.getPlayOrder();
				} else {
					state = PlayOrder.SEQUENTIAL;
				}
			}
		}

		return state;
	}

	/**
	 * Stores the first visible row and its pixel offset, plus the playlist's player state and
	 * current index, in this activity's private preferences; updateListView reads the scroll pair
	 * back. Example: row 4 scrolled up by 12 pixels saves listIndex 4 and listTop -12.
	 */
	private void saveListState() {
		int listViewIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child 0, so the offset falls back to 0.
		int listViewTop = (v == null) ? 0 : v.getTop();

		// Save scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listViewIndex);
				editor.putInt("listTop", listViewTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True when the bound service's playlist matches the one on screen; receivers, buttons and the
	 * cache task use it to decide whether to command the service or only move this list's
	 * selection.
	 */
	final boolean isPlaylistActive() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.matches(audioService
						.getPlaylist()));
	}

	/**
	 * Builds a text/plain ACTION_SEND intent. With a started service the text is its now-playing
	 * text plus the playing item's URI. Otherwise it is built from the playlist's current item,
	 * and if it is still empty it falls back to the screen title.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";

		if ((audioService != null) && (audioService.isStarted() == true)) {
			String title = audioService.getNowPlayingText();

			// The no_track placeholder is not shared as a title.
			if ((title != null) && (title.length() > 0)
					&& !title.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, title);
			}

			AudioItem track = audioService.getCurrentItem();

			if (track != null) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}

				nowPlaying += track.getUri();
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, screenId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}

	/**
	 * Shows the spinner in the refresh item if the menu exists; otherwise it records the request,
	 * which onCreateOptionsMenu carries out once the item is found.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops a pending request, so a menu created later shows no spinner.
	 */
	final void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to save the current playlist to the JSON file; the manager gets the list
	 * through its static current playlist, not through the intent.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"teldedor.khmerradio.Podcast6410.PlaylistManager.action.SAVE",
				null, this, Podcast6410_PlaylistManager.class);
		serviceIntent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME",
				"Podcast6410_playlist.json");

		Podcast6410_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * Binds AudioService with a START action and player type 2 unless a bind is done or pending;
	 * BIND_AUTO_CREATE creates the service if needed, and AudioConnection clears the binding flag
	 * on connect.
	 */
	final void bindAudioService() {
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent startServiceIntent = new Intent(
					"teldedor.khmerradio.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop need a bound service and otherwise do
	 * nothing. Prev and next command the service only while it plays this list; otherwise they
	 * move this list's own selection and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "teldedor.khmerradio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE",
                            2);
                    startService(serviceIntent);

                    Analytics.trackEvent("Podcast", "Play", "Podcast6410");
                }
			// Pause button
			} else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
			// Stop button
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
			// Prev button
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					// Not playing this playlist - just go back in list
					if (playlist != null) {
						// Only the list's selection moves; nothing plays until a track is started.
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			// Next button
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					// Not playing this playlist - just go forward in list
					if (playlist != null) {
						playlist.next(TrackAdvance.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			// Shuffle button
			} else if (id == R.id.indicator_shuffle_box){
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}

			}
			// Repeat button
			else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// playlist's mode, else the service's, else OFF.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode()
						: audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;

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

	/**
	 * Runs the context entry chosen for a row. The group id picks the action, using the numbers
	 * set in onCreateContextMenu. The item id holds the row position, and adding playlistOffset
	 * gives the playlist index. Unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;

		int index = item.getItemId();

		if (index != -1) {
			// We add its containing view's position in the list to
			// get the position in the playlist
			index += playlistOffset;

			// Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel,
			// 14 to 18 control playback and 19 deletes from the cache.
			switch (item.getGroupId()) {
			// Set as ringtone
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			// Set as notification sound
			case 2:
				if (notificationSoundEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			// Set as alarm sound
			case 3:
				if (alarmSoundEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Share
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							// Sharing a row uses that row's track, not the one playing.
							String nowPlaying = buildNowPlayingText(track);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										ActionBarHelper
												.getTitle(this,
														screenId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						track.getType().isLiveStream();

						// The item is stored before showDialog(3) because onPrepareDialog reads it
						// to start the lookup.
						gettingTrackInfo = track;
						showDialog(3);
					}
				}

				break;
			// Download and play
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable()
							&& !track.getType().isLiveStream()) {
						// With a bound cache the download is requested directly; otherwise an
						// intent starts the cache service with the URI and an autoplay flag, and
						// the cache receiver starts playback when the DOWNLOADED or
						// ALREADY_IN_CACHE broadcast arrives.
						if (audioCacheService != null) {
							audioCacheService.download(track.getUri(), false,
									true);
						} else {
							Intent downloadIntent = new Intent(
									"teldedor.khmerradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"teldedor.khmerradio.extra.FROM_URI",
											track.getUri());
							downloadIntent
									.putExtra(
											"teldedor.khmerradio.extra.AUTOPLAY",
											true);
							startService(downloadIntent);
						}

						Analytics.trackEvent("Podcast", "Play", "Podcast6410");
					}
				}
				break;
			// Download
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable()
							&& !track.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// Same as download-and-play except that the autoplay argument is
							// false, so nothing starts when the file is ready.
							audioCacheService.download(track.getUri(), false,
									false);
						} else {
							Intent downloadIntent = new Intent(
									"teldedor.khmerradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"teldedor.khmerradio.extra.FROM_URI",
											track.getUri());
							downloadIntent
									.putExtra(
											"teldedor.khmerradio.extra.AUTOPLAY",
											false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancel download
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						// Cancelling needs a bound cache; there is no intent fallback here.
						audioCacheService.cancelDownload(track.getUri());
					}
				}
				break;
			// Stream
			case 14:
				// Stream and Play both call playTrack, which resumes from the cache's remembered
				// position when there is one.
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast6410");
				break;
			// Play
			case 15:
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast6410");
				break;
			// Pause
			case 16:
                // Pause and stop act only on the row that is current in the list the service is
                // playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.setPlayerType(2);
                    audioService.setAutoAdvance(true);

                    Intent playIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }
				break;
			// Stop
			case 17:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()))
                        && playlist.isCurrent(index)) {
                    audioService.setPlayerType(2);
                    audioService.setAutoAdvance(true);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
				break;
			// Rewind
			case 18:
				// For the playing row the service seeks to 0 and the remembered position is
				// cleared; for any other row only the remembered position is cleared, which needs
				// the cache. The list redraws only when something was reset.
				if (audioService != null && playlist != null) {
					boolean requery = false;

					if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrent(index)) {
						audioService.setPlayerType(2);
						audioService.setAutoAdvance(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						requery = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						requery = true;
					}

					if (requery) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Delete from cache
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							// With a bound cache the item is deleted directly; otherwise a DELETE
							// intent starts the cache service, which answers with a DELETED
							// broadcast.
							audioCacheService.deleteItem(track.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"teldedor.khmerradio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"teldedor.khmerradio.extra.FROM_URI",
									track.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the screen and the controls and restores the dialog, title and menu state. It then
	 * gets a playlist in one of three ways. It waits for a load already running in the manager,
	 * asks the manager to load the saved file for an expandable list, or builds the list from
	 * resources and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		// Play and pause are never swapped here, so both show.
		findViewById(R.id.pause).setVisibility(View.VISIBLE);
		// Stop is not wired here; the options menu handles its stop item.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
			findViewById(id).setOnClickListener(this);
		}

		Analytics.init(this);

        // Runs the lookup only when the index is still unset.
        if (screenId == -1) {
            screenId = ActionBarHelper.getScreenId(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            String themeColor = screenHelper.getStyle(this, "list");
            ActionBarHelper.setupActionBar(bar, false, themeColor);
            ActionBarHelper.showTitle(this, bar, screenId);
        }

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage,
					getResources(), R.drawable.podcast6410_background_image);
		}

		View frostedScreen = findViewById(R.id.background_frosting);
		if (frostedScreen != null) {
			frostedScreen.setBackgroundColor(0x7F333333);
		}

		// Restoring these fields lets onPrepareDialog fill a reopened track info dialog, or
		// restart a lookup for gettingTrackInfo, after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsInitialSync = false;

		// A running load or expansion will deliver its playlist by broadcast, so nothing is
		// started; without saved state the expandable and refresh flags are recomputed because no
		// bundle supplied them.
		if (Podcast6410_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(
						this, R.array.Podcast6410_track_types, R.array.Podcast6410_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// Only an expansion restarts the spinner; a plain load shows none.
			if (Podcast6410_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			playlistIsExpandable = Playlist.isExpandable(
					this, R.array.Podcast6410_track_types, R.array.Podcast6410_track_files);

			if (playlistIsExpandable) {
				// The limit is 0 while track info was showing or being fetched. Otherwise it is
				// one day.
				long maxPlaylistAge = ((showingTrackInfo) || (gettingTrackInfo != null)) ? 0l : DateUtils.DAY_IN_MILLIS;

				// The refresh item is kept, and the saved playlist loads with the age limit set
				// above.
				needRefreshAction = true;
				loadPlaylist(maxPlaylistAge);
			} else {
				// A non-expandable list comes straight from the resource arrays; no manager
				// broadcast follows, so it is shown at once.
				playlist = new PlaylistBuilder(this)
						.setId("Podcast6410/podcast_playlist_292526_215647_6410")
						.setTracks(this,
								R.array.Podcast6410_track_files,
								R.array.Podcast6410_track_titles,
								R.array.Podcast6410_track_descriptions,
								R.array.Podcast6410_track_types)
						.setLoadMode(LoadMode.MANUAL)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner("teldedor.khmerradio.Podcast6410_Episode")
						.build();

				updateListView(listView);
			}
		}

		// Make volume rocker tweak music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View contentView = findViewById(R.id.contentLayout);

		LifecycleTracker.attach(
				this, (LinearLayout) contentView);

		AppUpdater.check(this);

		// Get initial display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds a row's context menu. Each entry's group id is the action onContextItemSelected
	 * dispatches on, and its item id is the row position. Without a bound cache service only track
	 * info and share are offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = info.position;

		index += playlistOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// If we have no AudioCacheService we can't really offer any
				// audio-specific options
				if (audioCacheService != null) {
					// Downloadable, non-live items that are not cached get download, stream and
					// playback entries based on their cache status. Cached, live or
					// non-downloadable items take the else branch, with play, pause, stop, rewind
					// and delete.
					if ((item != null) && item.isDownloadable()
							&& !item.isLiveStream()
							&& !audioCacheService
							.isCached(item.getUri())) {
						if (showDownloadOptions == true) {
							String uri = item.getUri();
							CacheStatus status;
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							boolean canDownload = (audioCacheService != null)
									&& ((status = audioCacheService.getStatus(uri)) != CacheStatus.QUEUED)
									&& (status != CacheStatus.DOWNLOADING)
									&& (status != CacheStatus.DOWNLOADED)
									&& (status != CacheStatus.PLAYING);

							if (canDownload) {
								if (audioCacheService.getStatus(
										item.getUri()) != CacheStatus.STREAMING) {
									menu.add(11,
											info.position,
											0, R.string.audio_context_menu_download_and_play);
								}

								menu.add(12,
										info.position,
										0, R.string.audio_context_menu_download);
							}
						}

						// Cancel is offered only while the item is downloading.
						if ((audioCacheService != null)
								&& (audioCacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING)) {
							menu.add(13,
									info.position,
									0, R.string.audio_context_menu_cancel_download);
						}

						String streamUri = item.getUri();
						CacheStatus streamStatus;
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						boolean canStream = (audioCacheService != null)
								&& ((streamStatus = audioCacheService.getStatus(streamUri)) != CacheStatus.STREAMING)
								&& (streamStatus != CacheStatus.DOWNLOADING)
								&& (streamStatus != CacheStatus.DOWNLOADED)
								&& (streamStatus != CacheStatus.PLAYING);

						if (canStream) {
							menu.add(14,
									info.position,
									0, R.string.audio_context_menu_stream);
						}

						// A row is active when the service plays this list and the row is the
						// list's current index.
						boolean isActiveItem = false;

						if ((audioService != null)
								&& (playlist.matches(audioService
										.getPlaylist()))
										&& playlist.isCurrent(index)) {
							isActiveItem = true;
						}

						// Add menu items to represent the options that should be
						// possible depending on audio state
						if (isActiveItem && (audioService.isPlaying() == true)) {
							menu.add(16,
									info.position,
									0, R.string.audio_context_menu_pause);
						}

						if (isActiveItem
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							menu.add(17,
									info.position,
									0, R.string.audio_context_menu_stop);

							// For the active row, rewind needs a service position above 0; in the
							// else branch below it needs remembered cache progress above 0.
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18,
										info.position,
										0, R.string.audio_context_menu_rewind);
							}
						} else {
							// Not playing
							if (audioCacheService
									.getProgress(
											item.getUri()) > 0) {
								menu.add(18,
										info.position,
										0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						boolean isActiveItem = false;

						if ((audioService != null)
								&& (playlist.matches(audioService
										.getPlaylist()))
										&& playlist.isCurrent(index)) {
							isActiveItem = true;
						}

						// In this branch pause and stop follow the playlist's player state instead
						// of asking the service.
						PlayerState playlistState = playlist.getPlayerState();

						// Play shows unless this row is active and already playing.
						if (!isActiveItem
								|| (playlistState != PlayerState.Playing)) {
							menu.add(15,
									info.position,
									0, R.string.audio_context_menu_play);
						}

						if (isActiveItem) {
							if ((playlistState == PlayerState.Playing)
									|| (playlistState == PlayerState.Preparing)) {
								menu.add(16,
										info.position,
										0, R.string.audio_context_menu_pause);
							}

							if ((playlistState != PlayerState.Stopped)) {
								menu.add(17,
										info.position,
										0, R.string.audio_context_menu_stop);
							}

							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18,
										info.position,
										0, R.string.audio_context_menu_rewind);
							}
						} else {
							if (audioCacheService
									.getProgress(
											item.getUri()) > 0) {
								menu.add(18,
										info.position,
										0, R.string.audio_context_menu_rewind);
							}
						}

						// Delete is offered only for items the cache holds.
						if ((item != null)
								&& audioCacheService
								.isCached(item.getUri())) {
							menu.add(19,
									info.position,
									0, R.string.audio_context_menu_delete);
						}
					}
				}

				if (shareEnabled) {
					menu.add(4,
							info.position,
							0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Creates dialogs by id: 0 from DialogFactory, 2 the track info view with OK and cancel
	 * listeners, and 3 an indeterminate progress dialog whose cancel stops the lookup. Created
	 * dialogs are reused, so their contents are filled in onPrepareDialog each time they show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case 0:
			result = DialogFactory.create(this);
			break;
		// Track info
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(
									this))
									.setOnCancelListener(
											new TrackInfoCancelListener(
													this)).create();
			break;
		// Getting track info
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			result = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));

			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and starts a
	 * spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)
                        shareMenuItem.getActionProvider();

                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is fixed when the menu is built, so invalidateOptionsMenu
                    // is what refreshes its text.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		ActionBarHelper.addMenuItems(inflater, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info lookup and drops the background image's drawables along with
	 * the service reference.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the clicked row; the episode activity gets the index as an
	 * extra and the playlist through the manager's static current playlist, set just before
	 * launch.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int actualPos = position + playlistOffset;

		// The position can only be negative if playlistOffset is negative.
		if (actualPos >= 0) {
			Intent intent = new Intent(this, Podcast6410_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", actualPos);

			Podcast6410_PlaylistManager.setCurrentPlaylist(playlist);

			LifecycleTracker.launch(this,
					new EpisodeLauncher(this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Each handled item leaves result true; false lets ActionBarHelper and then the superclass try
	 * the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Handle menu item selection
		case R.id.stop:
		if (audioService != null) {
			startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
		}
		break;
		case R.id.preferences:
		Intent settingsActivity = new Intent(this, PodcastPreferences.class);

		startActivity(settingsActivity);
		break;
		case R.id.refresh:
		// The scroll position is saved before the refresh so updateListView can restore it when
		// PLAYLIST_EXPANDED arrives.
		saveListState();
		expandPlaylist();

		Analytics.trackEvent("Podcast", "Refresh", "Podcast6410");
		Analytics.logEvent("Podcast", "Refresh", null);
		break;
		case R.id.share:
		Intent shareIntent = buildShareIntent();

		startActivity(shareIntent);
		break;
		case R.id.shuffle_mode_on: {
			// Shuffle items are not handled here and pass on to the helpers.
			result = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			result = false;
			break;
		}

		case R.id.repeat_mode_off:
			// Without a playlist the repeat items are left to the helpers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				break;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				break;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				break;
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			if ((playlist != null) && (audioService != null)) {
				boolean isActive = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				// Needs this list to be the one playing and to have a current track; otherwise a
				// toast says there is none.
				if (isActive && (trackIndex != -1)) {
					Intent intent = new Intent(this, Podcast6410_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);

					Podcast6410_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		break;
		default:
			result = false;
			break;
		}
		return result || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground, so updateListView
	 * can restore it later.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();

		// Save scroll position
		saveListState();

		retainingInstance = false;
	}

	/**
	 * For dialog 2 it fills in the title and each optional field, and hides the heading, line and
	 * text of any field that is null or empty. For dialog 3 it starts the lookup that fits the
	 * item: server status for a live stream, tags read from the file for an asset, or a remote
	 * lookup otherwise. Each callback fills the fields and calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fields are filled only while showingTrackInfo is set; the OK and cancel listeners
			// clear it.
			if (showingTrackInfo == true) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (title != null) {
						if ((trackInfoTitle != null)
								&& (trackInfoTitle.length() > 0)) {
							title.setText(trackInfoTitle);
						} else {
							// An empty title falls back to the track_has_no_title string.
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView
							.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// ShoutCast info
					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView
							.findViewById(R.id.description_line);
					text = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description has been
								// laid out, when the saved offset can be reached.
								Runnable restoreAction = new ScrollRestoreRunnable(
										this,
										scrollView);
								scrollView.post(restoreAction);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem trackInfoItem = gettingTrackInfo;

			if (trackInfoItem != null) {
				if (trackInfoItem.getType().isLiveStream()) {
					gettingTrackInfo = trackInfoItem;
					ItemTaskCallback callback = new ItemTaskCallback(
							this, trackInfoItem);
					ItemTask itemTask = new ItemTask(
							callback);
					trackInfoTask = itemTask;

					itemTask
					.execute(new String[] { trackInfoItem.getUri() });
				} else {
					gettingTrackInfo = trackInfoItem;
					TrackInfoCallback callback = new TrackInfoCallback(
							this, trackInfoItem);

					if (trackInfoItem.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;

						try {
							String asset = trackInfoItem
									.getUri();
							String path = playlist
									.getFolder();

							// Assets sit under the playlist's folder when one is set; for example
							// folder "a" and URI "b.mp3" open "a/b.mp3".
							if ((path != null)
									&& !"".equals(path)) {
								asset = path
										+ "/"
										+ asset;
							}

							metadataTask
							.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(asset) });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is dropped and the error
							// message is posted, so it runs after this dialog callback returns.
							e.printStackTrace();
							trackInfoTask = null;

							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new InfoErrorRunnable(this, trackInfoItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;

						remoteTask
						.execute(new String[] { trackInfoItem.getUri() });
					}
				}
			} else {
				// No item means nothing to look up; a message is posted and the failure is logged.
				if (handler != null) {
					handler.post(new ShowNoItemRunnable(this));
				}

				Analytics.logEvent("Podcast", "Show Track Info",
						"Error (AudioItem null)");
			}

		} else {
			if (id == 0) {
				DialogFactory.prepare(dialog);
			}
		}
	}

	/**
	 * The go-to-current-track item shows only when this list is playing and has a current index,
	 * the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

		if (currentTrackItem != null) {
			boolean visible = false;

			if ((playlist != null) && (audioService != null)) {
				boolean isActive = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (isActive && (trackIndex != -1)) {
					visible = true;
				}
			}

			currentTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable lists, coming back to the screen reloads: a manager status of EXPANDED starts
	 * a new expansion, SAVED loads the file if it is under a day old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			LifecycleTracker.onRestart();

			PlaylistStatus status = Podcast6410_PlaylistManager.getStatus(this);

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

		// Only the list scroll state is read here; onResume applies and then clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state and everything needed to reopen the track info dialog or restart
	 * a lookup, plus the menu and title state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// offset is saved and onCreate reads 0.
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Finds the progress views, binds both services and registers the four receivers, each only if
	 * not already done, so a second start without a stop adds nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		currentTimeView = (TextView) findViewById(R.id.time_current);

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateTitle(getSupportActionBar(), screenId);

		playbackMode = PodcastPreferences.getPlayMode(this);

		bindAudioService();

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent cacheServiceIntent = new Intent(
					"teldedor.khmerradio.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(cacheServiceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.LOADED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
			// Every filter gets CATEGORY_DEFAULT; a broadcast matches only if each category it
			// carries is in the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast6410$AudioCacheServiceReceiver(
					this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast6410$AudioServiceReceiver(
					this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("teldedor.khmerradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast6410$SetRingtoneReceiver(
					this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("teldedor.khmerradio.Podcast6410.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Podcast6410$PlaylistManagerReceiver(this);

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		Analytics.trackScreen(this, "Podcast");
	}

	/**
	 * Undoes onStart: it saves an expandable playlist unless a save is already running and cancels
	 * the cache task. It then unbinds both services, detaches the cache from the adapter and
	 * unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable && !Podcast6410_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// Unbinds even while a bind is still pending, since bindService has already registered the
		// connection.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

		if (adapter != null) {
			// The adapter lets go of the cache before the cache service is unbound.
			adapter.setCacheStore(null);
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;

		// Also clears any pending spinner request.
		stopRefreshIndicator();

		LifecycleTracker.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Closes the loading dialog and shows the track info dialog for the fields already set. The
	 * fetch is over, so its task and item are dropped.
	 */
	final void showTrackInfo(AudioItem item) {
		removeDialog(3);
		trackInfoTask = null;
		gettingTrackInfo = null;
		// The description comes from the item itself; the callbacks set the other fields before
		// calling this.
		trackInfoDescription = item.getDescription();
		// The scroll offset resets, so a newly fetched dialog starts at the top; saved offsets
		// only apply to a restored dialog.
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Connection to AudioService. On connect it keeps the service and redraws the list and menu
	 * so they show what the service plays.
	 */
	static final class AudioConnection implements ServiceConnection {
		/** Activity to update */
		final Podcast6410 podcast;

		/** Create connection for an activity */
		AudioConnection(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Keeps the bound service */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, whose getService gives the AudioService
			// instance.
			podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
			podcast.audioServiceBound = true;
			podcast.audioServiceBinding = false;

			// Without a playlist there is nothing to redraw; the menu still refreshes for the
			// go-to-current-track item.
			if (podcast.playlist != null) {
				podcast.updateListView(podcast.getListView());
			}
			podcast.invalidateOptionsMenu();
		}

		/** Drops the service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioService = null;
			podcast.audioServiceBound = false;
		}
	}

	/**
	 * Connection to AudioCacheService. On connect it keeps the service, asks it to load this
	 * podcast's cache file and gives the list the cache.
	 */
	static final class CacheConnection implements ServiceConnection {
		/** Activity to update */
		final Podcast6410 podcast;

		/** Create connection for an activity */
		CacheConnection(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Keeps the bound cache service and loads the cache file */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			// audioCache mirrors audioCacheService, so both references stay in step.
			podcast.audioCache = podcast.audioCacheService;
			podcast.cacheServiceBound = true;
			podcast.cacheServiceBinding = false;

			// The LOADED broadcast for this file starts CacheLoadTask.
			podcast.audioCacheService.openCache("Podcast6410_cache.dat");

			// The list gets the cache as soon as it is bound, before the cache file has loaded.
			if (podcast.playlist != null) {
				podcast.updateListView(podcast.getListView());
			}
		}

		/** Drops the cache service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.audioCache = null;
			podcast.cacheServiceBound = false;
		}
	}

	/**
	 * Runs after the cache file has loaded. Playback marks kept in the cache (playing, streaming,
	 * paused) are reset to stopped for every item the service is not on, and the list redraws
	 * when something changed.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
		/** Activity whose playlist and cache are checked */
		final Podcast6410 podcast;

		/** Create task for an activity */
		CacheLoadTask(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Returns true when a status changed */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Fields are read once into locals, because this runs on a background thread while the
			// activity may replace them.
			Playlist playlist = podcast.playlist;
			AudioCacheService cache = podcast.audioCacheService;
			if (playlist != null && cache != null) {
				// The item playing in this list keeps its status; when another list is playing,
				// every item in this one is reset.
				AudioItem playing = podcast.isPlaylistActive() ? podcast.audioService.getCurrentItem() : null;
				// isCancelled is checked each step, so onStop's cancel ends the loop early.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null && !AudioItem.isSameItem(item, playing)) {
						CacheStatus status = cache.getStatus(item.getUri());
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

		/** Redraws the list when a status changed */
		@Override
		protected void onPostExecute(Boolean changed) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (changed && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the live stream status for the track info dialog: the song title under the item's
	 * title and the listener figures as the stream block.
	 */
	static final class ItemTaskCallback implements TrackInfoListenerApi {
		/** Activity showing the dialog */
		final Podcast6410 podcast;
		/** Item the info was asked for */
		final AudioItem item;

		/** Create callback for an activity and item */
		ItemTaskCallback(Podcast6410 podcastActivity, AudioItem audioItem) {
			this.podcast = podcastActivity;
			this.item = audioItem;
		}

		/** Fills the track info fields and shows the dialog */
		@Override
		public void onInfoReady(ServerStatus status) {
			String newline = System.getProperty("line.separator");
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
			// The shared empty status means the status page could not be read.
			if (status != ServerStatus.empty()) {
				// The song title goes two lines under the item title, and only when it is
				// non-empty.
				if (status.getSongTitle().length() > 0) {
					podcast.trackInfoTitle += newline + newline + status.getSongTitle();
				}
				// A status of 0 counts as offline and any other value as online; the listener and
				// bitrate lines follow, one per line.
				podcast.trackInfoShoutcast = podcast.getString(status.getStatus() != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ newline + podcast.getString(R.string.metadata_current_listeners,
								status.getCurrentListeners(), status.getUniqueListeners())
						+ newline + podcast.getString(R.string.metadata_peak_listeners, status.getPeakListeners())
						+ newline + podcast.getString(R.string.metadata_max_listeners, status.getMaxListeners())
						+ newline + podcast.getString(R.string.metadata_bitrate, status.getBitrate());
			}
			// The tag fields are emptied so onPrepareDialog hides their rows.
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
		/** Activity showing the dialog */
		final Podcast6410 podcast;
		/** Item the info was asked for */
		final AudioItem item;

		/** Create callback for an activity and item */
		TrackInfoCallback(Podcast6410 podcastActivity, AudioItem audioItem) {
			this.podcast = podcastActivity;
			this.item = audioItem;
		}

		/** Fills the track info fields from the tags and shows the dialog */
		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoArtist = metadata.getArtist();
			podcast.trackInfoAlbum = metadata.getAlbum();
			podcast.trackInfoYear = metadata.getYear();
			// Emptying the stream field hides the block left by an earlier live stream lookup.
			podcast.trackInfoShoutcast = "";
			podcast.showTrackInfo(item);
		}
	}

	/**
	 * Cancel listener for the loading dialog: stops the running lookup.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		/** Activity running the lookup */
		final Podcast6410 podcast;

		/** Create listener for an activity */
		ProgressCancelListener(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Cancels the lookup and drops its item */
		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.trackInfoTask != null) {
				// cancel(true) lets the AsyncTask interrupt its background thread.
				podcast.trackInfoTask.cancel(true);
				podcast.trackInfoTask = null;
			}
			podcast.gettingTrackInfo = null;
			// removeDialog, unlike dismiss, discards the dialog, so the next showDialog(3) creates
			// it afresh.
			podcast.removeDialog(3);
		}
	}

	/**
	 * OK button of the track info dialog: the dialog no longer counts as shown.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		/** Activity showing the dialog */
		final Podcast6410 podcast;

		/** Create listener for an activity */
		TrackInfoOkListener(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Clears showingTrackInfo */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Once false, onPrepareDialog leaves dialog 2 unfilled and onSaveInstanceState skips
			// the scroll offset.
			podcast.showingTrackInfo = false;
		}
	}

	/**
	 * Cancel listener of the track info dialog: the dialog no longer counts as shown.
	 */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		/** Activity showing the dialog */
		final Podcast6410 podcast;

		/** Create listener for an activity */
		TrackInfoCancelListener(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Clears showingTrackInfo */
		@Override
		public void onCancel(DialogInterface dialog) {
			// Back or an outside touch ends the dialog the same way as OK.
			podcast.showingTrackInfo = false;
		}
	}

	/**
	 * Tick of the ProgressTicker: blinks the current time by toggling its visibility.
	 */
	static final class ProgressCallback implements Runnable {
		/** Activity showing the time */
		final Podcast6410 podcast;

		/** Create callback for an activity */
		ProgressCallback(Podcast6410 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Shows the time if hidden, hides it if shown */
		@Override
		public void run() {
			// A null view means the screen is not set up yet, and the tick does nothing.
			if (podcast.currentTimeView != null) {
				podcast.currentTimeView.setVisibility(
						podcast.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
}
