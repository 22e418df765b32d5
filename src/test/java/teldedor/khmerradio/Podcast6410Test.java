/*
 * Runs the Podcast6410 list and episode activities through Robolectric on a ScreenHost rule.
 * Unlike the other screen tests, menus are driven through the window callbacks: optionsMenu
 * creates and prepares a panel menu, and select routes through onMenuItemSelected. Context entries
 * are chosen by their string-resource title rather than by number. openList waits for three rows,
 * an idle playlist manager and the loaded cache file, and openEpisode builds the episode activity
 * from the intent a row click recorded. setUp clears the manager's current playlist so each test
 * starts from the feed or from a playlist it installs itself.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs Podcast6410 and its episode screen as a user would, on the ScreenHost: the feed comes from
 * the stubs server, and the screens drive the real AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6410Test {
    /**
     * Manager actions in host.sent are this prefix followed by LOAD or EXPAND.
     */
    private static final String MANAGER = "teldedor.khmerradio.Podcast6410.PlaylistManager.action.";
    /**
     * Rows list newest first: LOW is at position 0, TWO at 1 and HIGH at 2.
     */
    private static final String LOW = "http://localhost:8765/audio/Low_Tone.mp3";
    private static final String TWO = "http://localhost:8765/audio/Two_Tones.mp3";
    private static final String HIGH = "http://localhost:8765/audio/High_Tone.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() {
        // The current playlist is reached through a static setter and outlives an activity.
        // Clearing it stops one test's playlist from being found by the next.
        Podcast6410_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void idleFor(long millis) {
        // idleFor(0) runs the main-looper tasks already due without moving the clock, which is how
        // seeks and rewinds are applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Podcast6410 openList() throws Exception {
        Podcast6410 list = Robolectric.buildActivity(Podcast6410.class).setup().get();
        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3
                && !Podcast6410_PlaylistManager.isLoading(list) && !Podcast6410_PlaylistManager.isSaving(list)
                && "Podcast6410_cache.dat".equals(host.cache.loadedFile));
        return list;
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Hidden views read as an empty string, so a row's hidden status still joins cleanly.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** A list row as shown: its visible texts joined by " | ". */
    private static String row(Podcast6410 list, int position) {
        ListView listView = list.getListView();
        View row = list.getListAdapter().getView(position, null, listView);
        // A title "A", a subtitle "B" and a hidden status give "A | B | ".
        return text(row, R.id.row_title) + " | " + text(row, R.id.row_subtitle) + " | " + text(row, R.id.row_status);
    }

    /** The options menu as the action bar shows it. */
    private static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Creating and then preparing the panel, as the window does, applies the visibility set at
        // prepare time. Passing a null view is enough for the prepare call.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Chooses an options menu entry. */
    private static void select(Activity activity, Menu menu, int id) {
        // onMenuItemSelected with the options-panel feature is the window's path into
        // onOptionsItemSelected.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** Opens the context menu on a view and chooses the entry with the given title. */
    private static void choose(Activity activity, View view, ContextMenuInfo info, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, view, info);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the resource string, so the test follows the entry's text
            // and not its position or id. The first match is taken.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
            titles.add(menu.getItem(i).getTitle());
        }
        // The failure lists every title seen, which shows the entries the menu offered instead.
        fail(activity.getString(title) + " not in " + titles);
    }

    private static void chooseOnRow(Podcast6410 list, int position, int title) {
        ListView listView = list.getListView();
        // The row's position is passed as both the position and the id of the menu info.
        choose(list, listView, new AdapterView.AdapterContextMenuInfo(
                list.getListAdapter().getView(position, null, listView), position, position), title);
    }

    @Test
    public void listExpandsTheFeedWhileTheSpinnerShowsAndListsItsEpisodes() throws Exception {
        Podcast6410 list = Robolectric.buildActivity(Podcast6410.class).setup().get();
        Menu menu = optionsMenu(list);
        host.waitFor(() -> host.sent.contains(MANAGER + "EXPAND"));
        // The menu is built while the feed expands, so the refresh item still carries its spinner
        // view.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        assertEquals("News Digest 3: Low Tone | Dec 3, 2026 | ", row(list, 0));
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void reopenedWhileTheSavedPlaylistIsFreshItLoadsIt() throws Exception {
        ActivityController<Podcast6410> first = Robolectric.buildActivity(Podcast6410.class).setup();
        host.waitFor(() -> first.get().getListAdapter() != null && first.get().getListAdapter().getCount() == 3);
        // The first activity is taken through pause, stop and destroy before the status is
        // checked, so the saved playlist comes from a finished screen.
        first.pause().stop().destroy();
        host.waitFor(() -> Podcast6410_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        // Clearing the sent record lets the next checks see only the reopened list's requests.
        host.sent.clear();

        Podcast6410 list = openList();
        assertTrue(host.sent.contains(MANAGER + "LOAD"));
        assertFalse(host.sent.contains(MANAGER + "EXPAND"));
        assertEquals("News Digest 1: High Tone | Dec 3, 2026 | ", row(list, 2));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast6410 list = openList();
        Playlist before = list.playlist;
        Menu menu = optionsMenu(list);
        host.sent.clear();

        select(list, menu, R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.waitFor(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(host.sent.contains(MANAGER + "EXPAND"));
        // A different playlist object after refresh shows that the feed was expanded again and not
        // reused.
        assertTrue(list.playlist != before);
        assertEquals(3, list.getListAdapter().getCount());
    }

    private Podcast6410_Episode openEpisode(Podcast6410 list, int position) throws Exception {
        ListView listView = list.getListView();
        listView.performItemClick(list.getListAdapter().getView(position, null, listView), position, position);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast6410_Episode.class.getName(), next.getComponent().getClassName());
        Podcast6410_Episode episode = Robolectric.buildActivity(Podcast6410_Episode.class, next).setup().get();
        // Both service fields must be set before the screen's buttons and menus are used.
        host.waitFor(() -> episode.audioService != null && episode.audioCache != null);
        return episode;
    }

    @Test
    public void tappedEpisodeOpensItsScreenWhoseButtonsAndSeekBarDriveThePlayer() throws Exception {
        Podcast6410_Episode episode = openEpisode(openList(), 1);
        View root = episode.getWindow().getDecorView();
        assertEquals("News Digest 2: Two Tones", text(root, R.id.title_text));
        assertEquals("2 of 3", text(root, R.id.track_text));
        assertFalse(text(root, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of News Digest, a short placeholder tone.", text(root, R.id.description_text));

        root.findViewById(R.id.play).performClick();
        // The test waits for the pause button too, because the screen swaps its buttons after the
        // player starts.
        host.waitFor(() -> host.audio.isPlaying() && root.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(TWO, host.audio.getCurrentUri());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = root.findViewById(R.id.seekbar);
        // The listener is called directly as a user drag; idleFor(0) then applies the seek to the
        // player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idleFor(0);
        assertTrue(host.audio.getPosition() >= 30000);

        root.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused() && root.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());

        Menu menu = optionsMenu(episode);
        select(episode, menu, R.id.rewind);
        idleFor(0);
        assertEquals(0, host.audio.getPosition());
        select(episode, menu, R.id.stop);
        host.waitFor(() -> host.audio.isStopped());
    }

    @Test
    public void listContextMenuDownloadsDeletesDownloadsAndPlaysAndStreams() throws Exception {
        Podcast6410 list = openList();
        chooseOnRow(list, 0, R.string.audio_context_menu_download);
        host.waitFor(() -> host.cache.isCached(LOW) && row(list, 0).endsWith("Downloaded"));
        assertEquals("News Digest 3: Low Tone | Dec 3, 2026 | Downloaded", row(list, 0));
        // Downloading alone never starts the player.
        assertFalse(host.audio.isStarted());

        chooseOnRow(list, 0, R.string.audio_context_menu_delete);
        // After a delete the row's status returns to "Ready".
        host.waitFor(() -> !host.cache.isCached(LOW) && row(list, 0).endsWith("Ready"));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("News Digest 3: Low Tone | Dec 3, 2026 | Ready", row(list, 0));

        chooseOnRow(list, 2, R.string.audio_context_menu_download_and_play);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(HIGH, host.audio.getCurrentUri());
        assertTrue(host.cache.isCached(HIGH));
        // Download-and-play plays the cached file, while the stream entry chosen next streams.
        assertTrue(host.audio.isPlayingFile());

        chooseOnRow(list, 1, R.string.audio_context_menu_stream);
        host.waitFor(() -> TWO.equals(host.audio.getCurrentUri()) && host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void episodeDownloadShowsItsProgressAndItsDeleteClearsTheStatus() throws Exception {
        Podcast6410_Episode episode = openEpisode(openList(), 1);
        View root = episode.getWindow().getDecorView();
        List<String> seen = new ArrayList<>();
        // Matches the downloader's progress broadcast, which is sent with the default category.
        IntentFilter progress = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the screen's receiver, so it sees the screen as each step left it.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each record is the status text and the bar's visibility, joined by a space.
                seen.add(text(root, R.id.status_text) + " " + root.findViewById(R.id.download_progress).getVisibility());
            }
        }, progress, Context.RECEIVER_NOT_EXPORTED);

        select(episode, optionsMenu(episode), R.id.download);
        host.waitFor(() -> host.cache.isCached(TWO) && "Downloaded".equals(text(root, R.id.status_text)));
        // The first progress step already shows "Downloading: … of …" with the bar visible
        // (View.VISIBLE).
        assertTrue(seen.get(0), seen.get(0).matches("Downloading: .+ of .+ " + View.VISIBLE));
        assertEquals("Downloaded", text(root, R.id.status_text));
        assertEquals(View.GONE, root.findViewById(R.id.download_progress).getVisibility());

        choose(episode, root.findViewById(R.id.play), null, R.string.audio_context_menu_delete);
        host.waitFor(() -> !host.cache.isCached(TWO) && "Deleted".equals(text(root, R.id.status_text)));
        assertEquals("Deleted", text(root, R.id.status_text));
        // Moving the clock by 4500 ms clears the "Deleted" status to an empty line.
        idleFor(4500);
        assertEquals("", text(root, R.id.status_text));

        choose(episode, root.findViewById(R.id.play), null, R.string.audio_context_menu_download_and_play);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(TWO, host.audio.getCurrentUri());
        assertTrue(host.cache.isCached(TWO));
    }

    @Test
    public void aStreamPlaysWhileTheCacheServiceIsUnbound() throws Exception {
        // Binding to the cache service for AudioCacheService.START fails from here on, so the
        // screen runs without a cache connection.
        shadowOf(host.app).declareActionUnbindable(AudioCacheService.START);
        Playlist playlist = new Playlist("Podcast6410/stream", "Live");
        playlist.items.add(new AudioItem("http://localhost:8765/stream", TrackType.LIVE_STREAM, "Live"));
        Podcast6410_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast6410_Episode episode = Robolectric.buildActivity(Podcast6410_Episode.class,
                new Intent(host.app, Podcast6410_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        // Only the audio service is waited for, because the cache service never binds in this
        // test.
        host.waitFor(() -> episode.audioService != null);
        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals("http://localhost:8765/stream", host.audio.getCurrentUri());
    }

    @Test
    public void cancelStopsAnEpisodeDownloadUnderWay() throws Exception {
        // A feed whose first episode is the stubs server's endless stream, so its download lasts
        // until it is cancelled.
        File data = folder.newFolder("data");
        new File(data, "audio").mkdir();
        Files.copy(new File("stubs/data/audio/Low_Tone.mp3").toPath(), new File(data, "audio/Low_Tone.mp3").toPath());
        String feed = new String(Files.readAllBytes(new File("stubs/data/podcast6410.xml").toPath()), StandardCharsets.UTF_8);
        // Only the Low_Tone reference is replaced, so the first row's enclosure becomes the
        // endless stream.
        Files.write(new File(data, "podcast6410.xml").toPath(),
                feed.replace("audio/Low_Tone.mp3", "stream").getBytes(StandardCharsets.UTF_8));
        host.serve(data);
        String stream = "http://localhost:8765/stream";

        Podcast6410_Episode episode = openEpisode(openList(), 0);
        View root = episode.getWindow().getDecorView();
        select(episode, optionsMenu(episode), R.id.download);
        host.waitFor(() -> host.cache.getStatus(stream) == CacheStatus.DOWNLOADING);
        host.waitFor(() -> text(root, R.id.status_text).startsWith("Downloading: "));

        // The menu is rebuilt after the download started, so the cancel item's visibility reflects
        // the running download.
        Menu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        select(episode, menu, R.id.cancel_download);
        host.waitFor(() -> host.cache.getStatus(stream) == CacheStatus.CANCELLED
                && "Download cancelled".equals(text(root, R.id.status_text)));
        assertEquals("Download cancelled", text(root, R.id.status_text));
        assertFalse(host.cache.isCached(stream));
    }

    @Test
    public void withTheDownloadPlayModeAnEpisodeIsDownloadedBeforeItPlays() throws Exception {
        // commit writes the preference synchronously, so the screen sees download_first when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("download_first", true).commit();
        Podcast6410_Episode episode = openEpisode(openList(), 2);

        episode.findViewById(R.id.play).performClick();
        // After the queued tasks run the player has still not started, while the cache already
        // holds a status for HIGH. The download comes first.
        host.run();
        assertFalse(host.audio.isStarted());
        assertTrue(host.cache.getStatus(HIGH) != CacheStatus.NONE);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(HIGH, host.audio.getCurrentUri());
        assertTrue(host.cache.isCached(HIGH));
        assertTrue(host.audio.isPlayingFile());
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsAndDescription() throws Exception {
        // The metadata is registered before the list opens, keyed on TWO with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TWO, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "News Digest Team");
        Podcast6410 list = openList();
        chooseOnRow(list, 1, R.string.audio_context_menu_track_info);
        host.waitFor(() -> list.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News Digest 2: Two Tones", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("News Digest Team", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Episode 2 of News Digest, a short placeholder tone.",
                text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void shareSendsWhatTheEpisodeIs() throws Exception {
        Podcast6410 list = openList();
        chooseOnRow(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text holds the label, then a parenthesised part that includes the feed title
        // and the artist, and ends with the uri.
        assertTrue(text, text.startsWith("Listening to News Digest 2: Two Tones (News Digest, News Digest Team, "));
        assertTrue(text, text.endsWith(") " + TWO));
    }

    @Test
    public void listMenuSetsTheRepeatModeAndOffersShuffleWithoutEffect() throws Exception {
        Podcast6410 list = openList();
        // Something must be playing before the repeat menu entries are chosen, so the audio
        // service can be checked.
        chooseOnRow(list, 0, R.string.audio_context_menu_stream);
        host.waitFor(() -> host.audio.isPlaying());
        Menu menu = optionsMenu(list);

        select(list, menu, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences("teldedor.khmerradio.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        select(list, menu, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        select(list, menu, R.id.shuffle_mode_on);
        // Choosing shuffle leaves the play order SEQUENTIAL.
        assertEquals(PlayOrder.SEQUENTIAL, host.audio.getPlayOrder());
    }

    @Test
    public void listPanelDrivesTheStreamedEpisode() throws Exception {
        Podcast6410 list = openList();
        View root = list.getWindow().getDecorView();
        chooseOnRow(list, 0, R.string.audio_context_menu_stream);
        host.waitFor(() -> host.audio.isPlaying() && LOW.equals(host.audio.getCurrentUri()));
        assertEquals("News Digest 3: Low Tone", text(root, R.id.track_title));
        // Moving the clock by 2500 ms shows "0:02", because the time is cut to whole seconds.
        idleFor(2500);
        assertEquals("0:02", text(root, R.id.time_current));

        root.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        root.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        // A position of at least 2000 after play shows that playback resumed where it paused.
        assertTrue(host.audio.getPosition() >= 2000);

        root.findViewById(R.id.next).performClick();
        host.waitFor(() -> host.audio.isPlaying() && TWO.equals(host.audio.getCurrentUri()));
        assertEquals("News Digest 2: Two Tones", text(root, R.id.track_title));
        root.findViewById(R.id.prev).performClick();
        host.waitFor(() -> host.audio.isPlaying() && LOW.equals(host.audio.getCurrentUri()));

        // Each click on the repeat box moves the mode one step, ONE_TRACK then ALL_TRACKS then
        // OFF, and announces it in a toast.
        root.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.OFF, host.audio.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }
}
