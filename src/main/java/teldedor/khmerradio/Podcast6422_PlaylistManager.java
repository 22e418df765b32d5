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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Podcast6422_PlaylistManager extends IntentService
{
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status last written by setStatus; broadcasts and onDestroy read this,
     * not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy flag the current one as
     * cancelled from the main thread.
     */
    private volatile PlaylistFile fileStore;
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it outlives this service instance and is shared within the process. It is
     * independent of the other manager class's field.
     */
    private static Playlist currentPlaylist;

    /**
     * Action and broadcast names carry the Podcast6422 segment so they never match the other
     * manager's. The EXTRA_ keys below are identical in both classes.
     */
    static final String ACTION_LOAD = "teldedor.khmerradio.Podcast6422.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "teldedor.khmerradio.Podcast6422.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "teldedor.khmerradio.Podcast6422.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "teldedor.khmerradio.Podcast6422.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_EXPANDED = "teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "teldedor.khmerradio.Podcast6422.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "teldedor.khmerradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "teldedor.khmerradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "teldedor.khmerradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Own preferences file, keeping this manager's status apart from the other manager's.
     */
    private static final String SHARED_PREFS = "teldedor.khmerradio.Podcast6422.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Podcast6422_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast6422_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a private file in the app's storage.
     * @param filename Name of the file.
     * @param maxAgeMs The max age (in milliseconds) of the stored playlist for it to be used. A value of zero or less means any age is okay.
     * @return The loaded (deserialised) playlist, or <code>null</code> if not found/not sufficiently recent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        // The time is taken before the read, so age counts from the request. Example: maxAgeMs
        // 3600000 and a timestamp 5400000 ms old gives STALE and null. With maxAgeMs 0 the same
        // file is accepted. A negative age (timestamp after now) is stale when maxAgeMs > 0. A
        // read that ends cancelled or failed without throwing leaves the status unchanged and
        // returns null.
        Playlist loaded = null;
        fileStore = new PlaylistFile();
        if (fileStore != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                fileStore.read(Podcast6422_PlaylistManager.this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed())
                {
                    long age = now - fileStore.timestamp;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loaded = fileStore.getPlaylist(Podcast6422_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfex)
            {
                // Must precede the IOException catch, because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(loaded);
    }

    /**
     * Gets the current status of the playlist manager from the shared preferences store.
     * @param thisContext Context attempting to get the status (normally an activity).
     * @return Current status.
     */
    static PlaylistStatus getStatus(ContextWrapper thisContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = thisContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Reads the persisted value, so it works from any context of the app without the service
        // running. It gives UNKNOWN if never stored.
        if (prefs != null && prefs.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sets which playlist is the "current" one.
     * @param playlist Playlist to make "current".
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to persistent storage immediately.
     * @param playlist Playlist to save.
     * @param filename Filename for saving.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        boolean doSave = (playlist != null && filename != null && !"".equals(filename));
        if (doSave)
        {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistFile(playlist); // box up our playlist object in a PlaylistFile container
            if (fileStore != null)
            {
                try
                {
                    fileStore.write(Podcast6422_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Tell any interested receivers that we've saved that puppy
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                    // Falls through to the error branch below.
                    doSave = false;
                }
            }
            else
            {
                return;
            }
        }
        if (!doSave)
        {
            // Couldn't save the file for whatever reason
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current status of the playlist manager in the shared preferences store.
     * @param status New status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The field is updated first. commit() is synchronous, so other contexts see the value
        // once this returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an unexpected error with added information.
     * @param filename <code>EXTRA_FILENAME</code> extra (<code>null</code> if we don't want to send it).
     * @param pId <code>EXTRA_PLAYLIST_ID</code> extra (<code>null</code> if we don't want to send it).
     */
    private void broadcastError(String filename, String pId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the in-memory status, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name()); // for convenience
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (pId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Checks whether the playlist manager is expanding a playlist.
     * @param thisContext Context attempting to get the status (normally an activity).
     * @return <code>true</code> if it is, <code>false</code> if not.
     */
    static boolean isExpanding(ContextWrapper thisContext)
    {
        return(getStatus(thisContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist manager is loading or expanding a playlist.
     * @param thisContext Context attempting to get the status (normally an activity).
     * @return <code>true</code> if it is, <code>false</code> if not.
     */
    static boolean isLoading(ContextWrapper thisContext)
    {
        PlaylistStatus status = getStatus(thisContext);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist manager is saving (or expanding) a playlist.
     * @param thisContext Context attempting to get the status (normally an activity).
     * @return <code>true</code> if it is, <code>false</code> if not.
     */
    static boolean isSaving(ContextWrapper thisContext)
    {
        PlaylistStatus status = getStatus(thisContext);
        // EXPANDING counts too, because an expand request can end with a save.
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A file job is left alone while SAVING, so a write in progress finishes. The expander is
        // always flagged.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
        {
            fileStore.state = JobState.CANCELLED; // signal the read/write worker to stop
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel(); // signal the expander worker to stop
        }
        super.onDestroy();
    }

    /**
     * This is where we do our thing in the background.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time. Cancel is therefore handled in
        // onStartCommand, which sees it at once.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.LOADING);

                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 1 day
                if (fn != null && !"".equals(fn))
                {
                    Playlist loaded = loadPlaylist(fn, maxAge);
                    // A cancel wins, and a playlist loaded by this request is discarded.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Bail out, something has cancelled us
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fn, null);
                    }
                    else if (loaded != null)
                    {
                        if (loaded != null)
                        {
                            // Tell any interested receivers that we've got a playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep our own hard copy of the loaded playlist
                            currentPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, fn); // send the file name as a clue in case we've not recently expanded
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Tell any interested receivers that we didn't manage the playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING after a
                        // silent cancelled or failed read.
                        broadcast.putExtra(EXTRA_STATUS, status.name()); // for convenience
                        broadcast.putExtra(EXTRA_FILENAME, fn); // send the file name as a clue in case we've not recently expanded
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
                // what is expanded.
                final Playlist toExpand = currentPlaylist;
                if (toExpand != null)
                {
                    Playlist expanded = null;
                    final String ePlaylistId = toExpand != null ? toExpand.getId() : null;
                    // Each id must name a string-array resource. A missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fn = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename.
                    final boolean saveOnExpanded = fn != null && !"".equals(fn) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled)
                    {
                        // Bail out, something has cancelled us
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.getId());
                        return;
                    }
                    else if (toExpand != null) // got everything we need to expand a playlist?
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new PlaylistBuilder(toExpand.getId(), toExpand.getName());
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The existing tracks, current track, description and
                                // last-modified time are kept, and the resource tracks are
                                // appended after them.
                                expanded = expander.setTracks(toExpand.getTracks()).setCurrentIndex(toExpand.getCurrentIndex()).setDescription(toExpand.getDescription()).setLastModified(toExpand.getLastModified())
                                                            .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel seen by the builder overrides any result it returned.
                    if (expander != null && expander.isCancelled())
                    {
                        // Bail out, something has cancelled us
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ePlaylistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            // Tell any interested receivers that we've got an updated playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast; the status then goes to SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (saveOnExpanded)
                        {
                            // As requested, save to persistent storage without the UI asking for it (but don't try if not expanded ok)
                            savePlaylist(expanded, fn);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, ePlaylistId);
                    }
                }
                else
                {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current now, possibly set by an earlier load or expand.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Already taken care of in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only place we get to receive intents while we're actually in the process of DOING something
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread when the intent arrives, before queuing, so it reaches a
            // running job. The flags are set before stopSelf, so onDestroy and the worker see
            // them.
            cancelled = true;
            if (fileStore != null)
            {
                fileStore.state = JobState.CANCELLED; // signal the file read/write worker to stop
            }
            if (expander != null)
            {
                expander.cancel(); // signal the expander worker to stop
            }
            stopSelf();
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
