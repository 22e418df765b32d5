/*
 * Keeps an in-memory map of cached audio files and hands the slow work to three other services,
 * each started by intent: FileDownloader, AudioCacheSaver and AudioCacheLoader. It learns the
 * outcome of that work from three nested receivers that onCreate registers. Callers drive it
 * either with command intents to onStartCommand or through the binder returned by onBind. The
 * fields loadingFile, savingFile and pendingFile track work still in flight. When openCache
 * switches to a different cache, the current one is saved first, and the saver's reply then loads
 * the pending file. Outcomes are re-broadcast under this service's own action names, and the
 * CacheStore methods forward to the map with empty defaults once onDestroy has nulled it.
 */
package teldedor.khmerradio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/** Make the cached data persistent
 * 
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Prefixes for the command actions and extra keys below. The receivers read extras by literal
	 * strings such as "teldedor.khmerradio.extra.FILENAME", which equal these constants, so
	 * renaming a constant means changing those literals too.
	 */
	public static final String BUNDLE_ACTION = "teldedor.khmerradio.AudioCache.action";
	public static final String BUNDLE_EXTRA = "teldedor.khmerradio.extra";
	
	/**
	 * Command actions read by onStartCommand. START and SET_ITEM are accepted there but trigger
	 * nothing.
	 */
	public static final String START = BUNDLE_ACTION+".START";
	public static final String DOWNLOAD = BUNDLE_ACTION+".DOWNLOAD";
	public static final String DELETE = BUNDLE_ACTION+".DELETE";
	public static final String LOAD_CACHE = BUNDLE_ACTION+".LOAD_CACHE";
	public static final String SAVE_CACHE = BUNDLE_ACTION+".SAVE_CACHE";
	public static final String SET_ITEM = BUNDLE_ACTION+".SET_ITEM";
	
	/**
	 * Extra keys shared with the downloader, saver and loader services and with this service's own
	 * broadcasts.
	 */
	public static final String EXTRA_FROM_URI = BUNDLE_EXTRA+".FROM_URI";
	public static final String EXTRA_TO_PATH = BUNDLE_EXTRA+".TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = BUNDLE_EXTRA+".ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = BUNDLE_EXTRA+".OVERWRITE";
	public static final String EXTRA_AUTOPLAY = BUNDLE_EXTRA+".AUTOPLAY";
	public static final String EXTRA_AUDIO_CACHE = BUNDLE_EXTRA+".AUDIO_CACHE";
	public static final String EXTRA_FILE = BUNDLE_EXTRA+".FILE";
	public static final String EXTRA_FILENAME = BUNDLE_EXTRA+".FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = BUNDLE_EXTRA+".ERROR_MESSAGE";
	public static final String EXTRA_STATUS = BUNDLE_EXTRA+".STATUS";
	
	/**
	 * Outgoing broadcast actions for the rest of the app. They are distinct from the
	 * FileDownloader, AudioCacheSaver and AudioCacheLoader actions that this service listens for.
	 */
	public static final String BUNDLE_BROADCAST = "teldedor.khmerradio.AudioCache.broadcast";
		
	public static final String DOWNLOADING = BUNDLE_BROADCAST+".DOWNLOADING";
	public static final String DOWNLOADED = BUNDLE_BROADCAST+".DOWNLOADED";
	public static final String DELETED = BUNDLE_BROADCAST+".DELETED";
	public static final String ALREADY_IN_CACHE = BUNDLE_BROADCAST+".ALREADY_IN_CACHE";
	public static final String LOADED = BUNDLE_BROADCAST+".LOADED";
	public static final String SAVED = BUNDLE_BROADCAST+".SAVED";
	public static final String CANCELLED = BUNDLE_BROADCAST+".CANCELLED";
	public static final String ERROR = BUNDLE_BROADCAST+".ERROR";
	public static final String STATUS_CHANGE = BUNDLE_BROADCAST+".STATUS_CHANGE";
	
	/**
	 * Created and registered in onCreate, then unregistered and nulled in onDestroy. The null
	 * checks in onCreate stop a receiver from being registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * The live map. A loaded cache replaces it wholesale, and onDestroy sets it to null, which is
	 * why each forwarding method checks for null.
	 */
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * loadingFile and savingFile name the file of the in-flight load or save, and "" means none.
	 * loadCache and saveCache use them as guards against restarting the same file. loadedFile
	 * names the file the current map came from, and it is what onDestroy saves to.
	 */
	String loadingFile;
	String loadedFile = "";
	String pendingFile = ""; // file to be loaded when the savingFile finishes
	/**
	 * Set when a load or save starts and cleared by the receivers. The duplicate guards compare
	 * the file names, not these flags.
	 */
	boolean loading = false;

	String savingFile;
	boolean saving = false;
	
	CacheListener listener;
	
	private final Handler handler = new Handler();

	/**
	 * Dispatches command intents. Save and load both fall back to the same default name when
	 * EXTRA_FILENAME is missing or empty, so a cache saved without a name is found again by a load
	 * without one. START_NOT_STICKY means the system does not recreate the service with a null
	 * intent after killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals(START)) {
		} else {
			if (action.equals(SAVE_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() == 0) {
					filename = "teldedor.khmerradio_cache.dat";
				}
				saveCache(filename);
			} else if (action.equals(LOAD_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() == 0) {
					filename = "teldedor.khmerradio_cache.dat";
				}
				loadCache(filename);
			} else if (action.equals(SET_ITEM)) {
			} else if (action.equals(DOWNLOAD)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Missing boolean extras default to false, so a bare DOWNLOAD neither overwrites
				// nor autoplays.
				boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				download(fromUri, overwrite, autoplay);
			} else if (action.equals(DELETE)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				deleteItem(fromUri);
			}
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder built around this service is returned on each bind.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// The field initializer already creates a map. This only replaces one that is null or is
		// the shared EMPTY instance, so a listener is never attached to the shared one.
		if (cache == null||cache==AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		// Register the broadcast receivers
		if (downloaderReceiver == null) {
			// The filter actions must match the downloader's broadcast actions exactly.
			// CATEGORY_DEFAULT is added because an intent carrying a category only matches a
			// filter that lists it.
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver(this);
		    if (downloaderReceiver != null) {
		    	registerAppReceiver(downloaderReceiver, filter);
		    }
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("teldedor.khmerradio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver(this);
		    if (saverReceiver != null) {
		    	registerAppReceiver(saverReceiver, filter);
		    	// Reset with the registration so that a stale savingFile cannot make saveCache
		    	// skip a save.
		    	saving = false;
		    	savingFile = "";
		    }
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("teldedor.khmerradio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver(this);
		    if (loaderReceiver != null) {
		    	registerAppReceiver(loaderReceiver, filter);
		    	loading = false;
		    	loadingFile = "";
		    }
		}		
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so replies to the final save below go unheard. Because
		// savingFile is reset to "", saveCache(loadedFile) proceeds even if that file was already
		// being saved. If nothing was ever loaded, loadedFile is "" and no save is started.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
	    	saving = false;
	    	savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
	    	loading = false;
	    	loadingFile = "";
		}
		saveCache(loadedFile);
		// The listener is detached before the map is dropped. After this, the forwarding methods
		// return their defaults.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Forwarding accessors return neutral values when the map is gone: an empty item, "", false,
	 * NONE or -1.
	 */
	public CacheItem getItem(String id) {
		return cache != null ? cache.getItem(id) : CacheItem.empty();
	}

	public String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	public void setProgress(String id, int progress) {
		if (cache != null) {
			cache.setProgress(id, progress);
		}
	}
	
	public void setItemState(String id, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setItemState(id, progress, status);
		}
	}
	
	public void setStatus(String id, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(id, status);
		}
	}
	
	public void setPath(String id, String path) {
		if (cache != null) {
			cache.setPath(id, path);
		}
	}
	
	public void setAvailable(String id, boolean available) {
		if (cache != null) {
			cache.setAvailable(id, available);
		}
	}
	
	public String createPath(String id) {
		return cache != null ? cache.createPath(id) : "";
	}
	
	public boolean contains(String id) {
		return cache != null ? cache.contains(id) : false;
	}
	
	/**
	 * Returns true in two cases: the URI is cached and its file still exists (status READY and
	 * ALREADY_IN_CACHE are broadcast), or a download was handed to FileDownloader. It returns
	 * false if the map is null, the URI is empty, or storage is unavailable. A cached entry whose
	 * file has vanished falls through and is downloaded again.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
	    	if (!overwrite && cache.isCached(fromUri)) {
	    		String path = cache.getPath(fromUri);
	    		File file = new File(path);
	    		if (file.exists()) {
	    			// File exists, no download necessary 
	    			cache.setStatus(fromUri, CacheStatus.READY);
	    			Intent intent = new Intent();
	    			intent.setAction(ALREADY_IN_CACHE);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra(EXTRA_FROM_URI, fromUri);
	    			intent.putExtra(EXTRA_TO_PATH, path);
	    			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
	    			sendBroadcast(intent);
	    			return true;
	    		}
	    	}
			// Queue the file
			if (StorageChecker.isAvailable()) {
				// QUEUED is set before the downloader starts. cancelDownload sends no cancel for
				// items in this state.
				cache.setStatus(fromUri, CacheStatus.QUEUED);

				// Download the file to the cache directory
				String dir = cache.getCacheDirectory();
				// The result of mkdirs is ignored. It returns false when the directory already
				// exists, which is harmless here.
				new File(dir).mkdirs();
				String path = cache.createPath(fromUri);
				cache.setPath(fromUri, path);		

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader is always told not to overwrite. The caller's overwrite flag only
				// decides whether the cached-file check above is skipped.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<String>(); 
				unacceptable.add("text/html");
			    intent.putStringArrayListExtra("teldedor.khmerradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			    startService(intent);
			    return true;
			}
		}
		return false;
	}
	
	/**
	 * There are three cases. With nothing loaded, the id is loaded directly. With a different file
	 * loaded, the id is stored as pending and the current cache is saved first. For example, with
	 * loadedFile "a.dat", openCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat", and
	 * the saver's reply then loads "b.dat". Asking for the file already loaded cancels any pending
	 * switch.
	 */
	public void openCache(String id) {
		if (id != null && id.length() > 0) {
			// Save the current cache first if another one is to be loaded
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(id);
			} else if (!id.equals(loadedFile)) {
				pendingFile = id;
				saveCache(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * The map travels to AudioCacheSaver as a parcelable extra, so the cache must really be an
	 * AudioCacheMap. A second save under a new name replaces savingFile, and the saver receiver
	 * then honours only the reply for that latest name.
	 */
	void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFile)) {
				// Save the cache to storage
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
				intent.putExtra(EXTRA_FILENAME, filename);
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
	}

	/**
	 * The new cache does not arrive here; AudioCacheLoaderReceiver installs it when LOADED comes
	 * back.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(loadingFile)) {
				// Load the cache from storage
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loading = true;
				loadingFile = filename;
				startService(intent);
				// If this load was the pending switch, it is cleared so the saver receiver does
				// not start it again.
				if (filename.equals(pendingFile)) pendingFile = "";
			}
		}
	}
	
	/**
	 * Only an item marked DOWNLOADING gets a cancel intent, and every other status is a no-op. The
	 * item's status changes later, when FileDownloader broadcasts CANCELLED.
	 */
	public void cancelDownload(String id) {
		if (cache != null && id != null && id.length() > 0) {
			CacheStatus status = cache.getStatus(id);
			if (status != CacheStatus.QUEUED) {
				if (status == CacheStatus.DOWNLOADING) {
			    	Intent intent = new Intent("teldedor.khmerradio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, id);
			    	startService(intent);
				}
			}				
		}
	}
	
	/**
	 * Returns true as soon as the item is cached and storage is available, before the asynchronous
	 * delete finishes. FileDeleteTask removes the file and reports to a DeleteCallback holding the
	 * id and path. If the file is already gone, the entry is marked unavailable and READY right
	 * away. An empty path also returns true, with nothing changed.
	 */
	public boolean deleteItem(String id) {
		boolean result = false;
		if (cache != null && id != null && id.length() > 0) {
			if (StorageChecker.isAvailable() && cache.isCached(id)) {
				result = true;
				String path = cache.getPath(id);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, id, path));
						task.execute(path);
					} else {
						// File doesn't exist
						cache.setAvailable(id, false);
						cache.setStatus(id, CacheStatus.READY);
					}
				}
				
			}
		}
		return result;
	}

	public CacheStatus getStatus(String id) {
		return cache != null ? cache.getStatus(id) : CacheStatus.NONE;
	}
	
	public int getProgress(String id) {
		return cache != null ? cache.getProgress(id) : -1;
	}
	
	public String getPath(String id) {
		return cache != null ? cache.getPath(id) : "";
	}
	
	public String getFileName(String id) {
		return cache != null ? cache.getFileName(id) : "";
	}
	
	public boolean isCached(String id) {
		return cache != null ? cache.isCached(id) : false;
	}
	
	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT so that filters built like those in onCreate
	 * match it.
	 */
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		sendBroadcast(intent);
	}
	/**
	 * The generic error carries an empty EXTRA_FILE and no URI. Load errors, save errors and
	 * downloader errors without a message all use it.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name string, which CacheStatus.valueOf can turn back into the
	 * enum.
	 */
	void broadcastStatusChange(String id, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, id);
		sendBroadcast(intent);
	}

	/**
	 * Acts only on replies whose filename equals the service's loadingFile, so replies for a load
	 * that a later one superseded are dropped.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService s)
		{
			this.service = s;
		}

		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("teldedor.khmerradio.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.loadingFile)))
				{
					this.service.loadedFile = filename;
					// The loaded map replaces the current one outright. No listener is cleared on
					// the previous map here.
					this.service.cache = ((AudioCacheMap) intent.getParcelableExtra("teldedor.khmerradio.extra.AUDIO_CACHE"));
					if (filename.equals(this.service.pendingFile)) this.service.pendingFile = "";
					// A LoaderCacheListener built on this receiver is attached, not the
					// ServiceCacheListener that onCreate uses.
					this.service.cache.setListener(new LoaderCacheListener(this));
					this.service.broadcastLoaded(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
			else if ("teldedor.khmerradio.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.loadingFile)))
				{
					this.service.broadcastCancelled(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
			else if ("teldedor.khmerradio.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.loadingFile)))
				{
					// On a load error, loadedFile and the map stay unchanged, so the previous
					// cache remains active.
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
		}
	}

	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService s)
		{
			this.service = s;
		}

		/**
		 * Saved, cancelled and error replies all end the save the same way: they clear savingFile,
		 * then load any pendingFile. This completes the cache switch begun in openCache(), whatever the
		 * outcome of the save.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("teldedor.khmerradio.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
				// Matching savingFile ignores replies from an earlier save whose name a later
				// saveCache call replaced.
				if ((filename != null) && (filename.equals(this.service.savingFile)))
				{
					this.service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
			else if ("teldedor.khmerradio.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.savingFile)))
				{
					this.service.broadcastCancelled(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
			else if ("teldedor.khmerradio.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("teldedor.khmerradio.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.savingFile)))
				{
					this.service.broadcastError();
					this.service.saving = false;
					this.service.savingFile = "";
					if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each branch ignores URIs the current map does not contain, for example after a different
	 * cache was loaded while a download ran.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService s)
		{
			this.service = s;
		}

		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("teldedor.khmerradio.extra.TO_PATH");
					// Marking the item DOWNLOADING is what lets cancelDownload send a cancel for
					// it.
					this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					this.service.broadcastDownloading(fromUri, toPath);
				}
			}
			if ("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("teldedor.khmerradio.extra.TO_PATH");

					// The entry is marked available and DOWNLOADED. The autoplay flag is echoed
					// back from the original request.
					this.service.cache.setAvailable(fromUri, true);
					this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
					this.service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}
			else if ("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
				{
					// A cancel only updates the status; no broadcast goes to the app from this
					// branch.
					this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			}
			else if ("teldedor.khmerradio.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("teldedor.khmerradio.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.contains(fromUri)))
				{
					// A non-empty message is forwarded with the URI. Otherwise the generic error
					// goes out, which carries no URI.
					this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
					String message = intent.getStringExtra("teldedor.khmerradio.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0))
					{
						this.service.broadcastErrorMessage(fromUri, message);
					}
					else
					{
						this.service.broadcastError();
					}
				}
			}
		}
	}
}
