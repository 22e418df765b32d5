/*
 * Drives the Podcast6408 list and episode activities through Robolectric on a ScreenHost rule. The
 * rule supplies the served feed, the audio and cache services, a record of sent actions
 * (host.sent) and host.waitFor, which holds a test until a condition is true. Most tests call
 * openList, which waits for three rows with no load or expansion under way. They then call
 * openEpisode, which clicks a row, builds the activity the click asked for and waits for both
 * service fields. Menus are built by hand with MenuBuilder and ContextMenuBuilder, and their items
 * are passed straight to the activity's selection callbacks. The shown and watched fields let a
 * test replay every text one status view passed through.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

/**
 * The Podcast6408 list and episode screens as a user drives them, on the ScreenHost: the stubs
 * server, the real AudioService and AudioCacheService, and the services the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6408Test {
    /**
     * Every uri the tests compare is built on this base, so a change to MediaServer.DEFAULT_PORT
     * moves all these expectations together.
     */
    private static final String BASE = "http://localhost:" + MediaServer.DEFAULT_PORT;
    /**
     * This is the enclosure of the row at position 1, as tappedEpisodeOpensItsScreen and the
     * download tests show.
     */
    private static final String HIGH_TONE = BASE + "/audio/High_Tone.mp3";

    /**
     * Gives the tests that rewrite the feed a data directory of their own; JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit requires rule fields to be public. The tests reach the services, the sent actions and
     * the looper helpers through this one instance.
     */
    @Rule
    public final ScreenHost host = new ScreenHost();

    /**
     * Distinct consecutive texts of watched, filled by the afterTask hook. JUnit makes a new test
     * instance per method, so this list starts empty in every test.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Stays null unless a test sets it; while it is null the hook records nothing.
     */
    private TextView watched;

    /**
     * The hook is installed before every test, but it only records once a test points watched at a
     * view.
     */
    @Before
    public void setUp() {
        // Each text the watched view shows, in order, as the looper runs task by task.
        host.afterTask = () -> {
            String text = watched != null ? watched.getText().toString() : null;
            // Only a change from the last entry is added, so the texts A, A, B, A are recorded as
            // [A, B, A]. A text that comes back later is kept, and an immediate repeat is dropped.
            if (text != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                shown.add(text);
            }
        };
    }

    /**
     * Waiting for three rows and for the manager to be idle keeps later row reads, menu picks and
     * sent-action checks from racing the feed load.
     */
    private Podcast6408 openList() throws Exception {
        Podcast6408 list = Robolectric.buildActivity(Podcast6408.class).setup().get();
        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3
                && !Podcast6408_PlaylistManager.isLoadingOrExpanding(list));
        return list;
    }

    /**
     * Under Robolectric, performItemClick only records the started intent. The test builds the
     * episode activity from that intent itself, so its extras reach the screen as the list set
     * them.
     */
    private Podcast6408_Episode openEpisode(Podcast6408 list, int position) throws Exception {
        ListView view = list.getListView();
        view.performItemClick(list.getListAdapter().getView(position, null, view), position, position);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast6408_Episode.class.getName(), next.getComponent().getClassName());
        Podcast6408_Episode episode = Robolectric.buildActivity(Podcast6408_Episode.class, next).setup().get();
        // Buttons and menus used after this call work through both services, so their fields must
        // be set first.
        host.waitFor(() -> episode.audioService != null && episode.cacheService != null);
        return episode;
    }

    /**
     * Casts to TextView, so an id that names any other kind of view throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String row(Podcast6408 list, int position, int id) {
        // Asks the adapter for a fresh view with no convertView, so the text reflects the
        // adapter's current data rather than any row already on screen.
        return text(list.getListAdapter().getView(position, null, list.getListView()), id);
    }

    private static MenuBuilder options(Podcast6408 list) {
        // The menu is created but never prepared, so any visibility that onPrepareOptionsMenu
        // would set is not applied to these items.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Builds the context menu of a list row and picks the entry of the given group. */
    private static void pick(Podcast6408 list, int position, int group) {
        // The row's position is passed as both the position and the id of the
        // AdapterContextMenuInfo, the way the list view would report it.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        View view = list.getListAdapter().getView(position, null, list.getListView());
        list.onCreateContextMenu(menu, list.getListView(),
                new AdapterView.AdapterContextMenuInfo(view, position, position));
        list.onContextItemSelected(find(menu, group));
    }

    /** Builds the context menu of the episode's play button and picks the entry with the id. */
    private static void pick(Podcast6408_Episode episode, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The play button is the view the context menu is built for, and no menu info is passed
        // with it.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        episode.onContextItemSelected(find(menu, id));
    }

    private static android.view.MenuItem find(ContextMenuBuilder menu, int groupOrId) {
        // The first entry whose group or item id matches is returned. A number that is one entry's
        // group and another entry's id therefore picks whichever comes first.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupOrId || menu.getItem(i).getItemId() == groupOrId) {
                return menu.getItem(i);
            }
        }
        // Failing here names the missing number, instead of passing null to onContextItemSelected.
        throw new AssertionError("no menu entry " + groupOrId);
    }

    private boolean playing(String uri) {
        // Because && short-circuits, getCurrentItem is only read once the state is Playing.
        return host.audio.getState() == PlayerState.Playing && uri.equals(host.audio.getCurrentItem().getUri());
    }

    @Test
    public void listExpandsFeedWithSpinnerAndShowsEpisodes() throws Exception {
        Podcast6408 list = Robolectric.buildActivity(Podcast6408.class).setup().get();
        // The menu is built before the expansion ends, so the refresh item's action view can be
        // checked while the feed is still loading and again after it.
        MenuBuilder menu = options(list);
        host.waitFor(() -> host.sent.contains("teldedor.khmerradio.Podcast6408.PlaylistManager.action.EXPAND"));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        // The action view is cleared once the three rows are in, so its presence tracks the
        // expansion.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // Rows come newest first: position 0 holds episode 3 and position 2 holds episode 1.
        assertEquals("Morning Talk 3: Two Tones", row(list, 0, R.id.row_title));
        assertEquals("Morning Talk 1: Low Tone", row(list, 2, R.id.row_title));
        assertTrue(row(list, 1, R.id.row_subtitle).contains("2026"));
    }

    @Test
    public void reopenedListLoadsFreshSavedPlaylist() throws Exception {
        Podcast6408 first = openList();
        // Waits for the save to end so the second opening finds a stored playlist. Clearing sent
        // then leaves only the second opening's actions to check.
        host.waitFor(() -> !Podcast6408_PlaylistManager.isSavingOrExpanding(first));
        host.sent.clear();

        Podcast6408 again = openList();
        assertTrue(host.sent.contains("teldedor.khmerradio.Podcast6408.PlaylistManager.action.LOAD"));
        assertFalse(host.sent.contains("teldedor.khmerradio.Podcast6408.PlaylistManager.action.EXPAND"));
        assertEquals("Morning Talk 2: High Tone", row(again, 1, R.id.row_title));
    }

    @Test
    public void refreshExpandsFeedAgain() throws Exception {
        Podcast6408 list = openList();
        MenuBuilder menu = options(list);
        host.sent.clear();

        // The action view is asserted right after the selection, before any waiting, so refresh
        // starts the spinner at once.
        list.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.waitFor(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(host.sent.contains("teldedor.khmerradio.Podcast6408.PlaylistManager.action.EXPAND"));
        assertEquals(3, list.getListAdapter().getCount());
    }

    @Test
    public void tappedEpisodeOpensItsScreen() throws Exception {
        Podcast6408_Episode episode = openEpisode(openList(), 1);
        View root = episode.getWindow().getDecorView();
        assertEquals("Morning Talk 2: High Tone", text(root, R.id.title_text));
        // The track text is the position plus one over the row count: position 1 of 3 rows gives
        // "2 of 3".
        assertEquals("2 of 3", text(root, R.id.track_text));
        assertEquals(View.VISIBLE, root.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(root, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Morning Talk, a short placeholder tone.", text(root, R.id.description_text));
    }

    @Test
    public void episodeWithNoTrackShownBuildsItsMenus() throws Exception {
        openList();
        // The intent carries no extras, so no track is chosen. The test checks that the screen
        // still builds both menus: delete is hidden and the context menu has a single entry.
        Podcast6408_Episode episode = Robolectric.buildActivity(Podcast6408_Episode.class).setup().get();
        host.waitFor(() -> episode.audioService != null && episode.cacheService != null);
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.delete).isVisible());
        ContextMenuBuilder context = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(context, episode.findViewById(R.id.play), null);
        assertEquals(15, context.getItem(0).getItemId());
        assertEquals(1, context.size());
    }

    @Test
    public void episodeButtonsAndSeekBarDriveAudioService() throws Exception {
        Podcast6408_Episode episode = openEpisode(openList(), 1);
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);

        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> playing(HIGH_TONE));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 5000 ms
        // becomes 5 whole seconds and shows as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.waitFor(() -> host.audio.getPosition() >= 5000);
        assertEquals("0:05", text(episode.getWindow().getDecorView(), R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.getState() == PlayerState.Paused);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        episode.onOptionsItemSelected(menu.findItem(R.id.rewind));
        // The seek bar is reset as soon as rewind is chosen, before the service's position has
        // been waited for.
        assertEquals(0, seekBar.getProgress());
        host.waitFor(() -> host.audio.getPosition() == 0);

        episode.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.waitFor(() -> host.audio.getState() == PlayerState.Stopped);
    }

    @Test
    public void episodeStatusFollowsThePlayer() throws Exception {
        Podcast6408 list = openList();
        Podcast6408_Episode episode = openEpisode(list, 1);
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        TextView status = (TextView) episode.findViewById(R.id.status_text);

        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> playing(HIGH_TONE));
        episode.findViewById(R.id.pause).performClick();
        // Waiting on the text rather than the player state shows that the status view follows the
        // pause.
        host.waitFor(() -> "Paused".equals(status.getText().toString()));
        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> playing(HIGH_TONE));
        assertEquals("Streaming", status.getText().toString());

        // The episode screen shows a stop as an empty status line, the list as "Stopped".
        episode.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.waitFor(() -> host.audio.isStopped());
        assertEquals("", status.getText().toString());
        assertEquals("Stopped", row(list, 1, R.id.row_status));
        // Picking 14 on the episode's context menu starts playback again after the stop.
        pick(episode, 14);
        host.waitFor(() -> playing(HIGH_TONE));

        pick(episode, 11);
        // After picking 11, the test waits for the file to be cached and for the player to play
        // that file rather than the stream.
        host.waitFor(() -> host.cache.isCached(HIGH_TONE) && playing(HIGH_TONE) && host.audio.isPlayingFile());
        episode.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.waitFor(() -> host.audio.isStopped());
        assertEquals("", status.getText().toString());
    }

    @Test
    public void listContextMenuStreamsDownloadsAndDeletes() throws Exception {
        Podcast6408 list = openList();
        // The uris are read from the playlist, because only HIGH_TONE is a fixed constant here.
        String first = list.playlist.getUri(0);
        String third = list.playlist.getUri(2);

        pick(list, 0, 14);
        host.waitFor(() -> playing(first));

        pick(list, 1, 12);
        // Both the cache and the row's status text must agree before the file is checked on disk.
        host.waitFor(() -> host.cache.isCached(HIGH_TONE) && "Downloaded".equals(row(list, 1, R.id.row_status)));
        File file = new File(host.cache.getPath(HIGH_TONE));
        assertTrue(file.exists());

        pick(list, 1, 19);
        host.waitFor(() -> !file.exists() && !host.cache.isCached(HIGH_TONE));
        // Runs the remaining tasks so that the toast posted after the delete exists before its
        // text is read.
        host.run();
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        pick(list, 2, 11);
        // Right after pick 11 the third episode is not playing yet. It plays only once it has been
        // downloaded, which the cached check after the wait confirms.
        assertFalse(playing(third));
        host.waitFor(() -> playing(third));
        assertTrue(host.cache.isCached(third));
    }

    @Test
    public void episodeDownloadShowsProgressThenDeleteShowsDeleted() throws Exception {
        Podcast6408_Episode episode = openEpisode(openList(), 1);
        watched = (TextView) episode.findViewById(R.id.status_text);

        pick(episode, 12);
        // Waiting for both the cache and "Downloaded" in shown ensures the whole sequence of
        // status texts has been recorded before it is searched.
        host.waitFor(() -> host.cache.isCached(HIGH_TONE) && shown.contains("Downloaded"));
        int queued = shown.indexOf("Queued");
        int progress = -1;
        // Keeps the index of the last "Downloading: … of …" text. For [Queued, Downloading: a of
        // b, Downloading: c of b, Downloaded] it ends at 2, and 0 < 2 < 3 passes.
        for (int i = 0; i < shown.size(); i++) {
            progress = shown.get(i).startsWith("Downloading: ") && shown.get(i).contains(" of ") ? i : progress;
        }
        assertTrue(shown.toString(), queued >= 0 && queued < progress && progress < shown.indexOf("Downloaded"));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(4, bar.getMax());
        // The progress bar keeps its maximum but is hidden once the download is done.
        assertEquals(View.GONE, bar.getVisibility());

        pick(episode, 19);
        host.waitFor(() -> !host.cache.isCached(HIGH_TONE) && shown.contains("Deleted"));
        assertFalse(new File(host.cache.getPath(HIGH_TONE)).exists());
    }

    @Test
    public void episodeDownloadCanBeCancelled() throws Exception {
        // The first episode's enclosure is the endless stream here, so its download runs until
        // cancelled.
        File data = folder.newFolder("data");
        new File(data, "audio").mkdir();
        // Only Low_Tone is copied. Two_Tones is pointed at /stream, so the first row's download
        // never ends on its own.
        Files.copy(new File("stubs/data/audio/Low_Tone.mp3").toPath(), new File(data, "audio/Low_Tone.mp3").toPath());
        Files.writeString(new File(data, "podcast6408.xml").toPath(), Files.readString(
                new File("stubs/data/podcast6408.xml").toPath()).replace("{base}/audio/Two_Tones.mp3", "{base}/stream"));
        // From here on, the stubs server answers from the rewritten folder instead of stubs/data.
        host.serve(data);
        Podcast6408_Episode episode = openEpisode(openList(), 0);
        watched = (TextView) episode.findViewById(R.id.status_text);
        String stream = BASE + "/stream";

        pick(episode, 12);
        // The cancel is only picked once a progress text has shown, so it hits a download that is
        // already running.
        host.waitFor(() -> watched.getText().toString().startsWith("Downloading: "));
        pick(episode, 13);
        host.waitFor(() -> host.cache.getStatus(stream) == CacheStatus.CANCELLED);
        // Runs the posted tasks so the status view shows the cancellation text before it is read.
        host.run();
        assertEquals("Download cancelled", watched.getText().toString());
        assertFalse(host.cache.isCached(stream));
        // An empty cache directory shows that nothing of the partial download was kept.
        assertEquals(0, new File(host.cache.getCacheDirectory()).list().length);
    }

    @Test
    public void downloadPlayModeDownloadsBeforePlaying() throws Exception {
        // commit writes the preference synchronously, so the episode screen reads it when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(PodcastPreferences.DOWNLOAD_FIRST, true).commit();
        Podcast6408_Episode episode = openEpisode(openList(), 1);

        episode.findViewById(R.id.play).performClick();
        // Straight after the click the file is only queued and no PLAY action has been sent.
        // Playback waits for the download.
        assertEquals(CacheStatus.QUEUED, host.cache.getStatus(HIGH_TONE));
        assertFalse(host.sent.contains("teldedor.khmerradio.audio.action.PLAY"));
        host.waitFor(() -> playing(HIGH_TONE));
        assertTrue(host.cache.isCached(HIGH_TONE));
    }

    @Test
    public void trackInfoShowsEpisodeTags() throws Exception {
        Podcast6408 list = openList();
        // The artist is registered for HIGH_TONE's data source before the track-info entry is
        // picked, so the dialog can read it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(HIGH_TONE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Morning Talk Team");

        pick(list, 1, 6);
        // The test waits on the list's showingTrackInfo flag before fetching the latest dialog.
        host.waitFor(() -> list.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Talk 2: High Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Morning Talk Team", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void shareSendsEpisodeLabel() throws Exception {
        Podcast6408 list = openList();
        pick(list, 2, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text opens with the episode label and ends with a space and the enclosure uri.
        assertTrue(text, text.startsWith("Listening to Morning Talk 1: Low Tone ("));
        assertTrue(text, text.endsWith(" " + BASE + "/audio/Low_Tone.mp3"));
    }

    @Test
    public void listMenuSetsRepeatMode() throws Exception {
        Podcast6408 list = openList();
        MenuBuilder menu = options(list);
        pick(list, 0, 14);
        // A track must be playing first, so the repeat mode can be checked on the audio service as
        // well as on the playlist.
        host.waitFor(() -> host.audio.getState() == PlayerState.Playing);

        list.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        list.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // The mode is stored as its enum name under REPEAT_MODE in the SoundBoardActivity
        // preferences.
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences("teldedor.khmerradio.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void listPanelDrivesTheStreamedEpisode() throws Exception {
        Podcast6408 list = openList();
        View root = list.getWindow().getDecorView();
        String first = list.playlist.getUri(0);
        pick(list, 0, 14);
        host.waitFor(() -> playing(first));
        assertEquals("Morning Talk 3: Two Tones", text(root, R.id.track_title));
        // Moving the main looper clock by 2500 ms shows "0:02", because the time is cut to whole
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(root, R.id.time_current));

        list.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.getState() == PlayerState.Paused);
        list.findViewById(R.id.play).performClick();
        host.waitFor(() -> playing(first));
        // A position of at least 2000 after play shows that playback resumed rather than
        // restarted.
        assertTrue(host.audio.getPosition() >= 2000);

        list.findViewById(R.id.next).performClick();
        host.waitFor(() -> playing(HIGH_TONE));
        assertEquals("Morning Talk 2: High Tone", text(root, R.id.track_title));
        list.findViewById(R.id.prev).performClick();
        host.waitFor(() -> playing(first));

        // Each click on the repeat box moves the mode one step, ONE_TRACK then ALL_TRACKS then
        // OFF, and announces it in a toast.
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

    @Test
    public void episodeOptionsMenuDeletesDownloadedFile() throws Exception {
        Podcast6408_Episode episode = openEpisode(openList(), 1);
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        // The download is started from the options menu, and delete is then reached through a
        // newly built menu.
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        host.waitFor(() -> host.cache.isCached(HIGH_TONE));
        File file = new File(host.cache.getPath(HIGH_TONE));

        // The window's part: the menu is created and prepared again when next shown.
        MenuBuilder shown = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(shown);
        episode.onPrepareOptionsMenu(shown);
        // Once the file is cached, the prepared menu shows delete and hides download.
        assertFalse(shown.findItem(R.id.download).isVisible());
        assertTrue(shown.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(shown.findItem(R.id.delete));
        host.waitFor(() -> !file.exists() && !host.cache.isCached(HIGH_TONE));
    }

    @Test
    public void failedDownloadShowsItsMessageOnListAndEpisode() throws Exception {
        // The feed alone is served, so every episode file answers 404.
        File data = folder.newFolder("data");
        // Only the feed is copied into the folder.
        Files.copy(new File("stubs/data/podcast6408.xml").toPath(), new File(data, "podcast6408.xml").toPath());
        host.serve(data);
        Podcast6408_Episode episode = openEpisode(openList(), 1);
        watched = (TextView) episode.findViewById(R.id.status_text);

        pick(episode, 12);
        host.waitFor(() -> host.cache.getStatus(HIGH_TONE) == CacheStatus.ERROR);
        // Runs the posted tasks so the error toast exists before it is read.
        host.run();
        assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
        // The status view prefixes the same server message with "Error: ".
        assertEquals("Error: The server answered 404 Not Found", watched.getText().toString());
    }
}
