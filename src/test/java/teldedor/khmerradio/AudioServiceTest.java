/*
 * Plays a two-item playlist through AudioService, with Robolectric's MediaPlayer shadow and the
 * main looper's clock advanced by hand through idle, so preparation, playback and track ends
 * happen at chosen times. setUp creates the cache service first and registers its binder so
 * AudioService's bind on create reaches it. It then builds AudioService, reaches it through its
 * binder and installs the playlist. Tests send commands through send, which calls onStartCommand
 * directly, and read the state broadcasts through takeStates, which clears the list so that each
 * check covers only what happened since the previous one.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays a two-track playlist through the bound AudioService, with MediaPlayer's shadow standing for
 * the audio device, and checks what the screens are told through the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FIRST = "http://localhost:8080/first.mp3";
    private static final String SECOND = "http://localhost:8080/second.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's audio device: 10 s tracks, prepared after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(10000, 100));

        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addAction(AudioService.TRACK_CHANGED);
        filter.addAction(AudioService.POSITION_CHANGED);
        filter.addAction(AudioService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistered in tearDown so no receiver outlives its test.
        context.registerReceiver(receiver, filter);

        // The cache service that AudioService binds on create, to find downloaded copies.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        // Answers the bind to AudioCacheService's component with this instance's binder, so the
        // tests can plant downloaded copies where AudioService looks for them.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cacheService.onBind(null));

        controller = Robolectric.buildService(AudioService.class,
                new Intent("teldedor.khmerradio.audio.action.START").putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));
        ServiceBinder binder = (ServiceBinder) controller.create().get().onBind(controller.getIntent());
        service = (AudioService) binder.getService();
        // Runs what create posted to the main looper, such as the cache service connection,
        // without moving the clock.
        idle(0);

        playlist = new Playlist("podcast/test", "Test");
        playlist.items.add(new AudioItem(FIRST, TrackType.REMOTE_FILE, "First"));
        playlist.items.add(new AudioItem(SECOND, TrackType.REMOTE_FILE, "Second"));
        service.setPlaylist(playlist);
        service.setPlayerType(2);
        // Auto-advance on, so a finished track moves on to the next one.
        service.setAutoAdvance(true);
    }

    @After
    public void tearDown() {
        context.unregisterReceiver(receiver);
        controller.destroy();
        cacheController.destroy();
        ShadowMediaPlayer.resetStaticState();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        // Calls the already-created instance directly rather than through the controller, then
        // runs the work that is due at the current time.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs everything that falls
        // due, including the shadow player's preparation and completion events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcast states since the last call, each with the uri of the item it carried. */
    private String takeStates() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts) {
            if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
                AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                assertEquals(2, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
                states.append(intent.getStringExtra(AudioService.EXTRA_STATE))
                        .append(' ').append(item.getUri().substring(22)).append(';');
            }
        }
        // Clearing makes index checks such as broadcasts.get(1) count from the last takeStates.
        broadcasts.clear();
        return states.toString();
    }

    @Test
    public void playsTheSecondTrackAndPausesAndResumes() {
        // Index 1 is the second item; its TRACK_CHANGED is expected as the second broadcast sent.
        send(service.getPlayAction(), 1);
        Intent trackChanged = broadcasts.get(1);
        assertEquals(AudioService.TRACK_CHANGED, trackChanged.getAction());
        assertEquals(1, trackChanged.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // 100 ms matches the preparation delay set in setUp, after which the state is Playing and
        // the 10000 ms duration is known.
        idle(100);
        assertEquals("Preparing second.mp3;Playing second.mp3;", takeStates());
        assertEquals(1, service.getTrackIndex());
        assertEquals(10000, service.getDuration());

        idle(1000);
        int position = service.getPosition();
        // After one second of playback the position must be at least 1000.
        assertTrue(position >= 1000);

        send(service.getPauseAction(), 1);
        assertTrue(service.isPaused());
        // Counted from the last clearing, the second broadcast must report the paused item's uri
        // and the exact paused position.
        Intent positionChanged = broadcasts.get(1);
        assertEquals(SECOND, positionChanged.getStringExtra(AudioService.EXTRA_FILE));
        assertEquals(position, positionChanged.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        // A second of idle time while paused must not move the position.
        idle(1000);
        assertEquals(position, service.getPosition());

        // Resuming reuses the play action: the states go Paused then Playing, and the position
        // moves again.
        send(service.getPlayAction(), 1);
        assertEquals("Paused second.mp3;Playing second.mp3;", takeStates());
        idle(500);
        assertTrue(service.getPosition() > position);
    }

    @Test
    public void nextWrapsAndTrackEndsFollowTheRepeatMode() {
        send(service.getPlayAction(), 1);
        idle(100);
        // Next from the second item wraps round to the first.
        send(service.getNextAction(), 1);
        idle(100);
        assertEquals("Preparing second.mp3;Playing second.mp3;Preparing first.mp3;Playing first.mp3;",
                takeStates());

        // Repeat off: the first track ends into the second, the second into a stop.
        idle(10000);
        idle(100);
        assertEquals("Preparing second.mp3;Playing second.mp3;", takeStates());
        // With repeat off, the end of the second item stops playback instead of wrapping.
        idle(10000);
        assertEquals("Stopped second.mp3;", takeStates());
        assertTrue(service.isStopped());

        // With ALL_TRACKS, the end of the second item wraps to the first.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        idle(100);
        idle(10000);
        idle(100);
        assertEquals("Preparing second.mp3;Playing second.mp3;Preparing first.mp3;Playing first.mp3;",
                takeStates());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCopy() {
        String copy = cacheService.createPath(SECOND);
        // The copy gets a 5000 ms duration, so getDuration tells it apart from the 10000 ms
        // stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(5000, 100));
        cacheService.setPath(SECOND, copy);
        cacheService.setAvailable(SECOND, true);

        send(service.getPlayAction(), 1);
        idle(100);
        assertEquals(5000, service.getDuration());
        assertTrue(service.isPlayingFile() && !service.isStreaming());

        // Previous from index 1 goes to the first item, which has no copy and so streams.
        send(service.getPreviousAction(), 1);
        idle(100);
        assertEquals(10000, service.getDuration());
        assertTrue(service.isStreaming() && !service.isPlayingFile());
    }

    @Test
    public void aSourceThatFailsIsBroadcastAsAnError() {
        // Setting FIRST as the data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FIRST), new IOException("unreadable"));

        send(service.getPlayAction(), 0);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.ERROR, error.getAction());
        assertNotNull(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // The failure shows as Preparing then Stopped, and the position then reads -1.
        assertEquals("Preparing first.mp3;Stopped first.mp3;", takeStates());
        assertEquals(-1, service.getPosition());
    }
}
