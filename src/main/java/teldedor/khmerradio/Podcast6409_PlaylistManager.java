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

/**
 * <p>An {@link android.app.IntentService} subclass that loads, expands and saves the current
 * playlist and broadcasts the results.</p>
 * <p>Sets the current state during processing for showing progress to the user,
 * and saves it to a shared preference so it can be read back later.</p>
 * <p>Has a static global "current playlist" to avoid having to transfer a potentially large
 * object through intents.</p>
 */
public class Podcast6409_PlaylistManager extends IntentService {
	/** Reference to the playlist file with our data for reading and writing */
	private volatile PlaylistFile fileStore; 
	/** Our playlist builder when expanding */
	private volatile PlaylistBuilder expander;
	/** Set when a cancel has been requested from the UI. */
	private volatile boolean cancelRequested;
	
	/** We set this to the current status during operations for checking by the UI later on. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** There is only one current playlist per app so we set it here to avoid having to pass around
	 * a playlist in intents just for that. */
	private static Playlist currentPlaylist;
	
	/** Checks if this class is loading or expanding the playlist right now */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status instead of the instance field, so the answer holds even when
		// no instance of the service is running.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/** Checks if this class is saving or expanding the playlist right now */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/** Checks if this class is expanding the playlist right now */
	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** Reads the last known status from the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) { 
			// valueOf throws IllegalArgumentException unless the stored text exactly matches a
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}

	/** Gets the current playlist if there is one directly utilising the shared class global */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/** Sets the current playlist directly into the shared class global */
	static void setCurrentPlaylist(Playlist playlist) {
		// This static is shared across instances and threads, and onHandleIntent writes it from
		// the worker thread.
		currentPlaylist = playlist;
	}
	
	public Podcast6409_PlaylistManager() {
		// This string names the worker thread that processes queued intents.
		super("Podcast6409_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {		
		// if we're stopping let's make sure the file and builder aren't running and cancel them if necessary
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())){
			// Only an open or a read is cancelled on teardown; a write under SAVING is left to
			// complete.
			fileStore.state = JobState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread ahead of the queue, which lets a cancel reach work already
		// in progress on the worker thread, hence the volatile fields.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;			
			if (fileStore != null) { fileStore.state = JobState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();		
		}
		// The cancel intent is queued anyway and has no effect in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Reads the playlist from file, returning null if it is missing, stale or could not be read. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;		
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			// FileNotFoundException is a subclass of IOException, so its handler must come first.
			// A missing file gives NOT_FOUND and any other read failure gives ERROR_LOADING.
			try {
				// The age is measured against the time the load began, captured before the open.
				long now = System.currentTimeMillis();
				// If the open was cancelled or failed, this returns null and the status is left at
				// LOADING.
				fileStore.read(this, filename);  if (fileStore.isCancelled() || fileStore.isFailed()) { return loaded; }
				// With maxAgeMillis at zero or below, any file is accepted. Otherwise the age must
				// be between 0 and maxAgeMillis. For a limit of 3,600,000 ms (one hour), a file 30
				// minutes old (1,800,000) is FRESH and one 2 hours old (7,200,000) is STALE. A
				// future timestamp gives a negative age and is STALE.
				long fileAgeMillis = (now - fileStore.timestamp);
			// only bother to load the file here if it's fresh enough to use
				if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {
					loaded = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					loaded = null;
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException notFound) {
				loaded = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException failedLoading) {
				failedLoading.printStackTrace();
				loaded = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/** Sets our central status identifier and keeps it in the preferences */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// also save the status to our preferences so it can be read back later
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit is synchronous, so the stored status is visible to readStatus once this
				// returns.
				editor.commit();
			}
		}
	}
	                             
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD if we've been told to
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any work so isLoadingOrExpanding reports the load
				// from the start.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
				// A missing or empty filename is rejected with ERROR_LOADING before any file
				// access.
				if (filename == null || "".equals(filename)) { 
					// BASIC ERROR HANDLING FOR MISSING OR EMPTY FILENAME GIVEN AS EXTRA
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // NOT A VALID FILENAME
				}
				// Cancellation is checked only after loading, so a cancel during the read discards
				// even a playlist that loaded successfully.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);				
				
				// CHECK IF WE HAVE BEEN CANCELLED BEFORE BROADCASTING SUCCESS OR FAILURE
				if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If we have a playlist tell them we loaded it.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent(); 
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STORE IT IN A STATIC PLACE SO IT DOESN'T HAVE TO GO THROUGH THE INTENT
						currentPlaylist = playlist;						
						// The static playlist is assigned before the broadcast, so receivers
						// reading getCurrentPlaylist see this one.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// tell the UI we didn't load the one they wanted
					Intent broadcastIntent = new Intent(); 
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from this value: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the open failed without an exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);				
			}
			// EXPAND the current playlist if we've been told to
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// ensure we have a playlist ready to be expanded
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is kept up front so every later error broadcast can name this
					// playlist.
					String playlistId = playlist.getId();
					// An absent extra leaves the id at 0, which is never a valid resource id, and
					// getStringArray would throw Resources.NotFoundException.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename.
					boolean saveAfterExpanding = filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
					Playlist expanding = null;	
					// A cancel that arrived before building skips the build.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in a field so a cancel from the main thread
							// can reach it.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayResId); 
								String[] titles = resources.getStringArray(titlesArrayResId);
								String descriptions[] = resources.getStringArray(descArrayResId); 
								String trackTypes[] = resources.getStringArray(trackTypesArrayResId);
								expanding = expander.setDescription(playlist.getDescription())
										.setCurrentIndex(playlist.getCurrentIndex())
										.setTracks(playlist.getTracks())
										.setLastModified(playlist.getLastModified())
										.addTracks(files, titles, descriptions, trackTypes) // pass the resources list data
										.build();
							}
						}
					}
					// A cancelled build takes priority over its result, leaving currentPlaylist
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanding != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanding != null) {
							// tell the UI the playlist has been expanded
							Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STORE IT IN A STATIC PLACE SO IT DOESN'T HAVE TO GO THROUGH THE INTENT
							currentPlaylist = expanding;						
							// currentPlaylist was assigned before this broadcast, so receivers get
							// the expanded playlist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanding.getId());							
							sendBroadcast(broadcastIntent);
							}
							// The save follows the broadcast, so the status goes from EXPANDED to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanding, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Without a current playlist, the error carries no filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the call so isSavingOrExpanding reports the save
				// immediately.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The static currentPlaylist is saved as it is now, however it was last set.
				savePlaylist(currentPlaylist, filename);			 	
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/** Writes a playlist file to disk with the filename specified. 
	 * @param toDisk The playlist we're writing out
	 * @param filename The filename we're writing out to */
	private void savePlaylist(Playlist toDisk, String filename) {
		// A null playlist or a missing or empty filename ends with ERROR_SAVING and nothing
		// written.
		if (toDisk == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer replaces fileStore so a cancel can reach it, while onDestroy skips it under
		// SAVING.
		fileStore = new PlaylistFile(toDisk);				
		if (fileStore == null) {
			return;
		}
		try {
			fileStore.write(this, filename);
			// SAVED is persisted before the broadcast so receivers checking readStatus already see
			// it.
			setStatus(PlaylistStatus.SAVED);
			// Ensure we say which file we've saved if we're successful
			Intent broadcastIntent = new Intent(); 
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);					
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/** Broadcasts the current error status with the filename and playlist id, if given. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the status field as it is now, so callers set the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		sendBroadcast(broadcastIntent);		
	}
	
	/** Sent after a file has been loaded and returned as a playlist
	 * <p>READ FROM INTENT: String filename that has been loaded</p> */
	private static final String BROADCAST_PLAYLIST_LOADED = "teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Sent when a file could not be loaded into a playlist */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** <p>Sent after the current playlist has been expanded</p>
	 * <p>READ FROM INTENT: String playlistId</p> */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** <p>Sent after a playlist file has been saved to disk.</p>
	 * <p>READ FROM INTENT: String filename of the saved file</p> */
	private static final String BROADCAST_PLAYLIST_SAVED = "teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** <p>Sent after an error or cancellation has stopped processing the playlist</p>
	 * <p>READ FROM INTENT: String status, and the filename or playlistId if known</p>*/
	private static final String BROADCAST_ERROR = "teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.ERROR";
	
	
	// CONSTANTS FOR READING FROM INTENTS 

	/** Tell it to load in the specified filename. */
	private static final String ACTION_LOAD = "teldedor.khmerradio.Podcast6409.PlaylistManager.action.LOAD";
		
	/** Specify an int resources Id to access the String[] with the list of files for the playlist. */ 
	private static final String EXTRA_FILES_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID";

	/** Specify an int resources Id to access the String[] with the list of titles for the playlist. */ 
	private static final String EXTRA_TITLES_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Specify an int resources Id to access the String[] with the list of descriptions for the playlist. */ 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Specify an int resources Id to access the String[] with the list of track types for the playlist. */ 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** In loading files this is the max age of the loaded file allowed for us to actually use it
	 * before we give a stale response instead. Defaults to 1 day.
	 * <p>Specify a long representing a number of milliseconds. Zero or less is always fresh and
	 *  returns the file regardless of when it was saved.</p> */
	private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Add this to the expand call to save the playlist once it has been expanded */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** <p>Tell it to expand the current playlist; the playlistId is read from the broadcast.</p>
	 * <p>Extras include the files, titles, descriptions and track types of the playlist we'll use</p> */
	private static final String ACTION_EXPAND = "teldedor.khmerradio.Podcast6409.PlaylistManager.action.EXPAND";

	/** Tell it to save the current playlist out to a file on disk under the given filename. */
	private static final String ACTION_SAVE = "teldedor.khmerradio.Podcast6409.PlaylistManager.action.SAVE";
	
	/** Tell it to cancel its current load or expand task */
	private static final String ACTION_CANCEL = "teldedor.khmerradio.Podcast6409.PlaylistManager.action.CANCEL";

	
	/** An identifier for a playlist. */ 
	private static final String EXTRA_PLAYLIST_ID = "teldedor.khmerradio.PlaylistManager.extra.PLAYLIST_ID";
	
	/** The name of the file the playlist is loaded from or saved to. */ 
	private static final String EXTRA_FILENAME = "teldedor.khmerradio.PlaylistManager.extra.FILENAME";

	/** The status name so the client knows if the processing was able to do its job properly */
	private static final String EXTRA_STATUS = "teldedor.khmerradio.PlaylistManager.extra.STATUS";
	
	// SHARED PREFERENCES FOR KEEPING STATE
	/** The shared preferences name for this manager. */
	private static final String PREF_NAME = "teldedor.khmerradio.Podcast6409.PlaylistManager";

	/** The overall current status of the playlist as set by the playlist manager. */
	private static final String PREF_STATUS = "STATUS";
	
}
