/*
 * Holds one MediaPlayer at a time and drives it through a small state machine. play() releases any
 * old player, sets Preparing, builds a new player and prepares it asynchronously; onPrepared
 * applies the pending seek and moves to Playing; pause, stop, completion and errors move on from
 * there. Every state change goes through setState, which copies it into the playlist and into
 * AudioCacheService's mark for a downloadable track, then sends STATE_CHANGED. Bound screens set
 * the playlist, auto-advance and repeat mode through the binder before sending actions. The cache
 * service is bound in onCreate and may still be null when the first track plays.
 */
package teldedor.khmerradio;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The playback service that every screen binds to. A screen hands it a playlist, then starts it
 * with the play, pause, stop, next and previous actions; the service plays the playlist's tracks
 * with a MediaPlayer (bundled assets through an AssetFileDescriptor, a remote file from its
 * downloaded copy when AudioCacheService holds one, anything else by its uri) and tells the
 * screens what happens through its broadcasts, all with CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "teldedor.khmerradio.audio.action.PLAY";
    static final String ACTION_PAUSE = "teldedor.khmerradio.audio.action.PAUSE";
    static final String ACTION_STOP = "teldedor.khmerradio.audio.action.STOP";
    static final String ACTION_NEXT = "teldedor.khmerradio.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "teldedor.khmerradio.audio.action.PREVIOUS";

    static final String STATE_CHANGED = "teldedor.khmerradio.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED =
            "teldedor.khmerradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "teldedor.khmerradio.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "teldedor.khmerradio.broadcast.TRACK_CHANGED";
    static final String ERROR = "teldedor.khmerradio.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "teldedor.khmerradio.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "teldedor.khmerradio.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "teldedor.khmerradio.extra.SEEK_TO";
    static final String EXTRA_STATE = "teldedor.khmerradio.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "teldedor.khmerradio.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "teldedor.khmerradio.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "teldedor.khmerradio.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "teldedor.khmerradio.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "teldedor.khmerradio.extra.ERROR_MESSAGE";

    /**
     * Handed to every bound screen, which calls the public setters and getters of this service
     * through it.
     */
    private final ServiceBinder binder = new ServiceBinder(this);

    /** Asked for the downloaded copy of a remote file; null until bound. */
    AudioCacheService audioCacheService;

    /**
     * Binding completes asynchronously after onCreate, so audioCacheService may be null at any
     * time and every use checks it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private Playlist playlist;

    /** Null while stopped; once Playing or Paused it is prepared: it may seek and tell its position. */
    private MediaPlayer player;

    /** The track loaded in the player; it stays after a stop, until another one is played. */
    private AudioItem currentItem;

    /**
     * Only setState assigns it, so every change also reaches the playlist, the cache mark and the
     * screens.
     */
    private PlayerState state = PlayerState.Stopped;

    /**
     * Tags the screen that drives the player (0 the song list, 2 the podcasts, 3 the radio). It is
     * sent back with each state change, so a screen can tell its own playback from another's.
     */
    private int playerType;

    /** When a track ends: go on by the playlist's order and repeat mode, or stop. */
    private boolean autoAdvance;

    /** True while the loaded track is played from its remote uri, not from the device. */
    private boolean streaming;

    /** Position (ms) to seek to once the loading track is prepared. */
    private int pendingSeek;

    @Override
    public void onCreate() {
        super.onCreate();

        // BIND_AUTO_CREATE creates AudioCacheService if it is not running; the binding lasts until
        // onDestroy unbinds it.
        bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START only creates the service. PLAY resumes the paused track when TRACK_INDEX names it, and
     * otherwise plays the track at TRACK_INDEX (the playlist's current one if missing) from SEEK_TO.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Only an explicit extra changes the tag, so later actions without it keep the screen that
        // last set it.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the playlist's current index is used; without a playlist that is
            // -1, and play() then stops.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, getTrackIndex());

            // Resumes only when paused on the same track. For example, paused on index 3, a PLAY
            // for index 3 continues from the paused position without a new player. A PLAY for
            // index 4, or any PLAY while stopped or playing, goes through play() and reloads the
            // track.
            if ((state == PlayerState.Paused) && (playlist != null)
                    && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                playlist.setCurrentIndex(index);
                // Paused is only set by the PAUSE branch, from Playing with a prepared player, so
                // player is not null here.
                player.start();
                setState(PlayerState.Playing);
            }
            else {
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE in any other state is ignored; the position broadcast lets screens show
            // where playback halted.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                broadcastPosition(player.getCurrentPosition());
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, the current playback is left untouched.
            if ((playlist != null) && playlist.next(TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }

        // START_NOT_STICKY: after the system kills the service it is not recreated; playback
        // resumes only on a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the cache binding is dropped, so no track keeps playing
        // after the service is gone.
        releasePlayer();
        unbindService(cacheConnection);

        super.onDestroy();
    }

    /**
     * Loads the playlist's track at index into a new player and prepares it; onPrepared starts it.
     * An index with no track stops playback.
     */
    private void play(int index, int seekTo) {
        // The previous player is released first, so at most one MediaPlayer exists and a new track
        // never overlaps the old one.
        releasePlayer();

        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            // An index with no item, or no playlist at all, ends in Stopped; currentItem keeps the
            // last track.
            setState(PlayerState.Stopped);
            return;
        }

        playlist.setCurrentIndex(index);
        // At this point currentItem is still the previous track, so it is the previous episode
        // whose cache mark becomes STOPPED. Replaying the same track skips this.
        if (!item.isSameItem(currentItem)) {
            markInCache(PlayerState.Stopped);
        }
        currentItem = item;
        pendingSeek = seekTo;
        String uri = item.getUri();
        // Only downloadable items are looked up in the cache, and only when the cache service is
        // bound.
        boolean cached = item.isDownloadable() && (audioCacheService != null)
                && audioCacheService.isCached(uri);
        // For example, an asset or local file gives false, and so does a downloaded remote file. A
        // remote file not downloaded yet, or a live stream, gives true.
        streaming = !item.isAsset() && !item.isLocalFile() && !cached;

        // Preparing is broadcast before the source is set, so screens show the loading track even
        // if setDataSource fails at once. markInCache ignores this state.
        setState(PlayerState.Preparing);

        Intent trackChanged = newBroadcast(TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackChanged);

        Intent textChanged = newBroadcast(NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textChanged);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // Bundled tracks are named relative to the playlist's folder in the assets.
                String folder = playlist.getFolder();
                AssetFileDescriptor fd = getAssets().openFd(
                        (folder.length() > 0) ? folder + "/" + uri : uri);

                // An asset is a slice of the package file, so the player needs the slice's offset
                // and length, not just the descriptor.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                player.setDataSource(cached ? audioCacheService.getPath(uri) : uri);
            }

            // prepareAsync returns at once; onPrepared or onError follows later through the
            // listeners set above.
            player.prepareAsync();
        }
        catch (Exception exception) {
            // IOException for a source that can't be read, IllegalArgumentException for a uri the
            // player doesn't take: either way the screens are told, nothing is thrown.
            fail();
        }
    }

    /**
     * Releases the player and tells the screens: Stopped first, then the ERROR whose message they
     * show (a Stopped broadcast coming after it would blank that message).
     */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);

        Intent error = newBroadcast(ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playback, getNowPlayingText()));
        sendBroadcast(error);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        // The playlist gets the new state before the broadcast, so a screen reacting to
        // STATE_CHANGED reads it from the shared playlist too.
        state = newState;

        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        markInCache(newState);

        Intent intent = newBroadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Before the first play there is no item, and the extra is left out.
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(intent);
    }

    /**
     * Records the state in AudioCacheService's mark of the loaded track when the cache keeps it (a
     * downloadable episode), before the screens that show that mark are told. Preparing leaves it.
     */
    private void markInCache(PlayerState newState) {
        if ((currentItem != null) && currentItem.isDownloadable() && (audioCacheService != null)
                && (newState != PlayerState.Preparing)) {
            // Stopped maps to STOPPED and Paused to PAUSED. Playing maps to STREAMING when the
            // remote uri is played, and to PLAYING when the downloaded copy is played.
            audioCacheService.setStatus(currentItem.getUri(), (newState == PlayerState.Stopped)
                    ? CacheStatus.STOPPED : (newState == PlayerState.Paused) ? CacheStatus.PAUSED
                    : streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // The uri lets a receiver match the position to the track it belongs to.
        intent.putExtra(EXTRA_FILE, getCurrentUri());
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A seek of 0 is skipped, since the player starts at the beginning anyway.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        mediaPlayer.start();

        setState(PlayerState.Playing);
    }

    /**
     * With auto-advance the playlist moves on as its repeat mode says (the same track again under
     * ONE_TRACK, the first one after the last under ALL_TRACKS); at its end, or without
     * auto-advance, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (autoAdvance && (playlist != null) && playlist.next(TrackAdvance.AUTOMATIC)) {
            // A following track always starts from its beginning.
            play(playlist.getCurrentIndex(), 0);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The playlist that the actions' track indexes refer to. The screens hand it over before each
     * play, pause or stop.
     */
    public void setPlaylist(Playlist playlist) {
        // The playlist is kept as given: the service and the screen share it, and setState writes
        // the player state into it.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * @return true while a track is loaded: preparing, playing or paused.
     */
    public boolean isStarted() {
        return state != PlayerState.Stopped;
    }

    /**
     * @return true once the loaded track is prepared, so its position and duration are known.
     */
    public boolean isPrepared() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    public boolean isStreaming() {
        // Both require a loaded track, so after a stop both give false whatever streaming last
        // held.
        return isStarted() && streaming;
    }

    /**
     * @return true while the loaded track is played from the device (asset or file).
     */
    public boolean isPlayingFile() {
        return isStarted() && !streaming;
    }

    /**
     * @return the loaded track, or the empty item (never null) when none was played yet.
     */
    public AudioItem getCurrentItem() {
        // Callers may call getUri or isSameItem on the result without a null check.
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public String getCurrentUri() {
        return (currentItem != null) ? currentItem.getUri() : null;
    }

    /**
     * @return the playlist's current index, -1 without one.
     */
    public int getTrackIndex() {
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    /**
     * @return the loaded track's title (its uri if it has none), "" when no track was played.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.getTitle();
        // An empty or missing title falls back to the uri, which may itself be null.
        return ((title != null) && (title.length() > 0)) ? title : currentItem.getUri();
    }

    /**
     * @return the position in ms, -1 unless a track is prepared.
     */
    public int getPosition() {
        // The player is prepared, and non-null, only in Playing or Paused; in other states it must
        // not be touched.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, -1 unless a track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track at once and tells the screens; a track still loading seeks once it
     * is prepared.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
        else {
            // While Preparing, onPrepared applies this value. While stopped, the next play()
            // overwrites it with its own seekTo.
            pendingSeek = position;
        }
    }
}
