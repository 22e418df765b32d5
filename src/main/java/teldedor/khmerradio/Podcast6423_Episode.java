/*
 * Shows one episode from a shared playlist, with play and pause buttons, a seek bar, status text
 * and download menu items. onStart fetches the playlist from Podcast6423_PlaylistManager, loads
 * the track, binds AudioService and AudioCacheService, and registers three broadcast receivers;
 * onStop saves the cache, unbinds and unregisters. loadTrack fills the views from the AudioItem at
 * currentTrack and aligns buttons, status and seek position with the player. The receivers and
 * service connections call back through package-private fields and static helpers. Playback starts
 * by sending AudioService intents with a track index, player type 2 and a seek position in
 * milliseconds. Cache status and saved positions are keyed by episode URI.
 */
package teldedor.khmerradio;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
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

public class Podcast6423_Episode extends SherlockActivity {
	
	/**
	 * The shared playlist. It stays null until onStart or onNewIntent fetches it, and most methods
	 * return early or hide menu items while it is null.
	 */
	Playlist playlist;
	/**
	 * Looked up on first use and set to null in onStop, so the next use after a restart finds the
	 * view again.
	 */
	private TextView statusText;
	/**
	 * Package-private so the receivers can move it. updateSeekBar reassigns it on every call, and
	 * onStop sets it to null.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private ImageView backgroundImage;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Found on first use by showDownloadProgress or hideDownloadProgress.
	 */
	ProgressBar downloadProgress;
	private View buttonsView;
	/**
	 * The menu items are taken from the options menu in onCreateOptionsMenu and stay null until
	 * then, which is why every updater checks them for null.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = false;
	private static ThemeHelper themeResolver = new ThemeHelper();
	private static boolean downloadEnabled = true;
	
	/**
	 * -1 until onCreate looks up the podcast; a negative id makes the action bar fall back to the
	 * app name as its title.
	 */
	int podcastId = -1;
	/**
	 * Index in the playlist of the episode on screen; -1 means no episode has been loaded. It is
	 * saved under "Track" in the instance state.
	 */
	int currentTrack = -1;
	/**
	 * Read from the preferences on every onStart and used by the "Play (default)" context item.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * The bound flags are set by the service connections. The binding flags are set just before
	 * bindService, so onStart does not bind a second time while a connection is still pending.
	 * onStop clears both.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Runs delayed work, such as the task the cache receiver posts after a delete.
	 */
	final Handler handler = new Handler();
	private Podcast6423_EpisodePlayClickListener playClickListener = new Podcast6423_EpisodePlayClickListener(this);
	private Podcast6423_EpisodePauseClickListener pauseClickListener = new Podcast6423_EpisodePauseClickListener(this);
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	AudioService audioService;
	AudioCacheService audioCache;
	/**
	 * Blinks the current time while playback is paused; it is started and stopped by
	 * showPlayerState and loadTrack.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new TickerTask(this));
	private Podcast6423_Episode$AudioServiceReceiver audioReceiver;
	private Podcast6423_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast6423_Episode$AudioCacheServiceReceiver cacheReceiver;
	boolean pendingFlag;
		
	/* Prepare seekbar, lazy initialization of the seekbar. */
	final SeekBar getSeekBar() {
		/* Get seek bar. */
		if (seekBar == null) {
			// Once found, the bar is kept until onStop clears the field or updateSeekBar looks it
			// up again.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/* Resolve the cache status of an item, using the specified alternate value as the fallback if no status is in cache. */
	final CacheStatus resolveStatus(String uriText, CacheStatus alternate) {
		// An unbound cache counts as NONE. For example, with the cache holding DOWNLOADED and
		// PLAYING as the alternate, DOWNLOADED is returned; with the cache holding NONE, PLAYING
		// is returned.
		CacheStatus status = (audioCache != null) ? audioCache.getStatus(uriText) : CacheStatus.NONE;
		
		if (status == CacheStatus.NONE) {
			status = alternate;
		}
		
		return status;
	}
	
	/**
	 * Posted by updateSeekBar every 1000 ms while playing, so the bar and the current time keep
	 * advancing without broadcasts.
	 */
	Runnable seekUpdater = new Runnable() {
		public void run() {
			updateSeekBar();
		}
	};
	
	/* Load new episode from playlist. */
	private void loadTrack(int trackIndex) {
		// Without a playlist nothing changes, not even currentTrack.
		if (playlist == null) {
			return;
		}
		
		/* Get new audio item. */
		AudioItem item = playlist.getItem(trackIndex);
		
		// An index with no item leaves currentTrack and every view as they were.
		if (item == null) {
			return;
		}
		
		/* Update the track being shown. */
		currentTrack = trackIndex;
		
		String title = item.getTitle();
		String description = item.getDescription();
		// The date stays empty when the item has none, which hides the date row below.
		String date = "";
		
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date pubDate = DateParser.parse(item.getDate());
			Date now = new Date();
			
			if (pubDate != null) {
				// Shown relative to now with minute resolution and abbreviated units. A date that
				// DateParser cannot parse is shown as the raw string instead.
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getDate();
			}
		}
		
		TextView titleText = (TextView) findViewById(R.id.title_text);
		
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		
		if (currentTrack != -1 && playlist != null) {
			// The count is shown 1-based: currentTrack 0 in a 12-item playlist is formatted with 1
			// and 12.
			String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		
		String artist = "";
		
		// artist is empty here, so the else branch runs and the artist heading, line and text are
		// hidden.
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
		
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
		
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		// The cache status is shown before the saved position is restored, and both are keyed by
		// the item URI.
		refreshStatus(item.getUri());
		
		// The duration is in seconds and the seek bar works in milliseconds, so 90 s gives a max
		// of 90000. A duration of 0 or less leaves the total time and the max unchanged.
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormat.formatSeconds(item.getDuration()));
			
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		
		/* Restore saved progress state. */
		restoreSavedPosition(item.getUri());
		
		/* Update goto track menu item. */
		updateGotoItem();
		
		/* Update download menu item. */
		updateDownloadMenuItems();
		
		// While bound, buttons, ticker and status follow the player's state, in the same way
		// showPlayerState does for broadcasts.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());
			
			PlayerState state = audioService.getState();
			
			if (state == PlayerState.Playing) {
				updateSeekBar();
				stopProgressTicker();
				
				// resolveStatus keeps a cached status such as DOWNLOADED instead of the plain
				// PLAYING label.
				showStatus(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				startProgressTicker();
				showStatus(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetProgress();
				stopProgressTicker();
				
				showStatus(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				stopProgressTicker();
				
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					
					if (currentItem != null) {
						// Buffering is shown only for a downloadable item that is not in the
						// cache; an unbound cache counts as not cached.
						if (currentItem.isDownloadable() && !(audioCache != null && audioCache.isCached(currentItem.getUri()))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		// Each shown track is logged with the podcast title from ActionBarHelper and the episode
		// title.
		Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, podcastId) + ")", "Show Track", title);
	}
	
	private void startAudioService(Intent audioIntent) {
		// The service is started as well as bound, so it keeps running after onStop unbinds.
		startService(audioIntent);
		
		// When not yet bound, the connection callback refreshes the screen once the service
		// connects. When already bound, no callback follows, so the seek bar is refreshed here.
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/* Add a menu item to a context menu. */
	private static void addMenuItem(android.view.ContextMenu menu, int item, int title) {
		// An item is added only if its id is not already in the menu, so repeated checks that
		// reach the same item add it once.
		if (menu.findItem(item) == null) {
			menu.add(Menu.NONE, item, Menu.NONE, title);
		}
	}
	
	/**
	 * Static wrappers like this one let the receiver classes reach private methods of the screen.
	 */
	static void showTrack(Podcast6423_Episode episode, int trackIndex) {
		episode.loadTrack(trackIndex);
	}
	
	/* Show download progress in the progress bar, hiding it once the download is complete. */
	static void showDownloadProgress(Podcast6423_Episode episode, int progress, int total) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(total);
			episode.downloadProgress.setProgress(progress);
			// The bar is visible only while progress is below total: 500 of 1000 shows it, 1000 of
			// 1000 hides it.
			episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}
	
	static void startAudio(Podcast6423_Episode episode, Intent audioIntent) {
		episode.startAudioService(audioIntent);
	}
	
	/* Update buttons, progress and status to reflect a player state. */
	static void showPlayerState(Podcast6423_Episode episode, PlayerState state) {
		// Only Playing shows the pause button; Preparing, Paused and Stopped all show play.
		episode.updateButtons(state == PlayerState.Playing);
		
		if (state == PlayerState.Playing) {
			episode.updateSeekBar();
			episode.stopProgressTicker();
			
			episode.showStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
		} else if (state == PlayerState.Paused) {
			episode.startProgressTicker();
			episode.showStatus(CacheStatus.PAUSED);
		} else if (state == PlayerState.Stopped) {
			episode.resetProgress();
			episode.stopProgressTicker();
			episode.showStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
		} else if (state == PlayerState.Preparing) {
			episode.stopProgressTicker();
			
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.currentTrack);
				
				if (item != null) {
					if (item.isDownloadable() && !(episode.audioCache != null && episode.audioCache.isCached(item.getUri()))) {
						episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	static void showCacheStatus(Podcast6423_Episode episode, CacheStatus status) {
		episode.showStatus(status);
	}
	
	static void play(Podcast6423_Episode episode, PlayMode mode) {
		episode.playWithMode(mode);
	}
	
	/* Store a cache status for a file, together with the player position if there is one. */
	static void saveCacheStatus(Podcast6423_Episode episode, String uriText, CacheStatus status) {
		if (uriText != null && episode.audioCache != null && episode.playlist != null) {
			// The position is -1 while AudioService is unbound, and then only the status is
			// stored. The playlist must be loaded for anything to be stored.
			int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
			
			if (seekPosition != -1) {
				episode.audioCache.setItemState(uriText, seekPosition, status);
			} else {
				episode.audioCache.setStatus(uriText, status);
			}
		}
	}
	
	/* Show download status message. */
	private void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// STOPPED and READY clear the text instead of showing a label.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	/* Play the current track directly, from cache or by streaming it, or download it, depending on the play mode. */
	private void playWithMode(PlayMode playMode) {
		/* Check validity of requested track. */
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		
		/* Prepare playlist for streaming if audio service is available. */
		if (audioService != null) {
			// The service gets this playlist, player type 2 and auto-advance even if the item
			// below turns out to be unavailable and no play intent is sent.
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoAdvance(true);
		}
		
		AudioItem item = playlist.getItem(currentTrack);
		
		if (item == null) {
			return;
		}
		
		// Local files and live streams bypass the cache, and their position is still written to
		// the cache entry.
		if (item.isLocalFile() || item.isLiveStream()) { // Play directly without the cache.
			Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", currentTrack);
			playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			// Milliseconds taken from the seek bar, so playback starts where the bar shows. For
			// example, a bar at 61000 starts 61 s in. The same value is written to the cache entry
			// with setProgress.
			int seekTo = getSeekProgress();
			playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
			
			if (audioCache != null) {
				audioCache.setProgress(item.getUri(), seekTo);
			}
			
			showStatus(CacheStatus.PLAYING);
			
			startAudioService(playIntent);
		} else if (item.isUnavailable()) {
			return;
		} else if (!item.isDownloadable()) {
			return;
		} else {
			// Check cache.
			if (audioCache != null) {
				String audioUri = item.getUri();
				boolean inCache = audioCache.isCached(audioUri);
				
				// A cached file is played from the cache. The status shows STREAMING only if the
				// service is already streaming this same episode.
				if (inCache) {
					Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
					audioCache.setProgress(item.getUri(), seekTo);
					
					if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						showStatus(CacheStatus.STREAMING);
					} else {
						showStatus(CacheStatus.PLAYING);
					}
					
					startAudioService(playIntent);
				} else if (playMode == PlayMode.STREAM) {
					Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
					audioCache.setProgress(item.getUri(), seekTo);
					
					if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isPlayingFile()) {
						showStatus(CacheStatus.PLAYING);
					} else {
						showStatus(CacheStatus.STREAMING);
					}
					
					startAudioService(playIntent);
				} else {
					
					// In any other mode the episode is downloaded, unless it is already queued,
					// downloading, downloaded or playing. It uses the same download arguments as
					// the "Download and play" context item.
					if (isDownloadable(item.getUri())) {
						String uri = item.getUri();
						
						if (uri != null && uri.length() > 0) {
							// Download.
							if (StorageChecker.isAvailable()) {
								// The seek position is saved before the download starts, so later
								// playback begins where the bar was.
								audioCache.setProgress(item.getUri(), getSeekProgress()); 
								
								// A false return means the download did not start, which is
								// reported with a toast.
								if (!audioCache.download(uri, false, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/* Update buttons to reflect state of player. */
	private void updateButtons(boolean isPlaying) {
		/* Retrieve play button. */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
			
		/* Retrieve pause button. */
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
			
		/* Retrieve play/pause container. */
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		/* Set the click listener on the button image container. */
		if (buttonsView != null) {
			// The container's listener is swapped, so a tap on it pauses while playing and plays
			// otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		/* Set button visibility. */
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE); 
		}
	}
	
	/* Returns true if the file is not queued for download, downloading, wholly downloaded or currently playing. */
	private boolean isDownloadable(String uriText) {
		// False while the cache is unbound. For example, PAUSED or NONE counts as downloadable,
		// while QUEUED does not.
		boolean downloadable = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uriText);
			downloadable = status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		
		return downloadable;
	}
	
	/* Check if the current playlist is the one being played. */
	private boolean isPlaylistPlaying() {
		// Compares only the playlists, not the track index or whether audio is actually playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/* Return true if the specified file is currently being downloaded as determined by its cache data. */
	private boolean isDownloading(String uriText) {
		boolean downloading = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uriText);
			downloading = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		
		return downloading;
	}
	
	static void hideDownloadProgress(Podcast6423_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/* Check if the current track is the one being played. */
	private boolean isCurrentTrackPlaying() {
		// Also requires the service's track index to equal the track on screen; it is true whether
		// the player is playing or paused.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}
	
	/* Check if the specified Uri is the one of the current episode. */
	final boolean isCurrentUrl(String audioUri) {
		return audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUrl());
	}
	
	/* Pause playback and update cache and UI to reflect this. */
	final void pausePlayback() {
		// The same test as isCurrentTrackPlaying, so pausing a different episode does nothing.
		boolean isCurrentTrackPlaying = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
		
		if (!isCurrentTrackPlaying) {
			return;
		}
		
		if (audioCache != null) {
			// PAUSED is written to the cache before the pause intent is sent, so the stored status
			// does not wait for the player's broadcast.
			audioCache.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
		}
		
		Intent pauseIntent = new Intent("teldedor.khmerradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}
	
	/* Set the status text. */
	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/* Get the current seek progress. */
	private int getSeekProgress() {
		// Gives 0 without a seek bar, so playback then starts from the beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/* Refresh the status when loading a new track. */
	final void refreshStatus(String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			showStatus(status);
		}
	}
	
	/* Get the URL of the current episode. */
	final String getCurrentUrl() {
		// Empty string when there is no playlist or no item at currentTrack, which isCurrentUrl
		// never matches.
		return (playlist != null && playlist.isValidIndex(currentTrack)) ? playlist.getItem(currentTrack).getUri() : "";
	}
	
	/* Restore a saved cache position. */
	final void restoreSavedPosition(String uri) {
		if (audioCache != null) {
			int savedPosition = audioCache.getProgress(uri);
			
			// A saved position of 0 or less leaves the bar and time untouched, unlike
			// updateSeekBar, which resets them to 0.
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormat.formatTime(savedPosition));
			}
		}
	}
	
	/* Enable or disable menu item "Goto current track". */
	final void updateGotoItem() {
		if (gotoItem != null) {
			boolean visibility = gotoItem.isVisible();
			// Visible when the service is bound, a track is loaded, this playlist is the one
			// playing, and the playing index differs from the track on screen. For example, the
			// player on track 5 with the screen on track 2 makes it visible.
			boolean newVisibility = audioService != null && currentTrack != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == currentTrack);

			// The menu is invalidated only when the visibility actually changes.
			if (visibility != newVisibility) {
				gotoItem.setVisible(newVisibility);
				invalidateOptionsMenu();
			}
		}
	}
	
	/* Set the formatted time of the current episode. */
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/* Update Download menu item. */
	final void updateDownloadMenuItems() {
		boolean updated = false;
		
		if (audioCache != null && playlist != null) {
			String uriText = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			
			// Cacheable means a downloadable item that is not in the cache yet; download and
			// cancel are offered only for such items.
			boolean isCacheable = item != null && item.isDownloadable() && !audioCache.isCached(uriText);
			
			if (downloadItem != null) {
				boolean isDownloadVisible = downloadItem.isVisible();
				boolean newValue = isCacheable && isDownloadable(uriText);
				
				if (isDownloadVisible != newValue) {
					downloadItem.setVisible(newValue);
					updated = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only for DOWNLOADING, not for QUEUED, whereas
				// onPrepareOptionsMenu uses isDownloading, which covers both.
				boolean newValue = isCacheable && audioCache != null && audioCache.getStatus(uriText) == CacheStatus.DOWNLOADING;
				
				if (isCancelDownloadVisible != newValue) {
					cancelDownloadItem.setVisible(newValue);
					updated = true;
				}
			}
			
			if (deleteItem != null) {
				boolean isDeleteVisible = deleteItem.isVisible();
				// Delete is offered only for a downloadable item that is in the cache.
				boolean newValue = item != null && item.isDownloadable() && audioCache.isCached(getCurrentUrl());
				
				if (isDeleteVisible != newValue) {
					deleteItem.setVisible(newValue);
					updated = true;
				}
			}
		} else {
			// Without a cache or a playlist, every download item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		
		// A single invalidate covers any number of visibility changes made above.
		if (updated) {
			invalidateOptionsMenu();
		}
	}
	
	/* Set the formatted current playback time. */
	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/* Reset the progress bar. */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		// The time is reset even when there is no seek bar.
		setCurrentTime("0:00");
	}
	
	/* Update the seek bar animation. */
	final void updateSeekBar() {
		/* Retrieve seek bar. */
		seekBar = (SeekBar) findViewById(R.id.seekbar);
				
		// Without a bound service, the method returns before the listener is set and the buttons
		// are updated.
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrentTrackPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack);
				
		// A prepared player on this screen's track gives the live position and duration in
		// milliseconds; otherwise the saved cache position is shown.
		if (audioService.isPrepared() && isCurrentTrackPlaying) {
			/* Show player position. */
			seekBar.setMax(audioService.getDuration());
						
			int pos = audioService.getPosition();
						
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.formatTime(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int dur = audioService.getDuration();
						
			if (dur > 0) {
				setTotalTime(TimeFormat.formatTime(dur));
			} else {
				setTotalTime("0:00");
			}
						
			if (audioService.isPlaying()) {
				// Reposts itself through seekUpdater only while audio is playing, so updates stop
				// on pause or stop.
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			/* Show saved position. */
			AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
					
			// With no cache or no item, the bar is reset to 0 but the time text is left as it was.
			if (audioCache != null && item != null) {
				int savedPosition = audioCache.getProgress(item.getUri());
						
				if (savedPosition > 0) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormat.formatTime(savedPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
				
		// A new listener is attached on every call; it seeks the player only on user moves.
		seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
		// Pause is shown only when the service is playing and the track on screen is the playing
		// one.
		updateButtons(audioService.isPlaying() && isCurrentTrackPlaying);
	}
	
	final void startProgressTicker() {
		// Called on Paused: the ticker blinks the current time while playback is paused.
		if (progressTicker != null) {
			progressTicker.start();
		}
	}
	
	/**
	 * No-op until currentTimeText has been looked up by setCurrentTime: the blinking stops and the
	 * time shows again only once there is a view to show.
	 */
	final void stopProgressTicker() {
		if (progressTicker != null && currentTimeText != null) {
			progressTicker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Forces the play button and play listener whatever the player's state.
	 */
	static void showPlayButton(Podcast6423_Episode episode) {
		episode.updateButtons(false);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		
		// The activity simply finishes, after LifecycleTracker has been told.
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 match the items that onCreateContextMenu adds.
		switch (item.getItemId()) {
			case 11: // Download and play.
				if (audioCache != null) {
					audioCache.download(getCurrentUrl(), false, true);
				} else {
					// With the cache unbound, the request goes to AudioCacheService as an intent.
					// AUTOPLAY true makes the cache receiver start playback once the download is
					// done.
					Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast6423");
				break;
			case 12: // Download.
				if (audioCache != null) {
					audioCache.download(getCurrentUrl(), false, false);
				} else {
					Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				
				break;
			case 13: // Cancel download.
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUrl());
				}
				
				break;
			case 14: // Play (stream).
				playWithMode(PlayMode.STREAM);
				
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast6423");
				break;
			case 15: // Play (default).
				playWithMode(playMode);
				
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast6423");
				break;
			case 16: // Pause.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				
				break;
			case 17: // Stop.
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				break;
			case 18: // Rewind.
				if (isPlaylistPlaying()) {
					// Seeks the player's current item to 0 even if the screen shows another track.
					// The bar on screen is reset only when that track is the playing one.
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCache.setProgress(currentItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				break;
			case 19: // Delete.
				if (audioCache != null) {
					// The cache broadcasts DELETED when an item is deleted, and the cache receiver
					// then shows the deleted message and a toast.
					audioCache.deleteItem(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUrl()); 
					startService(deleteIntent);
				}
				
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast6423);

        Analytics.init(this);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) {
	       try {
	    	   // A color that cannot be parsed leaves the default text color.
	    	   statusText.setTextColor(ColorParser.parse("#bebebe"));
	       } catch (IllegalArgumentException e) {
	    	   // Skip if color cannot be parsed.
	       }
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons and their container lets a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Load title ID.
		if (podcastId == -1) {
			// Looked up only while still -1, so an id set before onCreate is kept.
			podcastId = ActionBarHelper.getPodcastId(this, "teldedor.khmerradio.Podcast6423");
		}
		
		/* Display Action Bar content. */
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeResolver.getStyle(this, "list"));
			
			if (podcastId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		/* Set background. */
		// Set image.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast6423_background_image);
		}

		// Set frosting.
		View backgroundFrosting = findViewById(R.id.background_frosting);
		
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		if (savedInstanceState != null) {
			/* Set current episode. */
			currentTrack = savedInstanceState.getInt("Track");

			/* Load track. */
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		
		// A track is read from the launch intent only when a playlist is present and no track came
		// from the saved state.
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				/* Get saved playlist. */
				playlist = Podcast6423_PlaylistManager.getSharedPlaylist();
				
				// Get new audio item.
				loadTrack(trackIndex);
			}
		}
		
		LifecycleTracker.onCreate(this);
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				
				// This branch is for a downloadable episode not yet in the cache; the else branch
				// covers cached episodes and ones that cannot be downloaded.
				if (item != null && item.isDownloadable() && !audioCache.isCached(getCurrentUrl())) {
					/* Check download capabilities. */
					if (downloadEnabled) {
						if (isDownloadable(getCurrentUrl())) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					
					/* Check if a stop download option should be made available. */
					if (isDownloading(getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					/* Check if a stream option should be made available. */
					String uriText = getCurrentUrl();
					
					boolean isPlayable;
					
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(uriText);
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded, playing or paused.
						isPlayable = status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
					} else {
						isPlayable = false;
					}
					
					if (isPlayable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					
					/* Check if a pause playback option should be made available. */
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
						
					/* Check if a stop playback option should be made available. */
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						/* Check if a play option should be made available. */
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						/* Check if a pause playback option should be made available. */
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						
						/* Check if a stop playback option should be made available. */
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						/* Check if a play option should be made available. */
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Check if a rewind track option should be available.
				boolean isRewindEnabled = seekBar != null && seekBar.getProgress() > 0;
				
				if (isRewindEnabled) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				/* Check if a delete option should be made available. */
				boolean isDeleteEnabled = audioCache.isCached(getCurrentUrl());
				
				if (isDeleteEnabled) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
        // Dialog id 0 is built by DialogFactory, and onPrepareDialog prepares it again before each
        // showing.
        case 0:
        	dialog = DialogFactory.create(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Retrieve the goto track item.
		gotoItem = menu.findItem(R.id.goto_current_track);
		
		// Retrieve the download items.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		
		// Retrieve the delete item.
		deleteItem = menu.findItem(R.id.delete);
		
		/* Check if the share menu item should be shown and if it should, show it. */			
		if (shareEnabled) {
			// Display share provider.
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
				
					String title = "";
					String activityTitle = getTitle().toString();
				
					/* Check for current playlist. */
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(currentTrack);
					
						if (currentItem != null) {
							String currentItemTitle = currentItem.getTitle();
							String currentItemAuthor = currentItem.getAuthor();
							String currentItemAlbum = currentItem.getAlbum();
							String currentItemPubDate = currentItem.getDate();
						
							boolean hasAuthor = currentItemAuthor != null && currentItemAuthor.length() > 0;
							boolean hasAlbum = currentItemAlbum != null && currentItemAlbum.length() > 0;
							boolean hasPubDate = currentItemPubDate != null && currentItemPubDate.length() > 0;
						
							boolean hasDetails = (hasAuthor || hasAlbum || hasPubDate);
						
							// For example, title "Ep" with author "A", album "B" and a parsable
							// date gives "Ep (A, B, <date>)". A date that cannot be parsed is left
							// out.
							if (hasDetails) {
								currentItemTitle += " (";
							
								if (hasAuthor) {
									currentItemTitle += currentItemAuthor;
								
									if (hasAlbum) {
										currentItemTitle += ", " + currentItemAlbum;
									}
								
									if (hasPubDate) {
										Date date = DateParser.parse(currentItemPubDate);
									
										if (date != null) {
											currentItemTitle +=  ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									currentItemTitle += currentItemAlbum;
							
									if (hasPubDate) {
										Date date = DateParser.parse(currentItemPubDate);
										
										if (date != null) {
											currentItemTitle +=  ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasPubDate) {
									Date date = DateParser.parse(currentItemPubDate);
									
									if (date != null) {
										currentItemTitle +=  DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							
								currentItemTitle += ")";
							}
							
							// The shared text is the title with its details, followed by the
							// episode URI; with a playlist but no current item, the title stays
							// empty.
							title = currentItemTitle + " " + currentItem.getUri();
						}
					} else {
						title = activityTitle;
					}
				
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
					
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Remove share provider.
			menu.removeItem(R.id.share);
		}
		
		// Common items are added after this screen's own items.
		ActionBarHelper.addMenuItems(inflater, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		
		/* Reset background. */
		if (backgroundImage != null) {
			// The image and background drawables are cleared so the view no longer holds them.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		// The new intent is stored so that later getIntent calls, such as the one in onStart, see
		// it.
		setIntent(intent);
		
        Playlist playlist = Podcast6423_PlaylistManager.getSharedPlaylist();
		
		// The current playlist is kept when the shared one is null.
		if (playlist != null) {
			this.playlist = playlist;
		}
		
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		
		// Without a TRACK_INDEX, the episode on screen stays.
		if (trackIndex != -1) {
			/* Load track. */
			loadTrack(trackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			
				break;
			}
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				break;
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentUrl(), false, false);
				} else {
					Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				break;
			case R.id.cancel_download: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUrl());
				}
				
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// This local variable shadows the field; loadTrack then sets the field to the
					// same index.
					int currentTrack = playlist.getCurrentIndex();
				
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				break;
			}
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCache.setProgress(currentItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				break;
			}
			case R.id.delete: {
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				
				break;
			}
			default:
				// Items not handled here go to ActionBarHelper first, then to the superclass.
				if (!ActionBarHelper.handleMenuItem(this, item)) {
					return super.onOptionsItemSelected(item);
				}
		}
		
		return true;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* Check if the goto track item should be shown and if it should, show it. */
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {				
				boolean hasPlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// The goto item is hidden when nothing is playing or when the playing track is
				// already on screen.
				boolean hasTrackNumber = currentIndex != -1 && currentIndex != currentTrack;
				
				gotoItem.setVisible(hasPlaylist && hasTrackNumber);
			} else {
				gotoItem.setVisible(false);
			}
		}
		
		/* Check if the download menu item should be shown and if it should, show it. */
		if (downloadEnabled && audioCache != null && playlist != null) {
			String uriText = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			
			boolean isCacheable = item != null && item.isDownloadable() && !audioCache.isCached(uriText);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isCacheable && isDownloadable(uriText));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCacheable && isDownloading(uriText));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isCached(getCurrentUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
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
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same key.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		/* Get saved playlist. */
		if (playlist == null) {
			// The shared playlist is fetched only once; after that the kept playlist is reused.
			playlist = Podcast6423_PlaylistManager.getSharedPlaylist();
		}
		
		if (playlist != null) {
			// When a track is already loaded, for example on return from another screen, it is
			// shown again; otherwise the launch intent's TRACK_INDEX is used.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				/* Process intent. */
				Intent intent = getIntent();
				
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1) {
						/* Load track. */
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		/* Determine play mode. */
		playMode = PodcastPreferences.getPlayMode(this);
		
		/* Bind to audio service. */
		if (!audioServiceBound && !audioServiceBinding) {
			// Setting the binding flag first stops a second bind before the connection reports
			// back.
			audioServiceBinding = true;
			Intent audioIntent = new Intent("teldedor.khmerradio.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		/* Bind to audio cache service. */
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent cacheIntent = new Intent("teldedor.khmerradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered once per start and set back to null in onStop,
		// so it is never registered twice.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("teldedor.khmerradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new Podcast6423_Episode$AudioServiceReceiver(this);
			
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast6423_Episode$FileDownloaderReceiver(this);
			
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Podcast6423_Episode$AudioCacheServiceReceiver(this);
			
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		/* Update seek bar. */
		updateSeekBar();
		
        Analytics.trackScreen(this, "Podcast Episode");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		/* Save cache. */
		if (audioCache != null) {
			// The cache is saved under the same file name that the cache receiver matches for
			// LOADED. It falls back to a SAVE_CACHE intent while the cache is unbound.
			audioCache.saveCache("Podcast6423_cache.dat");
		} else {
			Intent saveIntent = new Intent("teldedor.khmerradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("teldedor.khmerradio.extra.FILENAME", "Podcast6423_cache.dat");
			startService(saveIntent);
		}
		
		/* Unbind audio service. */
		if (audioServiceBound) {
			// Clearing the service reference along with the flags makes every later check treat
			// the service as gone.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		/* Unbind audio cache service. */
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		
		/* Unregister broadcast receivers. */
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The cached views are dropped, so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
		
		LifecycleTracker.onStop(this);
		
        Analytics.endSession(this);
	}
	
	/**
	 * Connection to AudioService. On connect the episode on screen is shown again, so its buttons,
	 * status and seek bar follow the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast6423_Episode episode;
		
		AudioServiceConnection(Podcast6423_Episode parent) {
			episode = parent;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose getService returns an AudioService.
			episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			episode.audioServiceBound = true;
			
			// The loaded track is shown again so its buttons and status reflect the player's
			// state.
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.loadTrack(episode.currentTrack);
			}
			
			episode.updateSeekBar();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.audioServiceBound = false;
		}
	}
	
	/**
	 * Connection to AudioCacheService. On connect the episode's cache status, saved position and
	 * download menu items come from the cache.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		final Podcast6423_Episode episode;
		
		AudioCacheServiceConnection(Podcast6423_Episode parent) {
			episode = parent;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
			episode.cacheServiceBound = true;
			
			if (episode.playlist != null && episode.currentTrack != -1) {
				// The status and saved position are refreshed only when a track is loaded, but the
				// menu items are always refreshed.
				episode.refreshStatus(episode.getCurrentUrl());
				episode.restoreSavedPosition(episode.getCurrentUrl());
			}
			
			episode.updateDownloadMenuItems();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheServiceBound = false;
		}
	}
	
	/**
	 * Seek bar listener: a move by the user seeks the player when it plays the episode on screen,
	 * and always shows the chosen time.
	 */
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast6423_Episode episode;
		
		SeekChangeListener(Podcast6423_Episode parent) {
			episode = parent;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only moves by the user are handled. The setProgress calls made by receivers and
			// updateSeekBar do not cause a seek.
			if (fromUser) {
				if (episode.isCurrentTrackPlaying()) {
					// progress is in milliseconds, the same unit as the bar's max.
					episode.audioService.seekTo(progress);
				}
				
				episode.setCurrentTime(TimeFormat.formatTime(progress));
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
