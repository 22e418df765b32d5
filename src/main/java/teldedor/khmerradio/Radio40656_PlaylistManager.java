/*
 * Handles playlist jobs for the Radio40656 actions on a background worker thread: LOAD, EXPAND,
 * SAVE and CANCEL. LOAD reads a file and, if it is fresh enough, keeps the playlist in the static
 * sharedPlaylist. EXPAND builds a full playlist from that condensed one, using four string-array
 * resources and the AUTOMATIC load mode, and can save it afterwards. The status goes into a field
 * and into a private preferences file that the static checks read, and results go out as
 * broadcasts. CANCEL is intercepted on the main thread in onStartCommand so that it can stop a
 * running job.
 */
package teldedor.khmerradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40656_PlaylistManager extends IntentService {

	/**
	 * Static hand-off between jobs and other components: LOAD and EXPAND write it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the main thread cancels the builder and the file through onStartCommand
	 * while the worker thread is using them.
	 */
	private volatile PlaylistBuilder expander;

	private volatile PlaylistFile playlistFile;
	/**
	 * Once a CANCEL sets this, nothing resets it for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * broadcastError and the NOT_LOADED broadcast send this field's name, so the matching
	 * setStatus call has to come first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio40656_PlaylistManager() {
		super("Radio40656_PlaylistManager");
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Gives back the playlist only if the age check passes. NOT_FOUND, ERROR_LOADING and STALE all
	 * return null. A cancelled or failed read returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is read before the file, so the time spent reading is not counted as
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return null;
				}
				long elapsed = now - playlistFile.timestamp;
				// A max age of zero or less disables the check, and a future timestamp counts as
				// stale. With the default of one day, a file written 90000000 ms ago is STALE and
				// nothing is returned.
				if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					loadedPlaylist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException error) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN until setStatus has written something. Stored text that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("teldedor.khmerradio.Radio40656.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Lets another component provide the playlist that later EXPAND or SAVE intents use.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * PLAYLIST_SAVED, with the filename, is broadcast only after a successful write. A null
	 * playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		}
		catch (IOException error) {
			error.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit is synchronous, so the new status is visible to readStatus elsewhere once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("teldedor.khmerradio.Radio40656.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Null arguments are omitted from the intent instead of being put as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These read the persisted status, so they report the last recorded step even when no job is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During SAVING the file is left alone, so destroying the service does not cut a write
		// short.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = JobState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("teldedor.khmerradio.Radio40656.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the read so that isLoadingOrExpanding is true during
				// it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra("teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancellation takes priority, so even a fully loaded playlist is discarded
				// and sharedPlaylist is not replaced.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// The status extra holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
					// read reported failure without an exception.
					Intent broadcast = new Intent();
					broadcast.setAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else if ("teldedor.khmerradio.Radio40656.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND depends on an earlier LOAD or setSharedPlaylist call having filled
				// sharedPlaylist.
				Playlist condensedPlaylist = sharedPlaylist;
				if (condensedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean save = false;
				// Captured now so that errors after the build still name the condensed playlist.
				String condensedId = condensedPlaylist.getId();
				// The caller has to pass all four IDs, because getStringArray throws
				// Resources.NotFoundException for the default 0.
				int filesResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so with the flag set, savePlaylist is called
				// with null and records ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					save = true;
				}
				// A CANCEL received before the build begins ends the job here, before any resource
				// is read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, condensedPlaylist.getId());
					return;
				}
				else if (condensedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistBuilder(condensedPlaylist.getId(), condensedPlaylist.getName());
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// AUTOMATIC, as the screen builds the condensed playlist, cues the first track for Play.
							playlist = expander.setLoadMode(LoadMode.AUTOMATIC).setDescription(condensedPlaylist.getDescription()).setAuthor(condensedPlaylist.getAuthor())
								.setImageUrl(condensedPlaylist.getImageUrl()).setDate(condensedPlaylist.getDate())
								.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel that landed during the build is still reported
				// as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, condensedId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist takes the condensed one's place in sharedPlaylist.
						sharedPlaylist = playlist;
						broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcast);
					}
					// This runs after the EXPANDED broadcast, and savePlaylist changes the stored
					// status to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, condensedId);
				}
			}
			else if ("teldedor.khmerradio.Radio40656.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist repeats SAVING for valid input. A null sharedPlaylist or filename
				// sends it straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME"));
			}
			else if ("teldedor.khmerradio.Radio40656.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for every intent, but onHandleIntent works
		// through them one by one. Handling CANCEL here lets it affect a job that is still
		// running.
		if (intent != null && "teldedor.khmerradio.Radio40656.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = JobState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still queued by super.onStartCommand, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
