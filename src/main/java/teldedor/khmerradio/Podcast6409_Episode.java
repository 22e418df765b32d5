/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete it. onStart loads the playlist and shows the track, binds to
 * the audio service and the cache service, and registers three broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so the service fields are
 * non-null only between a connection callback and the next stop. The receivers and the connection
 * call back in through the static helpers and package-private methods to update the buttons,
 * status text, seek bar and menus. The shown track is trackIndex into playlist; its URI from
 * getCurrentUri is the key for cache status and saved progress, and the key that broadcasts are
 * matched against.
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

public class Podcast6409_Episode extends SherlockActivity {
	/**
	 * Gates the download entries in the context menu and in onPrepareOptionsMenu; it starts true
	 * and is not changed here.
	 */
	private static boolean sDownloadEnabled = true;
	/**
	 * Supplies the "list" style that onCreate passes to the action bar setup.
	 */
	private static ThemeHelper sActivityStyler = new ThemeHelper();
		
	// Instance state key for the shown track.
	static final String CFGKEY_LAST_TRACK = "Track";
	
	// Constants
	protected static final int DIALOG_ALERT = 0;

	/**
	 * Set before bindService, so a second onStart does not bind again before the connection
	 * callback sets serviceBound; onStop clears both flags.
	 */
	private boolean serviceBindRequested;
	/**
	 * Set by AudioServiceConnection on connect and cleared on disconnect or in onStop; every use
	 * checks it for null.
	 */
	AudioService audioService;
	boolean serviceBound;
		
	private Podcast6409_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast6409_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Plays the same role for the cache service as serviceBindRequested plays for the audio
	 * service.
	 */
	private boolean cacheBindRequested;
	/**
	 * Filled by the cache connection and set to null in onStop; without it, downloads and deletes
	 * are sent as intents instead.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	
	private Podcast6409_Episode$AudioCacheServiceReceiver cacheReceiver;
		
	/**
	 * Stays -1 until onCreate looks it up; a value of 0 or more selects the podcast's own title
	 * for the action bar and analytics.
	 */
	int podcastId = -1;
	
	Playlist playlist;
	/**
	 * -1 means no track is shown yet; showTrack sets it only for an index that has an item.
	 * onSaveInstanceState saves it and onCreate restores it.
	 */
	int trackIndex = -1;
	
	/**
	 * These stay null until onCreateOptionsMenu finds them, so every updater checks them before
	 * use.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem; 
	private MenuItem deleteItem;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building share text.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Overwritten from the preferences in every onStart; the Play context item passes it to
	 * startPlayback.
	 */
	PlayMode playbackSource = PlayMode.STREAM;
	
	// Cached views
	private TextView statusText;
	/**
	 * Cached view that onStop clears; getSeekBar and resetProgress look it up again, and
	 * updateSeekBar always does.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ImageView backgroundImage;
	ProgressBar downloadProgress;
	
	/**
	 * Created with the activity, so it posts to the thread that builds the activity; the
	 * deleted-status reset uses it.
	 */
	final Handler handler = new Handler();
	private Podcast6409_EpisodePlayClickListener playClickListener = new Podcast6409_EpisodePlayClickListener(this);
	private Podcast6409_EpisodePauseClickListener pauseClickListener = new Podcast6409_EpisodePauseClickListener(this);
	
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Podcast6409_EpisodeCacheServiceConnection(this);
	
	/**
	 * Started while paused and stopped in every other player state, as applyPlayerState and
	 * showTrack decide.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));
	
	// Posted to refresh the playback progress while playing.
	Runnable progressUpdater = new ProgressRunnable(this);
	
	/**
	 * Looks the view up only on the first call after creation or after onStop cleared the field;
	 * the result is null if the layout has no seek bar.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * A known cache status wins over the given fallback. Example: if the cache reports DOWNLOADED,
	 * that status is shown instead of PLAYING; with no cache service or a NONE status, the
	 * fallback is returned.
	 */
	final CacheStatus resolveStatus(String file, CacheStatus state) {
		CacheStatus s = (cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE);
		if(s == CacheStatus.NONE) {
			return state;
		}
		return s;
	}
		
