/*
 * Runs Podcast6409 through Robolectric on a ScreenHost rule. The launcher activity finishes after
 * starting the episode activity for track index 0. launch checks that intent and open builds the
 * episode screen from it, then waits until the cache service has loaded Podcast6409_cache.dat.
 * Each test then drives the screen's buttons, seek bar and menu and reads the state back from
 * host.audio and host.cache. The cancel test skips the launcher and installs its own playlist
 * through Podcast6409_PlaylistManager.setCurrentPlaylist.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs Podcast6409 as a user would, on the ScreenHost: the launcher gets the 6409 feed from the
 * stubs server through its playlist manager and opens the episode screen, whose buttons, seek bar
 * and menu drive the real AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6409Test {
    /**
     * The first episode's enclosure, which the launcher's intent points at through TRACK_INDEX 0.
     */
    private static final String EPISODE = "http://localhost:8765/audio/Low_Tone.mp3";

    @Rule
    public final ScreenHost host = new ScreenHost();

    /** Starts the launcher and opens the episode screen it starts, as the system would. */
    private Podcast6409_Episode launch() throws Exception {
        Podcast6409 launcher = Robolectric.buildActivity(Podcast6409.class).setup().get();
        // The started intent is only read once the launcher is finishing, so it has been recorded
        // by then.
        host.waitFor(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast6409_Episode.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail this check instead of looking like index 0.
        assertEquals(0, next.getIntExtra("TRACK_INDEX", -1));
        return open(next);
    }

    /** Opens the episode screen and waits until the cache service has loaded its cache file. */
    private Podcast6409_Episode open(Intent intent) throws Exception {
        Podcast6409_Episode episode = Robolectric.buildActivity(Podcast6409_Episode.class, intent).setup().get();
        host.waitFor(() -> "Podcast6409_cache.dat".equals(host.cache.loadedFile));
        return episode;
    }

    private static String text(Podcast6409_Episode episode, int id) {
        // Returns null for a view that is not visible. A hidden status therefore fails equality
        // checks, and calling startsWith or isEmpty on it throws.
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
        host.waitFor(() -> Podcast6409_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        // Clearing the in-memory playlist makes the second launch read the saved one, after which
        // the status is FRESH.
        Podcast6409_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Weekly Stories 2: Low Tone", text(launch(), R.id.title_text));
        assertEquals(PlaylistStatus.FRESH, Podcast6409_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void buttonsSeekBarAndMenuDriveAudioService() throws Exception {
        Podcast6409_Episode episode = launch();
        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(EPISODE, host.audio.getCurrentUri());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // A seek to 30000 ms, run on the looper, leaves the position at 30 whole seconds and shows
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, host.audio.getPosition() / 1000);
        assertEquals("0:30", text(episode, R.id.time_current));

        // clickMenuItem goes through the activity's own options menu, unlike the MenuBuilder built
        // later for the visibility check.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, host.audio.getPosition() / 1000);
        assertEquals(0, seekBar.getProgress());

        episode.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.waitFor(() -> host.audio.isStopped());
        // Stopping resets the current time to "0:00".
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void downloadAndDeleteShowTheirStatus() throws Exception {
        Podcast6409_Episode episode = launch();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        String path = host.cache.getPath(EPISODE);
        assertTrue(new File(path).exists());
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        // The menu is prepared, so the delete item's visibility reflects the cached file.
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        host.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCached(EPISODE));
        // Moving the clock by 4500 ms lets the "Deleted" text clear to an empty status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        // An episode that keeps coming in until the download is cancelled.
        String uri = "http://localhost:8765/stream";
        // The playlist is installed directly, so no feed is fetched. The intent is built by hand
        // with TRACK_INDEX 0.
        Playlist playlist = new Playlist("Podcast6409/stream", "Stream");
        playlist.items.add(new AudioItem(uri, TrackType.REMOTE_FILE, "Live"));
        Podcast6409_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast6409_Episode episode = open(new Intent(host.app, Podcast6409_Episode.class).putExtra("TRACK_INDEX", 0));

        shadowOf(episode).clickMenuItem(R.id.download);
        host.waitFor(() -> text(episode, R.id.status_text).startsWith("Downloading: ")
                && host.cache.getStatus(uri) == CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(host.cache.isCached(uri));
    }
}
