/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel and delete it. In onStart the screen binds AudioService for playback and
 * AudioCacheService for cached files, saved positions and per-URI status, and onStop saves the
 * cache file and unbinds both, so either service can be null at any time and most paths check for
 * it. Three receivers registered in onStart feed service broadcasts back into showTrack,
 * setStatusText, updateSeekBar and updateCacheItems. playlist and trackIndex pick the episode
 * shown, and getCurrentUri turns them into the URI that receivers and the cache use as a key.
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

public class Podcast6422_Episode extends SherlockActivity {
	
	/**
	 * Shared by all instances; onCreate asks it for the list style of the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Read by the context menu and the options menu; while false, no download items are offered.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * -1 means the index has not been looked up yet; onCreate resolves it only in that case. A
	 * negative result makes the action bar fall back to the app name.
	 */
	int podcastId = -1;
	
	/**
	 * Playlist index of the episode shown, or -1 before any track is shown. It is saved under
	 * Track in onSaveInstanceState and read back in onCreate.
	 */
	int trackIndex = -1;

	Playlist playlist;
    /**
     * STREAM only until onStart loads the stored preference.
     */
    PlayMode playMode = PlayMode.STREAM;
    private boolean shareEnabled = false;
    
    /**
     * Found in onCreateOptionsMenu and null until the menu exists, so updateGotoItem and
     * updateCacheItems check them before use.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;
    private TextView statusView;
    
    private View buttonsView;
    
    /**
     * Looked up by setCurrentTime; TimerTick and stopTicker read it directly, so they do nothing
     * until that first lookup.
     */
    TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached by getSeekBar and updateSeekBar and cleared in onStop, so it is looked up again after
     * a restart.
     */
    SeekBar seekBar;
    
    /**
     * Shared with the receivers, which look it up on first use and hide it when a download ends.
     */
    ProgressBar downloadProgress;
    
	/**
	 * Created with the activity on the main thread; the delete receiver posts its delayed reset
	 * here.
	 */
	final Handler handler = new Handler();
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
    /**
     * Set by AudioServiceConnection. audioServiceBinding is true while a bind is pending, so
     * onStart does not bind a second time.
     */
    AudioService audioService;
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    
	/**
	 * Set by AudioCacheConnection and cleared in onStop or on disconnect; its binding flag plays
	 * the same role as the one for AudioService.
	 */
	AudioCacheService cacheService;
    boolean audioCacheBound;
    boolean audioCacheReady;
    
    private boolean audioCacheBinding;
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

    /**
     * Blinks the current-time label while playback is paused; startTicker and stopTicker drive it.
     */
    private ProgressTicker progressTicker = new ProgressTicker(new TimerTick(this));
    
    private class PlayClickListener implements View.OnClickListener {
    	@Override public void onClick(View v) {
    		// While the service plays: if it plays a file, or this episode can't be downloaded
    		// now, the click pauses only when this very track is playing; otherwise this episode
    		// starts as a stream. With nothing playing, the preferred play mode is used.
    		if (audioServiceBound && audioService != null && audioService.isPlaying()) {
    			if (audioService.isPlayingFile()
    					|| !canDownload(getCurrentUri())) {
	    			if (isCurrentTrackPlaying()) {
	    				pausePlayback();
	    			}
    			} else {
    				startPlayback(PlayMode.STREAM);
    			}
    		} else {
    			startPlayback(playMode);
    		}
    		
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast6422");
    	}
    }
    
    private class PauseClickListener implements View.OnClickListener {
    	@Override public void onClick(View v) {
   			// Pauses only this screen's track, never another one that the service happens to play.
   			if (isCurrentTrackPlaying()) {
   				pausePlayback();
   			}
    	}
    }
    
