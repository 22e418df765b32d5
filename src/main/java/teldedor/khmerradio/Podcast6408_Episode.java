/*
 * An Android activity that shows one episode of the podcast playlist, with play and pause buttons,
 * a seek bar, a status line and menu items to download, cancel, delete, rewind and stop. onStart
 * takes the playlist from Podcast6408_PlaylistManager, shows the track, binds AudioService and
 * AudioCacheService, and registers three broadcast receivers. onStop saves the cache, unbinds,
 * unregisters and clears cached views, so the next onStart does it all again. The index
 * currentTrack, the playlist and the two service references are the state shared with the
 * receivers, click listeners and connections. Most helpers do nothing, or hide items, while a
 * service is null. Playback starts through PLAY intents to AudioService. Cache actions call the
 * bound cache service directly, or send an intent to AudioCacheService when it is not bound.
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

/**
 * The receivers, listeners and connections hold this activity and reach its package-private
 * members, so those members must stay accessible within the package.
 */
public class Podcast6408_Episode extends SherlockActivity {

	/*
	 * Static variables
	 */
	private static boolean canDownload = true;
	
	/**
	 * Shared by all instances; used only to pick the "list" style for the action bar in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/*
	 * Member variables
	 */
	AudioCacheService cacheService = null;
	boolean cacheBound = false;
	
	/**
	 * Looked up lazily from R.id.download_progress by the receivers the first time they need it.
	 * It stays null if the layout has no such view.
	 */
	ProgressBar downloadProgress;
	/**
	 * Taken from Podcast6408_PlaylistManager in onStart and onNewIntent. While null, showTrack
	 * does nothing and the menu helpers hide their items.
	 */
	Playlist playlist;
	AudioService audioService;
	/**
	 * Index of this podcast in the drop-down title list. It is -1 until onCreate looks it up; a
	 * negative value afterwards makes the app name the title.
	 */
	int titleId = -1;
	/**
	 * Index of the track on screen, or -1 when none is shown. showTrack sets it only when the
	 * index yields an item. It is saved as "Track" and read back in onCreate.
	 */
	int currentTrack = -1;
	/**
	 * Together with serviceBinding it keeps binding single: onStart binds only when both are
	 * false, and onStop unbinds when either is true.
	 */
	boolean serviceBound = false;
	/**
	 * Set by CacheConnection on connect, and cleared on disconnect or in onStop.
	 */
	boolean cacheServiceBound = false;
	private ImageView backgroundImage;
	/**
	 * True from the bindService call until onStop, so a bind still pending is also unbound there.
	 */
	private boolean cacheServiceBinding;
	private boolean serviceBinding;
	/**
	 * Cached view. showTrack sets its max to the duration in seconds times 1000. onStop clears it
	 * so it is looked up again.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Cached status line used by showStatus and showStatusMessage. onStop clears it.
	 */
	private TextView statusText;
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
	 * The null check in onStart keeps a receiver from being registered twice.
	 */
	private Podcast6408_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast6408_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast6408_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set in onCreateOptionsMenu and null until the options menu exists. Every update method
	 * checks for null before touching these items.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Play mode used by the play button and by context item 15. It is read again from
	 * PodcastPreferences on each onStart.
	 */
	PlayMode streamMode = PlayMode.STREAM;
	/**
	 * Main-thread handler. The cache receiver posts a ClearStatusTask on it 4500 ms after a
	 * delete.
	 */
	final Handler handler = new Handler();

	/** Play/pause controls */

	private PlayClickListener playClickListener = new PlayClickListener(this);

	/**
	 * updateButtons swaps these two listeners onto the whole buttons area, depending on whether
	 * the track is playing.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	
	/** Callback for when the service is connected */
	private ServiceConnection playbackConnection = new PlaybackConnection(this);
	/**
	 * Separate connections for the player and the cache, so each can be unbound on its own in
	 * onStop.
	 */
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Used for updating the position while a track is playing.
	 */
	private ProgressTicker timer = new ProgressTicker(
			new TimerCallback(this));

	/** Posted to refresh the seek bar while playing */
	Runnable positionUpdater = new PositionUpdater(this);
	

