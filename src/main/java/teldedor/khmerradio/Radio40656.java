/*
 * Lists a radio playlist with play, pause, stop, previous and next controls, and drives a bound
 * AudioService. onStart binds the service and registers three receivers for playback, ringtone and
 * playlist-manager broadcasts; onStop unregisters them and unbinds. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Radio40656_PlaylistManager. That service hands it back through a static shared slot and a
 * broadcast to PlaylistManagerReceiver. Playback commands reach the service as startService
 * intents after setPlaylist and setPlayerType(3). The receivers, AudioConnection and
 * ProgressUpdater keep the title, time, seek bar and buttons in step through this class's
 * package-private fields.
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio40656
extends SherlockListActivity
implements View.OnClickListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; supplies the action bar style in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	//
	// Constants
	//
	
	// Context menu
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * The group ID picks the action in onContextItemSelected, and each menu item's own ID carries
	 * the adapter position, which listOffset turns into a playlist index. The values must stay
	 * distinct, because two equal IDs would send both actions through the same case.
	 */
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int INFO_GROUP_ID = 6;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PLAY_NEXT_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int RESET_GROUP_ID = 18;
	private static final int CACHE_DOWNLOAD_PLAY_GROUP_ID = 11;
	private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
	private static final int CACHE_CANCEL_GROUP_ID = 13;
	private static final int CACHE_DELETE_GROUP_ID = 19;
	
	// Menu
	private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

	// Playlist file
	static final String PLAYLIST_FILE = "Radio40656_playlist.json";
	
	// Preference keys
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Like PLAYLIST_MODE_PREF, this is stored as an enum name in the shared preferences file
	 * teldedor.khmerradio.AudioActivity, not in this activity's own preferences.
	 */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	
	// Dialog IDs
	private static final int FACTORY_DIALOG_ID = 0;
	/**
	 * Dialog IDs for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int TRACK_INFO_ID = 2;
	private static final int GET_TRACK_INFO_ID = 3;

	// State
	private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
	private static final String STATUS_TEXT_STATE = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_STATE = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
	
	//
	// Members
	//
	
	// Screen index, for the action bar's title
	int screenId = -1;
	
	// Misc.
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text shown instead of stacking
	 * another toast.
	 */
	private Toast toast = null;			// reused for showing toasts
	
	// List and playlist
	private Parcelable listState;
	/**
	 * Shared with the receivers. It can be null until a load or expansion finishes, so every user
	 * checks it first.
	 */
	Playlist playlist;
	/**
	 * Added to list positions in onListItemClick and the context menu handlers to get playlist
	 * indices.
	 */
	private int listOffset;

	// State
	boolean serviceConnected = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
	 * before the connection callback arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig = false;
	/**
	 * True when the playlist comes from the playlist manager instead of fixed resources; onRestart
	 * and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Records that the spinner was requested before refreshItem existed; onCreateOptionsMenu
	 * applies it once the menu is built.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	boolean trackInfoRequested = false;

	// UI
	private Radio40656$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Null until the options menu is built, or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	private LoadingTask loadTask;
	private ImageView backgroundImage;

	// Media controls
	SeekBar seekBar;
    TextView timeCurrentView;			// current position within track
    /**
     * Looked up lazily. playTrack and onStop set it to null, and refreshPlaybackUi rewrites the
     * title only while it is null.
     */
    private TextView trackTitleView;
	private ImageButton stopButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last title given to setTrackTitle. It is saved across recreation and compared with
	 * no_track by the receivers.
	 */
	String statusText;

	// Songs
	String trackInfoTitle;
	/**
	 * The track info fields are filled by the lookup callbacks, shown by onPrepareDialog and kept
	 * across recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * These flags decide both which context menu entries appear and whether their handlers act.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	AudioItem pendingItem;				// item for which track info is being gotten
	
	// Tasks and background work
	LoadingTask infoTask;
	CacheStore pendingTask;

	// Services and background
    AudioService audioService;
	private Radio40656$AudioServiceReceiver audioReceiver;
	private Radio40656$SetRingtoneReceiver ringtoneReceiver;
	boolean cacheServiceBound;
	/**
	 * When this is null, the cache actions fall back to startService intents for
	 * AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Created once per activity, so the same connection object reaches bindService and
	 * unbindService.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheServiceConnection = new SecondaryConnection(this);
	
	// Inflated views
	private View trackInfoView;					// track info dialog
	
	// For restoring the scroll position of the track info description
	int scrollY;
	
	// Autoplay mode
	boolean autoPlayPending;
	
	// Share
	private boolean shareAvailable = false;
	
	// Whether the track info dialog is showing
	boolean showingTrackInfo;
	
	/**
	 * Created during construction on the main thread; it defers error reports out of
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	// Timer for the current time display
	ProgressTicker controlTimer = new ProgressTicker(new ControlTimerListener(this));

	// Updates the current position while playing
	Runnable progressUpdater = new ProgressUpdater(this);
	
	//
	// Methods
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setContentView must come before every findViewById call that follows.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// Inflate the stub for the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Once inflated, the stub leaves the view hierarchy, so a null result here skips
		// inflation.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the root ID of the inflated layout instead of replacing it with the
			// stub's ID.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try {
						// A fixed colour for the track title; if parsing fails, the colour from
						// the layout stays.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Keep the default color
					}
				}
			}
		}

		// Each button is looked up only if it is not already held. onClick dispatches on the view
		// ID.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		Analytics.init(this);
		
		// Get this screen's index
		if (screenId == -1)
			screenId = ActionBarHelper.getScreenId(this);

		// Update the action bar
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
			ActionBarHelper.showTitle(this, actionBar, screenId);
		}

	    ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		// Load the background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.radio40656_background_image);
		}

		boolean showingInfo = false;		// true if was showing track info or getting it
		
		// Restore state if necessary
    	if (savedInstanceState != null)
    	{
    		// Track Info dialog
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			// showingInfo becomes true if the info dialog was open or a lookup was still pending.
			showingInfo = showingTrackInfo;
    		// A restored pendingItem makes onPrepareDialog run the lookup again when the restored
    		// progress dialog is prepared.
    		pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
        	if (pendingItem != null)
        		showingInfo = true;
    		trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
    		trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
    		trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
        	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
        	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
    		trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
    		scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);

			// Track title
    		statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
        	// setTrackTitle also puts the restored text back into statusText.
        	if (statusText != null)
        		setTrackTitle(statusText);
        	
    		// Action bar
        	refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE);
    		// These flags came from the bundle, so after recreation the refresh item and spinner
    		// reappear as they were.
    		needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
    		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
    	}
		
		// Check for other threads which will set
		// the playlist when they complete
		autoPlayPending = false;
		// If a load or expansion is already running, its result will reach
		// PlaylistManagerReceiver, so no new request is made here.
		if (Radio40656_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Determine whether the playlist is expandable, and use
			// the saved playlist or expand unless the track info dialog
			// is being shown.
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio40656_track_types, R.array.Radio40656_track_files);
			// maxAge goes to the manager as MAX_AGE_MILLISECS. Its reply arrives at
			// PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
			// to expandPlaylist.
			if (playlistExpandable == true) {
				// Expand unless playlist is still fresh
				needRefreshAction = true;
				// One day, or 0 when track info was showing or being fetched.
				loadPlaylist(showingTrackInfo == false && showingInfo == false ?
					DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// Load the static playlist
				playlist = new PlaylistBuilder(this).setId("Radio40656/radio_playlist_292526_215647_40656").
					setTracks(this, R.array.Radio40656_track_files, R.array.Radio40656_track_titles,
					R.array.Radio40656_track_descriptions, R.array.Radio40656_track_types).
					setLoadMode(LoadMode.AUTOMATIC).
					setPlayOrder(getPlaybackOrder()).
					setRepeatMode(RepeatMode.OFF).
					setOwner(getClass().getName()).build();
				// For the static list, this creates the adapter and restores the scroll position
				// at once.
				restoreListState(listView);
			}
		}
		else
		{
			// Even while loading, find out whether the playlist
			// is expandable
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation these flags were already read from the
				// bundle.
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio40656_track_types, R.array.Radio40656_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Show refresh spinner if expanding
			if (Radio40656_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The lifecycle hooks are called in onCreate, onStart, onResume, onPause, onStop,
		// onRestart and onDestroy.
		LifecycleTracker.onCreate(this);
		AppUpdater.check(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		// The display rotation is recorded only when a display is available; otherwise it stays
		// -1.
		if (display != null)
			lastRotation = display.getRotation();
	}
	
    /**
     * Builds the shared "listening to" text. The title comes first, then any album, artist and
     * year in parentheses joined by ", ", then the URI when the item has a link. For example,
     * title T, no album, artist A and year Y give "T (A, Y)". Without a title the URI alone is
     * used, and a null item leaves an empty description inside listening_to.
     */
    private String formatNowPlaying(AudioItem item)
    {
    	String description = "";
    	String title;
    	if (item != null)
        {
			title = item.getTitle();
			if (title != null && title.length() > 0)
        	{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				description = title;
				if (haveAlbum || haveArtist || haveYear)
				{
					description += " (";
					if (haveAlbum)
					{
						description += album;
						if (haveArtist)
							description += ", " + artist;
						if (haveYear)
							description += ", " + year;
					}
					else if (haveArtist)
					{
						description += artist;
						if (haveYear)
							description += ", " + year;
					}
					else if (haveYear)
					{
						description += year;
					}
					description += ")";
				}
				if (item.hasLink())
				{
					if (description.length() > 0)
						description += " ";
					description += item.getUri();
				}
        	}
        	else
        	{
        		description = item.getUri();
        		// A missing URI becomes an empty description instead of the text "null".
        		if (description == null || description.length() <= 0)
        			description = "";
        	}
    	}
    	// The description fills the placeholder in the listening_to resource string.
    	return getString(R.string.listening_to, description);
    }

	/**
	 * Hands the track to SetRingtoneService, whose result arrives at SetRingtoneReceiver. The
	 * request is refused with a toast when external storage is not mounted, the position is
	 * invalid, the item is a live stream, or a ringtone is asked for while hasTelephony returns
	 * false.
	 */
	private void setRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					// Live streams are refused with a message that names the requested sound type.
					boolean isStream = item.getType().isLiveStream();
					if (isStream)
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The service receives the item, the playlist folder and the type. Its
						// outcome comes back as the RINGTONE_SET or ERROR broadcasts registered in
						// onStart.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM", item);
						String folder = playlist.getFolder();
						setRingtoneIntent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER", folder);
						setRingtoneIntent.putExtra("teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type)
	{
		String msgType;
		// Accepts only the three RingtoneManager types and throws for any other value;
		// onContextItemSelected passes only these three.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			msgType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msgType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			msgType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return msgType;
	}
	
    @Override
    public void onBackPressed()
    {
    	LifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
    }

	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);

		super.onPause();

		// The list position and playlist state are saved each time the activity leaves the
		// foreground.
		savePreferences();
		// The flag set in onRetainNonConfigurationInstance lasts only until the next pause.
		retainingConfig = false;
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE. The answer comes by broadcast, not as a
	 * return value.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("teldedor.khmerradio.Radio40656.PlaylistManager.action.LOAD", null,
			this, Radio40656_PlaylistManager.class);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	void restoreListState(ListView listView)
	{
		if (listView != null)
		{
			// The first call creates the adapter; later calls swap the playlist into the existing
			// adapter so the list object is kept.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40656));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
    		final SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
    	    if (config != null)
    	    {
    		    // Restores the position saved by savePreferences; with nothing saved, 0 and 0 put
    		    // the first row at the top.
    		    final int index = config.getInt("listIndex", 0);
    		    final int top = config.getInt("listTop", 0);
    		    getListView().setSelectionFromTop(index, top);
    		}

    	    // Autoplay starts track 0 only when the service has no playlist, or is stopped on a
    	    // playlist that does not match this one. The flag is cleared once service and playlist
    	    // are both present, whether or not playback started.
    	    if (autoPlayPending && playlist != null && audioService != null)
    	    {
    	    	boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
    			if (audioService.getPlaylist() == null ||
    				audioService.isStopped() && isCurrentPlaylist == false)
    			{
       			    playTrack(0);
    			}
	    	    autoPlayPending = false;
    	    }
		}
	}

	/**
	 * The order comes from the activity's playlist, else from the service, else SEQUENTIAL.
	 */
	final PlayOrder getPlaybackOrder()
	{
		// Use the order of playlist/service
		PlayOrder order = null;
		if (order == null)
		{
			if (playlist != null)
				order = playlist.getPlayOrder();
			else if (audioService != null)
				order = audioService.getPlayOrder();
			else
				order = PlayOrder.SEQUENTIAL;
		}
		return order;
	}
	
	private void setPlaybackOrder(PlayOrder order, String toastText)
	{
        // The order is set on both the activity's playlist and the service's playlist, in case
        // they are different objects.
        if (playlist != null) {
			playlist.setPlayOrder(order);
        }

		Playlist list = null;
		if (audioService != null) {
        	list = audioService.getPlaylist();
        }
		if (list != null) {
			list.setPlayOrder(order);
        }
    	// Stored by enum name in the shared AudioActivity preferences file; commit writes
    	// synchronously.
    	SharedPreferences sharedPrefs = getSharedPreferences("teldedor.khmerradio.AudioActivity", Context.MODE_PRIVATE);
    	if (sharedPrefs != null)
    	{
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	if (editor != null)
	    	{
				editor.putString(PLAYLIST_MODE_PREF, order.name());
	    		editor.commit();
	    	}
	    }
    	// A null or empty toast text changes the order silently, as the menu items do.
    	if (toastText != null && toastText.length() > 0)
            showToast(toastText);
	}

	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		// The repeat mode goes to the service and the playlist, and is then saved next to the play
		// order.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
    	SharedPreferences sharedPrefs = getSharedPreferences("teldedor.khmerradio.AudioActivity", Context.MODE_PRIVATE);
    	if (sharedPrefs != null)
    	{
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	if (editor != null)
	    	{
				editor.putString(REPEAT_MODE_PREF, mode.name());
	    		editor.commit();
	    	}
	    }
    	if (toastText != null && toastText.length() > 0)
            showToast(toastText);
	}
	
	private void showToast(String msg)
	{
    	// Empty messages are ignored.
    	if (msg != null && msg.length() > 0)
    	{
    		if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (toast != null)
    		{
    			toast.setText(msg);
           		toast.show();
    		}
    	}
	}

	/**
	 * Returns whether the given URI has a file in the audio cache.
	 */
	boolean isCached(String uri)
	{
		// False when the cache service is not bound or the URI is empty; otherwise true when the
		// file for that URI exists in the cache.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track where the old and new playlists match.
	 */
	void attachPlaylist(Playlist list)
	{
		if (audioService != null && list != null)
		{
			// If the service already has a list, the new list is attached only when that list is
			// the activity's current playlist or matches the new one. Otherwise the method returns
			// and the service keeps playing its own list.
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
			{
				Playlist.prepare();
				// When the service's list is already the current playlist, the new list is
				// attached without carrying a track over.
				if (oldList.isIdenticalTo(playlist) == false)
				{
					if (oldList.matches(list) == false)
						return;
					int trackIndex = oldList.getCurrentIndex();
					// The old list's index is kept only if its item is the one the service is
					// playing. Otherwise the service's current item is looked up in the new list,
					// by item and then by URI. For example, if the old index is 2 but its item
					// differs and no match is found, trackIndex is -1, and the new list's index
					// stays as it was.
					if (trackIndex == -1 || AudioItem.isSameItem(oldList.getItem(trackIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = list.indexOf(item);
							if (trackIndex == -1)
							{
								// Try by URI
								trackIndex = list.indexOfUri(item.getUri());
							}
						}
						else
							trackIndex = -1;
					}
					if (list.isValidIndex(trackIndex))
						list.setCurrentIndex(trackIndex);
				}
				// The new list takes the service's player state so the rows can show it.
				list.setPlayerState(audioService.getState());
			}
			// This is reached when the service had no list, when its list is the current playlist,
			// or when it matches the new one.
			audioService.setPlaylist(list);
			audioService.setPlayerType(3);
		}
	}
	
    @Override
    protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if (infoTask != null) {
        	// Cancels any running track info lookup before the activity goes away.
        	infoTask.cancel(true);
        	infoTask = null;
        }
        pendingItem = null;
		// Only the reference is dropped here; the unbinding happens in onStop.
		audioService = null;
        
        // Release view references
        if (backgroundImage != null)
        {
			// Clears the drawables so the background image is not kept alive after destroy.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id)
    {
    	// The adapter position plus listOffset gives the playlist index; negative results are
    	// ignored.
    	int index = listOffset + position;
    	if (index >= 0)
    	{
        	playTrack(index);
        	Analytics.trackEvent("Radio", "Play", "Radio40656");
    	}
        super.onListItemClick(parent, v, position, id);
    }
    
    private void playTrack(int position) {
		if (playlist != null) {
			// The index is set on the playlist before the service check, so the selection moves
			// even without a service.
			playlist.setCurrentIndex(position);
        }

		// The item is read from the adapter at the same position; there is no item or no service,
		// so nothing is started.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item == null || audioService == null) {
			return;
        }

		audioService.setPlaylist(playlist);
		audioService.setPlayerType(3);
		audioService.setAutoAdvance(true);
		// The play action with TRACK_INDEX also starts the service, so it keeps running after this
		// activity unbinds.
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", position);
		startService(serviceIntent);
		// Clearing the view reference makes refreshPlaybackUi write the new now-playing text.
		trackTitleView = null;

		// Connect if necessary
		if (!serviceConnected) {
			bindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	switch (id)
    	{
    	case FACTORY_DIALOG_ID:
        	dialog = DialogFactory.create(this);
        	break;
    	
    	case TRACK_INFO_ID:
    		// trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
    		trackInfoView = LayoutInflater.from(this).
    			inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
    			setView(trackInfoView).setPositiveButton(android.R.string.ok,
    				new InfoOkListener(this)).
    			setOnCancelListener(new InfoCancelListener(this)).create();
    		break;
    	
    	case GET_TRACK_INFO_ID:
    		// Cancelling this dialog stops the lookup through ProgressCancelListener.
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
    		break;

    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	
    	return dialog;
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_ID)
        {
        	// The dialog is filled only while showingTrackInfo is set, which showTrackInfo does
        	// just before showDialog.
        	if (showingTrackInfo && trackInfoView != null)
        	{
        		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null)
        		{
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
        				titleText.setText(trackInfoTitle);
        			else
                		titleText.setText(getString(R.string.track_has_no_title));
        		}

        		// Each optional field shows its heading, divider line and text together when it is
        		// non-empty, and hides all three with GONE otherwise.
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        		{
        			if (artistHeading != null)
            			artistHeading.setVisibility(View.VISIBLE);
        			if (artistLine != null)
            			artistLine.setVisibility(View.VISIBLE);
	        		if (artistText != null)
            		{
	            		artistText.setText(trackInfoArtist);
	        			artistText.setVisibility(View.VISIBLE);
            		}
        		}
        		else
        		{
        			if (artistHeading != null)
            			artistHeading.setVisibility(View.GONE);
        			if (artistLine != null)
            			artistLine.setVisibility(View.GONE);
        			if (artistText != null)
            			artistText.setVisibility(View.GONE);
        		}

        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        		{
        			if (albumHeading != null)
            			albumHeading.setVisibility(View.VISIBLE);
        			if (albumLine != null)
            			albumLine.setVisibility(View.VISIBLE);
	        		if (albumText != null)
            		{
	            		albumText.setText(trackInfoAlbum);
	        			albumText.setVisibility(View.VISIBLE);
            		}
        		}
        		else
        		{
        			if (albumHeading != null)
            			albumHeading.setVisibility(View.GONE);
        			if (albumLine != null)
            			albumLine.setVisibility(View.GONE);
        			if (albumText != null)
            			albumText.setVisibility(View.GONE);
        		}

        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0)
        		{
        			if (yearHeading != null)
            			yearHeading.setVisibility(View.VISIBLE);
        			if (yearLine != null)
            			yearLine.setVisibility(View.VISIBLE);
	        		if (yearText != null)
            		{
	            		yearText.setText(trackInfoYear);
	        			yearText.setVisibility(View.VISIBLE);
            		}
        		}
        		else
        		{
        			if (yearHeading != null)
            			yearHeading.setVisibility(View.GONE);
        			if (yearLine != null)
            			yearLine.setVisibility(View.GONE);
        			if (yearText != null)
            			yearText.setVisibility(View.GONE);
        		}

        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        		{
        			if (shoutcastHeading != null)
            			shoutcastHeading.setVisibility(View.VISIBLE);
        			if (shoutcastLine != null)
            			shoutcastLine.setVisibility(View.VISIBLE);
	        		if (shoutcastText != null)
            		{
	            		shoutcastText.setText(trackInfoShoutcast);
	        			shoutcastText.setVisibility(View.VISIBLE);
            		}
        		}
        		else
        		{
        			if (shoutcastHeading != null)
            			shoutcastHeading.setVisibility(View.GONE);
        			if (shoutcastLine != null)
            			shoutcastLine.setVisibility(View.GONE);
        			if (shoutcastText != null)
            			shoutcastText.setVisibility(View.GONE);
        		}

        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        		{
        			if (descriptionHeading != null)
        				descriptionHeading.setVisibility(View.VISIBLE);
        			if (descriptionLine != null)
    	        		descriptionLine.setVisibility(View.VISIBLE);
	        		if (descriptionText != null)
            		{
	            		descriptionText.setText(trackInfoDescription);
	        			descriptionText.setVisibility(View.VISIBLE);
	        			
	        			// Scroll once the description has been laid out
	        			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null)
	        				scrollView.post(new ScrollToTop(this, scrollView));
            		}
        		}
        		else
        		{
        			if (descriptionHeading != null)
            			descriptionHeading.setVisibility(View.GONE);
        			if (descriptionLine != null)
            			descriptionLine.setVisibility(View.GONE);
        			if (descriptionText != null)
            			descriptionText.setVisibility(View.GONE);
        		}
        	}
        }
        else if (id == GET_TRACK_INFO_ID)
        {
        	// The lookup starts each time this dialog is prepared, including when it is restored
        	// after recreation with pendingItem from the bundle.
        	AudioItem item = pendingItem;
        	if (item != null)
        	{
        		boolean remote = item.getType().isLiveStream();
        		if (remote)
        		{
        			pendingItem = item;
        			// Live streams go to ItemTask, whose result reaches TrackInfoCallback.
        			ItemTask itemTask = new ItemTask(new TrackInfoCallback(this, item));
            	    infoTask = itemTask;
        			itemTask.execute(item.getUri());
        		}
            	else
            	{
        			pendingItem = item;
        	        Radio40656_TrackInfoListener trackInfoListener = new Radio40656_TrackInfoListener(this, item);
        	        // Assets are read through an asset file descriptor with MetadataTask. Other
        	        // non-stream items are fetched remotely by URI.
        	        if (item.isAsset())
        	        {
            	        MetadataTask metaTask = new MetadataTask(trackInfoListener);
            	        infoTask = metaTask;
            	        try
            	        {
            	        	String fileName = item.getUri();
            	        	String folder = playlist.getFolder();
            	        	// A non-empty folder is put in front of the URI; for example, folder f
            	        	// and URI a.mp3 open f/a.mp3.
            	        	if (folder != null && !"".equals(folder))
                        	    fileName = folder + "/" + fileName;
            	        	metaTask.execute(getAssets().openFd(fileName));
            	        }
            	        catch (IOException e)
            	        {
            	        	// The error report is posted through handler, so it runs after
            	        	// onPrepareDialog returns.
            	        	e.printStackTrace();
            	        	infoTask = null;
							pendingItem = null;
							if (handler != null)
	  	                        handler.post(new ErrorPoster(this, item));
            	        }
        	        }
        	        else
        	        {
        	        	RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
        	        	infoTask = remoteTask;
            			remoteTask.execute(item.getUri());
        	        }
            	}
        	}
        	else {
            	// Without an item there is nothing to look up; the null-item report is posted
            	// instead.
            	if (handler != null)
  	                handler.post(new NullItemPoster(this));
            	Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        	}
        }
        else if (id == FACTORY_DIALOG_ID) {
		    DialogFactory.prepare(dialog);
        }
    }
    
	@Override
	protected void onRestart()
	{
	    super.onRestart();

		// Only an expandable playlist is checked again on restart. An EXPANDED status expands
		// again, and SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		    PlaylistStatus status = Radio40656_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        	expandPlaylist();
	        else if (status == PlaylistStatus.SAVED)
	        	loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		
         // Kept until onResume, which applies it to the list.
         listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
	    super.onResume();

	    // The saved list state is applied once and then dropped, so later resumes keep the live
	    // scroll position.
	    if (listState != null) {
		    getListView().onRestoreInstanceState(listState);
		    listState = null;
	    }
   	    LifecycleTracker.onResume(this);
	}
	
	/**
	 * Records that a configuration change is in progress.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The returned value is unchanged; only the flag records the configuration change.
		retainingConfig = true;						// remember it's happening
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save the list view state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save track info state
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }
		outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is taken only while the info dialog and its view exist;
				// otherwise the key is left out and onCreate reads 0.
				scrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_STATE, scrollY);
			}
		}
    	outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);

    	// Save action bar state
    	outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE, refreshSpinning);
    	outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
    	outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);

    	// Save track title
	    outState.putString(STATUS_TEXT_STATE, statusText);
	}
	
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onStart(this);

        // Make sure action bar displays the correct color.
		ActionBarHelper.updateTitle(getSupportActionBar(), screenId);

		// Get the player type
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!serviceConnected && !bindRequested) {
			// The flag is set before bindService, so a repeated onStart before the connection
			// arrives does not bind again.
			bindRequested = true;
			Intent intent = new Intent("teldedor.khmerradio.audio.action.START", null, this, AudioService.class);
			// 3 is the player type this class passes to setPlayerType everywhere.
			intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for playback state changes
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null. onStop unregisters and
			// clears all three, so each start and stop pair registers once.
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.khmerradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio40656$AudioServiceReceiver(this);
		    if (audioReceiver != null) {
            	registerReceiver(audioReceiver, filter);
    		}
		}

		// Listen for ringtone results
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("teldedor.khmerradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new Radio40656$SetRingtoneReceiver(this);
		    if (ringtoneReceiver != null)
            	registerReceiver(ringtoneReceiver, filter);
		}
		
		// Listen for playlist changes
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("teldedor.khmerradio.Radio40656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new Radio40656$PlaylistManagerReceiver(this);
		    if (playlistReceiver != null)
            	registerReceiver(playlistReceiver, filter);
		}

		// Reconnect the UI if necessary
		refreshPlaybackUi();

		// Track the page view
		Analytics.trackScreen(this, "Radio");
    }
    
    final void expandPlaylist()
    {
		// The intent is built with the application context.
		final Intent intent = new Intent("teldedor.khmerradio.Radio40656.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio40656_PlaylistManager.class);
     	// A playlist with no tracks is put in the shared slot. The manager fills it from the
     	// resource arrays, saves it to PLAYLIST_FILE and answers with PLAYLIST_EXPANDED or ERROR.
     	Playlist list = new PlaylistBuilder(this).setId("Radio40656/radio_playlist_292526_215647_40656").
			setLoadMode(LoadMode.AUTOMATIC).setPlayOrder(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).
			setOwner(getClass().getName()).build();
     	if (list != null)
     	{
         	Radio40656_PlaylistManager.setSharedPlaylist(list);
     		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40656_track_files);
     		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40656_track_titles);
     		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40656_track_descriptions);
     		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40656_track_types);
    		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);    	// tell the playlist manager to save it
    		startService(intent);
    		// The spinner runs until PlaylistManagerReceiver calls hideRefreshProgress.
    		showRefreshProgress();
     	}
     	else
     	{
     		// When no list could be built, the current playlist is shown again.
     		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
     		restoreListState(getListView());
     	}
    }
    
	private Intent createShareIntent()
	{
    	String listeningTo = "";   	// current track
    	// The share text comes from the first source available. First is the service's now-playing
    	// text, ignoring no_track, plus the current item's link. Next is the playlist's current
    	// item, and last is the screen title.
    	if (audioService != null && audioService.isStarted())
    	{
        	listeningTo = audioService.getNowPlayingText();
        	if (listeningTo != null && listeningTo.length() > 0 && listeningTo.equals(getString(R.string.no_track)) == false)
        		listeningTo = getString(R.string.listening_to, listeningTo);
    		else
    			listeningTo = "";

        	// Include the link of the current item
    		AudioItem item = audioService.getCurrentItem();
        	if (item != null && item.hasLink())
        	{
    			if (listeningTo.length() > 0)
    				listeningTo += " ";
        		listeningTo += item.getUri();
        	}
    	}
    	else if (playlist == null || playlist.getCurrentIndex() == -1)
        {   	}
    	else
    		listeningTo = formatNowPlaying(playlist.getCurrentItem());
    		
    	if (listeningTo.length() == 0)
    		listeningTo = getString(R.string.listening_to,
    			ActionBarHelper.getTitle(this, screenId));
        	
    	final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	private boolean hasTelephony()
	{
		// True unless the device has no telephony (e.g. a WiFi-only tablet)
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Called when a context menu for the {@code view} is about to be shown.
     * @param menu The context menu that is being built
     * @param view The view for which the context menu is being built
     * @param menuInfo Extra information about the item for which the
     *            context menu should be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, view, menuInfo);

    	// For a ListView context menu the info is an AdapterContextMenuInfo.
    	AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// Each entry's item ID stores the adapter position without listOffset;
    	// onContextItemSelected adds it back.
    	int position = adapterInfo.position + listOffset;

    	// For a position outside the playlist, only the entries added by super remain.
    	if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
       	        menu.setHeaderTitle(item.getTitle());
        		menu.add(INFO_GROUP_ID, adapterInfo.position, 0,
        			R.string.audio_context_menu_track_info);
            }
            else
        	    menu.setHeaderTitle(R.string.audio_context_menu_title);
        	// The ringtone option appears only while hasTelephony is true.
        	if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE_GROUP_ID, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_GROUP_ID, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_GROUP_ID, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
        	if (shareEnabled)
                menu.add(SHARE_GROUP_ID, adapterInfo.position, 0, R.string.audio_context_menu_share);
       }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
        int itemId = menuItem.getItemId();
        // Entries without an item ID are passed to the superclass.
        if (itemId == -1)
        	return super.onContextItemSelected(menuItem);

        int position = listOffset + itemId;
        switch (menuItem.getGroupId())
        {
        case RINGTONE_GROUP_ID:
            if (ringtoneEnabled)
            	setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case NOTIFICATION_GROUP_ID:
        	if (notificationEnabled)
            	setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
           break;

        case ALARM_GROUP_ID:
        	if (alarmEnabled)
            	setRingtone(position, RingtoneManager.TYPE_ALARM);
           break;

        case SHARE_GROUP_ID:
        	if (shareEnabled)
            {
				Intent shareIntent = null;
				// Sharing one row uses formatNowPlaying for that item and falls back to the screen
				// title when the text is empty.
				if (playlist != null)
                {
                     AudioItem item = playlist.getItem(position);
                     if (item != null)
                     {
     				    String listeningTo = formatNowPlaying(item);
                    	if (listeningTo.length() == 0)
                    		listeningTo = getString(R.string.listening_to, ActionBarHelper.getTitle(this, screenId));
     				    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    			        shareIntent.setType("text/plain");
    			        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                     }
                     else
                          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

     			if (shareIntent != null)
     			{
                	startActivity(shareIntent);
     			}
            }
            break;

        // showDialog leads to onPrepareDialog, which starts the lookup for pendingItem.
        case INFO_GROUP_ID:
			if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
					item.getType().isLiveStream();
                	pendingItem = item;
                	showDialog(GET_TRACK_INFO_ID);
                }
			}
            break;
            
        // PLAY and PLAY_NEXT both start the chosen track at once through playTrack.
        case PLAY_GROUP_ID:
    		playTrack(position);
        	Analytics.trackEvent("Radio", "Play", "Radio40656");
    		break;

        case PLAY_NEXT_GROUP_ID:
    		playTrack(position);
        	Analytics.trackEvent("Radio", "Play", "Radio40656");
    		break;

        case PAUSE_GROUP_ID:
        	// Pause and stop act only when the chosen row is the current track of the playlist the
        	// service is playing.
        	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
        		&& playlist.isCurrent(position))
        	{
        		audioService.setPlayerType(3);
        		audioService.setAutoAdvance(true);
        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
        	break;

        case STOP_GROUP_ID:
        	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
        		&& playlist.isCurrent(position))
        	{
        		audioService.setPlayerType(3);
        		audioService.setAutoAdvance(true);
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	break;
        	
        case RESET_GROUP_ID:
        	if (audioService != null && playlist != null)
        	{
            	boolean needUpdate = true;
            	// For the current track, playback goes back to 0 and the cached progress is reset.
            	// For other rows only the cached progress is reset. With no cache service, nothing
            	// changes and the list is not redrawn.
            	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
            	{
            		audioService.setPlayerType(3);
            		audioService.setAutoAdvance(true);
            		audioService.seekTo(0);
            		if (audioCacheService != null)
            			audioCacheService.setProgress(playlist.getUri(position), 0);
            	}
            	else if (audioCacheService != null)
        		{
            		// Reset the cache size
            		audioCacheService.setProgress(playlist.getUri(position), 0);
        		}
            	else
            		needUpdate = false;

            	if (needUpdate)
            	{
                	BaseAdapter adapter = (BaseAdapter) getListAdapter();
                	if (adapter != null)
                		adapter.notifyDataSetChanged();
            	}
        	}
        	break;
            	
        case CACHE_DOWNLOAD_PLAY_GROUP_ID:
    		if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                // Only downloadable items that are not live streams are cached.
                if (item != null && item.isDownloadable() && item.getType().isLiveStream() == false)
                {
                    if (audioCacheService != null)
                    {
                        // The last argument matches the AUTOPLAY extra sent by the fallback
                        // intent.
                        audioCacheService.download(item.getUri(), false, true);
                    }
                    else
                    {
                        Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    	intent.putExtra("teldedor.khmerradio.extra.FROM_URI", item.getUri());
                        intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                	Analytics.trackEvent("Radio", "Play", "Radio40656");
                }
            }
            break;

        case CACHE_DOWNLOAD_GROUP_ID:
    		if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && item.getType().isLiveStream() == false)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.getUri(), false, false);
                    }
                    else
                    {
                        Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    	intent.putExtra("teldedor.khmerradio.extra.FROM_URI", item.getUri());
                        intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            
        // Cancelling needs the bound cache service; with no service bound, the entry does nothing.
        case CACHE_CANCEL_GROUP_ID:
            if (playlist != null &&
                audioCacheService != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                	audioCacheService.cancelDownload(item.getUri());
                }
            }
            break;
            
        case CACHE_DELETE_GROUP_ID:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    if (audioCacheService != null)
                    {
                    	audioCacheService.deleteItem(item.getUri());
                    }
                    else
                    {
                        Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("teldedor.khmerradio.extra.FROM_URI", item.getUri());
                        startService(intent);
                    }
                }
            }
            break;

        default:
        	return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when a check above meant that nothing was done.
        return true;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * You should place your menu items in to menu.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Configure the share provider if available
        if (shareAvailable) {
		    // The share intent is built once, when the menu is created, so it holds the track from
		    // that moment.
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		    	ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
		    	if (provider != null) {
		            provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
					provider.setShareIntent(createShareIntent());
	            }
		    }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// Update the action bar items
		ActionBarHelper.addMenuItems(inflater, menu);

    	// Setup any handlers for menu items
		if (needRefreshAction)
		{
    		// refreshItem is kept so showRefreshProgress and hideRefreshProgress can swap its
    		// action view.
    		refreshItem = menu.findItem(R.id.refresh);
    		// Applies a spinner that was requested before the menu existed.
    		if (refreshSpinning)
    			showRefreshProgress();
		}
		else
		{
			// Hide the action
			refreshItem = null;
	        menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menu);
    }
    
    private void savePreferences()
	{
	   // Saves the first visible row and its top offset in pixels. If row 5 is first with 12 px
	   // scrolled off, index is 5 and top is -12; with no child view, top is 0.
	   int index = getListView().getFirstVisiblePosition();
	   View view = getListView().getChildAt(0);
	   int top = view == null ? 0 : view.getTop();

	   SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
	   if (config != null)
	   {
		   SharedPreferences.Editor editor = config.edit();
		   if (editor != null)
		   {
	   		   editor.putInt("listIndex", index);
	   		   editor.putInt("listTop", top);
			   // The player state name and current index are saved only when a playlist exists.
			   if (playlist != null) {
		   		   editor.putString("playerState", playlist.getPlayerState().name());
		   		   editor.putInt("currentTrack", playlist.getCurrentIndex());
			   }
	   		   editor.commit();
		   }
	   }
	}

    /**
     * Called when an options item has been selected.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
		boolean handled = false;

		// Handle item selection
        switch (item.getItemId())
        {
		// Both stop paths send the service's stop action; neither changes the UI directly, which
		// follows the STATE_CHANGED broadcast.
		case R.id.stop:
			if (audioService != null) {
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
       		handled = true;
			break;
				
        case R.id.refresh:
        	// Manually check for a new playlist
		    savePreferences();      	// save the selected index
		    expandPlaylist();
      		handled = true;
        	Analytics.trackEvent("Radio", "Refresh", "Radio40656");
        	Analytics.logEvent("Radio", "Refresh", null);
            break;
            
        case R.id.share:
			startActivity(createShareIntent());
      		handled = true;
            break;
        
		// The shuffle cases leave handled false, so the item is then also passed to
		// ActionBarHelper.handleMenuItem and super.
		case R.id.shuffle_mode_on:
			setPlaybackOrder(PlayOrder.SHUFFLE, null);
    		break;

        case R.id.shuffle_mode_off:
			setPlaybackOrder(PlayOrder.SEQUENTIAL, null);
    		break;

        case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
	       		handled = true;
			}
    		break;

        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
    		break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
       			handled = true;
        	}
    		break;

    	// The list jumps to the current track only when the service plays this playlist and its
    	// current item is the playlist's current item; otherwise a toast says there is no current
    	// track.
    	case R.id.goto_current_track:
			if (playlist != null) {
				AudioService svc = audioService;
				if (svc != null && playlist.matches(svc.getPlaylist())
						&& AudioItem.isSameItem(playlist.getCurrentItem(), svc.getCurrentItem())) {
					getListView().setSelection(playlist.getCurrentIndex());
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Handle the menu item
		if (handled == false)
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		else
			handled = true;

		return handled;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop()
    {
        // An expandable playlist is saved only when no save or expansion is already running.
        super.onStop();

   	    // Save the playlist if it has been downloaded
		if (playlistExpandable && Radio40656_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

	    // Cancel the load task
        if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
        }

    	// unbindService runs only if a bind was made, and both flags are cleared so the next
    	// onStart binds again.
    	if (serviceConnected || bindRequested)
    	{
        	unbindService(audioConnection);
        	serviceConnected = false;
    		bindRequested = false;
    	}

		// Unregister from receiving playback state changes and errors
    	if (audioReceiver != null)
    	{
	        unregisterReceiver(audioReceiver);
	        audioReceiver = null;
    	}

		// Unregister from receiving ringtone-set broadcasts
    	if (ringtoneReceiver != null)
    	{
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	
		// Unregister from receiving playlist changes
    	if (playlistReceiver != null)
    	{
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

        // Drop view references
		trackTitleView = null;
        // These views are looked up again after restart; the receivers use the null seekBar to
        // skip it.
        seekBar = null;

		// The spinner stops even if an expansion is still running; onCreate starts it again if the
		// activity is recreated while the manager is still expanding.
		hideRefreshProgress();

        LifecycleTracker.onStop(this);

		// Stop analytics
		Analytics.endSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Called when the user is about to leave the activity.
	 * 
	 * Does nothing.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Called when a view has been clicked.
	 * @param view may be null
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Handle the tap
			switch (view.getId())
			{
			case R.id.play:
			    // The service gets this playlist and plays its current index, or 0 when there is
			    // no playlist.
			    if (audioService != null)
			    {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    serviceIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX",
				    	playlist != null ? playlist.getCurrentIndex() : 0);
				    serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 3);
				    startService(serviceIntent);
        		    Analytics.trackEvent("Radio", "Play", "Radio40656");
				}
				break;
			
			case R.id.pause:
		    	if (audioService != null)
		    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			
			case R.id.stop:
		    	if (audioService != null)
		    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			
			case R.id.prev:
		    	// While the service plays this playlist, it moves the track. Otherwise only the
		    	// playlist's index moves and the rows are redrawn; isPlayingPlaylist already
		    	// guarantees that audioService is not null.
		    	if (isPlayingPlaylist())
		    		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
					
			case R.id.next:
		    	if (isPlayingPlaylist())
		    		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
			    	playlist.next(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
								
			case R.id.indicator_shuffle_box:
				// The toggle reads the current order through getPlaybackOrder and shows a toast
				// for the new state.
				if (getPlaybackOrder() == PlayOrder.SEQUENTIAL) {
					setPlaybackOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
				else {
					setPlaybackOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
	    		break;

			case R.id.indicator_repeat_box:
				// The current mode is read from the playlist, else from the service, else OFF, so
				// the cycle starts from the mode in effect.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode()
						: (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
				switch (mode)
				{
	       		// Cycle repeat in order: repeat current, repeat
				// all, repeat off
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}  	
    	}
	}
	
	/**
	 * True when the service holds a playlist that matches this one. The receivers ignore
	 * broadcasts otherwise.
	 */
	boolean isPlayingPlaylist() {
		
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Updates the UI according to the current playlist. This will
	 * automatically post a runnable which will update the current
	 * position time if playing.
	 */
	final void refreshPlaybackUi()
	{
		// With no service nothing changes; a service on another playlist only shows the Play
		// button.
		if (audioService != null)
		{
			if (isPlayingPlaylist())
			{
		   		int position = ListView.INVALID_POSITION;

				// Set the track title
				if (audioService.isStarted())
				{
					// The title is rewritten only when the view reference was cleared, by
					// playTrack or onStop.
					if (trackTitleView == null) {
	    		  		setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the current time and using a post, start it ticking
		   		    position = audioService.getPosition();
				   	// INVALID_POSITION is -1, so a missing position shows "0:00".
				   	if (position != ListView.INVALID_POSITION)
					   	setCurrentTime(TimeFormat.formatTime(position));
				   	else
				   		setCurrentTime("0:00");
				   	if (audioService.isPlaying()) {
				   		if (timeCurrentView != null) {
					   		// ProgressUpdater runs a second later and posts itself again while the
					   		// service plays.
					   		timeCurrentView.postDelayed(progressUpdater, 1000);
				   		}
				   	}
				}
				else {
					setCurrentTime("0:00");
                }
			    updatePlayButtons(audioService.isPlaying());
	    	}
			else
				// The service has moved on to another playlist, so Play shows again.
				updatePlayButtons(false);
	    }
	}

	void updatePlayButtons(boolean playing)
	{
    	// Pause shows only when playing is true and the service plays this playlist. For example,
    	// playing is true but the service is on another list, so Play stays visible.
    	boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
	   		playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
	   		pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Saves the playlist in the background.
	 */
	final void savePlaylist()
	{
		final Intent intent = new Intent("teldedor.khmerradio.Radio40656.PlaylistManager.action.SAVE", null,
			this, Radio40656_PlaylistManager.class);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
	   	// The shared slot is filled before the service starts, so the manager saves this playlist.
	   	Radio40656_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	void setCurrentTime(String currentTime)
    {
    	// The time view is looked up lazily, and nothing is written while the layout lacks it.
    	if (timeCurrentView == null)
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        	timeCurrentView.setText(currentTime);
    }

	void setTrackTitle(String title)
	{
		// statusText changes even when the view is missing, so the saved state and the receivers'
		// no_track checks still see the title.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
    private void showRefreshProgress()
    {
        // Without the menu item, the request is kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    final void hideRefreshProgress()
    {
		// Hide the progress spinner
		if (refreshItem != null)
			refreshItem.setActionView(null);
		// Also cancels a pending spinner request that had not been applied yet.
		refreshSpinning = false;
	}

	/**
	 * Connection to AudioService. On connect it keeps the service and shows what it plays; a
	 * paused track starts controlTimer, as the playlist receiver does.
	 */
	static final class AudioConnection implements ServiceConnection {
		/** Activity to update */
		final Radio40656 radio;

		/** Create connection for an activity */
		AudioConnection(Radio40656 radioActivity) {
			this.radio = radioActivity;
		}

		/** Keeps the bound service */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder wrapping an AudioService; the cast fails
			// otherwise.
			radio.audioService = (AudioService) ((ServiceBinder) service).getService();
			radio.serviceConnected = true;

			// The UI is refreshed as soon as the service arrives, because nothing was shown while
			// it was null.
			radio.refreshPlaybackUi();
			if (radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
				radio.controlTimer.start();
		}

		/** Only the connected flag changes; the service reference is kept */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Because audioService is not cleared, later calls still reach the old service object.
			radio.serviceConnected = false;
		}
	}

	/**
	 * Cancel listener for the loading dialog: stops the running lookup.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		/** Activity running the lookup */
		final Radio40656 radio;

		/** Create listener for an activity */
		ProgressCancelListener(Radio40656 radioActivity) {
			this.radio = radioActivity;
		}

		/** Cancels the lookup and drops its item */
		@Override
		public void onCancel(DialogInterface dialog) {
			// The running task is cancelled and cleared, so no result can show the info dialog
			// later.
			if (radio.infoTask != null) {
				radio.infoTask.cancel(true);
				radio.infoTask = null;
			}
			radio.pendingItem = null;
			// removeDialog discards the dialog, so the next showDialog creates and prepares a new
			// one and starts a fresh lookup.
			radio.removeDialog(GET_TRACK_INFO_ID);
		}
	}

	/**
	 * Receives a live stream's status from ItemTask: the song title goes under the station's
	 * title, and the stream block tells online or offline, listeners and bitrate.
	 */
	static final class TrackInfoCallback implements TrackInfoListenerApi {
		/** Activity showing the dialog */
		final Radio40656 radio;
		/** Item the info was asked for */
		final AudioItem item;

		/** Create callback for an activity and item */
		TrackInfoCallback(Radio40656 radioActivity, AudioItem audioItem) {
			this.radio = radioActivity;
			this.item = audioItem;
		}

		/** Fills the track info fields and shows the dialog */
		@Override
		public void onInfoReady(ServerStatus status) {
			// The platform line separator joins the lines of the title and status blocks.
			String newline = System.getProperty("line.separator");
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
			// The shared empty status means the status page could not be read.
			if (status != ServerStatus.empty()) {
				// A non-empty song title is appended after a blank line, below the station title.
				if (status.getSongTitle().length() > 0)
					radio.trackInfoTitle += newline + newline + status.getSongTitle();
				// A non-zero status means online. The block then lists current and unique
				// listeners, the peak, the maximum and the bitrate, one per line.
				radio.trackInfoShoutcast = radio.getString(status.getStatus() != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ newline + radio.getString(R.string.metadata_current_listeners,
								status.getCurrentListeners(), status.getUniqueListeners())
						+ newline + radio.getString(R.string.metadata_peak_listeners, status.getPeakListeners())
						+ newline + radio.getString(R.string.metadata_max_listeners, status.getMaxListeners())
						+ newline + radio.getString(R.string.metadata_bitrate, status.getBitrate());
			}
			// Streams have no artist, album or year, so these are cleared to stop values from an
			// earlier lookup appearing.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.showTrackInfo(item);
			Analytics.trackEvent("Radio", "Show Track Info", "7.html");
		}
	}

	/**
	 * Closes the loading dialog and shows the track info dialog for the fields already set. The
	 * fetch is over, so its task and item are dropped.
	 */
	final void showTrackInfo(AudioItem item) {
		// The progress dialog is removed before the info dialog opens, so both never show at once.
		removeDialog(GET_TRACK_INFO_ID);
		infoTask = null;
		pendingItem = null;
		// The description always comes from the item itself, after the caller has set the other
		// fields.
		trackInfoDescription = item.getDescription();
		showingTrackInfo = true;
		showDialog(TRACK_INFO_ID);
	}

	/**
	 * Sets the current time (and the seek bar, if any) from the service position, then posts
	 * itself again a second later while the service plays.
	 */
	static final class ProgressUpdater implements Runnable {
		/** Activity to update */
		final Radio40656 radio;

		/** Create runnable for an activity */
		ProgressUpdater(Radio40656 radioActivity) {
			this.radio = radioActivity;
		}

		/** Updates the time text */
		@Override
		public void run() {
			// Stops when the service goes away or switches to another playlist, so the updates end
			// with them.
			if (radio.audioService != null && radio.isPlayingPlaylist()) {
				int position = radio.audioService.getPosition();
				if (radio.seekBar != null)
					radio.seekBar.setProgress(position);
				// A position of -1 shows "0:00".
				radio.setCurrentTime(position != -1 ? TimeFormat.formatTime(position) : "0:00");
				// The next update is scheduled only while the service is playing, so pausing or
				// stopping ends the loop.
				if (radio.audioService.isPlaying() && radio.timeCurrentView != null)
					radio.timeCurrentView.postDelayed(this, 1000);
			}
		}
	}
}
