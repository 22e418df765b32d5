/*
 * Runs the radio screen with Robolectric while the test plays the system's part itself. setUp
 * starts the stubs server, registers an hour-long stream with the player shadow, creates the
 * playlist manager under one ServiceController and binds the real AudioService. The screen's
 * started intents only queue up; until drains that queue one intent at a time through run, which
 * hands each either to the manager, idling its worker looper, or to the held AudioService, and
 * records its action in ran. Tests open the screen with open, then click, pick menu entries and
 * read dialogs, waiting on the service's state through until.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaServer;

/**
 * Runs Radio40656 as a user would. The stubs server stands for the radio's hosts, MediaPlayer's
 * shadow for the audio device; the screen's real playlist manager and AudioService do the work,
 * the test playing the system's part: binds reach the real services, and the intents the screen
 * starts are handed to them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio40656Test {
    /**
     * The station's single stream; the expanded playlist's first URI and the played URI must both
     * equal it.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /** Action of the test's own bind, which Robolectric lists among the started intents. */
    private static final String TEST_BIND = "Radio40656Test.BIND";

    private Application app;
    private MediaServer server;
    /**
     * Created once in setUp and reused, so every manager intent runs in the same instance, as one
     * system service would.
     */
    private ServiceController<Radio40656_PlaylistManager> manager;
    private AudioService audio;
    /**
     * Takes the real AudioService from the binder once the bind connects; tests then read its
     * state and call it directly.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audio = (AudioService) ((ServiceBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /** The actions of the service intents run so far. */
    private final List<String> ran = new ArrayList<String>();
    /**
     * One counter for both services, so every start command gets a fresh, increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(MediaServer.DEFAULT_PORT);
        // A MediaInfo with an hour-long duration, 3600000 ms, and no preparation delay, so
        // preparing the stream completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        manager = Robolectric.buildService(Radio40656_PlaylistManager.class).create();
        // The system: binds reach the app's real services; the test holds the audio service.
        System.setProperty("robolectric.bindRealServices", "true");
        app.bindService(new Intent(TEST_BIND).setClass(app, AudioService.class), connection,
                Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, so audio is set before any test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        app.unbindService(connection);
        // Cleared again so the property does not carry over into other test classes.
        System.clearProperty("robolectric.bindRealServices");
        if (server != null) {
            server.stop();
        }
    }

    /** Runs a started service intent in the service it names. */
    private void run(Intent intent) {
        // The test's own bind shows up among the started intents but is not a command for either
        // service.
        if (TEST_BIND.equals(intent.getAction())) {
            return;
        }
        ran.add(intent.getAction());
        String name = intent.getComponent().getClassName();
        if (name.equals(Radio40656_PlaylistManager.class.getName())) {
            // startCommand runs the manager's start handling; the work itself sits on the looper
            // in mServiceLooper, which is idled so the intent finishes before the next is taken.
            manager.withIntent(intent).startCommand(0, ++startId);
            Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
            shadowOf(worker).idle();
        } else if (name.equals(AudioService.class.getName())) {
            // AudioService intents go straight to the bound instance, the same one the screen
            // talks to.
            audio.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the started services, one intent at a time, until done. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds; a round sleeps 25 ms only when no intent is waiting, so idle waiting
        // alone tops out near 10 s.
        for (int i = 0; i < 400; i++) {
            // The main looper is idled before each check so that callbacks posted by the services
            // are seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Intents are taken one at a time, in the order the screen started them, so each sees
            // the state the previous one left.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
            } else {
                Thread.sleep(25);
            }
        }
        throw new AssertionError("timed out");
    }

    private static boolean showsStation(Radio40656 radio) {
        ListView list = radio.getListView();
        // Shown means exactly one row, titled Radio 40656.
        return list.getAdapter() != null && list.getAdapter().getCount() == 1
                && "Radio 40656".equals(text(list.getAdapter().getView(0, null, list), R.id.row_title));
    }

    /** Opens the screen and waits for its list and for the services to be done. */
    private Radio40656 open() throws InterruptedException {
        Radio40656 radio = Robolectric.buildActivity(Radio40656.class).setup().get();
        // Ready means the row shows, no spinner is left and no service intent is still queued, so
        // the tests start from a quiet state.
        until(() -> showsStation(radio) && !spinning(radio.getWindow().getDecorView())
                && shadowOf(app).peekNextStartedService() == null);
        return radio;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the action bar's refresh spinner shows. */
    private static boolean spinning(View view) {
        // A shown ProgressBar anywhere under the given view counts as the spinner; the walk is
        // depth-first and stops at the first one found.
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Long-presses the station's row and taps the context menu item with the given title. */
    private static void longPress(Radio40656 radio, String title) {
        // 100 ms of looper time first so the row has been laid out and getChildAt(0) returns it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(radio.getListView().getChildAt(0).performLongClick());
        // The long-press opens the context menu as an AlertDialog whose list items are the menu's
        // MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void opensExpandsThePlaylistAndListsTheStation() throws Exception {
        Radio40656 radio = Robolectric.buildActivity(Radio40656.class).setup().get();
        View decor = radio.getWindow().getDecorView();
        // No spinner right after setup; until then runs queued intents until one appears.
        assertFalse(spinning(decor));

        until(() -> spinning(decor));
        assertTrue(ran.contains("teldedor.khmerradio.Radio40656.PlaylistManager.action.LOAD"));
        // At that point LOAD has run but no list adapter has been set yet.
        assertEquals(null, radio.getListAdapter());

        until(() -> showsStation(radio) && !spinning(decor));
        assertTrue(ran.contains("teldedor.khmerradio.Radio40656.PlaylistManager.action.EXPAND"));
        // After EXPAND the playlist's first entry is the stream.
        assertEquals(STREAM, radio.playlist.getUri(0));
        assertEquals("Khmer Radio", radio.getTitle().toString());
    }

    @Test
    public void tappingTheStationPlaysItAndPauseAndStopActOnTheService() throws Exception {
        Radio40656 radio = open();
        ListView list = radio.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(() -> audio.isPlaying());
        assertEquals(STREAM, audio.getCurrentUri());
        assertEquals("Radio 40656", text(radio.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());

        radio.findViewById(R.id.pause).performClick();
        // While paused the elapsed time blinks: hidden after one second, shown again after the
        // next.
        until(() -> audio.isPaused() && radio.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        View time = radio.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());

        radio.findViewById(R.id.stop).performClick();
        until(() -> audio.isStopped());
        // After stop, 3000 ms, more than one blink, leave the time visible and reset to 0:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:00", text(radio.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void playOnAFreshScreenPlaysTheStation() throws Exception {
        Radio40656 radio = open();
        radio.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        assertEquals(STREAM, audio.getCurrentUri());
    }

    @Test
    public void returningAfterAnotherPlaylistPlayedShowsPlay() throws Exception {
        ActivityController<Radio40656> controller = Robolectric.buildActivity(Radio40656.class).setup();
        Radio40656 radio = controller.get();
        // Unlike open, this wait skips the spinner check.
        until(() -> showsStation(radio) && shadowOf(app).peekNextStartedService() == null);
        radio.getListView().performItemClick(radio.getListView().getChildAt(0), 0, 0);
        until(() -> audio.isPlaying());
        // Pausing and stopping the screen, as leaving it for another would, before a different
        // playlist plays.
        controller.pause().stop();
        // Another screen hands the service its own playlist and plays it.
        Playlist other = new Playlist("Other/list", "Other");
        other.items.add(new AudioItem(STREAM + "?other", TrackType.LIVE_STREAM, "Other"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + "?other"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The service gets the other playlist and a PLAY intent for track 0 directly, without the
        // manager.
        audio.setPlaylist(other);
        audio.onStartCommand(new Intent("teldedor.khmerradio.audio.action.PLAY").putExtra("teldedor.khmerradio.extra.TRACK_INDEX", 0), 0, ++startId);
        until(() -> audio.isPlaying());
        // Back on the screen, play shows and pause is gone, because what plays is not this
        // screen's station.
        controller.restart().start().resume();
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingStation() throws Exception {
        Radio40656 radio = open();
        ListView list = radio.getListView();
        // With nothing played yet, going to the current track only toasts.
        assertTrue(shadowOf(radio).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        list.performItemClick(list.getChildAt(0), 0, 0);
        until(() -> audio.isPlaying());
        // Reset so that any toast from the second pick would be caught by the null check below.
        ShadowToast.reset();
        assertTrue(shadowOf(radio).clickMenuItem(R.id.goto_current_track));
        assertEquals(0, list.getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Radio40656 radio = open();
        // Kept to tell when refresh has put a new playlist object in place.
        Playlist before = radio.playlist;
        // Shuffle is turned on before refresh to check that the new playlist keeps it.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        ran.clear();

        assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
        // The spinner shows as soon as refresh is chosen, before any queued intent runs.
        assertTrue(spinning(radio.getWindow().getDecorView()));
        until(() -> radio.playlist != before && showsStation(radio)
                && !spinning(radio.getWindow().getDecorView()));
        // The first action run after refresh is EXPAND, with no LOAD before it.
        assertEquals("teldedor.khmerradio.Radio40656.PlaylistManager.action.EXPAND", ran.get(0));
        assertNotSame(before, radio.playlist);
        assertEquals(PlayOrder.SHUFFLE, radio.playlist.getPlayOrder());
    }

    @Test
    public void indicatorTapsToggleShuffleAndCycleRepeat() throws Exception {
        Radio40656 radio = open();
        // Bare views with the indicator ids are enough, since onClick is called directly with
        // them.
        View shuffle = new View(radio);
        shuffle.setId(R.id.indicator_shuffle_box);
        View repeat = new View(radio);
        repeat.setId(R.id.indicator_repeat_box);
        String[] toasts = { "Shuffle is on", "Shuffle is off", "Repeating the current song",
                "Repeating all songs", "Repeat is off" };
        for (String toast : toasts) {
            // Two shuffle taps, on then off, then three repeat taps cycling through to OFF, each
            // checked against its toast.
            radio.onClick(toast.startsWith("Shuffle") ? shuffle : repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(PlayOrder.SEQUENTIAL, radio.playlist.getPlayOrder());
        assertEquals(RepeatMode.OFF, radio.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        Radio40656 radio = open();
        longPress(radio, "Track info");
        // The wait ends once the latest dialog is an AlertDialog holding the status view.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String newline = System.getProperty("line.separator");
        // The title and the track name are joined by a blank line using the platform line
        // separator.
        assertEquals("Radio 40656" + newline + newline + "Low Tone", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream online" + newline + "Listeners: 0 (0 unique)"));
        assertTrue(status, status.endsWith("Bitrate: 32 kbps"));
    }

    @Test
    public void shareGivesListeningToTheStation() throws Exception {
        Radio40656 radio = open();
        longPress(radio, "Share");
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio 40656 " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reopenedItLoadsTheSavedPlaylistWhileFreshAndExpandsItWhenStale() throws Exception {
        ActivityController<Radio40656> first = Robolectric.buildActivity(Radio40656.class).setup();
        // The status is waited for both after setup and again after destroy, before the screen is
        // reopened.
        until(() -> Radio40656_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        first.pause().stop().destroy();
        until(() -> Radio40656_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        ran.clear();
        // While the saved playlist is fresh, reopening runs LOAD and never EXPAND.
        open();
        assertTrue(ran.contains("teldedor.khmerradio.Radio40656.PlaylistManager.action.LOAD"));
        assertFalse(ran.contains("teldedor.khmerradio.Radio40656.PlaylistManager.action.EXPAND"));

        // The next day: the saved playlist is older than a day.
        File saved = new File(app.getFilesDir(), Radio40656.PLAYLIST_FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // 25 × 60 × 60 × 1000 = 90,000,000 ms back, an hour more than a full day.
        long dayBefore = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // Only the first "timestamp" number in the saved JSON is rewritten; the rest stays as
        // written.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayBefore)
                .getBytes(StandardCharsets.UTF_8));
        ran.clear();
        open();
        // With the stale timestamp, reopening expands the playlist again.
        assertTrue(ran.contains("teldedor.khmerradio.Radio40656.PlaylistManager.action.EXPAND"));
    }
}
