/*
 * Runs playlist jobs on a background worker thread, taking LOAD, EXPAND, SAVE and CANCEL intents
 * whose actions carry the Podcast6423 prefix. LOAD reads a playlist file and, if it is young
 * enough, puts it in the static sharedPlaylist. EXPAND treats that shared playlist as a condensed
 * one, fills in its tracks from four string-array resources, and can then save the result.
 * Progress is kept as a PlaylistStatus both in a field and in a private preferences file, which
 * the static query methods read, and outcomes are reported by broadcast. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach a job that is already running.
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

public class Podcast6423_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives one service instance and is the hand-off point between jobs and other
	 * components: LOAD and EXPAND store their result here, and EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread cancels the builder and the file while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistBuilder expander;

	private volatile PlaylistFile playlistFile;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status set on this instance. broadcastError and the NOT_LOADED broadcast copy its name,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast6423_PlaylistManager() {
		super("Podcast6423_PlaylistManager");
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns the file's playlist only when the age check passes. A missing file ends in
	 * NOT_FOUND, other read errors in ERROR_LOADING, and an old file in STALE, each returning
	 * null. A cancelled or failed read also returns null but leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return null;
				}
				long elapsed = now - playlistFile.timestamp;
				// A max age of zero or less turns off the age check, and a timestamp in the future
				// counts as stale. With the one-day default DAY_IN_MILLIS, a file written
				// 90000000 ms ago is STALE and no playlist is returned.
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
	 * Reads the status that setStatus last committed, from any component, and gives UNKNOWN when
	 * none has been written. The stored text must be a PlaylistStatus name, since valueOf throws
	 * IllegalArgumentException for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("teldedor.khmerradio.Podcast6423.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE intent will read.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or a failed write ends in ERROR_SAVING and an error broadcast instead.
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
			broadcast.setAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously on the worker thread, so readStatus in another component sees
	 * the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("teldedor.khmerradio.Podcast6423.PlaylistManager", Context.MODE_PRIVATE);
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
	 * A null filename or ID is left out of the broadcast rather than sent as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.ERROR");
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
	 * These checks read the stored status, not this instance, so they show the last status
	 * recorded even after the service has stopped.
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
		// While the status is SAVING the file is not marked cancelled, so stopping the service
		// does not interrupt a save.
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
			if ("teldedor.khmerradio.Podcast6423.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded first, so isLoadingOrExpanding reports the job while the
				// file is read.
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
				// Cancellation wins over the result: even a playlist that loaded fully is dropped,
				// and sharedPlaylist keeps its old value.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the read reported failure without throwing.
					Intent broadcast = new Intent();
					broadcast.setAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else if ("teldedor.khmerradio.Podcast6423.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The condensed playlist comes from sharedPlaylist, so a LOAD or a
				// setSharedPlaylist call must come before EXPAND.
				Playlist condensedPlaylist = sharedPlaylist;
				if (condensedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean save = false;
				// The ID is kept so that the later error broadcasts can name the condensed
				// playlist.
				String condensedId = condensedPlaylist.getId();
				// All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray
				// throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME");
				// Saving needs SAVE_AFTER_EXPANDING to be true and a non-empty filename.
				if (filename != null && !"".equals(filename) && intent.getBooleanExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					save = true;
				}
				// A CANCEL that arrived before the build starts stops the job here, before any
				// resource is read.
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
							playlist = expander.setDescription(condensedPlaylist.getDescription()).setAuthor(condensedPlaylist.getAuthor())
								.setImageUrl(condensedPlaylist.getImageUrl()).setDate(condensedPlaylist.getDate())
								.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This is checked after build, so a cancel during the build is reported even if
				// build still returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, condensedId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("teldedor.khmerradio.Podcast6423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the condensed one in sharedPlaylist.
						sharedPlaylist = playlist;
						broadcast.putExtra("teldedor.khmerradio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcast);
					}
					// Saving comes after the EXPANDED broadcast. savePlaylist then moves the
					// stored status on to SAVED or ERROR_SAVING, so EXPANDED is not the final
					// status.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, condensedId);
				}
			}
			else if ("teldedor.khmerradio.Podcast6423.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its input is valid. With a null
				// sharedPlaylist or a missing filename it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME"));
			}
			else if ("teldedor.khmerradio.Podcast6423.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, while onHandleIntent takes intents one
		// at a time. Catching CANCEL here lets it reach a job that is already running instead of
		// waiting behind it.
		if (intent != null && "teldedor.khmerradio.Podcast6423.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = JobState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super.onStartCommand still queues the CANCEL intent, which onHandleIntent ignores.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
