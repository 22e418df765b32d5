/*
 * Shows one episode of the current podcast playlist and controls its playback and download.
 * onStart takes the playlist from Podcast6410_PlaylistManager, loads the track at
 * currentTrackIndex, binds AudioService and AudioCacheService and registers the three broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. Play,
 * pause, menu and seek actions reach the services by direct calls on the bound objects or, for
 * several cache actions while the cache is unbound, by intents carrying the package's action
 * strings. The receivers, service connections and listeners share this activity's package-private
 * fields, such as playlist, currentTrackIndex, audioService, audioCache and seekBar, and refresh
 * the views through its update methods.
 */
package teldedor.khmerradio;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast6410_Episode extends SherlockActivity {
	/**
	 * Dialog id handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	// Context menu item ids
	static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
	static final int MENUITEM_DOWNLOAD = 12;
	static final int MENUITEM_CANCEL_DOWNLOAD = 13;
	static final int MENUITEM_STREAM = 14;
	static final int MENUITEM_PLAY = 15;
	static final int MENUITEM_PAUSE = 16;
	static final int MENUITEM_STOP = 17;
	static final int MENUITEM_REWIND = 18;
	static final int MENUITEM_DELETE = 19;
	
	/**
	 * Cache file opened when the cache service connects, saved in onStop and matched by the LOADED
	 * broadcast.
	 */
	static final String CACHE_FILENAME = "Podcast6410_cache.dat";

	/**
	 * When false, onCreateContextMenu leaves out the two download items and onPrepareOptionsMenu
	 * hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	
	private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * -1 until onCreate looks the id up; a negative id makes the action bar show the app name.
     */
    int podcastId = -1;
    
	/**
	 * Index of the track on screen, -1 for none; saved under "Track" and read back in onCreate.
	 */
	int currentTrackIndex = -1;

	private boolean shareEnabled = false;
	
	/**
	 * Taken from Podcast6410_PlaylistManager in onStart and onNewIntent, and handed to the bound
	 * service by startPlayback.
	 */
	Playlist playlist;
	
	/**
	 * Mode used by the play button and the PLAY item, read again from the preferences at each
	 * onStart.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	
	/**
	 * Handler the cache receiver uses to post work 4500 ms after a delete.
	 */
	final Handler handler = new Handler();

	/**
	 * Options menu items kept from onCreateOptionsMenu so their visibility can change without
	 * rebuilding the menu; null until the menu exists.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * One listener of each kind, swapped onto the buttons view by setPlayPauseVisible.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	/**
	 * Bound services; null while unbound, set by the connections and cleared on disconnect and in
	 * onStop.
	 */
	AudioService audioService;
	AudioCacheService audioCache;

	/**
	 * The seek bar counts in the units of the service's getPosition and getDuration; seekBar and
	 * statusText are dropped in onStop and looked up again afterwards.
	 */
	SeekBar seekBar;
	ProgressBar downloadProgress;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * serviceBindPending is true between bindService and onServiceConnected, so onStart never
	 * binds twice and onStop still unbinds a bind that has not connected yet.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	boolean serviceBound;
	private boolean serviceBindPending;

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	boolean cacheServiceBound;
	/**
	 * True from cache connect until disconnect.
	 */
	boolean cacheLoaded;
	private boolean cacheBindPending;

	/**
	 * Receivers exist only between onStart and onStop; null means not registered.
	 */
	private Podcast6410_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast6410_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast6410_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * progressTicker blinks the time while paused; positionUpdater moves the seek bar once a
	 * second while playing.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new ProgressCallback(this));
	Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * Looks the seek bar up on first use after creation or after onStop cleared it.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache's status for uri, or defaultStatus when the cache is unbound or reports
	 * NONE; e.g. a cached DOWNLOADED is kept, while NONE with default PLAYING gives PLAYING.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (this.audioCache != null) { 
			status = this.audioCache.getStatus(uri);
		}
		return (status == CacheStatus.NONE) ? defaultStatus : status;
	}

	/**
	 * Shows the track at index: text views, cache status and saved position, duration, menus and,
	 * with a bound service, the player state.
	 */
	void loadTrack(int index) {
		if (this.playlist == null)
			return;
		AudioItem currentItem = this.playlist.getItem(index);
		// An index with no item leaves currentTrackIndex and every view unchanged.
		if (currentItem == null)
			return;

		this.currentTrackIndex = index;

		String title = currentItem.getTitle();
		String description = currentItem.getDescription();
		String trackDateText = "";
		String artistText = "";
		
		// A date that parses becomes an abbreviated span relative to now at minute resolution; one
		// that does not parse is shown as given; an empty one hides the date view.
		if (currentItem.getDate() != null && currentItem.getDate().length() > 0) {
			Date trackDate = DateParser.parse(currentItem.getDate());
			Date currentTime = new Date();
			if (trackDate != null) {
				CharSequence trackDateSpan = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				trackDateText = trackDateSpan.toString();
			} else {
				trackDateText = currentItem.getDate();
			}
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (this.currentTrackIndex != -1 && this.playlist != null) {
			// Shown one-based: index 0 in a playlist of 5 gives the format arguments 1 and 5.
			String s = getString(R.string.x_of_y, this.currentTrackIndex + 1, this.playlist.size());
			if (trackText != null) {
				trackText.setText(s);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (trackDateText != null && trackDateText.length() > 0) {
			if (dateText != null) {
				dateText.setText(trackDateText);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description string instead.
			if (description != null)
				descriptionText.setText(description);
			else
				descriptionText.setText(getString(R.string.no_description));
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artist = (TextView) findViewById(R.id.artist_text);
		
		if (artistText != null && artistText.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artist != null) {
				artist.setText(artistText);
				artist.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artist != null) {
				artist.setVisibility(View.GONE);
			}
		}

		// Cache status and saved position are applied first; the player state handling below can
		// overwrite the status text.
		updateCacheStatus(currentItem.getUri());
		updateProgressFromCache(currentItem.getUri());
		// The duration is in seconds and the seek bar max is 1000 times it, e.g. 90 gives 90000; a
		// duration of 0 leaves both the total text and the max as they were.
		if (currentItem.getDuration() > 0) {
			setTotalTimeText(TimeFormat.formatSeconds(currentItem.getDuration()));
			if (getSeekBar() != null)
				this.seekBar.setMax(currentItem.getDuration() * 1000);
		}

		updateGotoMenu();
		updateMenuVisibility();

		// Same state handling as the STATE_CHANGED branch of AudioServiceReceiver, but read from
		// the bound service and without checking that the service holds this track.
		if (this.audioService != null) {
			setPlayPauseVisible(this.audioService.isPlaying());

			PlayerState playerState = this.audioService.getState();
			if (playerState == PlayerState.Playing) {
				refreshPlaybackUi();
				stopProgressTicker();
				updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			} else if (playerState == PlayerState.Paused) {
				startProgressTicker();
				updateStatusText(CacheStatus.PAUSED);
			} else if (playerState == PlayerState.Stopped) {
				resetProgress();
				stopProgressTicker();
				updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			} else if (playerState == PlayerState.Preparing) {
				stopProgressTicker();
				if (this.playlist != null) {
					AudioItem currentTrack = this.playlist.getItem(this.currentTrackIndex);
					if (currentTrack != null) {
						if (currentTrack.isDownloadable()) {
							if (this.audioCache == null || !this.audioCache.isCached(currentTrack.getUri())) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}		

		// The event label combines the title for podcastId with the track title.
		Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, this.podcastId) + ")", "Show Track", title);
	}
	
	/**
	 * Starts the service with the given intent, then binds if needed; when already bound the UI is
	 * refreshed at once, otherwise onServiceConnected does it.
	 */
	void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);

		if (!this.serviceBound) {
			this.serviceBindPending = true;
			bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Adds an item only when none with that id exists yet, so an id never appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, title);
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	void updateStatusText(CacheStatus status) {
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				this.statusText.setText(status.getLabel(this));
			} else {
				this.statusText.setText("");
			}
		}
	}

	/**
	 * Plays the shown track by a route chosen from the item: live streams and local files play at
	 * once; downloadable items play from the cache when cached, stream in STREAM mode, or else
	 * start the same download the download-and-play item starts. Other items do nothing.
	 */
	void startPlayback(PlayMode mode) {
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (this.playlist == null || !this.playlist.isValidIndex(this.currentTrackIndex)) 
			return;

		// A bound service gets this playlist, player type 2 and auto advance before the PLAY
		// intent reaches it.
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.setPlayerType(2);
			this.audioService.setAutoAdvance(true);
		}

		AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
		if (currentItem == null)
			return;

		if (currentItem.isLiveStream() || currentItem.isLocalFile()) {
			Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", this.currentTrackIndex);
			serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			// The seek bar position goes to the service as SEEK_TO and, while the cache is bound,
			// is also recorded in the cache with setProgress.
			int position = getSeekPosition();
			serviceIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", position);
			if (this.audioCache != null)
				this.audioCache.setProgress(currentItem.getUri(), position);
			updateStatusText(CacheStatus.PLAYING);
			
			startAudioService(serviceIntent);
		} else if (!currentItem.isLocalFile() && currentItem.isDownloadable()) {
			if (this.audioCache != null) {
				if (this.audioCache.isCached(currentItem.getUri())) {
					Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", this.currentTrackIndex);
					serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					serviceIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", position);
					this.audioCache.setProgress(currentItem.getUri(), position);
					// When the bound service is already streaming this file the status says
					// STREAMING, otherwise PLAYING.
					if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri())
							&& this.audioService.isStreaming()) {
						updateStatusText(CacheStatus.STREAMING);
					} else {
						updateStatusText(CacheStatus.PLAYING);
					}
					startAudioService(serviceIntent);
				} else if (mode == PlayMode.STREAM) {
					Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", this.currentTrackIndex);
					serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					serviceIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", position);
					this.audioCache.setProgress(currentItem.getUri(), position);
					if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri())
							&& this.audioService.isPlayingFile()) {
						updateStatusText(CacheStatus.PLAYING);
					} else {
						updateStatusText(CacheStatus.STREAMING);
					}
					
					startAudioService(serviceIntent);
				} else if (canDownload(currentItem.getUri())) {
					String uri = currentItem.getUri();
					if (uri == null || uri.length() <= 0)
						return;
					
					// The seek position is stored before the download starts; a download that
					// fails to start, or missing external storage, gives a long toast.
					if (StorageChecker.isAvailable()) {
						this.audioCache.setProgress(currentItem.getUri(), getSeekPosition());
						if (!this.audioCache.download(uri, false, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows pause while playing and play otherwise, and points the buttons view's click at the
	 * matching listener, so a tap there pauses while playing and plays otherwise.
	 */
	void setPlayPauseVisible(boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.buttonsView == null)
			this.buttonsView = findViewById(R.id.buttons);
		
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
		
	}

	/**
	 * False while the cache is unbound; otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so e.g. CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (this.audioCache != null) {
			CacheStatus status = this.audioCache.getStatus(uri);
			result = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
		}
		return result;
	}

	/**
	 * True when the service is bound and its current item is in this playlist, whatever the player
	 * state and whichever track is on screen.
	 */
	private boolean isPlaylistPlaying() {
		return (this.audioService != null && this.playlist != null 
				&& this.playlist.contains(this.audioService.getCurrentItem()));
	}

	/**
	 * False while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (this.audioCache != null) {
			CacheStatus status = this.audioCache.getStatus(uri);
			result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		return result;
	}

	/**
	 * Like isPlaylistPlaying, but the service's track index must also be the one on screen.
	 */
	private boolean isCurrentTrackPlaying() {
		return (this.audioService != null && this.playlist != null
				&& this.playlist.contains(this.audioService.getCurrentItem())
				&& this.audioService.getTrackIndex() == this.currentTrackIndex);
	}

	/**
	 * Null or empty URIs never match, even when getCurrentUri also returns an empty string.
	 */
	final boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * Acts only when the service holds this screen's track; the cache gets PAUSED before the PAUSE
	 * intent is sent.
	 */
	final void pausePlayback() {
		if (this.audioService != null && this.playlist != null
				&& this.playlist.contains(this.audioService.getCurrentItem())
				&& this.audioService.getTrackIndex() == this.currentTrackIndex) {
			if (this.audioCache != null)
				this.audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			startService(new Intent("teldedor.khmerradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	final void setStatusText(String text) {
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null)
			this.statusText.setText(text);
	}

	/**
	 * 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? this.seekBar.getProgress() : 0);
	}
	
	/**
	 * Does nothing while the cache is unbound.
	 */
	final void updateCacheStatus(String uri) {
		CacheStatus status;
		if (this.audioCache != null) {
			status = this.audioCache.getStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * Empty string when there is no playlist or no item at currentTrackIndex; callers' length
	 * checks treat that as no track.
	 */
	final String getCurrentUri() {
		AudioItem item = (this.playlist != null) ? this.playlist.getItem(this.currentTrackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}

	/**
	 * Only a positive stored position moves the seek bar; 0 leaves it as it was.
	 */
	final void updateProgressFromCache(String uri) {
		if (this.audioCache != null) {
			int position = this.audioCache.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				this.seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.formatTime(position));
			}
		}
	}

	/**
	 * Go-to shows when the service is bound, a track is shown, the service item is in this
	 * playlist and the playlist's current index differs from the shown one; the menu is
	 * invalidated only on a change.
	 */
	final void updateGotoMenu() {
		if (this.gotoCurrentTrackItem != null) {
			boolean wasVisible = this.gotoCurrentTrackItem.isVisible();
			boolean visible = (this.audioService != null) && (this.currentTrackIndex != -1) && isPlaylistPlaying() 
				&& !(this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrackIndex);
			if (visible != wasVisible) {
				this.gotoCurrentTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeText == null)
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		if (this.totalTimeText != null)
			this.totalTimeText.setText(text);
	}

	/**
	 * Download and cancel are tied to the item being downloadable and not yet cached, delete to
	 * it being downloadable and cached.
	 * Without a cache or playlist all three are hidden. invalidateOptionsMenu runs only if
	 * something changed.
	 */
	final void updateMenuVisibility() {
		// changed records whether any item flipped, so the menu is redrawn at most once per call.
		boolean changed = false;
		if (this.audioCache != null && this.playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            // visible means the item exists, is downloadable and is not cached yet.
            boolean visible = item != null && item.isDownloadable() && !this.audioCache.isCached(uri);
            if (item == null || !item.isDownloadable()) 
            	visible = false;
            
            if (this.downloadItem != null) {
				if (this.downloadItem.isVisible() != (visible && canDownload(uri))) {
					this.downloadItem.setVisible((visible && canDownload(uri)));
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				// Cancel needs DOWNLOADING here, while onPrepareOptionsMenu also shows it for
				// QUEUED.
				if (this.cancelDownloadItem.isVisible() != (visible && this.audioCache != null && this.audioCache.getStatus(uri) == CacheStatus.DOWNLOADING)) {
					this.cancelDownloadItem.setVisible((visible && this.audioCache != null && this.audioCache.getStatus(uri) == CacheStatus.DOWNLOADING));
					changed = true;
				}
			}
			if (this.deleteItem != null) {
				if (this.deleteItem.isVisible() != (item != null && item.isDownloadable() && this.audioCache.isCached(getCurrentUri()))) {
					this.deleteItem.setVisible((item != null && item.isDownloadable() && this.audioCache.isCached(getCurrentUri())));
					changed = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Looks the time view up on first use; stopProgressTicker only acts once this view has been
	 * set.
	 */
	final void setCurrentTimeText(String text) {
		if (this.currentTimeText == null)
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		if (this.currentTimeText != null)
			this.currentTimeText.setText(text);
	}

	/**
	 * Sets the seek bar to 0 and the time to 0:00, looking up the seek bar if it is not kept yet.
	 */
	final void resetProgress() {
		if (this.seekBar == null)
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, then, with a bound service, fills it from the service
	 * when the service is prepared on this track and from the cache's saved position otherwise;
	 * without a seek bar or service it does nothing.
	 */
	final void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			boolean thisTrackActive = 
				(this.playlist != null && this.playlist.contains(this.audioService.getCurrentItem())
						&& this.audioService.getTrackIndex() == this.currentTrackIndex);
			// From the service: the max is its duration, a position of 0 or less shows 0:00, and
			// the updater is posted one second later while it plays.
			if (this.audioService.isPrepared() && thisTrackActive) {
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0) {
					this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatTime(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormat.formatTime(duration));
				else
					setTotalTimeText("0:00");
				if (this.audioService.isPlaying()) {
					// Starts the once-a-second position updates.
					this.seekBar.postDelayed(this.positionUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (this.playlist != null)
					currentItem = this.playlist.getItem(this.currentTrackIndex);
				
				// Not prepared or not this track: the position saved in the cache for the shown
				// track is shown, or 0:00.
				if (this.audioCache != null && currentItem != null) {
					int position = this.audioCache.getProgress(currentItem.getUri());
					if (position > 0) {
						this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without cache or item only the seek bar is reset; the time text keeps its
					// value.
					this.seekBar.setProgress(0);
				}
			}
			// A new listener is set on each refresh; it seeks the service only for moves made by
			// the user.
			this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			// The pause button shows only while the service plays this very track.
			setPlayPauseVisible(this.audioService.isPlaying() && thisTrackActive);
		}
	}

	final void startProgressTicker() {
		// Called on Paused: the ticker blinks the current time while playback is paused.
		if (this.progressTicker != null) {
			this.progressTicker.start();
		}
	}

	final void stopProgressTicker() {
		// The blinking stops and the time shows again only after currentTimeText has been looked
		// up, which setCurrentTimeText or resetProgress do lazily.
		if (this.progressTicker != null && this.currentTimeText != null) {
			this.progressTicker.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reports the back press to LifecycleTracker and closes the screen.
	 */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);

		finish();
	}

	/**
	 * Download, download-and-play and delete call the bound cache directly and otherwise send the
	 * matching AudioCache action intent; cancel needs the bound cache and does nothing without it.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {
			case MENUITEM_DOWNLOAD_AND_PLAY:
				if (this.audioCache != null) {
					this.audioCache.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
					intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
					startService(intent);
				}
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast6410");
				break;
			case MENUITEM_DOWNLOAD:
				if (this.audioCache != null) {
					this.audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
					intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case MENUITEM_CANCEL_DOWNLOAD:
				if (this.audioCache != null)
					this.audioCache.cancelDownload(getCurrentUri());
				break;
			case MENUITEM_STREAM:
				startPlayback(PlayMode.STREAM);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast6410");
				break;
			case MENUITEM_PLAY:
				startPlayback(this.playerMode);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast6410");
				break;
			case MENUITEM_PAUSE:
				if (isCurrentTrackPlaying())
					pausePlayback();
				break;
			case MENUITEM_STOP:
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item; the seek bar resets only when that item is the track on screen.
			case MENUITEM_REWIND:
				if (isPlaylistPlaying()) {
					this.audioService.seekTo(0);
					if (this.audioCache != null && this.playlist != null) {
						AudioItem currentItem = this.playlist.getCurrentItem();
						if (currentItem != null)
							this.audioCache.setProgress(currentItem.getUri(), 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case MENUITEM_DELETE:
				if (this.audioCache != null)
					this.audioCache.deleteItem(getCurrentUri());
				else {
					Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Sets up views, the context menus of the play, pause and buttons views, the action bar title
	 * and the background, and reads the saved track index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast6410);
		Analytics.init(this);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// A color string ColorParser rejects with IllegalArgumentException leaves the default
			// color.
			try {
				statusText.setTextColor(ColorParser.parse("#bebebe"));
			} catch (IllegalArgumentException ex) {
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			// Long presses on the buttons open the context menu built by onCreateContextMenu.
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}
		
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null)
			this.buttonsView = findViewById(R.id.buttons);
		if (this.buttonsView != null)
			registerForContextMenu(this.buttonsView);

		if (this.podcastId == -1) {
			this.podcastId = ActionBarHelper.getPodcastId(this, "teldedor.khmerradio.Podcast6410");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));
			// A negative podcast id, such as the -1 default, shows the app name.
			if (this.podcastId >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, this.podcastId));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}
		
		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.setImage(this.backgroundImage, getResources(), R.drawable.podcast6410_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// The restored index is loaded by onStart once the playlist has been fetched.
		if (savedInstanceState != null) {
			this.currentTrackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.currentTrackIndex != -1)
				loadTrack(this.currentTrackIndex);
		}

		if (this.playlist != null && this.currentTrackIndex == -1) {
			Intent startIntent = this.getIntent();
			if (startIntent != null) {
				int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
				
				this.playlist = Podcast6410_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LifecycleTracker.onCreate(this);
		// Hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Fills the menu only when the cache is bound and a playlist exists; otherwise it has only the
	 * header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		boolean visible = false;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (this.audioCache != null && this.playlist != null) {
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            // Downloadable and not cached: offers download, cancel, stream, pause and stop as the
            // states allow; otherwise play, pause and stop.
            visible = item != null && item.isDownloadable() && !this.audioCache.isCached(getCurrentUri());
            if (item == null || !item.isDownloadable())
            	visible = false;

            if (visible) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENUITEM_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentUri();

				boolean showStreamMenuItem = false;
				if (this.audioCache != null) {
					CacheStatus status = this.audioCache.getStatus(uri);
					// Stream is left out once the item is streaming, downloading, downloaded,
					// playing or paused.
					showStreamMenuItem = !(status == CacheStatus.STREAMING
							|| status == CacheStatus.DOWNLOADING
							|| status == CacheStatus.DOWNLOADED
							|| status == CacheStatus.PLAYING
							|| status == CacheStatus.PAUSED);
				}
				if (showStreamMenuItem) {
					addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
				}
				
				// isCurrentTrackPlaying is false without a service, so audioService is
				// dereferenced only when bound.
				if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
					addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
				}
            } else {
            	if (this.audioService != null) {
					if (!isCurrentTrackPlaying() || !this.audioService.isPlaying())
						addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && this.audioService.isPlaying())
						addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
	            	if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused()))
	                	addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
            	} else {
					// With no service isCurrentTrackPlaying is false, so the condition
					// short-circuits before isPlaying and PLAY is added.
					if (!isCurrentTrackPlaying() || !this.audioService.isPlaying())
						addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
            	}
            }
			// Rewind uses the kept seek bar and needs a position above 0.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete is added for any cached item, downloadable or not.
			if (this.audioCache.isCached(getCurrentUri())) {
				addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Only DIALOG_ABOUT is built here, by DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Keeps the items later visibility updates change, then sets up the share intent when sharing
	 * is on or removes the share item when it is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					String url = "";
					String podcastTitle = getTitle().toString();
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(this.currentTrackIndex);
						if (track != null) {
							String trackTitle = track.getTitle();
							String trackArtist = track.getArtist();
							String trackFrom = track.getAlbum();
							String trackDate = track.getDate();
							
							boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
							boolean hasFrom = (trackFrom != null && trackFrom.length() > 0);
							boolean hasDate = (trackDate != null && trackDate.length() > 0);
							// Share text is the title, then the artist, album and date that exist
							// in brackets separated by commas, a space and the track URI; e.g.
							// title T with artist A and album B gives "T (A, B) " followed by the
							// URI.
							if (hasArtist || hasFrom || hasDate) {
								trackTitle += " (";
								if (hasArtist) {
									trackTitle += trackArtist;
									if (hasFrom)
										trackTitle += ", " + trackFrom;
									if (hasDate) {
										Date date = DateParser.parse(trackDate);
										// A date that does not parse is left out; if it was the
										// only extra part the brackets stay empty, as in "T () ".
										if (date != null) {
											trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasFrom) {
									trackTitle += trackFrom;
									if (hasDate) {
										Date date = DateParser.parse(trackDate);
										if (date != null) {
											trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
									
								}
								trackTitle += ")";
							}

							trackTitle += " ";
							url = trackTitle + track.getUri();
						}
					} else {
						url = podcastTitle;
					}

					// Plain-text send intent with the listening_to string wrapped around the built
					// text.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
					
					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears the background image's drawables and reference after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	/**
	 * Takes the new intent, switches to the manager's playlist if it has one, and loads
	 * TRACK_INDEX when given; -1 keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast6410_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		} 
	}

	/**
	 * Options items repeat the context menu actions; stop sends STOP only when the service holds
	 * an item of this playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
			if (this.audioCache != null) {
				this.audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (this.audioCache != null)
				this.audioCache.cancelDownload(getCurrentUri());
			break;
		// Loads the track the playlist marks as current, or shows a toast when it has none (-1) or
		// there is no playlist.
		case R.id.goto_current_track:
			if (this.playlist != null) {
				int index = this.playlist.getCurrentIndex();
				if (index != -1)
					loadTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				this.audioService.seekTo(0);
				if (this.audioCache != null && this.playlist != null) {
					AudioItem curItem = this.playlist.getCurrentItem();
					if (curItem != null)
						this.audioCache.setProgress(curItem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case R.id.delete:
			if (this.audioCache != null)
				this.audioCache.deleteItem(getCurrentUri());
			else {
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			if (!ActionBarHelper.handleMenuItem(this, item))
				handled = super.onOptionsItemSelected(item);
			break;
		}		

		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ABOUT:
			DialogFactory.prepare(dialog);
			break;
		}
	}

	/**
	 * Sets go-to and the three download items each time the menu is prepared; unlike
	 * updateMenuVisibility it also checks downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoCurrentTrackItem != null) {			
			boolean visible = true;
			if (this.playlist != null && this.audioService != null) {
				visible = this.playlist.contains(this.audioService.getCurrentItem());
				int index = this.playlist.getCurrentIndex();
				// Go-to shows when the service item is in this playlist and the playlist's current
				// index is set and differs from the shown one.
				visible = visible && index != -1 && index != this.currentTrackIndex;
			} else {
				visible = false;
			}
			this.gotoCurrentTrackItem.setVisible(visible);
		}

		boolean visible = false;
		if (downloadEnabled && this.audioCache != null && this.playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            visible = item != null && item.isDownloadable() && !this.audioCache.isCached(uri);
            if (item == null || !item.isDownloadable()) 
            	visible = false;
            
            if (this.downloadItem != null) {
				this.downloadItem.setVisible(visible && canDownload(uri));
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(uri));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCache.isCached(getCurrentUri()));
			}
		} else {
			if (this.downloadItem != null)
				this.downloadItem.setVisible(visible);
			if (this.cancelDownloadItem != null)
				this.cancelDownloadItem.setVisible(visible);
			if (this.deleteItem != null)
				this.deleteItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves currentTrackIndex under "Track", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", this.currentTrackIndex);
	}

	/**
	 * Order: playlist and track first, then the play mode, the service binds, the receivers and a
	 * refresh of the playback views.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		if (this.playlist == null) {
			this.playlist = Podcast6410_PlaylistManager.getCurrentPlaylist();
		}
		// A kept index wins over the intent's TRACK_INDEX; -1 in both leaves the screen without a
		// track.
		if (this.playlist != null) {
			if (this.currentTrackIndex != -1) {
				loadTrack(this.currentTrackIndex);
			} else {
				Intent startIntent = this.getIntent();
				if (startIntent != null) {
					int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		// Read on every start so a preference change applies to the next play.
		this.playerMode = PodcastPreferences.getPlayMode(this);
		
		// The pending flags keep a restart before the connection arrives from binding again.
		if (!this.serviceBound) {
			if (!this.serviceBindPending) {
				this.serviceBindPending = true;
				Intent serviceIntent = new Intent("teldedor.khmerradio.audio.action.START", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
				bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!this.cacheServiceBound) {
			if (!this.cacheBindPending) {
				this.cacheBindPending = true;
				Intent cacheServiceIntent = new Intent("teldedor.khmerradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				bindService(cacheServiceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only while its field is null, which onStop
		// resets.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Podcast6410_Episode$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
				registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new Podcast6410_Episode$FileDownloaderReceiver(this);
			if (this.fileDownloaderReceiver != null)
				registerReceiver(this.fileDownloaderReceiver, filter);
		}
		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new Podcast6410_Episode$AudioCacheServiceReceiver(this);
			if (this.audioCacheReceiver != null)
				registerReceiver(this.audioCacheReceiver, filter);
		}

		// While audioService is still null this only looks up the seek bar; the service connection
		// refreshes again once it binds.
		refreshPlaybackUi();
		
		Analytics.trackScreen(this, "Podcast Episode");
	}

	/**
	 * Saves the cache, then unbinds, unregisters and drops the kept seek bar and status views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// An unbound cache is asked to save through a SAVE_CACHE intent carrying the file name.
		if (this.audioCache != null)
			this.audioCache.saveCache(CACHE_FILENAME);
		else {
			Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("teldedor.khmerradio.extra.FILENAME", CACHE_FILENAME);
			startService(intent);
		}
		// A bind still pending is undone too, so no connection outlives the stop.
		if (this.serviceBound || this.serviceBindPending) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
			this.audioService = null;
		}
		if (this.cacheServiceBound || this.cacheBindPending) {
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindPending = false;
			this.audioCache = null;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheReceiver != null) {
			unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		// Dropped views are looked up again after the next start.
		this.statusText = null;
		this.seekBar = null;

		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	/**
	 * Connection to AudioService. On connect it keeps the service and shows the player's state
	 * for the track on screen.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		/** Screen to update */
		final Podcast6410_Episode episode;

		/** Create connection for a screen */
		AudioServiceConnection(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Keeps the bound service and refreshes the player views */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose service is the AudioService.
			episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			episode.serviceBound = true;
			episode.serviceBindPending = false;

			// refreshPlaybackUi fills the seek bar from the service; loadTrack then syncs status
			// and buttons with its player state.
			episode.refreshPlaybackUi();
			if (episode.currentTrackIndex != -1) {
				episode.loadTrack(episode.currentTrackIndex);
			}
		}

		/** Drops the service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBindPending is left as is, so onStop still unbinds.
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}

	/**
	 * Connection to AudioCacheService. On connect it keeps the service, asks it to load this
	 * podcast's cache file and shows the cache status of the track on screen.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		/** Screen to update */
		final Podcast6410_Episode episode;

		/** Create connection for a screen */
		CacheServiceConnection(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Keeps the bound cache service and loads the cache file */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
			episode.cacheServiceBound = true;
			episode.cacheBindPending = false;
			// cacheLoaded is set as soon as the service connects, before openCache is called.
			episode.cacheLoaded = true;

			// The LOADED broadcast for this file refreshes the menus.
			episode.audioCache.openCache(CACHE_FILENAME);

			// With a track shown, its status, saved position and download items are refreshed from
			// the cache.
			if (episode.currentTrackIndex != -1) {
				episode.updateCacheStatus(episode.getCurrentUri());
				episode.updateProgressFromCache(episode.getCurrentUri());
				episode.updateMenuVisibility();
			}
		}

		/** Drops the cache service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the cache reference so callers use their intent or null fallbacks.
			episode.audioCache = null;
			episode.cacheServiceBound = false;
			episode.cacheLoaded = false;
		}
	}

	/**
	 * Play button: plays the track on screen in the play mode chosen in the preferences.
	 */
	static final class PlayClickListener implements View.OnClickListener {
		/** Screen with the button */
		final Podcast6410_Episode episode;

		/** Create listener for a screen */
		PlayClickListener(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Starts playback */
		@Override
		public void onClick(View v) {
			// Uses the preference mode read in onStart.
			episode.startPlayback(episode.playerMode);
		}
	}

	/**
	 * Pause button: pauses the track on screen.
	 */
	static final class PauseClickListener implements View.OnClickListener {
		/** Screen with the button */
		final Podcast6410_Episode episode;

		/** Create listener for a screen */
		PauseClickListener(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Pauses playback */
		@Override
		public void onClick(View v) {
			episode.pausePlayback();
		}
	}

	/**
	 * Sets the seek bar and current time from the service position, then posts itself again a
	 * second later while the service plays the track on screen.
	 */
	static final class PositionUpdater implements Runnable {
		/** Screen to update */
		final Podcast6410_Episode episode;

		/** Create updater for a screen */
		PositionUpdater(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Updates the seek bar and time text */
		@Override
		public void run() {
			SeekBar bar = episode.seekBar;
			// Stops repeating once the seek bar is gone or the service no longer holds this
			// screen's track.
			if (bar != null && episode.isCurrentTrackPlaying()) {
				int position = episode.audioService.getPosition();
				// A position of 0 leaves the bar unchanged.
				if (position > 0) {
					bar.setProgress(position);
					episode.setCurrentTimeText(TimeFormat.formatTime(position));
				}
				// Only one update stays queued, however often playback was refreshed.
				bar.removeCallbacks(this);
				if (episode.audioService.isPlaying()) {
					bar.postDelayed(this, 1000);
				}
			}
		}
	}

	/**
	 * Tick of the ProgressTicker: blinks the current time by toggling its visibility.
	 */
	static final class ProgressCallback implements Runnable {
		/** Screen showing the time */
		final Podcast6410_Episode episode;

		/** Create callback for a screen */
		ProgressCallback(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Shows the time if hidden, hides it if shown */
		@Override
		public void run() {
			if (episode.currentTimeText != null) {
				// INVISIBLE keeps the view's space, so the layout does not shift while blinking.
				episode.currentTimeText.setVisibility(
						episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Seek bar listener: a move by the user seeks the service when it plays the track on screen,
	 * and always shows the chosen time.
	 */
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		/** Screen with the seek bar */
		final Podcast6410_Episode episode;

		/** Create listener for a screen */
		SeekChangeListener(Podcast6410_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Seeks to the chosen position */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress from code reports fromUser false, so only user moves seek; when the
			// track is not playing, the move only sets where startPlayback starts through
			// getSeekPosition.
			if (fromUser) {
				if (episode.isCurrentTrackPlaying()) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTimeText(TimeFormat.formatTime(progress));
			}
		}

		/** Unused */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/** Unused */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
