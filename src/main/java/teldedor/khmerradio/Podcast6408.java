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

/**
 * Lists this podcast's episodes and binds to AudioService and AudioCacheService while started. It
 * sends play, pause, stop, download and ringtone requests to them as intents. A list position plus
 * playlistOffset gives the playlist index.
 */
public class Podcast6408 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * When false, the context menu leaves out the download and download-and-play items. The other
	 * cache items still show.
	 */
	private static boolean cacheEnabled = true;
	/** Supplies the action bar style for the list screen */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/** Playlist to show */
	Playlist playlist;
	/** Current playback time */
	TextView timeCurrentView;
	/** Seekbar */
	SeekBar seekBar;
	/** Used for refresh indicator */
	private MenuItem refreshMenuItem;
	/** Set to true when we need to start the refresh indicator */
	private boolean refreshInProgress;
	/** Set to true when playback should be synced after the list is updated */
	boolean needsPlaybackSync;
	/** Background Image */
	private ImageView backgroundImage;
	/** Toast to display on key press */
	private Toast toast = null;
	/** Cache loader */
	CacheLoadTask cacheLoader;
	/** Status text */
	private String statusText;
	/** Set to true when our AudioService connection has been established */
	boolean serviceBound = false;
	/** Whether the playlist can be expanded and refreshed */
	private boolean playlistExpandable;
	/** Determine if one should show ringtone menu items */
	private boolean ringtoneItemsEnabled = false;
	/** Determine if one should show notification sound menu items */
	private boolean notificationItemsEnabled = false;
	/** Determine if one should show alarm menu items */
	private boolean alarmItemsEnabled = false;
	/** Determine if one should show the share item in the context menu */
	private boolean shareEnabled = true;
	/** Determine if one should show the share action in the options menu */
	private boolean shareMenuEnabled = false;
	/** Used for save/restore list position after device rotation */
	private Parcelable listState;
	/** Offset added to list positions to get playlist indexes */
	private int playlistOffset;
	/** Used for getting track info */
	LoadingTask trackInfoTask;
	/** Used with trackInfoTask */
	AudioItem trackInfoItem;
	/** Save/restore show/hide of track info dialog */
	boolean showingTrackInfo;
	/** Used to get info for show track info dialog */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** Save / restore scroll position of audio info dialog */
	int trackInfoScrollY;
	/** Set to true when action bar should show the refresh action */
	private boolean needRefreshAction;
	/** Receiver to detect when playback state changes in our audio service */
	private Podcast6408$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receiver to detect when audio cache has changed
	 */
	private Podcast6408$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Receiver used with calls to setAsRingtone/Notification/Alarm
	 */
	private Podcast6408$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receiver used for determining when playlist has been saved/loaded/expanded
	 */
	private Podcast6408$PlaylistManagerReceiver playlistManagerReceiver;
	/** This screen's index, for the action bar's title */
	int screenId = -1;
	/** View shown in the track info dialog */
	private View trackInfoView;
	/** Allow no more than one audio service to start at a time */
	boolean serviceBinding = false;
	/** Allow no more than one audio cache service to start at a time */
	private boolean audioCacheBinding;
	/** Set to true if we called bindService for audio cache service */
	boolean audioCacheBound;
	/** Audio cache connected to this activity */
	CacheStore audioCache;
	/** Remember the selected play mode for streams */
	private PlayMode playbackType = PlayMode.STREAM;
	/** The singleton AudioService for media player services */
	AudioService audioService;
	/** The singleton AudioCacheService for pre-caching audio files locally */
	AudioCacheService audioCacheService;

	/** Builds the message to use with Share */
	private String buildTrackLabel(AudioItem item) {
		// Format is "title (album, artist, date) uri". Each part inside the parentheses appears
		// only when non-empty, and the parentheses are dropped when all three are empty. For
		// example, title "Ep 1" with only an artist "Host" gives "Ep 1 (Host) " followed by the
		// uri. Without a title the label is just the uri, or empty for a null item or empty uri.
		String label = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				label = title;
				if (hasAlbum || hasArtist || hasYear) {
					label = title + " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							// The year string is parsed with DateParser and shown as an
							// abbreviated locale date, not as the raw text.
							label += ", " + DateUtils
									.formatDateTime(this, DateParser.parse(year)
											.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", " + DateUtils
									.formatDateTime(this, DateParser.parse(year)
											.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						label += DateUtils
								.formatDateTime(this, DateParser.parse(year)
										.getTime(),
										DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					label += ")";
				}

				// The title is non-empty on this branch, so a space always separates the label
				// from the uri.
				if (label.length() > 0) {
					label += " ";
				}

				label += item.getUri();
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					label = item.getUri();
				}
			}
		}

		// An empty label is still passed through the listening_to format string.
		return getString(R.string.listening_to, label);
	}

	/**
	 * Sets the audio item at the given index as ringtone, notification or alarm sound.
	 *
	 * @param index
	 *            index into playlist of audio item
	 * @param ringtoneType
	 *            ringtone type (RingtoneManager.TYPE_*)
	 */
	private void setAsSound(int index, int ringtoneType) {
		// ringtoneType must be one of the three RingtoneManager types. On the toast paths
		// getSoundTypeName throws IllegalArgumentException for any other value. Setting a sound
		// needs mounted external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams are refused for every sound type, before the phone check.
					if (item.getType().isLiveStream()) {
						String soundType = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG)
								.show();
					} else {
						TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

						// A device reporting PHONE_TYPE_NONE is refused only for the ringtone
						// type; notification and alarm sounds still go through. A missing
						// TelephonyManager counts as a phone.
						boolean phoneRegistered = true;
						if (tMgr != null) {
							if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								phoneRegistered = false;
							}
						}

						if (!phoneRegistered && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService does the work. Its outcome comes back to
							// SetRingtoneReceiver as RINGTONE_SET or ERROR.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundType), Toast.LENGTH_LONG).show();
		}
	}

	/** Loads the playlist from local file */
	private void loadPlaylist(long maxAge) {
		// Asynchronous. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver. maxAge is in milliseconds; onCreate passes 0 while the track
		// info dialog is being restored and DateUtils.DAY_IN_MILLIS (24 hours) otherwise.
		Intent intent = new Intent("teldedor.khmerradio.Podcast6408.PlaylistManager.action.LOAD", null, this,
				Podcast6408_PlaylistManager.class);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6408_playlist.json");
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Copies data from playlist to list adapter and refreshes display
	 *
	 * @param list
	 *            The ListView to update
	 */
	void updateListView(ListView list) {
		if (list != null) {
			// The adapter is created on the first call; later calls reuse it and swap in the
			// current playlist. The cache is only replaced when a cache service is bound, so a
			// null never overwrites the one the adapter already has.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast6408);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				// Restores the first row and its pixel offset written by saveListPosition. With
				// nothing saved, the list sits at the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (needsPlaybackSync && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService
						.getPlaylist());
				boolean stopped = audioService.isStopped();
				int trackNumber = 0;

				if (stopped || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(trackNumber);
				}

				// Cleared so the sync runs at most once per playlist change.
				needsPlaybackSync = false; // changed playlists
			}
		}
	}

	/**
	 * Set repeat mode to off/single/repeat. Shows a status message when one is given (indicator tap); the options
	 * menu passes none
	 *
	 * @param repeatMode
	 *            The new repeat mode
	 * @param strMessage
	 *            A status message to display
	 */
	private void setRepeatMode(RepeatMode repeatMode, String strMessage) {
		// The mode goes to both the service and the playlist. It is also stored as the enum name
		// under REPEAT_MODE in the SoundBoardActivity preferences file.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences("teldedor.khmerradio.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (strMessage != null && strMessage.length() > 0 && strMessage != null
				&& strMessage.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}

			if (toast != null) {
				toast.setText(strMessage);
				toast.show();
			}
		}
	}

	/** Track title view in the status area */
	private TextView trackTitleView;

	/**
	 * Sets the status text
	 *
	 * @param statusText
	 *            Text display in subtitle area
	 */
	void setStatusText(String statusText) {
		this.statusText = statusText;
		// The looked-up view is cached. playTrack and onStop reset it to null so it is found
		// again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/** Returns true if the cached file for the given uri exists */
	boolean isDownloaded(String uri) {
		// True only when a cache service is bound, the uri is non-empty and a file exists at its
		// cache path.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * trackIndex is a playlist index; callers add playlistOffset first. The playlist's current
	 * index always moves, but playback starts only when the adapter has an item there and the
	 * audio service is bound.
	 */
	final void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoAdvance(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null) {
				// A saved cache position resumes playback there. A negative value means none, and
				// no seek extra is sent.
				int seekTo = audioCacheService.getProgress(item.getUri());
				if (seekTo >= 0) {
					intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
				}
			}

			// Started as well as bound, so playback keeps running after this activity unbinds.
			startService(intent);

			trackTitleView = null;

			// serviceBinding marks a bind as pending, so startAndBindAudioService does not bind a
			// second time.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/** Passes a newly loaded playlist to the audio service, keeping the current track */
	final void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the track it is on. If the service holds
		// a playlist that is neither this activity's nor the same as newPlaylist, the method
		// returns and the service is left untouched. When the service's index no longer matches
		// its current item, the item is looked up in newPlaylist by item and then by uri.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that is -1 or out of range in the new list is not applied, and
					// newPlaylist keeps its own index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied so the list shows the live state after the
				// swap.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}

	/**
	 * Gets description for sound type
	 *
	 * @param soundType
	 *            The type of sound
	 * @return A title
	 */
	private String getSoundTypeName(int soundType) {
		// Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
		// value throws IllegalArgumentException.
		String title;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				title = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				title = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				title = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return title;
	}

	/** Asks the playlist manager to expand the playlist from resources */
	final void expandPlaylist() {
		// The manager fills the playlist from the four track resource arrays and saves it to the
		// JSON file. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner
		// runs until then.
		Intent intent = new Intent("teldedor.khmerradio.Podcast6408.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast6408_PlaylistManager.class);

		// Same id as the playlist built in onCreate, built here without loadTracks.
		Playlist playlist = new PlaylistBuilder(this).setId("Podcast6408/podcast_playlist_292526_215647_6408")
				.setLoadMode(LoadMode.MANUAL)
				.setPlayOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner("teldedor.khmerradio.Podcast6408_Episode")
				.build();

		if (playlist != null) {
			// Placed in the manager's static slot before startService, so it is there when the
			// intent is handled.
			Podcast6408_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6408_track_files);
			intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6408_track_titles);
			intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast6408_track_descriptions);
			intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast6408_track_types);
			intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6408_playlist.json");
			intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/** Gets current shuffle mode */
	final PlayOrder getShuffleMode() {
		PlayOrder result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlayOrder();
			} else if (audioService != null) {
				result = audioService.getPlayOrder();
			} else {
				result = PlayOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which is negative when the row is
	 * partly scrolled off. It also stores the player state and current track. For an empty list
	 * getChildAt(0) is null and the offset stays 0.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();

		int listTop = 0;
		View firstRow = getListView().getChildAt(0);
		if (firstRow != null) {
			listTop = firstRow.getTop();
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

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
	 * False when the audio service is unbound or no playlist is loaded. Receivers use this to
	 * ignore broadcasts about other playlists.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	/** Creates a share intent from current audio item */
	private Intent createShareIntent() {
		// Prefers the service's now-playing text plus the current uri, but never shares the
		// no_track placeholder. Without now-playing text it uses the playlist's current track
		// label. As a last resort it shares the app title.
		String msg = "";

		if (audioService != null && audioService.isStarted()) {
			String currentAlbum = audioService.getNowPlayingText();

			if (currentAlbum != null && currentAlbum.length() > 0
					&& !currentAlbum.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, currentAlbum);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildTrackLabel(playlist.getCurrentItem());
			}
		}

		if (msg.length() == 0) {
			msg = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
					screenId));
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		return shareIntent;
	}

	/**
	 * The spinner replaces the refresh item's view. Before the menu exists, the request is kept in
	 * refreshInProgress, which is also saved across rotation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			// Can't show it until the action bar has been created; we'll do it in onCreateOptionsMenu
			refreshInProgress = true;
		}
	}

	/**
	 * Also clears the pending flag, so a later onCreateOptionsMenu does not restart the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/** Saves the playlist to local file */
	final void savePlaylist() {
		// The manager saves whatever sits in its static slot, so the slot is set to this playlist
		// first. The reply is PLAYLIST_SAVED.
		Intent intent = new Intent("teldedor.khmerradio.Podcast6408.PlaylistManager.action.SAVE", null, this,
				Podcast6408_PlaylistManager.class);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6408_playlist.json");
		Podcast6408_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the audio service if it has not been started and starts the binding process
	 */
	final void startAndBindAudioService() {
		// Binding with BIND_AUTO_CREATE creates the service if needed but does not start it.
		// onStop clears both flags after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("teldedor.khmerradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	/** Base activity result handler */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Backs out of playlist */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/** Handles events related to tap and touch */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play resumes at the playlist's current index, or at 0 when no playlist is loaded.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.trackEvent("Podcast", "Play", "Podcast6408");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist, the service changes track. Otherwise only
				// the playlist's index moves and the list redraws, without starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast6408.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(TrackAdvance.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast6408.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle mode is not changed here
				String strMessage = "";
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					strMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					strMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// pick the repeat mode that follows the current one (off/single/all)
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode()
						: audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
				String strMessage = "";
				switch (repeatMode) {
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						strMessage = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						strMessage = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						strMessage = getString(R.string.repeat_is_off);
						break;
				}

				setRepeatMode(repeatMode, strMessage);
			}
		}
	}

	/** Handles events related to tapping and holding */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;

		int itemId = item.getItemId();
		if (itemId != -1) {
			// Item ids are list positions set in onCreateContextMenu; adding playlistOffset turns
			// them into playlist indexes. The group id selects the action, and id -1 goes to the
			// superclass.
			int id = itemId + playlistOffset;

			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneItemsEnabled) {
						setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					// Set as notification
					if (notificationItemsEnabled) {
						setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					// Set as alarm
					if (alarmItemsEnabled) {
						setAsSound(id, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// Share track
					if (shareEnabled) {
						String msg = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null) {
								msg = buildTrackLabel(audioItem);

								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
											screenId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Get track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// Dialog 3 is the loading dialog. Its onPrepareDialog starts the info
							// task for trackInfoItem, so the item is set first.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						// Only downloadable, non-live items are queued. Without a bound cache
						// service the request goes by intent. AUTOPLAY true makes
						// AudioCacheServiceReceiver play the track once it is DOWNLOADED.
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("teldedor.khmerradio.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
								startService(intent);
							}

							Analytics.trackEvent("Podcast", "Play", "Podcast6408");
						}
					}
					break;
				case 12:
					// Download for later
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("teldedor.khmerradio.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					// Stream
					playTrack(id);
					Analytics.trackEvent("Podcast", "Play", "Podcast6408");
					break;
				case 15:
					// Play
					playTrack(id);
					Analytics.trackEvent("Podcast", "Play", "Podcast6408");
					break;

				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist
								.matches(audioService.getPlaylist());
						boolean ok = playingPlaylist && playlist.isCurrent(id);
						if (ok) {
							audioService.setPlayerType(2);
							audioService.setAutoAdvance(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist
								.matches(audioService.getPlaylist());
						boolean ok = playingPlaylist && playlist.isCurrent(id);
						if (ok) {
							audioService.setPlayerType(2);
							audioService.setAutoAdvance(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Rewind
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist
								.matches(audioService.getPlaylist());
						boolean ok = false;
						// For the current track of the playing playlist, the service seeks to 0.
						// In both branches the cache size for the uri is set to 0. The list
						// redraws only when one of these happened.
						if (playingPlaylist && playlist.isCurrent(id)) {
							audioService.setPlayerType(2);
							audioService.setAutoAdvance(true);
							audioService.seekTo(0);
							ok = true;

							if (audioCacheService != null) {
								String file = playlist.getUri(id);
								audioCacheService.setProgress(file, 0);
							}
						} else {
							if (audioCacheService != null) {
								String file = playlist.getUri(id);
								ok = true;
								audioCacheService.setProgress(file, 0);
							}
						}

						if (ok) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete item from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
							} else {
								Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("teldedor.khmerradio.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/** Creates a list view */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		// Play and pause are never swapped here, so both show.
		findViewById(R.id.pause).setVisibility(View.VISIBLE);
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
			findViewById(id).setOnClickListener(this);
		}

		Analytics.init(this);

		// -1 means no index looked up yet, so it is looked up from ActionBarHelper.
		if (screenId == -1) {
			screenId = ActionBarHelper.getScreenId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper
					.getStyle(this, "list"));
			ActionBarHelper.showTitle(this, actionBar, screenId);
		}
		ListView list = this.getListView();
		registerForContextMenu(list);

		boolean audioInfoOpen = false;

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, this
					.getResources(),
					R.drawable.podcast6408_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB value: alpha 0x7F, about half opaque, over grey 0x333333.
			frosting.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The info dialog counts as open when its item was saved mid-fetch or the dialog was
			// showing.
			audioInfoOpen = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaybackSync = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist. So nothing is requested again here; only the refresh flags and spinner are
		// restored.
		if (!Podcast6408_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Podcast6408_track_types, R.array.Podcast6408_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Max age is 0 while the track info dialog is being restored and one day (24
				// hours) otherwise.
				loadPlaylist(audioInfoOpen || showingTrackInfo ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable playlists are built at once from the resource arrays and shown
				// without a round trip to the manager.
				playlist = new PlaylistBuilder(this).setId("Podcast6408/podcast_playlist_292526_215647_6408")
						.setTracks(this,
								R.array.Podcast6408_track_files,
								R.array.Podcast6408_track_titles,
								R.array.Podcast6408_track_descriptions,
								R.array.Podcast6408_track_types)
						.setLoadMode(LoadMode.MANUAL)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner("teldedor.khmerradio.Podcast6408_Episode")
						.build();
				updateListView(list);
			}
		} else {
			// Without saved state the expandable flags are computed here; with saved state they
			// were restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast6408_track_types,
						R.array.Podcast6408_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast6408_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume buttons should adjust music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.attach(this, (LinearLayout) findViewById(R.id.contentLayout));

		AppUpdater.check(this);

		WindowManager wm = (WindowManager)
				getSystemService(WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates context menu items for options menu
	 *
	 * @param menu
	 *            The menu items
	 * @param v
	 *            The view that was tapped
	 * @param menuInfo
	 *            Details about the menu item
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu items carry the list position as their id. The header and state checks use the
		// playlist index.
		int index = adapterMenuInfo.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); //$NON-NLS-1$
			}

			if (audioCacheService != null) {
				// Remote, downloadable items not yet cached get download and stream controls.
				// Local, non-downloadable or cached items get play controls, plus delete when
				// cached.
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !audioCacheService.isCached(item.getUri())) {
					if (cacheEnabled) {
						String fromUri = item.getUri();
						boolean showDownloadAndPlay = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(fromUri);
							// Download items are hidden while the uri is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while it
							// streams.
							showDownloadAndPlay = (status != CacheStatus.QUEUED)
									&& (status != CacheStatus.DOWNLOADING)
									&& (status != CacheStatus.DOWNLOADED)
									&& (status != CacheStatus.PLAYING);
						}

						if (showDownloadAndPlay) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, adapterMenuInfo.position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, adapterMenuInfo.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					boolean showCancel = false;

					String fromUri = item.getUri();
					if (audioCacheService != null
							&& audioCacheService.getStatus(fromUri)
							== CacheStatus.DOWNLOADING) {
						showCancel = true;
					}

					if (showCancel) {
						menu.add(13, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean showStreaming = false;

					fromUri = item.getUri();
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(fromUri);
						// Stream is hidden while the uri is already streaming, downloading,
						// downloaded or playing.
						showStreaming = (status != CacheStatus.STREAMING)
								&& (status != CacheStatus.DOWNLOADING)
								&& (status != CacheStatus.DOWNLOADED)
								&& (status != CacheStatus.PLAYING);
					}

					if (showStreaming) {
						menu.add(14, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_stream);
					}

					// True when this item is the current track of the playlist the service holds.
					// The outer check guarantees playlist is non-null.
					boolean songStarted = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index);

					if (songStarted && audioService.isPlaying()) {
						menu.add(16, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_pause);
					}
					// The started track gets stop while playing or paused, and rewind once its
					// position is past 0. Other tracks get rewind only when the cache holds a
					// saved position.
					if (songStarted && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(17, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18, adapterMenuInfo.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean songStarted = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index);

					PlayerState playerState = playlist.getPlayerState();

					// Play is offered unless this item is the started track and the playlist
					// reports Playing.
					if (!songStarted || playerState != PlayerState.Playing) {
						menu.add(15, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_play);
					}

					if (songStarted) {
						if (playerState == PlayerState.Playing
								|| playerState == PlayerState.Preparing) {
							menu.add(16, adapterMenuInfo.position, 0,
									R.string.audio_context_menu_pause);
						}

						if (playerState != PlayerState.Stopped) {
							menu.add(17, adapterMenuInfo.position, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterMenuInfo.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(19, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates dialog
	 *
	 * @param id
	 *            Unique id of the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids are 0 for about, 2 for track info and 3 for loading progress. Managed dialogs are
		// created once and reused, and onPrepareDialog fills them each time they show.
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's fields.
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoCancelListener(this))
						.create();
				break;
			case 3:
				// Progress shown while track info is loading
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Creates options menu
	 *
	 * @param menu
	 *            Main list of menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		// refreshMenuItem is kept only when the refresh action is wanted. A spinner requested
		// before the menu existed starts here.
		if (needRefreshAction) {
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

	/** Cleans up resources */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		// A running track info task is cancelled and dropped along with its item.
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

	/** Opens the episode screen for the tapped item */
	@Override
	protected void onListItemClick(ListView list, View view, int itemIndex, long id) {
		// Tapping opens the episode screen rather than playing. CLEAR_TOP reuses an episode screen
		// already on the back stack. The playlist is placed in the manager's static slot before
		// launch.
		int trackNumber = itemIndex + playlistOffset;
		if (trackNumber >= 0) {
			Intent intent = new Intent(this, Podcast6408_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackNumber);
			Podcast6408_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleTracker.launch(this, new EpisodeLauncher(this, intent));
		}

		super.onListItemClick(list, view, itemIndex, id);
	}

	/** Handles menu selection */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.preferences:
				Intent someIntent = new Intent(this, PodcastPreferences.class);
				startActivity(someIntent);
				result = true;
				break;

			case R.id.refresh:
				// The position is saved first, so updateListView can restore it when the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();

				Analytics.trackEvent("Podcast", "Refresh", "Podcast6408");
				Analytics.logEvent("Podcast", "Refresh", null);
				result = true;
				break;

			case R.id.share:
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.shuffle_mode_on:
				break;

			case R.id.shuffle_mode_off:
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();

					// Same condition that onPrepareOptionsMenu uses to show this item.
					if (playingPlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast6408_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast6408_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
		}

		// Items not handled above go to ActionBarHelper, then to the superclass.
		if (!result) {
			// Check action bar menu items
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			} else {
				result = true;
			}
		}
		return result;
	}

	/** Saves list position */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Saved on every pause for updateListView to restore. configChanging is reset here, and
		// onRetainNonConfigurationInstance sets it again during a rotation.
		saveListPosition();
		configChanging = false;
	}

	/** Prepare dialog and update details if audio item is non-null */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only while showingTrackInfo is set. The trackInfo fields used here survive
			// rotation through the saved state.
			if (showingTrackInfo && trackInfoView != null) {
				TextView descriptionView = null;
				View headingView = null;
				View contentRule = null;

				TextView titleView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, shoutcast and description each show their heading, rule and
				// text only when the value is non-empty. Otherwise all three are GONE.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				contentRule = trackInfoView.findViewById(R.id.artist_line);
				descriptionView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoArtist);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				headingView = null;
				contentRule = null;
				descriptionView = null;

				headingView = trackInfoView.findViewById(R.id.album_heading);
				contentRule = trackInfoView.findViewById(R.id.album_line);
				descriptionView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoAlbum);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				headingView = null;
				contentRule = null;
				descriptionView = null;

				headingView = trackInfoView.findViewById(R.id.year_heading);
				contentRule = trackInfoView.findViewById(R.id.year_line);
				descriptionView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoYear);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				headingView = null;
				contentRule = null;
				descriptionView = null;

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				contentRule = trackInfoView.findViewById(R.id.shoutcast_line);
				descriptionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoShoutcast);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				headingView = null;
				contentRule = null;
				descriptionView = null;

				headingView = trackInfoView.findViewById(R.id.description_heading);
				contentRule = trackInfoView.findViewById(R.id.description_line);
				descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Posted so it runs after the dialog is laid out.
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							ScrollRunnable scrollRunnable = new ScrollRunnable(this, sv);

							sv.post(scrollRunnable);
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (contentRule != null) {
						contentRule.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts fetching info for trackInfoItem. Assets are read through a file descriptor,
			// other non-live items remotely, and live streams through ItemTask.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (!item.getType().isLiveStream()) {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						trackInfoTask = new MetadataTask(callback);
						try {
							String uri = item.getUri();
							String baseDir = playlist.getFolder();
							// Assets under a playlist folder are opened as folder/uri. A null or
							// empty folder means the uri is already a top-level asset path.
							boolean topLevelResource = (baseDir == null) || "".equals(baseDir);

							if (!topLevelResource) {
								uri = baseDir + "/" + uri;
							}

							((MetadataTask) trackInfoTask)
									.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						trackInfoTask = new RemoteInfoTask(callback);
						((RemoteInfoTask) trackInfoTask).execute(item.getUri());
					}
				} else {
					trackInfoItem = item;
					ItemTaskCallback callback = new ItemTaskCallback(this, item);

					trackInfoTask = new ItemTask(callback);

					((ItemTask) trackInfoTask).execute(item.getUri());
				}
			} else {
				// Without an item, the failure is posted to the handler and logged as an analytics
				// event.
				if (handler != null) {
					handler.post(new ShowNoItemRunnable(this));
				}
				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	/** Manages whether extra items show in overflow menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible(playingPlaylist && currentTrack != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Reloads or expands the playlist when returning to the activity */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh here. They are re-expanded if the manager last
		// expanded, or reloaded with a 24-hour max age if it last saved. Other statuses leave the
		// list as is.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus playlistStatus = Podcast6408_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/** Reloads list state after screen rotation */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Held until onResume, when the list view can take it.
		listState = state.getParcelable("listState");
	}

	/** Reloads list state after screen rotation */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	/** Called when a configuration change is happening */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a rotation in progress; onPause clears it.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/** Saves list state for screen rotation */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		// Saved only while a fetch is pending. onCreate treats its presence as the info dialog
		// being open.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Read from the live view only while the dialog shows. Otherwise no scroll position is
		// saved, and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/** Binds to the audio services and registers receivers */
	@Override
	protected void onStart() {
		super.onStart();
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		LifecycleTracker.onStart(this);
		ActionBarHelper.updateTitle(getSupportActionBar(),
				screenId);

		playbackType = PodcastPreferences.getPlayMode(this);

		startAndBindAudioService();

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// audioCacheBinding stops a second bind while this one is pending.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and nulls the field so
		// the next onStart registers it again.
		if (audioCacheReceiver == null) {
			IntentFilter actionFilter =
					new IntentFilter("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
			actionFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
			actionFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			actionFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
			actionFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.LOADED");
			actionFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
			actionFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast6408$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, actionFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter actionFilter =
					new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
			actionFilter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
			actionFilter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
			actionFilter.addAction("teldedor.khmerradio.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast6408$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, actionFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter actionFilter =
					new IntentFilter("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("teldedor.khmerradio.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast6408$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, actionFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter actionFilter =
					new IntentFilter("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("teldedor.khmerradio.Podcast6408.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast6408$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, actionFilter);
			}
		}

		Analytics.trackScreen(this, "Podcast");
	}

	/** Saves the playlist and releases services and receivers */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast6408_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheLoader != null) {
			this.cacheLoader.cancel(true);
			this.cacheLoader = null;
		}

		if (serviceBound || serviceBinding) {
			// Unbinding does not stop playback that was started with startService.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops its cache reference while the cache service is unbound; updateListView
		// sets it again.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleTracker.onStop(this);

		Analytics.endSession(this);
	}

	/** User left Podcast6408 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets up connection to audioController
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	/**
	 * Sets up connection to audio cache service
	 */
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/**
	 * Used to load the playlist
	 */
	private ProgressTicker playlistLoader;
	/** Handler used with track info dialog */
	private final Handler handler = new Handler();
	/** Update run time callback */
	Runnable updateRunnable;

	/**
	 * Display rotation when the activity was created
	 */
	private int displayRotation = -1;
	/**
	 * Set to true when a configuration change occurs
	 */
	private boolean configChanging;
	boolean restoringState = false;

	{
		// An instance initializer runs before the constructor body and onCreate, so these helpers
		// exist before any lifecycle callback.
		this.playlistLoader = new ProgressTicker(new PlaylistLoadCallback(this));

		this.updateRunnable = new UpdateRunnable(this);
	}

	/**
	 * Connection to AudioService. On connect it keeps the service and redraws the list and menu
	 * so they show what the service plays.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		/** Activity to update */
		final Podcast6408 podcast;

		/** Create connection for an activity */
		AudioServiceConnection(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Keeps the bound service */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
			podcast.serviceBound = true;

			if (podcast.playlist != null) {
				podcast.updateListView(podcast.getListView());
			}
			podcast.invalidateOptionsMenu();
		}

		/** Only the bound flag changes; the service reference is kept */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.serviceBound = false;
		}
	}

	/**
	 * Connection to AudioCacheService. On connect it keeps the service, asks it to load this
	 * podcast's cache file and gives the list the cache.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		/** Activity to update */
		final Podcast6408 podcast;

		/** Create connection for an activity */
		AudioCacheConnection(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Keeps the bound cache service and loads the cache file */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			podcast.audioCache = podcast.audioCacheService;
			podcast.audioCacheBound = true;
			podcast.audioCacheBinding = false;

			// The LOADED broadcast for this file starts CacheLoadTask.
			podcast.audioCacheService.openCache("Podcast6408_cache.dat");

			if (podcast.playlist != null) {
				podcast.updateListView(podcast.getListView());
			}
		}

		/** Drops the cache service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.audioCache = null;
			podcast.audioCacheBound = false;
		}
	}

	/**
	 * Runs after the cache file has loaded. Playback marks kept in the cache (playing, streaming,
	 * paused) are reset to stopped for every item the service is not on, and the list redraws
	 * when something changed.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
		/** Activity whose playlist and cache are checked */
		final Podcast6408 podcast;

		/** Create task for an activity */
		CacheLoadTask(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Returns true when a status changed */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			Playlist playlist = podcast.playlist;
			AudioCacheService cache = podcast.audioCacheService;
			if (playlist != null && cache != null) {
				AudioItem playing = podcast.isPlayingPlaylist() ? podcast.audioService.getCurrentItem() : null;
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
		final Podcast6408 podcast;
		/** Item the info was asked for */
		final AudioItem item;

		/** Create callback for an activity and item */
		ItemTaskCallback(Podcast6408 podcastActivity, AudioItem audioItem) {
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
				if (status.getSongTitle().length() > 0) {
					podcast.trackInfoTitle += newline + newline + status.getSongTitle();
				}
				podcast.trackInfoShoutcast = podcast.getString(status.getStatus() != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ newline + podcast.getString(R.string.metadata_current_listeners,
								status.getCurrentListeners(), status.getUniqueListeners())
						+ newline + podcast.getString(R.string.metadata_peak_listeners, status.getPeakListeners())
						+ newline + podcast.getString(R.string.metadata_max_listeners, status.getMaxListeners())
						+ newline + podcast.getString(R.string.metadata_bitrate, status.getBitrate());
			}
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
		final Podcast6408 podcast;
		/** Item the info was asked for */
		final AudioItem item;

		/** Create callback for an activity and item */
		TrackInfoCallback(Podcast6408 podcastActivity, AudioItem audioItem) {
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
			podcast.trackInfoShoutcast = "";
			podcast.showTrackInfo(item);
		}
	}

	/**
	 * Posted when the track's file could not be opened: the dialog shows the item's own title and
	 * description only.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		/** Activity showing the dialog */
		final Podcast6408 podcast;
		/** Item the info was asked for */
		final AudioItem item;

		/** Create runnable for an activity and item */
		TrackInfoErrorRunnable(Podcast6408 podcastActivity, AudioItem audioItem) {
			this.podcast = podcastActivity;
			this.item = audioItem;
		}

		/** Shows the dialog without tags */
		@Override
		public void run() {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.showTrackInfo(item);
		}
	}

	/**
	 * Closes the loading dialog and shows the track info dialog for the fields already set. The
	 * fetch is over, so its task and item are dropped.
	 */
	final void showTrackInfo(AudioItem item) {
		removeDialog(3);
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoDescription = item.getDescription();
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Cancel listener for the loading dialog: stops the running lookup.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		/** Activity running the lookup */
		final Podcast6408 podcast;

		/** Create listener for an activity */
		ProgressCancelListener(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Cancels the lookup and drops its item */
		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.trackInfoTask != null) {
				podcast.trackInfoTask.cancel(true);
				podcast.trackInfoTask = null;
			}
			podcast.trackInfoItem = null;
			podcast.removeDialog(3);
		}
	}

	/**
	 * OK button of the track info dialog: the dialog no longer counts as shown.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		/** Activity showing the dialog */
		final Podcast6408 podcast;

		/** Create listener for an activity */
		TrackInfoOkListener(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Clears showingTrackInfo */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
		}
	}

	/**
	 * Cancel listener of the track info dialog: the dialog no longer counts as shown.
	 */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		/** Activity showing the dialog */
		final Podcast6408 podcast;

		/** Create listener for an activity */
		TrackInfoCancelListener(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Clears showingTrackInfo */
		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
		}
	}

	/**
	 * Scrolls the track info dialog to trackInfoScrollY, as read when it runs.
	 */
	static final class ScrollRunnable implements Runnable {
		/** Activity holding the scroll position */
		final Podcast6408 podcast;
		/** Dialog's scroll view */
		final ScrollView scrollView;

		/** Create runnable for an activity and scroll view */
		ScrollRunnable(Podcast6408 podcastActivity, ScrollView sv) {
			this.podcast = podcastActivity;
			this.scrollView = sv;
		}

		/** Restores the scroll position */
		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}

	/**
	 * Sets the seek bar and current time from the service position, then posts itself again a
	 * second later while the service plays this playlist.
	 */
	static final class UpdateRunnable implements Runnable {
		/** Activity to update */
		final Podcast6408 podcast;

		/** Create runnable for an activity */
		UpdateRunnable(Podcast6408 podcastActivity) {
			this.podcast = podcastActivity;
		}

		/** Updates the seek bar and time text */
		@Override
		public void run() {
			if (podcast.seekBar != null && podcast.isPlayingPlaylist()) {
				int position = podcast.audioService.getPosition();
				podcast.seekBar.setProgress(position);
				if (podcast.timeCurrentView == null) {
					podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
				}
				if (podcast.timeCurrentView != null) {
					podcast.timeCurrentView.setText(TimeFormat.formatTime(position));
				}
				if (podcast.audioService.isPlaying()) {
					// One pending update at most, however often a state change runs this.
					podcast.seekBar.removeCallbacks(this);
					podcast.seekBar.postDelayed(this, 1000);
				}
			}
		}
	}
}
