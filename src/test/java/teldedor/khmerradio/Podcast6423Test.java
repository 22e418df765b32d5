/*
 * Drives the podcast list screen and its episode screen through Robolectric as a user would,
 * reading everything through the host rule: the app, the stubs server, the audio service, the
 * cache, the list of sent intent actions, and the waitFor and run helpers. Each test opens the
 * list with openList, which waits until three episodes show. It then reaches an episode through
 * openEpisode, options items through optionsMenu and select, and context entries through pick.
 * managerActions filters the sent actions down to playlist-manager ones, so tests can assert which
 * of LOAD, EXPAND and SAVE ran and in what order. setUp clears the shared playlist so no test
 * starts from a list an earlier test left.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.MediaServer;

/**
 * Uses Podcast6423 and its episode screen as a user would, against the stubs server on the port
 * its arrays name. The services the screens start and bind (AudioService, AudioCacheService, the
 * playlist manager, the downloader and the cache saver and loader) run as the system would run
 * them, one instance each; MediaPlayer's shadow stands for the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6423Test {
    /**
     * Root of the episode URLs the tests compare against; url builds each played or cached
     * episode's address from it.
     */
    private static final String BASE = "http://localhost:8765";
    /**
     * Prefix of every playlist-manager action; managerActions strips it so assertions compare just
     * LOAD, EXPAND or SAVE.
     */
    private static final String MANAGER = "teldedor.khmerradio.Podcast6423.PlaylistManager.action.";

    /**
     * The tests reach the app, the stubs server, the audio service, the cache, the record of sent
     * actions, waitFor and run only through this field.
     */
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() {
        // The playlist is held statically and outlives a single screen, so it is reset to null
        // before each test.
        Podcast6423_PlaylistManager.setSharedPlaylist(null);
    }

    /** The actions the playlist manager was started with so far, without their prefix. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        // Null actions are skipped before startsWith is called, and the sending order is kept,
        // which listExpandsTheFeedWithSpinnerAndShowsItsEpisodes relies on when it compares
        // against LOAD then EXPAND.
        for (String action : host.sent) {
            if (action != null && action.startsWith(MANAGER)) {
                actions.add(action.substring(MANAGER.length()));
            }
        }
        return actions;
    }

    /** Opens the list and waits until its episodes show. */
    private Podcast6423 openList() throws Exception {
        Podcast6423 list = Robolectric.buildActivity(Podcast6423.class).setup().get();
        // getListAdapter is null until the screen sets one, hence the null check before the count;
        // three is the number of episodes the feed yields in every test here.
        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        return list;
    }

    /** Taps a row and opens the episode screen it starts, once both services are bound. */
    private Podcast6423_Episode openEpisode(Podcast6423 list, int position) throws Exception {
        ListView rows = list.getListView();
        // performItemClick needs a row view, so a fresh one is taken from the adapter, with the
        // position also serving as the id.
        rows.performItemClick(list.getListAdapter().getView(position, null, rows), position, position);
        // The tap only records the started intent; a controller is built from that same intent so
        // the episode screen gets exactly the extras the list put in.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast6423_Episode.class.getName(), started.getComponent().getClassName());
        Podcast6423_Episode episode =
                Robolectric.buildActivity(Podcast6423_Episode.class, started).setup().get();
        // Both fields are set by asynchronous binds, and the buttons and menus used afterwards act
        // through them, so the wait covers both.
        host.waitFor(() -> episode.audioService != null && episode.audioCache != null);
        return episode;
    }

    /** The screen's options menu as its window holds it, prepared as when the user opens it. */
    private static android.view.Menu optionsMenu(Activity activity) {
        // Pending main-looper tasks run first so the menu read below reflects the screen's current
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        // The window's panel state for the options feature holds the menu it built; the hidden
        // getPanelState is reached by reflection because no public call returns it.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        android.view.Menu menu = ReflectionHelpers.getField(panel, "menu");
        // onPreparePanel is what runs when the user opens the menu and decides item visibility, so
        // reading visibility without it would see the menu as created rather than as shown.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Opens the options menu and picks a shown item. */
    private static void select(Activity activity, int id) {
        android.view.MenuItem item = optionsMenu(activity).findItem(id);
        // Fails the test instead of picking an item the user could not see in the screen's current
        // state.
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** Long-presses a view and picks the entry with the given title from its context menu. */
    private static void pick(Activity activity, View view, ContextMenu.ContextMenuInfo info, int title) {
        // A fresh ContextMenuBuilder stands in for the menu the system creates on a long-press;
        // the activity fills it through onCreateContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, view, info);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their localized title rather than id, and the first match
            // wins.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when no entry carries the title, naming the missing one.
        throw new AssertionError("no entry " + activity.getString(title));
    }

    private static void pick(Podcast6423 list, int position, int title) {
        ListView rows = list.getListView();
        View row = list.getListAdapter().getView(position, null, rows);
        // AdapterContextMenuInfo carries the row's position and id, which is how a context menu
        // opened on a list row tells which item was pressed.
        pick(list, rows, new AdapterView.AdapterContextMenuInfo(row, position, position), title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String rowText(Podcast6423 list, int position, int id) {
        View row = list.getListAdapter().getView(position, null, list.getListView());
        TextView view = (TextView) row.findViewById(id);
        // A hidden or gone text counts as empty, so a row that shows no status compares equal to
        // the empty string.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    private String url(String file) {
        // BASE, then /audio/, then the file name: the form the audio service and cache are keyed
        // by.
        return BASE + "/audio/" + file;
    }

    @Test
    public void listExpandsTheFeedWithSpinnerAndShowsItsEpisodes() throws Exception {
        Podcast6423 list = Robolectric.buildActivity(Podcast6423.class).setup().get();
        // The refresh item is fetched before the feed loads so its action view can be watched
        // appearing while the feed is expanded and cleared once the episodes are in.
        android.view.MenuItem refresh = optionsMenu(list).findItem(R.id.refresh);
        host.waitFor(() -> refresh.getActionView() != null);
        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        assertNull(refresh.getActionView());
        // Row 0 holds lesson 3 and row 2 lesson 1, so the rows run from the highest lesson number
        // down.
        assertEquals("Language Lessons 3: High Tone", rowText(list, 0, R.id.row_title));
        assertEquals("Dec 5, 2026", rowText(list, 0, R.id.row_subtitle));
        assertEquals("Language Lessons 1: Low Tone", rowText(list, 2, R.id.row_title));
        // Exactly these two actions, in this order, and the status is SAVED by the end.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        assertEquals(PlaylistStatus.SAVED, Podcast6423_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void reopenedWhileFreshItLoadsTheSavedPlaylist() throws Exception {
        ActivityController<Podcast6423> first = Robolectric.buildActivity(Podcast6423.class).setup();
        Podcast6423 shown = first.get();
        host.waitFor(() -> shown.getListAdapter() != null && shown.getListAdapter().getCount() == 3
                && Podcast6423_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        // Tearing the screen down leads to a SAVE; the wait covers both that action and the status
        // settling on SAVED.
        first.pause().stop().destroy();
        host.waitFor(() -> managerActions().contains("SAVE")
                && Podcast6423_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        // With the record cleared and the server stopped, the second open can only show the three
        // episodes if it reads them from what was saved.
        host.sent.clear();
        host.server.stop();

        Podcast6423 list = openList();
        assertEquals("Language Lessons 2: Two Tones", rowText(list, 1, R.id.row_title));
        assertEquals("LOAD", managerActions().get(0));
        assertFalse(managerActions().contains("EXPAND"));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast6423 list = openList();
        host.sent.clear();
        // The spinner is checked right after choosing refresh, before any waiting.
        select(list, R.id.refresh);
        assertNotNull(optionsMenu(list).findItem(R.id.refresh).getActionView());
        host.waitFor(() -> managerActions().contains("EXPAND")
                && optionsMenu(list).findItem(R.id.refresh).getActionView() == null);
        assertEquals(3, list.getListAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        Podcast6423_Episode episode = openEpisode(openList(), 1);
        assertEquals("Language Lessons 2: Two Tones", text(episode, R.id.title_text));
        // Position 1 of three episodes shows as 2 of 3, so the track text counts from one.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        // Only the presence of a date is checked, not its wording.
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Language Lessons, a short placeholder tone.",
                text(episode, R.id.description_text));
    }

    @Test
    public void episodeButtonsAndSeekBarDriveAudioService() throws Exception {
        Podcast6423_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        // Both the player state and the swapped button are waited for, since play is replaced by
        // pause once playback runs.
        host.waitFor(() -> host.audio.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(url("High_Tone.mp3"), host.audio.getCurrentUri());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would, asking for 30000
        // ms; host.run is called before the player position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertTrue(String.valueOf(host.audio.getPosition()), host.audio.getPosition() >= 30000);
        // 30000 ms shows as 0:30, minutes and two-digit seconds.
        assertEquals("0:30", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);

        // Rewind is chosen while paused and still brings the position back to 0.
        select(episode, R.id.rewind);
        host.run();
        assertEquals(0, host.audio.getPosition());
        select(episode, R.id.stop);
        host.waitFor(() -> host.audio.isStopped());
    }

    @Test
    public void episodeScreenWithoutATrackIndexOffersNoDownload() throws Exception {
        openList();
        // Built without an intent, so the screen has no track index; only the cache bind is
        // awaited before its menu is read.
        Podcast6423_Episode episode = Robolectric.buildActivity(Podcast6423_Episode.class).setup().get();
        host.waitFor(() -> episode.audioCache != null);
        assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());
    }

    @Test
    public void goToCurrentTrackShowsItsSavedPosition() throws Exception {
        Podcast6423 list = openList();
        pick(list, 1, R.string.audio_context_menu_stream);
        host.waitFor(() -> host.audio.isPlaying());
        list.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        // A saved progress of 1500 ms is written straight to the cache for the paused track, row
        // 1, while the episode screen is opened on row 0.
        host.cache.setProgress(url("Two_Tones.mp3"), 1500);
        Podcast6423_Episode episode = openEpisode(list, 0);
        // Going to the current track shows Two Tones with the 1500 ms saved in the cache on its
        // seek bar.
        select(episode, R.id.goto_current_track);
        assertEquals(1500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void listContextMenuStreamsDownloadsAndDeletes() throws Exception {
        Podcast6423 list = openList();
        // Row 2 is lesson 1, so streaming it plays Low_Tone.mp3.
        pick(list, 2, R.string.audio_context_menu_stream);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(url("Low_Tone.mp3"), host.audio.getCurrentUri());

        // Downloading row 1 finishes without taking over playback: Low Tone is still the current
        // URI afterwards.
        pick(list, 1, R.string.audio_context_menu_download);
        host.waitFor(() -> host.cache.isCached(url("Two_Tones.mp3")));
        assertEquals("Downloaded", rowText(list, 1, R.id.row_status));
        assertEquals(url("Low_Tone.mp3"), host.audio.getCurrentUri());

        pick(list, 1, R.string.audio_context_menu_delete);
        host.waitFor(() -> !host.cache.isCached(url("Two_Tones.mp3")));
        // Deleting must also remove the file on disk; getPath still names the location it had.
        assertFalse(new File(host.cache.getPath(url("Two_Tones.mp3"))).exists());

        // Download and play on row 0 ends with High Tone both cached and playing.
        pick(list, 0, R.string.audio_context_menu_download_and_play);
        host.waitFor(() -> url("High_Tone.mp3").equals(host.audio.getCurrentUri()) && host.audio.isPlaying());
        assertTrue(host.cache.isCached(url("High_Tone.mp3")));
    }

    @Test
    public void episodeDownloadShowsProgressAndCanBeCancelled() throws Exception {
        Podcast6423_Episode episode = openEpisode(openList(), 2);
        // Stopping the stubs server frees the port so the slow host below can bind
        // MediaServer.DEFAULT_PORT in its place.
        host.server.stop();
        // A slow host for the episode file: 100 of its 4320 bytes each time the test lets it.
        Semaphore blocks = new Semaphore(0);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of one on the loopback address: this host serves only the single download
        // connection.
        try (ServerSocket slow = new ServerSocket(MediaServer.DEFAULT_PORT, 1, loopback)) {
            Thread slowHost = new Thread(() -> {
                try (Socket client = slow.accept()) {
                    // The request is read once and never parsed; any request gets the same reply.
                    client.getInputStream().read(new byte[4096]);
                    OutputStream out = client.getOutputStream();
                    // The Content-Length of 4320 gives the client the total it shows as 4.32 kB.
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 4320\r\n\r\n".getBytes());
                    while (true) {
                        out.flush();
                        // The flush before each wait sends the headers first and then each
                        // released block; every permit lets exactly one 100-byte block out.
                        blocks.acquire();
                        out.write(new byte[100]);
                    }
                } catch (IOException | InterruptedException ended) {
                    // Cancelled, or the test is over.
                }
            });
            slowHost.start();
            select(episode, R.id.download);
            // The status reads Downloading before any body byte arrives, while the host still
            // waits for its first permit.
            host.waitFor(() -> text(episode, R.id.status_text).equals("Downloading"));
            blocks.release();
            // One permit gives 100 of 4320 bytes, shown as 100 B of 4.32 kB, that is 4320 / 1000
            // in decimal kilobytes.
            host.waitFor(() -> text(episode, R.id.status_text).equals("Downloading: 100 B of 4.32 kB"));
            assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());

            // Cancel is chosen while the host is blocked; after the cancel one more block is
            // released so the transfer is not left waiting on the host.
            select(episode, R.id.cancel_download);
            host.run();
            blocks.release();
            host.waitFor(() -> text(episode, R.id.status_text).equals("Download cancelled"));
            assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
            // A cancelled download leaves nothing cached for the episode.
            assertFalse(host.cache.isCached(url("Low_Tone.mp3")));
            // The interrupt ends the host's acquire with InterruptedException; the server socket
            // itself closes at the end of the try block.
            slowHost.interrupt();
        }
    }

    @Test
    public void episodeDownloadsThenDeletesItsFile() throws Exception {
        Podcast6423_Episode episode = openEpisode(openList(), 2);
        // Downloading alone brings the delete item into the menu and never starts playback.
        select(episode, R.id.download);
        host.waitFor(() -> text(episode, R.id.status_text).equals("Downloaded"));
        assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());
        assertTrue(host.cache.isCached(url("Low_Tone.mp3")));
        assertFalse(host.audio.isStarted());

        // On this screen the delete entry is in the play button's context menu; the info is null
        // because the button is not a list row.
        pick(episode, episode.findViewById(R.id.play), null, R.string.audio_context_menu_delete);
        host.waitFor(() -> text(episode, R.id.status_text).equals("Deleted"));
        assertFalse(host.cache.isCached(url("Low_Tone.mp3")));
        // 4500 ms of main-looper time later the Deleted status has been cleared to empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void downloadPlayModeDownloadsTheEpisodeBeforePlayingIt() throws Exception {
        // The preference is checked through the settings screen itself, as a user would set it,
        // before the episode screen opens.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ((CheckBoxPreference) preferences.findPreference("download_first")).setChecked(true);
        Podcast6423_Episode episode = openEpisode(openList(), 1);

        episode.findViewById(R.id.play).performClick();
        // Right after the tap nothing has started yet: playback waits until the file is cached,
        // and the status then reads Playing.
        assertFalse(host.audio.isStarted());
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(url("Two_Tones.mp3"), host.audio.getCurrentUri());
        assertTrue(host.cache.isCached(url("Two_Tones.mp3")));
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Registered with the retriever shadow before the list opens, so track info for row 0
        // finds the artist Teacher under that URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url("High_Tone.mp3")),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Teacher");
        Podcast6423 list = openList();
        pick(list, 0, R.string.audio_context_menu_track_info);
        // A ProgressDialog may be the latest dialog at first; the wait ends on the info dialog
        // that replaces it.
        host.waitFor(() -> list.showingTrackInfo && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Language Lessons 3: High Tone", text(dialog, R.id.title_text));
        assertEquals("Teacher", text(dialog, R.id.artist_text));
        assertEquals("Episode 3 of Language Lessons, a short placeholder tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        Podcast6423 list = openList();
        pick(list, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start, up to the team name, and the ending URL are fixed, so the middle of the
        // text is not compared.
        assertTrue(text, text.startsWith(
                "Listening to Language Lessons 3: High Tone (Language Lessons, Language Lessons Team, "));
        assertTrue(text, text.endsWith(") " + url("High_Tone.mp3")));
    }

    @Test
    public void repeatAndShuffleAsTheListMenuOffersThem() throws Exception {
        Podcast6423 list = openList();
        select(list, R.id.repeat_mode_all);
        // The repeat items set the audio service's mode directly, each overriding the last.
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        select(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // The screen plays its episodes in order: the shuffle entries leave the order as it is.
        select(list, R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SEQUENTIAL, host.audio.getPlayOrder());
    }

    @Test
    public void listPanelDrivesTheStreamedEpisode() throws Exception {
        Podcast6423 list = openList();
        String high = url("High_Tone.mp3");
        pick(list, 0, R.string.audio_context_menu_stream);
        host.waitFor(() -> host.audio.isPlaying() && high.equals(host.audio.getCurrentUri()));
        assertEquals("Language Lessons 3: High Tone", text(list, R.id.track_title));
        // 2500 ms of looper time lets the panel's clock tick, and 2500 ms shows as 0:02 because
        // the seconds are truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(list, R.id.time_current));

        list.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        list.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        // Resuming keeps the position: at least the 2000 ms already played, not a restart from
        // zero.
        assertTrue(host.audio.getPosition() >= 2000);

        // Next moves from row 0 to row 1, following the list's order, and prev goes back to row 0.
        list.findViewById(R.id.next).performClick();
        host.waitFor(() -> host.audio.isPlaying() && url("Two_Tones.mp3").equals(host.audio.getCurrentUri()));
        assertEquals("Language Lessons 2: Two Tones", text(list, R.id.track_title));
        list.findViewById(R.id.prev).performClick();
        host.waitFor(() -> host.audio.isPlaying() && high.equals(host.audio.getCurrentUri()));

        // Starting from OFF, each tap cycles ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
        // new state every time.
        list.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.OFF, host.audio.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }
}