	/*
	 * Internal methods
	 */
	
	final SeekBar getSeekBar() {
		// Finds the seek bar lazily. The result stays cached until onStop clears it, and it is
		// null if the layout has none.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}
	
	/**
	 * Prefers the cache's status for uri, and falls back to defaultStatus when that status is NONE
	 * or the cache is not bound. For example, a file the cache marks DOWNLOADED gives DOWNLOADED
	 * even when PLAYING is the default.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;

		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		
		return status;
	}

	/**
	 * Nothing changes unless playlist.getItem returns an item. When it does, currentTrack becomes
	 * the index, and the text fields, status, saved position, duration, menus and buttons are
	 * refreshed for that item.
	 */
	void showTrack(int currentTrack) {
		if (playlist != null) {
			AudioItem selectedTrack = playlist.getItem(currentTrack);
			
			
			if (selectedTrack != null) {
				this.currentTrack = currentTrack;
				String title = selectedTrack.getTitle();
				// With artist set to the empty string, the block below hides the artist heading,
				// line and text.
				String artist = "";
				String description = selectedTrack.getDescription();
				
				// Load date string, prettify if possible
				String dateDisplay;
				if (selectedTrack.getDate() != null && selectedTrack.getDate().length() > 0) {
					// A date DateParser cannot parse is shown as the raw string. An empty or null
					// date hides the date field.
					Date dateObj = DateParser.parse(selectedTrack.getDate());
					
					// Update the date based on current time
					Date currentDate = new Date();
					
					if (dateObj != null) {
						// Formats the date relative to now, with minute resolution and abbreviated
						// units and month.
						dateDisplay = android.text.format.DateUtils.getRelativeTimeSpanString(dateObj.getTime(), currentDate.getTime(),
							android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
							| android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateDisplay = selectedTrack.getDate();
					}
				} else {
					dateDisplay = "";
				}
				
				TextView titleField = (TextView) findViewById(R.id.title_text);
				if (titleField != null) {
					titleField.setText(title);
				}
				
				
				// Show track index if available
				TextView trackField = (TextView) findViewById(R.id.track_text);
				if (this.currentTrack != -1 && playlist != null) {
					// The track index shown is one-based: index 0 of a 12-item playlist shows as 1
					// of 12.
					String trackText = getString(R.string.x_of_y, this.currentTrack + 1, playlist.size()); 
					if (trackField != null) {
						trackField.setText(trackText);
						trackField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackField != null) {
						trackField.setVisibility(View.GONE);
					}
				}
				
				TextView dateField = (TextView) findViewById(R.id.date_text);
				if (dateDisplay != null && dateDisplay.length() > 0) {
					if (dateField != null) {
						dateField.setText(dateDisplay);
						dateField.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateField != null) {
						dateField.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionField = (TextView) findViewById(R.id.description_text);
				if (descriptionField != null) {
					if (description != null) {
						descriptionField.setText(description);
					} else {
						// A null description shows the no_description text instead, so the field
						// is never left with the previous track's text.
						descriptionField.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeaderField = (TextView) findViewById(R.id.artist_heading);
				View artistLineField = findViewById(R.id.artist_line);
				TextView artistField = (TextView) findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (artistHeaderField != null) {
						artistHeaderField.setVisibility(View.VISIBLE);
					}
					if (artistLineField != null) {
						artistLineField.setVisibility(View.VISIBLE);
					}
					if (artistField != null) {
						artistField.setText(artist);
						artistField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderField != null) {
						artistHeaderField.setVisibility(View.GONE);
					}
					if (artistLineField != null) {
						artistLineField.setVisibility(View.GONE);
					}
					if (artistField != null) {
						artistField.setVisibility(View.GONE);
					}
				}
				
				// Both calls do nothing while the cache is unbound. That is why CacheConnection
				// calls showTrack again once it connects.
				refreshDownloadStatus(selectedTrack.getUri());

				restoreProgress(selectedTrack.getUri());
				
				// If the timecode is available, display the total
				if (selectedTrack.getDuration() > 0) {
					// Duration is in seconds and the seek bar works in milliseconds, so 125
					// seconds gives a max of 125000. A duration of 0 or less leaves the total and
					// max as they were.
					setTimeTotal(TimeFormat.formatSeconds(selectedTrack.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(selectedTrack.getDuration() * 1000);
					}
				}
				
				updateGotoMenuItem();
				updateMenuItems();
				
				// When a player is bound, the buttons, timer and status follow its state in the
				// same way the audio receiver handles STATE_CHANGED.
				if (audioService != null) {
					updateButtons(audioService.isPlaying());
					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						updateSeekBar();
						showTimer();
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						pauseTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						showTimer();
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						showTimer();
						
						if (playlist != null) {
							// If we are loading an item from the network, display status
							AudioItem currentItem = playlist.getItem(this.currentTrack);
							// Buffering appears only for a downloadable item that the cache does
							// not hold, or when the cache is unbound.
							if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isCached(currentItem.getUri()))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, titleId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Starts the service before binding so it runs apart from this binding. It binds only when not
	 * already bound, marking the bind as pending in serviceBinding for onStop. When already bound,
	 * the seek bar is refreshed at once.
	 */
	void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			// We don't need to wait for the service to be set up before calling the update method 
			updateSeekBar();
		}
	}
	
	/**
	 * Adds the item only if its id is absent, so repeated calls on one menu do not create
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the line. Every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and live streams go straight to
	 * AudioService. Other downloadable tracks play from the cache if cached, stream when mode is
	 * STREAM, or else are queued for download. Every path that plays sends TRACK_INDEX,
	 * PLAYER_TYPE 2 and the seek position as SEEK_TO. An invalid index, or an item that is
	 * unavailable or not downloadable, does nothing.
	 */
	void startPlayback(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				// The player gets this playlist before any PLAY intent, so TRACK_INDEX refers to
				// it. Player type 2 is the value the audio receiver requires for state updates.
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setAutoAdvance(true);
			}

			AudioItem selectedTrack = playlist.getItem(currentTrack);

			if (selectedTrack != null) {
				if (selectedTrack.isLocalFile() || selectedTrack.isLiveStream()) {
					
					// This is an external file, so play it as a background service
					Intent intent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
					// The seek bar progress, in milliseconds, becomes the start position. It is
					// also stored in the cache via setProgress, so reopening the track restores the
					// same position.
					int seekPosition = getSeekPosition();
					intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(selectedTrack.getUri(), seekPosition);
					}
					
					showStatus(CacheStatus.PLAYING);
					
					this.startAudioService(intent);
				} else {
					if (!selectedTrack.isUnavailable() && selectedTrack.isDownloadable()) {
						if (cacheService != null) {
							
							if (cacheService.isCached(selectedTrack.getUri())) {
								// Already cached, so play the cached file
								
								// Play in background
								Intent intent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekPosition);
								
								cacheService.setProgress(selectedTrack.getUri(), seekPosition);
								
								// If we're already playing this uri, then set to "Streaming"
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
									if (audioService.isStreaming()) {
										showStatus(CacheStatus.STREAMING);
									} else {
										showStatus(CacheStatus.PLAYING);
									}
								} else {
									showStatus(CacheStatus.PLAYING);
								}
								this.startAudioService(intent);
							} else {
								if (mode == PlayMode.STREAM) {
									// Play from network
									
									// This is an external file, so play it as a background service
									Intent intent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", currentTrack);
									intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekPosition);
									
									cacheService.setProgress(selectedTrack.getUri(), seekPosition);
									
									// If we're already playing this uri, then set to "Playing"
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
										// In stream mode the default label is STREAMING. PLAYING
										// is shown only if the player is on this uri and playing a
										// file.
										if (audioService.isPlayingFile()) {
											showStatus(CacheStatus.PLAYING);
										} else {
											showStatus(CacheStatus.STREAMING);
										}
									} else {
										showStatus(CacheStatus.STREAMING);
									}
									this.startAudioService(intent);
								} else {
									// A download starts only if the cache does not already have
									// this uri queued, downloading, downloaded or playing.
									if (this.isDownloadable(selectedTrack.getUri())) {
										// Download to cache
										String uri = selectedTrack.getUri();
										if (uri != null && uri.length() > 0) {
											
											// Make sure external storage is available
											if (StorageChecker.isAvailable()) {
												
												cacheService.setProgress(selectedTrack.getUri(), getSeekPosition());
												
												// The arguments match the Download and play context
												// item. A false return means the download did not
												// start and is reported with a toast.
												if (!cacheService.download(uri, false, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
											
										}
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points a tap on the whole buttons area
	 * at the matching action: pause while playing, play otherwise.
	 */
	void updateButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE
					: View.GONE);
		}
	}
	
	/**
	 * Checks if the given file is downloadable.
	 */
	private boolean isDownloadable(String uri) {
		// True for any cache status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such
		// as NONE or ERROR. Always false while the cache is unbound.
		boolean downloadable = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				downloadable = true;
			}
		}
		
		return downloadable;
	}

	
	/**
	 * Checks if the player is playing a file from the current playlist.
	 */
	private boolean isServicePlayingPlaylist() {
		// True when the player's current item is anywhere in this playlist, not necessarily the
		// shown track.
		return audioService != null && playlist != null && (playlist.contains(audioService.getCurrentItem()));
	}

	/**
	 * Checks if the given file is queued or being downloaded.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		// Always false while the cache is unbound.
		boolean queued = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				queued = true;
			}
		}
		
		return queued;
	}

	/**
	 * Checks if the player's current item is the displayed track.
	 */
	private boolean isCurrentTrackPlaying() {
		// Stricter than isServicePlayingPlaylist: the player's track index must also equal the
		// shown track. It does not check whether playback is running, so a paused or stopped
		// player on this track also passes.
		return audioService != null && playlist != null
				&& (playlist.contains(audioService.getCurrentItem()))
				&& audioService.getTrackIndex() == currentTrack;
	}

	final boolean isCurrentFile(String uri) {
		// Null and empty uris never match.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri()); 
	}

	/**
	 * Acts only when the player is on the shown track, using the same checks as
	 * isCurrentTrackPlaying. PAUSED is written to the cache before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& (playlist.contains(audioService.getCurrentItem()))
				&& audioService.getTrackIndex() == currentTrack) {
			
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			
			Intent intent = new Intent("teldedor.khmerradio.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	final void showStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Falls back to 0, the start of the track, when there is no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Does nothing while the cache is unbound, so the previous status text stays.
	 */
	final void refreshDownloadStatus(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * Returns "" when there is no playlist or no track is shown. No real uri equals that, so uri
	 * comparisons against it fail.
	 */
	final String getCurrentUri() {
		return playlist != null && playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack).getUri() : "";
	}
	
	/**
	 * A saved position of 0 or less leaves the seek bar unchanged, so it keeps whatever progress
	 * was shown before.
	 */
	final void restoreProgress(String uri) {
		if (cacheService != null) {
			// Restore the seek bar to the cached position, if any
			int position = cacheService.getProgress(uri);
			if (position > 0) {
				if (this.getSeekBar() != null) {
					this.seekBar.setProgress(position);
					this.setTimeCurrent(TimeFormat.formatTime(position));
				}
			}
		}
	}

	/**
	 * The goto item shows when the player is on this playlist but its current index is a different
	 * track, for example playing index 3 while index 1 is shown. The menu is invalidated only when
	 * visibility actually changes.
	 */
	final void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldDisplay = audioService != null && currentTrack != -1
					&& isServicePlayingPlaylist()
					&& !(playlist != null && playlist.getCurrentIndex() == currentTrack);

			if (visible != shouldDisplay) {
				gotoTrackItem.setVisible(shouldDisplay);

				this.invalidateOptionsMenu();
			}
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility, and invalidates the options menu once,
	 * only if any item changed. uncachedTrack needs a downloadable item the cache does not hold.
	 * Cancel here needs status DOWNLOADING, while onPrepareOptionsMenu also accepts QUEUED.
	 */
	final void updateMenuItems() {

		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			
			boolean visible;
			boolean shouldDisplay;
			AudioItem track = playlist.getItem(currentTrack);
			boolean uncachedTrack = track != null && track.isDownloadable() && !cacheService.isCached(uri);	
			
			if (downloadItem != null) {
				visible = downloadItem.isVisible();
				shouldDisplay = uncachedTrack && isDownloadable(uri);
				if (visible != shouldDisplay) {
					downloadItem.setVisible(shouldDisplay);
	
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				shouldDisplay = uncachedTrack && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (visible != shouldDisplay) {
					cancelDownloadItem.setVisible(shouldDisplay);
	
					invalidate = true;
				}
			}
	
			if (deleteItem != null) {
				visible = deleteItem.isVisible();
				shouldDisplay = track != null && track.isDownloadable() && cacheService.isCached(getCurrentUri());
				if (visible != shouldDisplay) {
					deleteItem.setVisible(shouldDisplay);
					
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			this.invalidateOptionsMenu();
		}
	}

	final void setTimeCurrent(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Zeroes the seek bar and the elapsed time.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Looks up the seek bar again on each call. If the player is prepared and on the shown track,
	 * the range and position come from the player. Otherwise the position saved in the cache is
	 * shown, or 0. Without a bound player it does nothing.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playing = (playlist != null && playlist.contains(audioService.getCurrentItem()))
				&& audioService.getTrackIndex() == currentTrack;
			
			if (audioService.isPrepared() && playing) {
				seekBar.setMax(audioService.getDuration());

				// If the item is playing or paused, use the Audio Service.
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTimeTotal(TimeFormat.formatTime(duration));
				} else {
					setTimeTotal("0:00");
				}
				// Postpone the update while we are still playing
				if (audioService.isPlaying()) {
					// This keeps the bar moving: PositionUpdater calls updateSeekBar, which posts
					// again every 1000 ms until isPlaying turns false.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				// If the cache service is available, see whether there is a 
				// cached file with a seek position
				AudioItem track = playlist != null ? playlist.getItem(currentTrack) : null;
				if (cacheService != null && track != null) {
					int progress = cacheService.getProgress(track.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormat.formatTime(progress));
					} else {
						// Reset 
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				} else {
					// Reset 
					seekBar.setProgress(0);
				}
			}
			// A new listener is attached on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new Podcast6408_EpisodeSeekBarListener(this));

			// Update the play/pause buttons
			updateButtons(audioService.isPlaying() && playing);
		}
	}

	/*
	 * Timer
	 */

	final void pauseTimer() {
		if (timer != null) {
			timer.start();
		}
	}

	final void showTimer() {
		if (timer != null) {
			// Does nothing until timeCurrent has been looked up, which setTimeCurrent and
			// resetProgress do.
			if (timeCurrent != null) {
				timer.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * Activity events
	 */

	@Override
	public void onBackPressed() {
		// Lets the lifecycle tracker see the back press before the activity finishes.
		LifecycleTracker.onBackPressed(this);
		
		// Quit
		finish();
	}

	/**
	 * Ids 11 to 19 are the items onCreateContextMenu adds. Each cache action uses the bound
	 * service when present, and otherwise sends an intent to AudioCacheService carrying FROM_URI.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		// download's last argument matches the AUTOPLAY extra of the intent path: true here, false
		// for id 12.
		case 11: // Download and play
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			} else {
				// Set up an intent to run the service
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
	
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
				startService(intent);
			}
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6408");
			break;
		case 12: // Download
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				// Set up an intent to run the service
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
	
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 19: // Delete
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				// Set up an intent to run the service
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
	
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
	
				startService(intent);
			}
			break;
		// Cancel has no intent fallback, so nothing happens without the bound cache.
		case 13: // Cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 14: // Stream
			startPlayback(PlayMode.STREAM);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6408");
			break;
		case 15: // Play
			startPlayback(streamMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6408");
			break;
		case 16: // Pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case 17: // Stop
			if (isServicePlayingPlaylist()) {
				startService(new Intent("teldedor.khmerradio.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
		case 18: // Rewind
			if (isServicePlayingPlaylist()) {
				// Seeks the player to 0 and clears the saved position of the playlist's current
				// item, which may not be the shown track. The bar resets at once only when the
				// player is on the shown track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem selectedTrack = playlist.getCurrentItem();
					
					if (selectedTrack != null) {
						cacheService.setProgress(selectedTrack.getUri(), 0);
					}
				}				
				// Set the seekBar immediately
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6408);
		Analytics.init(this);

		// Restore text color after XML has been updated
		TextView textView = (TextView)findViewById(R.id.status_text);		
		if (textView != null) {
			try
			{
				// An IllegalArgumentException from ColorParser is ignored, so the layout's color
				// stays.
				textView.setTextColor(ColorParser.parse("#bebebe"));
			} catch (IllegalArgumentException e){
				// Invalid color
			}
		}
	

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}				
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);		
			// A long press on play, pause or the buttons area opens the context menu built in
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
		
		
		// Find the ID of this activity's navigation drop-down title 
		// in the global list
		if (titleId == -1) {
			// Looked up only once, since titleId stays set for the life of the instance.
			titleId = ActionBarHelper.getPodcastId(this, "teldedor.khmerradio.Podcast6408");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true,
					themeHelper.getStyle(this, "list"));
			if (titleId >= 0) {
				// This is a drop-down title
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getTitle(this, titleId));
			} else {
				// Use application name
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast6408_background_image);
		}
		
		// Overlay background frosting 
		View overlay = findViewById(R.id.background_frosting);
		if (overlay != null) {
			// An ARGB value: dark grey at alpha 0x7F, about half opacity.
			overlay.setBackgroundColor(0x7F333333);
		}
		
		// Restore track from saved state
		if (savedInstanceState != null) {
			// The restored index is displayed by onStart, which calls showTrack whenever
			// currentTrack is not -1.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}
		
		// When first invoked from an external intent, we deliver the playlist
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX gives -1, which showTrack ignores when getItem returns no
				// item.
				int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast6408_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedTrackIndex);
			}
		}	
		LifecycleTracker.onCreate(this);
		
		// Set audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	
	/**
	 * A downloadable track the cache does not hold gets download, cancel, stream, pause and stop
	 * items as its state allows. Any other track gets play, pause and stop. Rewind appears when
	 * the bar is past 0, and delete when the file is cached. While the cache or playlist is
	 * missing, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem track = playlist.getItem(currentTrack);
				if (track != null && track.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
					// Download items also need canDownload, and a cache status that isDownloadable
					// accepts.
					if (canDownload && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentUri();
					
					CacheStatus status;
					boolean streamable = true;
					
					// Check whether streaming is possible
					if (cacheService != null) {
						status = cacheService.getStatus(uri);
						// Streaming is not offered while the cache reports the file as streaming,
						// downloading, downloaded, playing or paused.
						if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING 
								|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING
								|| status == CacheStatus.PAUSED) {
							streamable = false;
						}
					}
					
					if (streamable) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}
					// isCurrentTrackPlaying is true only with a bound audioService, so the calls
					// after it have a service.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					} else {
						// Without a bound player, isCurrentTrackPlaying is false, so play is
						// always offered here.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Reads the cached seekBar field, which is null after onStop until something looks
				// it up again.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 comes from DialogFactory and is refreshed by onPrepareDialog on each
		// showing.
		Dialog dialog = null;
		switch (id) {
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
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so updateMenuItems and updateGotoMenuItem can change visibility later. Each is null
		// if the menu resource lacks that id.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					// Set history filename
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					String shareText = "";
					
					String titleText = getTitle().toString();
			        if (playlist != null) {
			        	AudioItem item = playlist.getItem(currentTrack);
			        	if (item != null) {
				        	String title = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							
							// Builds text such as Title (Artist, Album, date). Missing parts are
							// skipped and an unparsable date adds nothing. With only a date, no
							// comma comes before it.
							if (hasArtist || hasAlbum || hasDate) {
								
								// Append artist, album and date
								title += " (";
								if (hasArtist) {
									title += artist;
									if (hasAlbum) {
										title += ", " + album;
									}
									if (hasDate) {
										Date dateObj = DateParser.parse(date);
										if (dateObj != null) {
											title += ", " + android.text.format.DateUtils.formatDateTime(this, dateObj.getTime(), 
												android.text.format.DateUtils.FORMAT_SHOW_DATE|android.text.format.DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date dateObj = DateParser.parse(date);
										if (dateObj != null) {
											title += ", " + android.text.format.DateUtils.formatDateTime(this, dateObj.getTime(), 
												android.text.format.DateUtils.FORMAT_SHOW_DATE|android.text.format.DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										title += android.text.format.DateUtils.formatDateTime(this, dateObj.getTime(), 
											android.text.format.DateUtils.FORMAT_SHOW_DATE|android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title += ")";
			        		}
				
							// Unique ID or URL.
							shareText = title + " ";
			        		
			        		// The share text ends with the item's uri after a space. With no
			        		// playlist it is the activity title, and with no item at the index it
			        		// stays empty.
			        		shareText += item.getUri();
			        	}
			        } else {
			        	shareText = titleText;
			        }		
	        	
					// Set up an intent for sharing this item
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	
					// Set the share intent. 
					shareActionProvider.setShareIntent(intent);
				}
			}
		} else {
			// Remove menu item
			menu.removeItem(R.id.share);
		}
		
		// Template
		ActionBarHelper.addMenuItems(inflater, menu);
		
		// Menu items from the shared template are added after the episode items.
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	protected void onDestroy() {
		// The tracker is told first, before the activity is torn down.
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
	
		if (backgroundImage != null) {
			// Dispose of the background image
			backgroundImage.setImageDrawable(null);
			// Both drawables are dropped so the view no longer holds the background image.
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			// When first invoked from an external intent, we deliver the playlist
			Playlist playlist = Podcast6408_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			
			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// If we can play the requested track index, change and play
			if (selectedTrackIndex != -1) {
				showTrack(selectedTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.stop:
	    	// Stop is sent whenever the player is anywhere in this playlist, not only on the shown
	    	// track.
	    	if (isServicePlayingPlaylist()) {
	    		startService(new Intent("teldedor.khmerradio.audio.action.STOP", null,
	    				getApplicationContext(), AudioService.class));
	    	}
	        return true;
	    case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				// Set up an intent to run the service
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
	
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
				intent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
	
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				// Set up an intent to run the service
				Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
	
				intent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
	
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem selectedTrack = playlist.getCurrentItem();

					if (selectedTrack != null) {
						cacheService.setProgress(selectedTrack.getUri(), 0);
					}
				}				
				// Set the seekBar immediately
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Shows the playlist's current index. -1 means nothing is current, and a toast is
				// shown instead.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			// Template
			if (ActionBarHelper.handleMenuItem(this, item)) {
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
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
			case 0:
				DialogFactory.prepare(dialog);
				break;
		}
	}

	/**
	 * Sets visibility directly on every prepare, unlike updateMenuItems, which changes it only
	 * when it differs. Download, cancel and delete need canDownload plus a bound cache and a
	 * playlist; otherwise all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update menu items based on playlist and audio service state
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean containsTrack = (playlist.contains(audioService
						.getCurrentItem()));
				int currentTrack = playlist.getCurrentIndex();
				// For example, with the player at index 3 and track 1 shown, goto is visible. With
				// track 3 shown, it is hidden.
				gotoTrackItem.setVisible(containsTrack && currentTrack != -1
						&& currentTrack != this.currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (canDownload && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			
			AudioItem track = playlist.getItem(currentTrack);
			boolean uncachedTrack = track != null && track.isDownloadable() && !cacheService.isCached(uri);	
			
			if (downloadItem != null) {
				downloadItem.setVisible(uncachedTrack && isDownloadable(uri)); 
			}
			
			if (cancelDownloadItem != null) {
				// Cancel here also shows for a QUEUED download, not only a running one.
				cancelDownloadItem.setVisible(uncachedTrack && isQueuedOrDownloading(uri));
			}
	
			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isDownloadable() && cacheService.isCached(getCurrentUri()));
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
		// onCreate reads the index back under the same "Track" key.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		// The track is shown before the services are bound, so its text appears at once. Status,
		// saved position and menus that need the cache are filled in again when CacheConnection
		// connects and calls showTrack.
		super.onStart();
		LifecycleTracker.onStart(this);
		
		// When playlist is currently null, try getting the current playlist which may have been set by the playlist activity
		if (playlist == null) {
			playlist = Podcast6408_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrack != -1) {
				// A shown or restored index takes priority over the TRACK_INDEX of the launching
				// intent.
				showTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrackIndex != -1) {
						showTrack(selectedTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a preference changed elsewhere takes effect when the activity
		// returns.
		streamMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to Service
		if (!serviceBound && !this.serviceBinding) {
			// serviceBinding is set before bindService, so a second onStart before the connection
			// arrives does not bind again.
			this.serviceBinding = true;
			Intent intent = new Intent("teldedor.khmerradio.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to Service
		if (!cacheServiceBound && !cacheServiceBinding) {
			this.cacheServiceBinding = true;
			Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Listen for broadcasts from the audio service
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.khmerradio.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, matching the action list above it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast6408_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			// Listen for broadcasts from the file downloader
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast6408_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			// Listen for broadcasts from the cache service
			IntentFilter filter = new IntentFilter(
					"teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast6408_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// Does nothing until a player is bound, since it needs audioService.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Podcast Episode");
	}

	
	
	@Override
	protected void onStop() {
		super.onStop();

		
		if (cacheService != null) {
			// Saved under the same file name the cache receiver checks for on LOADED. A SAVE_CACHE
			// intent is used when the cache is not bound.
			cacheService.saveCache("Podcast6408_cache.dat");
		} else {
			Intent intent = new Intent("teldedor.khmerradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("teldedor.khmerradio.extra.FILENAME", "Podcast6408_cache.dat");
			startService(intent);
		}		
		
		// Unbinds even a connection that is still pending, and clears the flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next start looks the views up afresh.
		statusText = null;
		seekBar = null;
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	/**
	 * Play button: plays the track on screen in the play mode chosen in PodcastPreferences.
	 */
	static final class PlayClickListener implements View.OnClickListener {
		/** Activity showing the track */
		final Podcast6408_Episode episode;

		/** Create listener for an activity */
		PlayClickListener(Podcast6408_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Starts playback */
		@Override
		public void onClick(View v) {
			// Uses the current streamMode, read in onStart from PodcastPreferences.
			episode.startPlayback(episode.streamMode);
		}
	}

	/**
	 * Pause button: pauses the track on screen when the player is on it.
	 */
	static final class PauseClickListener implements View.OnClickListener {
		/** Activity showing the track */
		final Podcast6408_Episode episode;

		/** Create listener for an activity */
		PauseClickListener(Podcast6408_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Pauses playback */
		@Override
		public void onClick(View v) {
			// pausePlayback itself checks that the player is on the shown track.
			episode.pausePlayback();
		}
	}

	/**
	 * Connection to AudioCacheService. On connect the track on screen is shown again so its
	 * status, saved position and menu items come from the cache.
	 */
	static final class CacheConnection implements ServiceConnection {
		/** Activity showing the track */
		final Podcast6408_Episode episode;

		/** Create connection for an activity */
		CacheConnection(Podcast6408_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Keeps the bound cache service */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose getService returns an AudioCacheService;
			// otherwise these casts throw ClassCastException.
			episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			episode.cacheServiceBound = true;
			// Showing the track again now fills in the status, saved position and menu items that
			// needed the cache.
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.showTrack(episode.currentTrack);
			}
		}

		/** Drops the cache service */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Helpers treat a null cacheService as unbound and skip cache work.
			episode.cacheService = null;
			episode.cacheServiceBound = false;
		}
	}

	/**
	 * Posted while playing: updateSeekBar sets the bar and posts this again a second later.
	 */
	static final class PositionUpdater implements Runnable {
		/** Activity showing the track */
		final Podcast6408_Episode episode;

		/** Create runnable for an activity */
		PositionUpdater(Podcast6408_Episode episodeActivity) {
			this.episode = episodeActivity;
		}

		/** Updates the seek bar */
		@Override
		public void run() {
			// Each run may post the next one through updateSeekBar while the player is playing.
			episode.updateSeekBar();
		}
	}
}