	/**
	 * Does nothing without a playlist or an item at the index. Otherwise it records the index,
	 * fills the text views, restores the cache status and saved progress, sets the duration,
	 * refreshes the menus and mirrors the audio service's state.
	 */
	private void showTrack(int trackIndex) {
		if(playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if(track != null) {
				this.trackIndex = trackIndex;
				
				String title = track.getTitle();
				String description = track.getDescription();
				String date = null;
				// A parsable date becomes a relative span such as minutes or days ago; an
				// unparsable one is shown as given, and an empty date hides the date view.
				if(track.getDate() != null && track.getDate().length() > 0) {
					Date dt = DateParser.parse(track.getDate());
					Date now = new Date();
					if(dt != null) {
						date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = track.getDate();
					}
				}
				else {
					date = "";
				}
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(title);
				}
				
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(this.trackIndex != -1 && playlist != null) {
					// The index is shown one-based: trackIndex 0 in a 12-item playlist gives 1 and
					// 12 as the arguments.
					String trackTextValue = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
					if(trackText != null) {
						trackText.setText(trackTextValue);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {					
					if(dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if(descriptionText != null) { 
					if(description != null) {
						descriptionText.setText(description);
					}
					else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				
				String artist = "";
				if(artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if(artistText != null) {				
						artistText.setVisibility(View.GONE);
					}
				}		
				
				// The cache status and saved position come before the duration, so a track with no
				// duration keeps the seek bar maximum it had before.
				updateCacheStatus(track.getUri());
				restoreProgress(track.getUri());
					
				int total = track.getDuration();
				// The duration is in seconds and the seek bar works in thousandths, so 90 seconds
				// gives a maximum of 90000.
				if(total > 0) {
					setTotalTimeText(TimeFormat.formatSeconds(total));
					
					if(getSeekBar() != null) {
						seekBar.setMax(total*1000);
					}
				}
				
				updateGotoMenu();
				updateMenuItems();
				
				// Follows the same state rules as applyPlayerState, so a track shown while the
				// service is paused starts the ticker right away.
				if(audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					
					PlayerState state = audioService.getState();
					if(state == PlayerState.Playing) {
						updateSeekBar();
						stopTicker();
						updateStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if(state == PlayerState.Paused) {
						startTicker();
						updateStatus(CacheStatus.PAUSED);
					}
					else if(state == PlayerState.Stopped) {
						resetProgress();
						stopTicker();
						updateStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if(state == PlayerState.Preparing) {
						stopTicker();

						// Only show Buffering if the item hasn't been downloaded.
						if(playlist != null) {
							// "Buffering" appears only for a downloadable item that is not cached,
							// or when there is no cache service to ask.
							AudioItem currentTrack = playlist.getItem(this.trackIndex);
							if(currentTrack != null && currentTrack.isDownloadable()
									&& (cacheService == null || !cacheService.isCached(currentTrack.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
								
				Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, podcastId) + ")", "Show Track", title);
			}
		}
	}	
		
	/**
	 * startService always delivers the intent. Binding happens only when not yet bound, because a
	 * bound screen gets no new connection callback and must refresh its seek bar itself.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		
		if(!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Looks the id up first, so building the menu twice never adds duplicate entries.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}
	
	/**
	 * The static wrappers give the receiver classes and listeners access to private methods of the
	 * screen.
	 */
	static void displayTrack(Podcast6409_Episode episode, int trackIndex) {
		episode.showTrack(trackIndex);
	}
	
	/**
	 * The bar is looked up lazily and stays visible only while progress is below max, so a
	 * finished download hides it.
	 */
	static void setDownloadProgress(Podcast6409_Episode episode, int progress, int max) {
		if(episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		
		if(episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	static void launchPlaybackService(Podcast6409_Episode episode, Intent intent) {
		episode.startPlaybackService(intent);
	}
	
	/**
	 * Maps a player state onto the buttons, seek bar, ticker and status. Playing and Stopped let a
	 * known cache status override the default label. Paused always shows PAUSED, and Preparing may
	 * show "Buffering".
	 */
	static void applyPlayerState(Podcast6409_Episode episode, PlayerState state) {
		episode.updatePlayPauseButtons(state == PlayerState.Playing);
		
		if(state == PlayerState.Playing) {
			episode.updateSeekBar();
			episode.stopTicker();
			episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
		}
		else if(state == PlayerState.Paused) {
			episode.startTicker();
			episode.updateStatus(CacheStatus.PAUSED);
		}
		else if(state == PlayerState.Stopped) {
			episode.resetProgress();
			episode.stopTicker();
			episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
		}
		else if(state == PlayerState.Preparing) {
			episode.stopTicker();

			// Only show Buffering if the item hasn't been downloaded.
			if(episode.playlist != null) {
				AudioItem currentTrack = episode.playlist.getItem(episode.trackIndex);
				if(currentTrack != null && currentTrack.isDownloadable()
						&& (episode.cacheService == null || !episode.cacheService.isCached(currentTrack.getUri()))) {
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}
	
	static void showStatus(Podcast6409_Episode episode, CacheStatus status) {
		episode.updateStatus(status);
	}
	
	static void beginPlayback(Podcast6409_Episode episode, PlayMode type) {
		episode.startPlayback(type);
	}
	
	/**
	 * Does nothing without a file, cache service or playlist. With an audio service that reports a
	 * position, the status is stored together with that position; otherwise, when the position is
	 * -1, only the status is stored.
	 */
	static void saveCacheState(Podcast6409_Episode episode, String file, CacheStatus status) {
		if(file != null && episode.cacheService != null && episode.playlist != null) {
			int position = (episode.audioService != null ? episode.audioService.getPosition() : -1);
			if(position != -1) {
				episode.cacheService.setItemState(file, position, status);
			}
			else {
				episode.cacheService.setStatus(file, status);
			}
		}
	}
			
	/**
	 * The shared buttons area gets the listener for the opposite action: while playing, a tap
	 * there pauses, otherwise it plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}	
		
		if(buttonsView != null) {
			buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
		}
		
		if(playButton != null) {
			playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
		}
		if(pauseButton != null) {
			pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
		}
	}
	
	/**
	 * STOPPED and READY clear the text instead of showing a label; every other status shows its
	 * own label.
	 */
	private void updateStatus(CacheStatus status) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null) {
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				// Hide status text.
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
		
	/**
	 * Requires a playlist and a valid index. Live streams and local files play directly, and
	 * unavailable items do nothing. A downloadable item plays from the cache if it is there,
	 * streams when the mode is STREAM, or else starts a download. An item with none of these
	 * traits does nothing.
	 */
	private void startPlayback(PlayMode type) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets the playlist and settings before the intent is sent; when the
			// service is not bound yet, only the intent reaches it.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setAutoAdvance(true);
			}
			
			AudioItem dl = playlist.getItem(trackIndex);
			if(dl == null) {
				return;
			}
			
			if(dl.isLiveStream() || dl.isLocalFile()) {
				// Play directly.
				Intent intent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			
				// The current seek bar position is both sent as the start point and saved in the
				// cache, so it can be restored if playback never starts.
				int seekTo = getSeekPosition(); 
				intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
			
				// Save the seek position.
				if(cacheService != null) {
					cacheService.setProgress(dl.getUri(), seekTo);
				}
								
				updateStatus(CacheStatus.PLAYING);
				startPlaybackService(intent);
			}
			else if(dl.isUnavailable()) {
				// nop.
			}
			else {
				if(dl.isDownloadable()) {
					if(cacheService != null) {
						if(cacheService.isCached(dl.getUri())) {
							// Play the downloaded file.
							Intent intent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
						
							int seekTo = getSeekPosition(); 
							intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
						
							// Save the seek position.
							cacheService.setProgress(dl.getUri(), seekTo);
												
							// A cached file that the service is still streaming keeps the
							// STREAMING label; otherwise PLAYING is shown.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								updateStatus(CacheStatus.STREAMING);
							}
							else {
								updateStatus(CacheStatus.PLAYING);
							}
							startPlaybackService(intent);
							return;
						}
						else {	
							if(type == PlayMode.STREAM) {							
								// Start streaming.
								Intent intent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
							
								int seekTo = getSeekPosition(); 
								intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekTo);
							
								// Save the seek position.
								cacheService.setProgress(dl.getUri(), seekTo);
								
								// If the service already plays this item from a file, PLAYING is
								// shown; otherwise STREAMING.
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFile()) {
									updateStatus(CacheStatus.PLAYING);
								}
								else {
									updateStatus(CacheStatus.STREAMING);
								}
								startPlaybackService(intent);
								return;
							}
							else {
								// Download.
								if(isDownloadable(dl.getUri())) {
									String from = dl.getUri();
									if(from == null || from.length() <= 0) {
										return;
									}
									
									if(StorageChecker.isAvailable()) {
										// Save the seek position before downloading.
										cacheService.setProgress(dl.getUri(), getSeekPosition());
									
										// A false return means the cache service did not start the
										// download, and the user gets a toast.
										if(!cacheService.download(from, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Returns false with no cache service. Otherwise it returns true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, including NONE.
	 */
	private boolean isDownloadable(String file) {
		if(cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(file);
		return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING 
				|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
	}
	
	/**
	 * Checks only that the service holds a playlist matching this one, not that audio is actually
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		if(audioService == null || playlist == null) {
			return false;
		}
		
		return playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Returns true only for QUEUED or DOWNLOADING, and false when there is no cache service.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if(cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(file);
		if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks the bar up lazily like setDownloadProgress and hides it if it exists.
	 */
	static void hideDownloadProgress(Podcast6409_Episode episode) {
		if(episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		
		if(episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only when the service holds this playlist and sits on the very track the screen shows.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * An empty or null name never matches, because getCurrentUri returns an empty string when no
	 * track is shown.
	 */
	final boolean isCurrentFile(String file) {
		return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
	}
	
	/**
	 * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
	 * action is sent.
	 */
	final void pausePlayback() {
		if(audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex)) {
			if(cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			
			Intent pauseIntent = new Intent("teldedor.khmerradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}	
	
	final void setStatusText(String message) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null) {
			statusText.setText(message);
		}
	}
		
	/**
	 * Falls back to 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Without a cache service the status text is left as it is.
	 */
	final void updateCacheStatus(String file) {
		if(cacheService != null) {
			CacheStatus mode = cacheService.getStatus(file);
			updateStatus(mode);
		}
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentUri() {
		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
		return (item != null ? item.getUri() : "");
	}
	
	/**
	 * Only a saved position above 0 moves the seek bar; 0 or less leaves the seek bar unchanged.
	 */
	final void restoreProgress(String file) {
		if(cacheService != null) {
			int pos = cacheService.getProgress(file);
			if(pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormat.formatTime(pos));
			}
		}
	}
	
	/**
	 * Shown when the service holds this playlist and its current index differs from the shown one.
	 * For example, track 2 shown with track 5 current shows the item. The menu is invalidated only
	 * when the visibility changes.
	 */
	final void updateGotoMenu() {
		if(gotoCurrentItem != null) {
			boolean prev = gotoCurrentItem.isVisible();						
			boolean show = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));					
			if(prev != show) {
				gotoCurrentItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String text) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if(totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Computes each item's visibility and invalidates the menu once, and only if something
	 * changed. Download needs a downloadable, uncached item in a status that isDownloadable
	 * accepts. Cancel needs the DOWNLOADING status, and delete needs a cached item.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		if(cacheService != null && playlist != null) {
			String file = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isDownloadable() && !cacheService.isCached(file));
			
			if(downloadItem != null) {
				boolean prev = downloadItem.isVisible();
				boolean show = (canDownload && isDownloadable(file));
				if(prev != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if(cancelDownloadItem != null) {
				boolean prev = cancelDownloadItem.isVisible();
				boolean show = (canDownload && cacheService != null && cacheService.getStatus(file) == CacheStatus.DOWNLOADING);
				if(prev != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if(deleteItem != null) {
				boolean prev = deleteItem.isVisible();
				boolean show = (item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
				if(prev != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}
		else {
			// Without a cache service or playlist, all three items are hidden.
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if(invalidate) {
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTimeText(String text) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Sets both the seek bar and the time text back to zero, for a stopped or foreign track.
	 */
	final void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again and returns early until the audio service is bound. The
	 * connection callback calls it again after binding, so the seek bar listener is attached once
	 * the service connects.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar == null || audioService == null) {
			return;
		}
						
		boolean isPlaylistPlaying = (playlist != null && playlist.matches(audioService.getPlaylist()));
		boolean isAudioTrackPlaying = (isPlaylistPlaying && audioService.getTrackIndex() == trackIndex);
		
		// Live values are used only when the service is prepared and on this track; otherwise the
		// position saved in the cache is shown.
		if(audioService.isPrepared() && isAudioTrackPlaying) { 
			int max = audioService.getDuration();
			
			seekBar.setMax(max);
			int position = audioService.getPosition();
			if(position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.formatTime(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
				
			int duration = audioService.getDuration();
			if(duration > 0) {
				setTotalTimeText(TimeFormat.formatTime(duration));
			}
			else {
				setTotalTimeText("0:00");
			}
			
			// Update progress in seek bar.
			if(audioService.isPlaying()) {
				// Schedules one refresh a second later; progressUpdater takes care of any later
				// refreshes.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			
			AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
			if(cacheService != null && item != null) {
				int saved = cacheService.getProgress(item.getUri());
				
				if(saved > 0) {
					seekBar.setProgress(saved);
					setCurrentTimeText(TimeFormat.formatTime(saved));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");								
				}
			}
			else {
				// Without a cache service or item, only the bar is reset here and the time text is
				// left unchanged.
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new Podcast6409_EpisodeSeekBarListener(this));
		
		// The pause button appears only when the service plays this very track.
		updatePlayPauseButtons(audioService.isPlaying() && isAudioTrackPlaying);
	}
		
	final void startTicker() {
		if(progressTicker != null) {
			progressTicker.start();
		}
	}
	
	/**
	 * Stops the ticker and makes the current time visible again; it does nothing until the time
	 * view has been looked up.
	 */
	final void stopTicker() {
		if(progressTicker != null && currentTimeText != null) {
			progressTicker.stop();
			currentTimeText.setVisibility(View.VISIBLE); 
		}
	}
	
	static void showPlayButton(Podcast6409_Episode episode) {
		episode.updatePlayPauseButtons(false);
	}
		
	/**
	 * LifecycleTracker is told first, then the screen finishes.
	 */
	@Override
	public void onBackPressed() {
    	LifecycleTracker.onBackPressed(this);
    	finish();
	}

	/**
	 * Handles ids 11 to 19, the ones onCreateContextMenu adds. Without a bound cache service,
	 * downloads and deletes are sent as intents to AudioCacheService, which starts that service.
	 * Cancel needs the bound service.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    switch(item.getItemId()){
	    case 11: // Download and play
	    	if(cacheService != null) {
	    		cacheService.download(getCurrentUri(), false, true);
	    	}
	    	else {
	    		Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
	    		startService(downloadIntent);
	    	}
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6409");
			return true;
		case 12: // Download
			if(cacheService != null) {
	    		cacheService.download(getCurrentUri(), false, false);
	    	}
	    	else {
	    		Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
	    		startService(downloadIntent);
	    	}
			return true;
	    case 13: // Cancel download
	    	if(cacheService != null) {
	    		cacheService.cancelDownload(getCurrentUri());
	    	}
	    	return true;
	    case 14: // Stream
	    	startPlayback(PlayMode.STREAM);
	    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast6409");
			return true;
	    case 15: // Play
	    	startPlayback(playbackSource);
	    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast6409");
			return true;
	    case 16: // Pause
	    	if(isCurrentTrackActive()) {
	    		pausePlayback();
	    	}
	    	return true;
	    case 17: // Stop
	    	if(isPlaylistPlaying()) {
		    	Intent stopIntent = new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
	    	}
			return true;
	    // Rewinds the service's current item and clears its saved progress. The on-screen seek bar
	    // is reset only when that item is the shown track.
	    case 18: // Rewind
	    	if(isPlaylistPlaying()) {
	    		audioService.seekTo(0);
	    		
		    	if(cacheService != null && playlist != null) {
		    		AudioItem current = playlist.getCurrentItem();
		    		if(current != null) {
		    			cacheService.setProgress(current.getUri(), 0);
		    		}
		    	}
		    	
	    		if(getSeekBar() != null && isCurrentTrackActive()) {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	    	}
	    	return true;
	    case 19: // Delete
	    	if(cacheService != null) {
		    	cacheService.deleteItem(getCurrentUri());
	    	}
	    	else {
	    		Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
	    		startService(deleteIntent);
	    	}
	    	return true;
	    }
	    
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Sets up the layout, status color, click listeners, context menus, podcast id, action bar and
	 * background. The playlist and services arrive later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast6409);
		
		Analytics.init(this);
		
		// Status text color.
		TextView t = (TextView)findViewById(R.id.status_text);
		if(t != null) {
			try {
				// ColorParser may reject the string; the exception is swallowed, so the layout's
				// own color stays.
				t.setTextColor(ColorParser.parse("#bebebe"));
			}
			catch(IllegalArgumentException e) {}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {			
			playButton.setOnClickListener(playClickListener);
	
			// Activate context menu.
			registerForContextMenu(playButton);			
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			// Activate context menu.
			registerForContextMenu(pauseButton);
		}
				
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}	
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if(podcastId == -1) {
			podcastId = ActionBarHelper.getPodcastId(this, "teldedor.khmerradio.Podcast6409");
		}
		
    	ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, sActivityStyler.getStyle(this, "list"));
    		if(podcastId >= 0) {
    			ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
    		} else {
    			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
    		}
    	}

    	backgroundImage = (ImageView)findViewById(R.id.background_image);    	
    	if(backgroundImage != null) {
    		ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast6409_background_image);
    	}
    	
    	View backgroundFrosting = findViewById(R.id.background_frosting); 
    	if(backgroundFrosting != null) {
    		// ARGB color: alpha 0x7F, about half opacity, over dark gray, laid over the background
    		// image.
    		backgroundFrosting.setBackgroundColor(0x7F333333);    		
    	}
    	
		if(savedInstanceState != null) {
			// The restored index is shown by onStart once the playlist has been loaded.
			trackIndex = savedInstanceState.getInt(CFGKEY_LAST_TRACK);
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if(playlist != null && trackIndex == -1) {
			Intent passedIntent = getIntent();
			if(passedIntent != null) {
				int from = passedIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast6409_PlaylistManager.getCurrentPlaylist();
				showTrack(from);
			}
		}
										
		LifecycleTracker.onCreate(this);
		
		// Hardware volume buttons control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Entries are added only when both the cache service and the playlist exist. One branch covers
	 * downloadable items that are not cached yet, with download, cancel and stream entries; the
	 * other covers everything else, with play. Rewind and delete apply to both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(cacheService != null && playlist != null) {   		
	    		AudioItem item = playlist.getItem(trackIndex);
	    		if(item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
		    		if(sDownloadEnabled && isDownloadable(getCurrentUri())) {
			    		addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
			    		addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download); // "Download in background"
		    		}
		    		
		    		if(isQueuedOrDownloading(getCurrentUri())) {
		    			addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
		    		}

		    		String file = getCurrentUri();
		    		CacheStatus status = (cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE);
		    		// Streaming is offered only while the item is not already streaming,
		    		// downloading, downloaded, playing or paused.
		    		boolean canStream = (cacheService != null) && !(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);
		    		if(canStream) {
			    		addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
		    		}
		    		
			    	if(isCurrentTrackActive()) {
			    		if(audioService.isPlaying()) {
			    			addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			    		}
			    	}
			    	
			    	if(isCurrentTrackActive()) {
			    		if(audioService.isPlaying() || audioService.isPaused()) {
				    		addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			    		}
			    	}
	    		}
	    		else {
	    			if(audioService != null) {	    			
	    				if(!(isCurrentTrackActive() && audioService.isPlaying())) {
	    					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				    	}

	    				if(isCurrentTrackActive()) {
				    		if(audioService.isPlaying()) {
				    			addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				    		}
				    	}
				    	
				    	if(isCurrentTrackActive()) {
				    		if(audioService.isPlaying() || audioService.isPaused()) {
					    		addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				    		}
				    	}
	    			}
	    			else {
	    				// In this branch audioService is null, so isCurrentTrackActive is false
	    				// and Play is always added.
	    				if(!(isCurrentTrackActive() && audioService.isPlaying())) {
	    					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				    	}
	    			}
	    		}
						    	
		    	// Rewind is offered only once the seek bar is past zero.
		    	if(seekBar != null && seekBar.getProgress() > 0) {
		    		addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		    	}
		    	
		    	if(cacheService.isCached(getCurrentUri())) {
			    	addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		    	}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_ALERT:
			dialog = DialogFactory.create(this);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Keeps references to the items that later updaters toggle. When sharing is enabled, it builds
	 * the share text from the track's title, optional artist, album and date, and its URI.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if(shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
				
					String extraText = "";
					
					String title = getTitle().toString();
					if(playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null) {
							title = item.getTitle();
							
							String artist = item.getArtist();
					        String album = item.getAlbum();
					        String date = item.getDate();
					        
					        boolean hasArtist = (artist != null && artist.length() > 0);
					        boolean hasAlbum = (album != null && album.length() > 0);
					        boolean hasDate = (date != null && date.length() > 0);
					        
					        // Example: with only an artist and a date, the text becomes the title,
					        // then the artist and the formatted date in parentheses, then a space
					        // and the URI. A date that cannot be parsed is left out.
					        if(hasArtist || hasAlbum || hasDate) {
					        	title += " (";
	
					        	if(hasArtist) {
					        		title += artist;
					        		if(hasAlbum) {
										title += ", " + album;
									}
									
									if(hasDate) {					
										Date dt = DateParser.parse(date);
										if(dt != null) {
											title += (", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
										}
									}
								}
					        	else if(hasAlbum) {
									title += album;
									if(hasDate) {					
										Date dt = DateParser.parse(date);
										if(dt != null) {
											title += (", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
										}
									}
								}
								else if(hasDate) {					
									Date dt = DateParser.parse(date);
									if(dt != null) {
										title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								
								title += ")";
							}
				            title += " ";
				            title += item.getUri();
				            extraText += title;
						}
					}
					else {
						// With no playlist, the activity title alone is shared.
						extraText = title;
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, extraText));
					shareActionProvider.setShareIntent(intent);
				}
	        }
		}
		else {
			menu.removeItem(R.id.share);			
		}
		
		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);

    	super.onDestroy();
    	
    	// Clears both drawables and the field, so the background image is not held after the
    	// screen is destroyed.
    	if(backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	}

	/**
	 * The manager's playlist replaces the current one only when it is non-null; an index of -1
	 * leaves the shown track unchanged.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
    	if(intent != null) {
    		setIntent(intent);
	    	
	    	Playlist list = Podcast6409_PlaylistManager.getCurrentPlaylist();
	    	if(list != null) {
	    		playlist = list;
	    	}
	    	
	    	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	if(trackIndex != -1) {
	    		showTrack(trackIndex);
	    	}
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		case R.id.stop:
			// STOP is sent only while the service holds this playlist.
			if(isPlaylistPlaying()) {
		    	Intent stopIntent = new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
	    	}
			handled = true;
			break;
			
		case R.id.preferences:
	        startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
	        break;
			
		case R.id.download:
			if(cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			}
    		else {
	    		Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
	    		startService(downloadIntent);
	    	}
			handled = true;
			break;
			
		case R.id.cancel_download:
			if(cacheService != null) {
	    		cacheService.cancelDownload(getCurrentUri());
	    	}
			handled = true;
			break;
			
		case R.id.goto_current_track:
			if(playlist != null) {
				int current = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, and a toast says so instead.
				if(current != -1) {
					showTrack(current);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
    
		case R.id.rewind:
			if(isPlaylistPlaying()) {
	    		audioService.seekTo(0);
	    	
	    		if(cacheService != null && playlist != null) {
		    		AudioItem dl = playlist.getCurrentItem();
		    		if(dl != null) {
		    			cacheService.setProgress(dl.getUri(), 0);
		    		}
		    	}
		    	
	    		if(getSeekBar() != null && isCurrentTrackActive()) {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	    	}
			handled = true;
			break;
			
		case R.id.delete:
			if(cacheService != null) {
		    	cacheService.deleteItem(getCurrentUri());
	    	}
    		else {
	    		Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
	    		startService(deleteIntent);
	    	}
			handled = true;
			break;
						
		// Items not handled here go first to ActionBarHelper and then to the superclass.
		default:
			handled = ActionBarHelper.handleMenuItem(this, item);
			if(!handled) {
				handled = super.onOptionsItemSelected(item);
			}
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
		
		switch(id) {
		case DIALOG_ALERT:
			DialogFactory.prepare(dialog);
			break;
		}
	}
	
	/**
	 * Recomputes the visibility directly before the menu is shown. Unlike updateMenuItems, cancel
	 * is shown for QUEUED as well as DOWNLOADING, and the download items also need
	 * sDownloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentItem != null) {
			if(playlist != null && audioService != null) {
				boolean hasPlaylist = playlist.matches(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				// Example: with the service on this playlist, current index 4 and trackIndex 2
				// shows the item; a current index of -1, or one equal to 2, hides it.
				boolean canGoto = (hasPlaylist && current != -1 && current != trackIndex);
				gotoCurrentItem.setVisible(canGoto);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if(sDownloadEnabled && cacheService != null && playlist != null) {
			String file = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isDownloadable() && !cacheService.isCached(file));
			if(downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(file));
			}
			
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));
			}
			
			if(deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			
			if(deleteItem != null) {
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
		// onCreate reads this back, so a recreated screen shows the same track.
		outState.putInt(CFGKEY_LAST_TRACK, trackIndex);
	}
	
	/**
	 * Order matters: the playlist must be loaded before showTrack can find the item, and the binds
	 * and receivers are set up before updateSeekBar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);		
		
		if(playlist == null) {    	
	    	playlist = Podcast6409_PlaylistManager.getCurrentPlaylist();
    	}
	    	
    	if(playlist != null) {
    		// A restored index takes priority over the TRACK_INDEX extra of the launching intent.
    		if(trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent passedIntent = getIntent();
				if(passedIntent != null) {
					int from = passedIntent.getIntExtra("TRACK_INDEX", -1);
					if(from != -1) {
						showTrack(from);
					}
				}
			}
    	}

		playbackSource = PodcastPreferences.getPlayMode(this);

		// The flag is set before binding, so a restart before the callback arrives does not bind
		// twice.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			// Start and bind to the AudioService.
			Intent startIntent = new Intent("teldedor.khmerradio.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if(!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			// Bind to the AudioCacheService.
			Intent startIntent = new Intent("teldedor.khmerradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null; onStop nulls them,
		// so every start registers a fresh one.
		if(audioServiceReceiver == null) {
			// Listen for audio service events.
			IntentFilter audioServiceFilter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("teldedor.khmerradio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast6409_Episode$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if(fileDownloaderReceiver == null) {
			// Listen for statuses from any object that handles downloads. 
			IntentFilter downloadFilter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast6409_Episode$FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}
		
		if(cacheReceiver == null) {
			// Listen for audio cache events.
			IntentFilter cacheFilter = new IntentFilter("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast6409_Episode$AudioCacheServiceReceiver(this);
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		// Returns early until the audio service connects; AudioServiceConnection then calls it
		// again.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Podcast Episode");
	}
	    
    @Override
    protected void onStop() {
    	super.onStop();
    	
		// Saves under the same file name that the cache receiver checks for LOADED, through the
		// bound service or a SAVE_CACHE intent.
		if(cacheService != null) {
			cacheService.saveCache("Podcast6409_cache.dat");
		}
		else {
			Intent saveIntent = new Intent("teldedor.khmerradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("teldedor.khmerradio.extra.FILENAME", "Podcast6409_cache.dat");
			startService(saveIntent);
		}
		
		// A bind that is still pending is unbound too, because bindService already registered the
		// connection.
		if(serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;			
			serviceBindRequested = false;
			audioService = null;
		}
		
		if(cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;			
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropped so that later lookups find the views again.
		statusText = null;
		seekBar = null;
    	
    	LifecycleTracker.onStop(this);
				
		Analytics.endSession(this);
    }

	/**
	 * Connection to AudioService. On connect the track on screen is shown again, so its buttons,
	 * status and seek bar follow the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		/** Screen to update */
		final Podcast6409_Episode episode;

		/** Create connection for a screen */
		AudioServiceConnection(Podcast6409_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Keeps the bound service and syncs the screen with it */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose service is an AudioService; otherwise the
			// cast throws.
			episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			episode.serviceBound = true;

			// The track is shown again so that its buttons and status follow the player state that
			// just became available.
			if (episode.trackIndex != -1) {
				episode.showTrack(episode.trackIndex);
			}
			// Also attaches the seek bar listener.
			episode.updateSeekBar();
		}

		/** Drops the service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The flags are cleared, but serviceBindRequested stays set, so onStop still unbinds.
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}
}
