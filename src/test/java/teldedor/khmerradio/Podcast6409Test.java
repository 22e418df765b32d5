package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

/**
 * Runs Podcast6409 as a user would: the launcher gets the 6409 feed from the stubs server through
 * its playlist manager and opens the episode screen, whose buttons, seek bar and menu drive the
 * real AudioService and AudioCacheService. The services the screens start run as the system would
 * run them, one instance each; the test only stands for the audio device (MediaPlayer's media info).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6409Test {
    private static final String EPISODE = "http://localhost:8765/audio/Low_Tone.mp3";

    /** Action of the test's own binds, which Robolectric lists among the started intents. */
    private static final String TEST_BIND = "Podcast6409Test.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            services.put(name.getClassName(), ((ServiceBinder) binder).getService());
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private MediaServer server;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(MediaServer.DEFAULT_PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The audio device: every episode lasts a minute and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The system: binds reach the app's real services; the test holds them bound too.
        System.setProperty("robolectric.bindRealServices", "true");
        audio = (AudioService) bind(AudioService.class.getName());
        cache = (AudioCacheService) bind(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        app.unbindService(connection);
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    private Service bind(String name) {
        app.bindService(new Intent(TEST_BIND).setClassName(app, name), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return services.get(name);
    }

    /** Hands the intents the screens started to their services, then runs the main looper. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (TEST_BIND.equals(next.getAction())) {
                continue;
            } else if (!services.containsKey(name)) {
                // An IntentService, run as one instance on its own worker thread.
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get());
            }
            services.get(name).onStartCommand(next, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            runStarted();
            Thread.sleep(5);
        }
    }

    /** Starts the launcher and opens the episode screen it starts, as the system would. */
    private Podcast6409_Episode launch() throws Exception {
        Podcast6409 launcher = Robolectric.buildActivity(Podcast6409.class).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast6409_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("TRACK_INDEX", -1));
        return open(next);
    }

    /** Opens the episode screen and waits until the cache service has loaded its cache file. */
    private Podcast6409_Episode open(Intent intent) throws Exception {
        Podcast6409_Episode episode = Robolectric.buildActivity(Podcast6409_Episode.class, intent).setup().get();
        waitFor(() -> "Podcast6409_cache.dat".equals(cache.loadedFile));
        return episode;
    }

    private static String text(Podcast6409_Episode episode, int id) {
        TextView view = (TextView) episode.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void launcherOpensFirstEpisodeOfTheFeed() throws Exception {
        Podcast6409_Episode episode = launch();
        assertEquals("Weekly Stories 2: Low Tone", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Weekly Stories, a short placeholder tone.", text(episode, R.id.description_text));
        assertEquals(EPISODE, episode.getCurrentUri());

        // The expanded playlist was saved: the next start loads it while it is fresh.
        waitFor(() -> Podcast6409_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        Podcast6409_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Weekly Stories 2: Low Tone", text(launch(), R.id.title_text));
        assertEquals(PlaylistStatus.FRESH, Podcast6409_PlaylistManager.readStatus(app));
    }

    @Test
    public void buttonsSeekBarAndMenuDriveAudioService() throws Exception {
        Podcast6409_Episode episode = launch();
        episode.findViewById(R.id.play).performClick();
        waitFor(() -> audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentUri());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, audio.getPosition() / 1000);
        assertEquals("0:30", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition() / 1000);
        assertEquals(0, seekBar.getProgress());

        episode.findViewById(R.id.pause).performClick();
        waitFor(() -> audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.stop);
        waitFor(() -> audio.isStopped());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void downloadAndDeleteShowTheirStatus() throws Exception {
        Podcast6409_Episode episode = launch();
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        String path = cache.getPath(EPISODE);
        assertTrue(new File(path).exists());

        shadowOf(episode).clickMenuItem(R.id.delete);
        waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(EPISODE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        // An episode that keeps coming in until the download is cancelled.
        String uri = "http://localhost:8765/stream";
        Playlist playlist = new Playlist("Podcast6409/stream", "Stream");
        playlist.items.add(new AudioItem(uri, TrackType.REMOTE_FILE, "Live"));
        Podcast6409_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast6409_Episode episode = open(new Intent(app, Podcast6409_Episode.class).putExtra("TRACK_INDEX", 0));

        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(() -> text(episode, R.id.status_text).startsWith("Downloading: ")
                && cache.getStatus(uri) == CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(cache.isCached(uri));
    }
}