    private Podcast6422_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    
    private Podcast6422_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast6422_Episode$AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Finds the view on first use and returns null when the layout has none, which callers check.
     */
    final SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /**
     * Posted by updateSeekBar, it moves the bar to the service's position and reposts itself every
     * 1000 ms while the service plays, stopping on its own once playback stops. A position of 0 or
     * less leaves the bar as it is.
     */
    final class ProgressRunnable implements Runnable {
		@Override
		public void run() {
			if (audioService != null) {
				int position = audioService.getPosition();
				if (position > 0) {
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
    }
    
    /**
     * Returns the cache's status for the file unless it is NONE or the cache is unbound, in which
     * case the fallback. Example: STREAMING stays STREAMING, while NONE with fallback PLAYING
     * gives PLAYING.
     */
    final CacheStatus getStatusOf(String file, CacheStatus fallback) {
    	CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(file);
		}
		
		if (status == CacheStatus.NONE) {
			status = fallback;
		}
		
		return status;
    }
    
    Runnable progressRunnable = new ProgressRunnable();
    
    /**
     * Fills the title, list position, date, description and artist views from the playlist item at
     * index, then syncs status, saved position, duration, menu items and buttons with the
     * services. Without a playlist or an item at index nothing changes, so trackIndex only ever
     * takes an index that had an item.
     */
    void showTrack(int index) {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			trackIndex = index;
    			
    			String title = item.getTitle();
    			String artist = "";
    			String description = item.getDescription();
    			
    			String dateString = "";
    			
    			String date = item.getDate();
    			// A date DateParser can read becomes a span relative to now, counted to the minute
    			// with abbreviated words; an unreadable one is shown as it came.
    			if (date != null && date.length() > 0) {
    				Date dateObj = DateParser.parse(date);
    				Date currentDateObj = new Date();
    				if (dateObj != null) {
    			    	dateString = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), currentDateObj.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
    					dateString = item.getDate();
    				}
    			}

    			TextView titleView = (TextView) findViewById(R.id.title_text);
    			if (titleView != null) {
    				titleView.setText(title);
    			}
    			TextView trackView = (TextView) findViewById(R.id.track_text);
    			if (trackIndex != -1 && playlist != null) {
					// Example: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
    				if (trackView != null) {
    					trackView.setText(trackString);
    					trackView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackView != null) {
    					trackView.setVisibility(View.GONE);
    				}
    			}
    			TextView dateView = (TextView) findViewById(R.id.date_text);
    			if (dateString != null && dateString.length() > 0) {
    				if (dateView != null) {
    					dateView.setText(dateString);
    					dateView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (dateView != null) {
    					dateView.setVisibility(View.GONE);
    				}
    			}
    			// A null description shows the no_description text instead of leaving the previous
    			// episode's text.
    			TextView descriptionView = (TextView) findViewById(R.id.description_text);
    			if (descriptionView != null) {
    				if (description != null) {
    					descriptionView.setText(description);
    				} else {
    					descriptionView.setText(getString(R.string.no_description));
    				}
    			}
    			
    			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    			View artistLine = findViewById(R.id.artist_line);
    			TextView artistView = (TextView) findViewById(R.id.artist_text);
    			if (artist.length() > 0) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistView != null) {
        				artistView.setText(artist);
        				artistView.setVisibility(View.VISIBLE);
        			}
    			} else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistView != null) {
        				artistView.setVisibility(View.GONE);
        			}
    			}
    			
    			// Status and saved position come from the cache; both do nothing while the cache
    			// service is unbound, and AudioCacheConnection repeats them after binding.
    			updateStatus(item.getUri());
    			
    			updateSeekFromCache(item.getUri());
    			
    			// The bar's max is the item's duration times 1000, e.g. 1800 gives 1800000; a
    			// duration of 0 or less keeps the previous max and total.
    			if (item.getDuration() > 0) {
    				setTotalTime(TimeFormat.formatSeconds(item.getDuration()));
    				if (getSeekBar() != null) {
    					seekBar.setMax(item.getDuration() * 1000);
    				}
    			}
    			
    			updateGotoItem();
    			
    			updateCacheItems();
    			
    			// Mirrors the state branches of AudioServiceReceiver, reading the service's
    			// current state directly, so a newly shown track matches what the service is
    			// doing.
    			if (audioService != null) {
    				setPlayButtons(audioService.isPlaying());

    				PlayerState state = audioService.getState();
   	
    				if (state == PlayerState.Playing) {
						updateSeekBar();
    					stopTicker();
    					setStatusText(getStatusOf(getCurrentUri(), CacheStatus.PLAYING));
    				} else if (state == PlayerState.Paused) {
    					startTicker();
    					setStatusText(CacheStatus.PAUSED);
    				} else if (state == PlayerState.Stopped) {
						resetProgress();
    					stopTicker();
    					setStatusText(getStatusOf(getCurrentUri(), CacheStatus.STOPPED));
    				} else if (state == PlayerState.Preparing) {
    					stopTicker();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isCached(currentItem.getUri()))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
    				}
    			}
    			
    			Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, this.podcastId) + ")", "Show Track", title);
    		}
    	}
    }
    
    /**
     * startService keeps the service running after this screen unbinds; the bind happens only when
     * not yet bound, and an already bound service just gets the seek bar refreshed.
     */
    void startAudioService(Intent intent) {
    	startService(intent);
    	
    	if (!audioServiceBound) {
	        audioServiceBinding = true;
	        
    		// The connection callback, not this call, sets audioServiceBound once the service is
    		// connected.
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	} else {
        	updateSeekBar();
    	}
    }

    /**
     * Skips ids already in the menu, so repeated calls leave a single entry.
     */
    private static void addMenuItem(ContextMenu target, int menuItemId, int titleId) {
    	if (target.findItem(menuItemId) == null) {
        	target.add(Menu.NONE, menuItemId, Menu.NONE, titleId);
    	}
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Receivers check
     * for a non-empty URI before comparing against it.
     */
    final String getCurrentUri() {
    	return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).getUri() : "";
    }
    
    /**
     * Each run flips the current-time label between visible and invisible. It is posted by
     * ProgressTicker and reposts itself until ProgressTicker.stop removes it.
     */
    private class TimerTick implements Runnable {
    	private Podcast6422_Episode activity;
    	
    	TimerTick(Podcast6422_Episode activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void run() {
			TextView textView = activity.currentTimeView;
			if (textView != null) {
				if (textView.getVisibility() == View.INVISIBLE) {
					textView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.INVISIBLE);
				}
			}
			activity.progressTicker.handler.postDelayed(this, 750);
		}
    }
    
    /**
     * STOPPED and READY clear the text; every other status shows its label.
     */
    void setStatusText(CacheStatus status) {
    	if (statusView == null) {
    		statusView = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
    			statusView.setText("");
    		} else {
    			statusView.setText(status.getLabel(this));
    		}
    	}
    }
    
    /**
     * Special or unavailable items play straight away. A downloadable item plays from the cache
     * when cached, streams when the mode is STREAM, and otherwise starts a download. Blocked
     * items, and ordinary items that aren't downloadable, do nothing. The seek bar's position goes
     * out as SEEK_TO and is stored with setProgress, so playback resumes there.
     */
    void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// When bound, the service is handed this playlist, the player type and auto-advance
			// before any PLAY request is sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
	            audioService.setPlayerType(2);
	            audioService.setAutoAdvance(true);				
			}
			
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		// Local files and live streams skip the cache entirely and play right away.
        		if (item.isLocalFile() || item.isLiveStream()) {
	        		Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        		playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
	        		playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
	        		int seekPos = getSeekPosition();
	        		playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekPos);
	        		
	        		if (cacheService != null) {
	        			cacheService.setProgress(item.getUri(), seekPos);
	        		}
	        		
	        		setStatusText(CacheStatus.PLAYING);
	        		
	        		startAudioService(playIntent);
        		} else if (!item.isUnavailable()) {
        			if (item.isDownloadable()) {
		        		if (cacheService != null) {
		        			if (cacheService.isCached(item.getUri())) {
		        				Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        				playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
		        				playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
		        				int seekPos = getSeekPosition();
		        				playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekPos);
		        				
				        		cacheService.setProgress(item.getUri(), seekPos);

		        				// When the service already holds this episode and streams it, the
		        				// label says STREAMING even though a cached copy exists.
		        				if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().getUri())) {
			        				if (audioService.isStreaming()) {
			        					setStatusText(CacheStatus.STREAMING);
			        				} else {
					        			setStatusText(CacheStatus.PLAYING);
			        				}
		        				} else {
				        			setStatusText(CacheStatus.PLAYING);
		        				}
				        		
				        		startAudioService(playIntent);		        				
		        			} else {
		        				// Not cached: STREAM mode plays from the network, otherwise the
		        				// episode is downloaded if canDownload allows; one already queued
		        				// or running does nothing here.
		        				if (playMode == PlayMode.STREAM) {
			        				Intent playIntent = new Intent("teldedor.khmerradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        				playIntent.putExtra("teldedor.khmerradio.extra.TRACK_INDEX", trackIndex);
			        				playIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
			        				int seekPos = getSeekPosition();
			        				playIntent.putExtra("teldedor.khmerradio.extra.SEEK_TO", seekPos);
			        				
					        		cacheService.setProgress(item.getUri(), seekPos);
			        				
			        				// Mirror of the cached case: a service already playing this
			        				// episode from a file keeps the PLAYING label.
			        				if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().getUri())) {
				        				if (audioService.isPlayingFile()) {
				        					setStatusText(CacheStatus.PLAYING);
				        				} else {
						        			setStatusText(CacheStatus.STREAMING);
				        				}
			        				} else {
					        			setStatusText(CacheStatus.STREAMING);
			        				}
			        				
					        		startAudioService(playIntent);
		        				} else if (canDownload(item.getUri())) {
			        	    		String uri = item.getUri();
			        	    		if (uri != null && uri.length() > 0) {
					        			// A download needs external storage; when it is missing,
					        			// or the download won't start, a toast tells the user.
					        			if (StorageChecker.isAvailable()) {
						    	    		cacheService.setProgress(item.getUri(), getSeekPosition());
						    	    		// The same call backs the download-and-play menu item,
						    	    		// whose intent form sets AUTOPLAY true, so the
						    	    		// finished download is played by
						    	    		// AudioCacheServiceReceiver.
						    	    		if (!cacheService.download(uri, false, true)) {
						    	    			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    	    		}
					        			} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					        			}
			        	    		}
		        	    		}
		        			}
		        		} else {
		        			// Every downloadable item needs the cache service to choose between
		        			// cache, stream and download.
		        			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		        		}
        			}
        		}
        	}
		}
    }
    
    /**
     * Shows exactly one of play and pause, and points the buttons container's click at pause while
     * playing and at play otherwise.
     */
    void setPlayButtons(boolean isPlaying) {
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
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }
    
	/**
	 * Schedules its runnable 750 ms after start, which then reposts itself. isSet makes start and
	 * stop idempotent, so the runnable is never queued twice and stop removes only what was posted.
	 */
	final class ProgressTicker {
		Handler handler;
		Runnable runnable;
		boolean isSet;
		
		ProgressTicker(Runnable runnable) {
			this.handler = new Handler();
			this.runnable = runnable;
			this.isSet = false;
		}
		
		void start() {
			if (!isSet) {
				handler.postDelayed(runnable, 750);
				isSet = true;
			}
		}
		
		void stop() {
			if (isSet) {
				handler.removeCallbacks(runnable);
				isSet = false;
			}
		}
	}
	
	/**
	 * False while the cache is unbound or the URI is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String uri) {
		boolean able = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status != CacheStatus.QUEUED &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING) {
				able = true;
			}
		}
		
		return able;
	}
	
	/**
	 * True when the service's current item belongs to this playlist, whichever track that is.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem());
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			queuedOrDownloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		
		return queuedOrDownloading;
	}

	/**
	 * Narrows isPlaylistPlaying to the track shown on this screen.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem()) && audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * Null or empty never matches, even when getCurrentUri is empty as well.
	 */
	final boolean isCurrentEpisode(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	final void pausePlayback() {
		if (audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem()) && audioService.getTrackIndex() == trackIndex) {
			if (cacheService != null) {
				// The cache status is set to PAUSED here, while the service itself is paused
				// through a PAUSE intent.
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			startService(new Intent("teldedor.khmerradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		
		// finish ends the screen right after the tracker is told, without calling the superclass.
		finish();
	}
	
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = true;
        // Ids 11 to 19 match the items onCreateContextMenu adds; any other id goes to the
        // superclass. Download and delete fall back to an AudioCacheService intent while the cache
        // is unbound, but cancel then does nothing.
        switch (item.getItemId()) {
            case 14:
        		startPlayback(PlayMode.STREAM);
        		
        		Analytics.trackEvent("Podcast Episode", "Play", "Podcast6422");
            	break;
            case 15:
        		startPlayback(playMode);
        		
        		Analytics.trackEvent("Podcast Episode", "Play", "Podcast6422");
            	break;
            case 16:
           		if (isCurrentTrackPlaying()) {
           			pausePlayback();
           		}
            	break;
            case 17:
           		if (isPlaylistPlaying()) {
        			startService(new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            	}
            	break;
            case 18:
           		// Rewind seeks the service to 0 and stores 0 for the playlist's current item; the
           		// bar resets only when that item is the track shown.
           		if (isPlaylistPlaying()) {
    				audioService.seekTo(0);
    				
    				if (cacheService != null && playlist != null) {
    					AudioItem currItem = playlist.getCurrentItem();
    					if (currItem != null) {
            				cacheService.setProgress(currItem.getUri(), 0);
    					}
    				}
    				
    				if (getSeekBar() != null && isCurrentTrackPlaying()) {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
            	}
            	break;
            case 12:
    	    	if (cacheService != null) {
    	    		// The third argument false matches the AUTOPLAY false of the intent path, so
    	    		// the file is only stored.
    	    		cacheService.download(getCurrentUri(), false, false);
    	    	} else {
    	    		Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	    		downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
    	    		downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
    	    		startService(downloadIntent);
    	    	}
            	break;
            case 13:
    	    	if (cacheService != null) {
    	    		cacheService.cancelDownload(getCurrentUri());
    	    	}
            	break;
            case 11:
      	    	if (cacheService != null) {
    	    		cacheService.download(getCurrentUri(), false, true);
    	    	} else {
    	    		Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	    		downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
    	    		downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", true);
    	    		startService(downloadIntent);
    	    	}
    	    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast6422");
            	break;
            case 19:
    	    	if (cacheService != null) {
    	    		cacheService.deleteItem(getCurrentUri());
    	    	} else {
    	    		Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    	    		deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
    	    		startService(deleteIntent);
    	    	}
            	break;
            default:
                handled = super.onContextItemSelected(item);
        }
        
      	return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_episode_podcast6422);
        
        Analytics.init(this);
        
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
        	try {
        		// An unparsable color throws IllegalArgumentException, which is ignored so the
        		// layout's color stays.
        		statusText.setTextColor(ColorParser.parse("#bebebe"));
        	} catch (IllegalArgumentException ex) {}
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	// Play, pause and the buttons container all open the same context menu on a long
        	// press.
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
        
        if (podcastId == -1) {
        	podcastId = ActionBarHelper.getPodcastId(this, "teldedor.khmerradio.Podcast6422");
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));
        	if (podcastId >= 0) {
        		ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
        	} else {
            	ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
        	}
        }
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast6422_background_image);
        }
        
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
        	background.setBackgroundColor(0x7f333333);
        }
        
        if (savedInstanceState != null) {
        	// The restored index is kept in trackIndex, and onStart shows that track once the
        	// playlist is loaded.
        	trackIndex = savedInstanceState.getInt("Track");

        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
        
        // With a playlist but no restored index, the intent's TRACK_INDEX picks the track after
        // the playlist is fetched from the manager.
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
        		int track = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast6422_PlaylistManager.getCurrentPlaylist();
        		showTrack(track);
        	}
        }

        LifecycleTracker.onCreate(this);
        
        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu != null) {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		
    		// Nothing is added unless both the cache service and the playlist are present. An
    		// uncached downloadable episode can offer download-and-play (11), download (12),
    		// cancel (13) and stream (14); any other episode offers play (15). Pause (16) and stop
    		// (17) need this track to be the one playing, rewind (18) a bar past 0, and delete
    		// (19) a cached file.
    		if (cacheService != null && playlist != null) {
    			AudioItem item = playlist.getItem(trackIndex);
    			if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
	    			if (downloadEnabled && canDownload(getCurrentUri())) {
	    				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			        	addMenuItem(menu, 12, R.string.audio_context_menu_download);
	    			}
	    			if (isQueuedOrDownloading(getCurrentUri())) {
	    				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    			}
		    		
	    			String uri = getCurrentUri();
	    	        CacheStatus status;
	    			boolean canStream = false;
	    			if (cacheService != null) {
	    				status = cacheService.getStatus(uri);
	    	        	// Stream is offered only outside these states, e.g. not for a PAUSED or
	    	        	// DOWNLOADING episode.
	    	        	canStream = status != CacheStatus.STREAMING &&
	    	        			status != CacheStatus.DOWNLOADING &&
	    	        			status != CacheStatus.DOWNLOADED && 
	    	        			status != CacheStatus.PLAYING &&
	    	        			status != CacheStatus.PAUSED;
	    			}
	    			if (canStream) {
		        		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		        	}
		    		if (isCurrentTrackPlaying() && audioService.isPlaying())
		    		{
		    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		    		}
		    		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		    		{
		    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		    		}
    			} else {
		    		// With the service bound, play is offered unless this track is already
		    		// playing, and pause and stop follow the same rules as the branch above.
		    		if (audioService != null)
		    		{
		    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		    	        	addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    			if (isCurrentTrackPlaying() && audioService.isPlaying())
		    	        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		    			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			    		{
			    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			    		}
		    		} else {
		    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		    	        	addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    		}
    			}
    			
				// Reads the field rather than getSeekBar, so rewind is left out until the bar has
				// been looked up.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				if (cacheService.isCached(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
    		}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	// Dialog 0 is built by DialogFactory and refreshed by it in onPrepareDialog before each
    	// showing.
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	// Kept so updateGotoItem and updateCacheItems can toggle visibility without a menu
    	// reference; the menu is inflated before these lookups.
    	goToTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
    	if (shareEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	            ShareActionProvider share = (ShareActionProvider) shareItem.getActionProvider();
	            if (share != null) {
	            	share.setShareHistoryFileName("share_history.xml");
	            	
	            	String shareText = "";
	            	
	            	String title = getTitle().toString();
	            	
	            	if (playlist != null) {
	            		AudioItem currentItem = playlist.getItem(trackIndex);
	            		if (currentItem != null) {
	            			String track = currentItem.getTitle();
	            			
	            			String artist = currentItem.getArtist();
	            			String album = currentItem.getAlbum();
	            			String date = currentItem.getDate();
	            			
	            			boolean haveArtist = artist != null && artist.length() > 0;
	            			boolean haveAlbum = album != null && album.length() > 0;
	            			boolean haveDate = date != null && date.length() > 0;
	            							            			
	            			if (haveArtist || haveAlbum || haveDate) {
		            			track = track + " (";
		            			
		            			if (artist != null && haveArtist) {
			            			track = track + artist;
			            			
			            			if (album != null && haveAlbum) {
							            track = track + ", " + album;
			            			}
			            			
			            			if (date != null && haveDate) {
			    						Date dateObj = DateParser.parse(date);
			    						if (dateObj != null) {
			    			            	track = track + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			    						}
			        		        }
		            			} else if (album != null && haveAlbum) {
				            		track = track + album;
			            			
			            			if (date != null && haveDate) {
			    						Date dateObj = DateParser.parse(date);
			    						if (dateObj != null) {
			    			            	track = track + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			    						}
			        		        }
		            			}
		            			
		            			if (date != null && haveDate) {
		    						Date dateObj = DateParser.parse(date);
		    						if (dateObj != null) {
				            			track = track + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    						}
		            			}
		            			
		            			track = track + ")";
	            			}
	            			
	            			track = track + " ";
	            			track = track + currentItem.getUri();
	            			
	            			shareText = track;
	            		}
	            	} else {
	            		shareText = title;
	            	}
	
	            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            	shareIntent.setType("text/plain");
	            	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	            	share.setShareIntent(shareIntent);
	            }
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
    	// ActionBarHelper adds its shared items after this screen's own.
    	ActionBarHelper.addMenuItems(inflater, menu);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);
    	
    	super.onDestroy();
    	
    	// Drops the image's drawables so the view no longer holds the background picture after the
    	// screen ends.
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }
    
    /**
     * Reuses this screen for a new intent: the playlist is replaced only when the manager returns
     * one, and a missing TRACK_INDEX leaves the shown track as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		
    		Playlist current = Podcast6422_PlaylistManager.getCurrentPlaylist();
    		if (current != null) {
    			playlist = current;
    		}
    		
    		int track = intent.getIntExtra("TRACK_INDEX", -1);
    		if (track != -1) {
    			showTrack(track);
    		}
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	
        // Mirrors the context-menu actions under resource ids; unknown items go to ActionBarHelper
        // first and to the superclass only when it declines.
        switch (item.getItemId()) {
	        case R.id.preferences:
	        	startActivity(new Intent(this, PodcastPreferences.class));
	        	break;
	        case R.id.stop:
	    		if (isPlaylistPlaying()) {
					startService(new Intent("teldedor.khmerradio.audio.action.STOP", null, getApplicationContext(), AudioService.class));
	        	}
	        	break;
	        case R.id.rewind:
	    		if (isPlaylistPlaying()) {
	    			audioService.seekTo(0);
	    			
					if (cacheService != null && playlist != null) {
						AudioItem currItem = playlist.getCurrentItem();
						if (currItem != null) {
		    				cacheService.setProgress(currItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	        	}
	        	break;
	        case R.id.download:
    	    	if (cacheService != null) {
    	    		cacheService.download(getCurrentUri(), false, false);
    	    	} else {
    	    		Intent downloadIntent = new Intent("teldedor.khmerradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	    		downloadIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
    	    		downloadIntent.putExtra("teldedor.khmerradio.extra.AUTOPLAY", false);
    	    		startService(downloadIntent);
    	    	}
	        	break;
	        case R.id.cancel_download:
    	    	if (cacheService != null) {
    	    		cacheService.cancelDownload(getCurrentUri());
    	    	}
	        	break;
	        case R.id.goto_current_track:
	        	if (playlist != null) {
		        	int index = playlist.getCurrentIndex();
		        	// -1 means the playlist has no current track, which the toast reports.
		        	if (index != -1) {
		        		showTrack(index);
		        	} else {
		        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        	}
	        	} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	break;
	        case R.id.delete:
    	    	if (cacheService != null) {
    	    		cacheService.deleteItem(getCurrentUri());
    	    	} else {
    	    		Intent deleteIntent = new Intent("teldedor.khmerradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    	    		deleteIntent.putExtra("teldedor.khmerradio.extra.FROM_URI", getCurrentUri());
    	    		startService(deleteIntent);
    	    	}
	        	break;
	        default:
	        	if (!ActionBarHelper.handleMenuItem(this, item)) {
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
    	
    	switch (id) {
    	case 0:
    		DialogFactory.prepare(dialog);
    		break;
    	default:
        	// Nothing to do here
    		break;
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Go-to-track shows only while the service plays an item of this playlist at another
    	// index. Example: playing index 3 while index 5 is shown makes it visible. The local
    	// trackIndex is the playlist's, and this.trackIndex is the one shown.
    	if (goToTrackItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean contains = playlist.contains(audioService.getCurrentItem());
    			int trackIndex = playlist.getCurrentIndex();
    			goToTrackItem.setVisible(contains && trackIndex != -1 && trackIndex != this.trackIndex);
    		} else {
    			goToTrackItem.setVisible(false);
    		}
    	}
    	
    	if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Cacheable means downloadable and not yet cached. Download also needs canDownload,
			// cancel needs QUEUED or DOWNLOADING, and delete needs a cached, downloadable item.
			boolean isCacheable = item != null && item.isDownloadable() && !cacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isCacheable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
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
    	
		// Remember the track index
        outState.putInt("Track", trackIndex);
    }

    /**
     * 0 when the layout has no bar, so SEEK_TO and the stored position are then 0.
     */
    private int getSeekPosition() {
    	return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    final void updateStatus(String file) {
    	// No cache service leaves the current status text untouched.
    	if (cacheService != null) {
    		CacheStatus status = cacheService.getStatus(file);
    		setStatusText(status);
    	}
    }
    
    /**
     * The cache keeps each URI's last position via setProgress; only a positive value moves the bar.
     */
    final void updateSeekFromCache(String file) {
    	if (cacheService != null) {
    		int savedPosition = cacheService.getProgress(file);
    		if (savedPosition > 0) {
    			if (getSeekBar() != null) {
    				// Raised first, so a position past the current max (one left by a shorter
    				// episode) is not clamped; showTrack then sets the episode's own max.
    				if (savedPosition > seekBar.getMax()) {
    					seekBar.setMax(savedPosition);
    				}
    				seekBar.setProgress(savedPosition);
    				setCurrentTime(TimeFormat.formatTime(savedPosition));
    			}
    		}
    	}
    }
    
    final void updateGotoItem() {
    	
    	// Invalidates the menu only when visibility changes, so repeated state broadcasts don't
    	// rebuild it.
    	if (goToTrackItem != null) {
    		boolean visible = goToTrackItem.isVisible();
    		boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && playlist != null && playlist.getCurrentIndex() != trackIndex;			
    		
    		if (visible != shouldBeVisible) {
    			goToTrackItem.setVisible(shouldBeVisible);
    			invalidateOptionsMenu();
    		}
    	}
    }
    
	private void setTotalTime(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}
    
    /**
     * Recomputes the download, cancel and delete items from the cache state and invalidates the
     * menu only if one of them changed; here cancel shows only for a DOWNLOADING item.
     */
    final void updateCacheItems() {
    	boolean visibilityChanged = false;
    	
    	if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = item != null && item.isDownloadable() && !cacheService.isCached(uri);
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = isCacheable && canDownload(uri);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isCacheable && (cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
    	} else {
    		// Without the cache or the playlist, all three items are hidden.
    		if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			visibilityChanged = true;
    		}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			visibilityChanged = true;
    		}
    		if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			visibilityChanged = true;
    		}
    	}
    	
    	if (visibilityChanged) {
    		// One invalidateOptionsMenu covers all changed items.
    		invalidateOptionsMenu();
    	}
    }
    
    final void setCurrentTime(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
    }
    
    /**
     * The label resets to 0:00 even when no seek bar is found.
     */
    final void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
    }
    
    /**
     * Always looks the bar up afresh instead of trusting the cached field.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	
    	if (seekBar != null && audioService != null) {
    		boolean isPlaylistPlaying = playlist != null && playlist.contains(audioService.getCurrentItem());
    		boolean isCurrentTrack = isPlaylistPlaying && audioService.getTrackIndex() == trackIndex;
			// Only a prepared service on this very track drives the bar: its duration becomes the
			// max, its position the progress, and while playing ProgressRunnable takes over every
			// second.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				
				// A position of 0 or less shows 0:00, and a duration of 0 or less a total of 0:00.
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Otherwise the cache's saved position for the shown item is displayed; without
				// cache or item the bar goes to 0 but the label is left as it is.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int savedPosition = cacheService.getProgress(item.getUri());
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
			
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			// Pause shows only when the service plays this very track.
			setPlayButtons(audioService != null && audioService.isPlaying() && isCurrentTrack);
    	}
    }
    
    final void startTicker() {
    	if (progressTicker != null) {
    		progressTicker.start();
    	}
    }
    
    final void stopTicker() {
    	// Also needs currentTimeView, and leaves the label visible so a stop in mid-blink never
    	// hides the time.
    	if (progressTicker != null && currentTimeView != null) {
    		progressTicker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Turns bar moves into seeks and resume points. fromTouch is true between the start and end of
     * a drag, so only a user's drag seeks the service. While this track plays, other changes just
     * update the label; in every other case the new value is stored in the cache as the resume
     * point.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    	
    	private boolean fromTouch;
    	private Podcast6422_Episode activity;
    	
    	SeekBarListener(Podcast6422_Episode activity) {
    		this.activity = activity;
    	}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (activity.isCurrentTrackPlaying()) {
				if (activity.audioService != null && activity.audioService.isPlaying()) {
					activity.setCurrentTime(TimeFormat.formatTime(progress));
					
					// Only a drag, true in both fromTouch and fromUser, seeks the service; the
					// sought position is stored as the resume point.
					if (activity.audioService != null && fromTouch && fromUser) {
						activity.audioService.seekTo(progress);
						
						if (activity.cacheService != null) {
							activity.cacheService.setProgress(activity.getCurrentUri(), progress);
						}
					}
				} else if (activity.cacheService != null) {
					// A paused current track only stores the value, so the next play sends it
					// through SEEK_TO.
					activity.cacheService.setProgress(activity.getCurrentUri(), progress);
				}
			} else {
				activity.setCurrentTime(TimeFormat.formatTime(progress));
				
				if (activity.cacheService != null) {
					activity.cacheService.setProgress(activity.getCurrentUri(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			fromTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Release sets PLAYING or PAUSED for this track depending on the service, and STOPPED
			// when another track or nothing plays.
			if (isCurrentTrackPlaying()) {
				if (audioService != null && audioService.isPlaying()) {
					if (activity.cacheService != null) {
						activity.cacheService.setStatus(activity.getCurrentUri(), CacheStatus.PLAYING);
					}
				} else {
					if (activity.cacheService != null) {
						activity.cacheService.setStatus(activity.getCurrentUri(), CacheStatus.PAUSED);
					}
				}
			} else {
				if (activity.cacheService != null) {
					activity.cacheService.setStatus(activity.getCurrentUri(), CacheStatus.STOPPED);
				}
			}
			
			fromTouch = false;
		}
    }
	
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);
        
        // The playlist comes from Podcast6422_PlaylistManager only when none is held; a trackIndex
        // kept from before wins over the intent's TRACK_INDEX.
        if (playlist == null) {
    		playlist = Podcast6422_PlaylistManager.getCurrentPlaylist();
    	}
        
    	if (playlist != null) {
    		if (trackIndex != -1) {
    			showTrack(trackIndex);
    		} else {
    			Intent intent = getIntent();
    			if (intent != null) {
    				int track = intent.getIntExtra("TRACK_INDEX", -1);
    				if (track != -1) {
            			showTrack(track);
    				}
    			}
    		}
    	}
    	
		// Read again on every start, so a preference change made elsewhere applies on return.
		this.playMode = PodcastPreferences.getPlayMode(this);
		
        // The bound and binding flags prevent a second bind while one is pending or active; onStop
        // resets them.
        if (!audioServiceBound && !audioServiceBinding) {
	        audioServiceBinding = true;
	        
	        Intent initIntent = new Intent("teldedor.khmerradio.audio.action.START", null, getApplicationContext(), AudioService.class);
	        
	        initIntent.putExtra("teldedor.khmerradio.extra.PLAYER_TYPE", 2);
	        
	        bindService(initIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!audioCacheBound && !audioCacheBinding) {
	        audioCacheBinding = true;
	        
	        Intent cacheInit = new Intent("teldedor.khmerradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        bindService(cacheInit, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so a start after a stop registers afresh.
        if (audioServiceReceiver == null) {
	        IntentFilter playFilter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
	        playFilter.addAction("teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        playFilter.addAction("teldedor.khmerradio.broadcast.POSITION_CHANGED");
	        playFilter.addAction("teldedor.khmerradio.broadcast.TRACK_CHANGED");
	        playFilter.addAction("teldedor.khmerradio.broadcast.ERROR");
	        playFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
        	audioServiceReceiver = new Podcast6422_Episode$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
        		this.registerReceiver(audioServiceReceiver, playFilter);
        	}
        }
        
		if (fileDownloaderReceiver == null) {
			IntentFilter fdFilter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.DOWNLOADED");
			fdFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
			fdFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.CANCELLED");
			fdFilter.addAction("teldedor.khmerradio.FileDownloader.broadcast.ERROR");
	        fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        fileDownloaderReceiver = new Podcast6422_Episode$FileDownloaderReceiver(this);
	        if (fileDownloaderReceiver != null) {
	        	this.registerReceiver(fileDownloaderReceiver, fdFilter);
	        }
		}
        
        if (audioCacheReceiver == null) {
        	IntentFilter cacheFilter = new IntentFilter("teldedor.khmerradio.AudioCache.broadcast.DOWNLOADED");
        	cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.STATUS_CHANGE");
        	cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        	cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.DELETED");
        	cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.CANCELLED");
        	cacheFilter.addAction("teldedor.khmerradio.AudioCache.broadcast.ERROR");
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	audioCacheReceiver = new Podcast6422_Episode$AudioCacheServiceReceiver(this);
        	if (audioCacheReceiver != null) {
        		this.registerReceiver(audioCacheReceiver, cacheFilter);
        	}
        }
        
        // Does nothing until AudioService is bound; AudioServiceConnection calls it again once the
        // service connects.
        updateSeekBar();
        
        Analytics.trackScreen(this, "Podcast Episode");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
		// The cache file is saved through the bound service, or with a SAVE_CACHE intent when none
		// is bound.
		if (cacheService != null) {
			cacheService.saveCache("Podcast6422_cache.dat");
		} else {
			Intent saveCache = new Intent("teldedor.khmerradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCache.putExtra("teldedor.khmerradio.extra.FILENAME", "Podcast6422_cache.dat");
			startService(saveCache);
		}
        
        // Fields are cleared here because unbindService does not call onServiceDisconnected.
        if (audioServiceBound) {
        	unbindService(audioServiceConnection);
        	audioServiceBound = false;
        	audioServiceBinding = false;
        	audioService = null;
        }
        
        if (audioCacheBound) {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBinding = false;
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
    	
    	if (audioCacheReceiver != null) {
        	unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }
    	
    	// Cached views are dropped so the next start looks them up again.
    	statusView = null;
    	seekBar = null;
        
        LifecycleTracker.onStop(this);
        
        Analytics.endSession(this);
    }
    
    /**
     * Shows free text, whereas setStatusText maps a CacheStatus to its label.
     */
    void setStatusMessage(String status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
    }

    /**
     * Connection to AudioService. On connect it keeps the service and shows the episode again, so
     * the buttons, status and seek bar follow what the service plays.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        /**
         * The episode screen.
         */
        final Podcast6422_Episode episode;

        AudioServiceConnection(final Podcast6422_Episode parent) {
            this.episode = parent;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            episode.audioServiceBound = true;
            episode.audioServiceBinding = false;

            // Re-showing the track syncs buttons and status with the service that has just become
            // available.
            if (episode.playlist != null && episode.trackIndex != -1) {
                episode.showTrack(episode.trackIndex);
            }
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the connection is lost, not on unbind; the binding flag is already
            // false, so the next onStart binds again.
            episode.audioService = null;
            episode.audioServiceBound = false;
        }
    }

    /**
     * Connection to AudioCacheService. On connect it keeps the service and shows the episode's
     * cache status, saved position and download menu items.
     */
    static final class AudioCacheConnection implements ServiceConnection {
        /**
         * The episode screen.
         */
        final Podcast6422_Episode episode;

        AudioCacheConnection(final Podcast6422_Episode parent) {
            this.episode = parent;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.audioCacheBound = true;
            episode.audioCacheReady = true;
            episode.audioCacheBinding = false;

            // Status and saved position need a shown track; the menu items are refreshed either
            // way.
            if (episode.playlist != null && episode.trackIndex != -1) {
                episode.updateStatus(episode.getCurrentUri());
                episode.updateSeekFromCache(episode.getCurrentUri());
            }
            episode.updateCacheItems();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            episode.cacheService = null;
            episode.audioCacheBound = false;
            episode.audioCacheReady = false;
        }
    }
}
