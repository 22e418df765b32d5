/*
 * Runs the podcast list and episode screens under Robolectric and checks what the user would see
 * and hear. Each test opens the screens through ActivityController, acts on them through clicks,
 * options menus and context menus, and then waits on host.waitFor until the services have reacted.
 * After that it asserts on the views and on the host's playback, cache and sent-intent inspectors.
 * The helpers keep one list controller per test, so openEpisode can only follow openList. Tests
 * share no state except the static current playlist, which setUp resets.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

/**
 * Runs the Podcast6422 list and episode screens as a user would: the feed its arrays name comes
 * from the stubs server, the real playlist manager, AudioService, AudioCacheService and the
 * services they start run as the system would run them, and MediaPlayer's shadow stands for the
 * audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6422Test {
    /**
     * Prefix joined with "EXPAND" or "LOAD" to form the playlist manager's action strings, which
     * are compared against started service intents and against host.sent.
     */
    private static final String MANAGER = "teldedor.khmerradio.Podcast6422.PlaylistManager.action.";
    /**
     * URI of the feed's first row (row 0), as the first test asserts through
     * list.playlist.getUri(0).
     */
    private static final String HIGH = "http://localhost:8765/audio/High_Tone.mp3";
    /**
     * URI of the feed's second row (row 1), which the episode and stream tests expect to play.
     */
    private static final String TWO = "http://localhost:8765/audio/Two_Tones.mp3";

    /**
     * Supplies the application (app), the log of sent actions (sent), the playback and cache
     * inspectors (audio, cache) and the waitFor polling used after every action.
     */
    @Rule
    public final ScreenHost host = new ScreenHost();

    /**
     * Kept in a field so openEpisode can pause and stop the same list activity that openList
     * created.
     */
    private ActivityController<Podcast6422> listController;

    @Before
    public void setUp() {
        // The current playlist is static, so a playlist set by one test, such as the single-track
        // one in cancelDownloadFromTheEpisode, would otherwise carry into the next.
        Podcast6422_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the services until the screen's expand request is next in line, leaving it waiting. */
    private void settleUntilExpand() throws Exception {
        // Peeks without consuming, so the EXPAND intent stays queued and the caller can inspect
        // the screen while the expand is still pending.
        host.waitFor(() -> {
            Intent next = shadowOf(host.app).peekNextStartedService();
            return next != null && (MANAGER + "EXPAND").equals(next.getAction());
        });
    }

    private Podcast6422 openList() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the service
        // bindings and the feed request.
        listController = Robolectric.buildActivity(Podcast6422.class).setup();
        Podcast6422 list = listController.get();
        // Waits for both the two-row adapter and both service references; context-menu and panel
        // actions need the services bound before they can reach them.
        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2
                && list.audioCacheService != null && list.audioService != null);
        return list;
    }

    /** Taps a row of the open list: the list pauses, the episode screen opens, the list stops. */
    private Podcast6422_Episode openEpisode(int row) throws Exception {
        Podcast6422 list = listController.get();
        ListView view = list.getListView();
        // Passes row as both position and id, and builds a fresh row view for the click, so no
        // layout pass is needed.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        // The click only records the started intent; the episode activity is built from that
        // intent below, so its extras (the track index) reach the new screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast6422_Episode.class.getName(), next.getComponent().getClassName());
        // Pausing the list before the episode resumes, and stopping it afterwards, follows the
        // order Android uses when one activity covers another.
        listController.pause();
        Podcast6422_Episode episode = Robolectric.buildActivity(Podcast6422_Episode.class, next).setup().get();
        listController.stop();
        // The episode's play, seek and download actions go through these two services, so nothing
        // may be clicked before both are bound.
        host.waitFor(() -> episode.audioService != null && episode.cacheService != null);
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(Podcast6422 list, int row, int id) {
        // A null convertView makes the adapter inflate a new row, so the text is read even when
        // the ListView has no laid-out children.
        View view = list.getListAdapter().getView(row, null, list.getListView());
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The options menu the window built for the action bar. */
    private static Menu optionsMenu(Activity activity) {
        // Lets posted main-thread work run, including the menu preparation, before the window's
        // panel is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Reads the window's private panel state for the options feature through reflection,
        // because the test has no menu inflation of its own to inspect.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    private static void chooseOption(Activity activity, int id) {
        // performIdentifierAction returns false when no item has the id or nothing handles it, so
        // the assertion fails instead of the test silently going on.
        assertTrue(optionsMenu(activity).performIdentifierAction(id, 0));
    }

    /** Long-presses a row and picks the entry of the given group, which must be offered. */
    private static void chooseForRow(Podcast6422 list, int row, int group) {
        // A standalone ContextMenuBuilder lets the activity fill a real menu without a long-press
        // gesture or a popup.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ListView view = list.getListView();
        // Position and id are both row, matching the list's use of row positions in openEpisode.
        list.onCreateContextMenu(menu, view,
                new AdapterView.AdapterContextMenuInfo(view.getChildAt(row), row, row));
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by group id rather than item id, and the first entry of that
            // group is chosen.
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("not offered: " + group);
    }

    /** Long-presses the episode's play button and picks an entry, which must be offered. */
    private static void chooseForEpisode(Podcast6422_Episode episode, int id) {
        ContextMenu menu = new ContextMenuBuilder(episode);
        // The menu info is null because the play button is not an adapter view; the episode
        // screen's entries are found by item id instead.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        MenuItem item = menu.findItem(id);
        assertNotNull("not offered: " + id, item);
        episode.onContextItemSelected(item);
    }

    @Test
    public void listExpandsItsFeedUnderTheSpinnerAndShowsTheEpisodes() throws Exception {
        // Built directly instead of through openList, so the refresh spinner can be checked while
        // the expand is still queued.
        Podcast6422 list = Robolectric.buildActivity(Podcast6422.class).setup().get();
        settleUntilExpand();
        assertNotNull(optionsMenu(list).findItem(R.id.refresh).getActionView());

        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        assertEquals("Music Hour 2: High Tone", rowText(list, 0, R.id.row_title));
        assertEquals("Music Hour 1: Two Tones", rowText(list, 1, R.id.row_title));
        assertTrue(rowText(list, 0, R.id.row_subtitle).contains("2026"));
        assertNull(optionsMenu(list).findItem(R.id.refresh).getActionView());
        assertEquals(HIGH, list.playlist.getUri(0));
    }

    @Test
    public void reopenedWhileTheSavedPlaylistIsFreshLoadsIt() throws Exception {
        ActivityController<Podcast6422> first = Robolectric.buildActivity(Podcast6422.class).setup();
        host.waitFor(() -> first.get().getListAdapter() != null && first.get().getListAdapter().getCount() == 2);
        // Destroying the first list lets the manager save the expanded playlist; the wait makes
        // sure SAVED is reached before the second launch.
        first.pause().stop().destroy();
        host.waitFor(() -> Podcast6422_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        // Clears the log so the LOAD/EXPAND checks below see only the second launch's requests.
        host.sent.clear();

        Podcast6422 list = Robolectric.buildActivity(Podcast6422.class).setup().get();
        host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        // A saved playlist leads to a LOAD with no new EXPAND, and the rows still come out in feed
        // order.
        assertTrue(host.sent.contains(MANAGER + "LOAD"));
        assertFalse(host.sent.contains(MANAGER + "EXPAND"));
        assertEquals("Music Hour 1: Two Tones", rowText(list, 1, R.id.row_title));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast6422 list = openList();
        // Clears the actions sent while the list opened, so the EXPAND checked below can only come
        // from the refresh.
        host.sent.clear();

        chooseOption(list, R.id.refresh);
        settleUntilExpand();
        assertNotNull(optionsMenu(list).findItem(R.id.refresh).getActionView());
        // Waits for both conditions together, because the spinner is removed only after the expand
        // has been requested and has finished.
        host.waitFor(() -> host.sent.contains(MANAGER + "EXPAND") && optionsMenu(list).findItem(R.id.refresh).getActionView() == null);
        assertEquals(2, list.getListAdapter().getCount());
    }

    @Test
    public void tappedEpisodeOpensItsScreenWhoseButtonsAndSeekBarDriveTheService() throws Exception {
        openList();
        Podcast6422_Episode episode = openEpisode(1);
        assertEquals("Music Hour 1: Two Tones", text(episode, R.id.title_text));
        // The track text is the row's one-based position out of the playlist size: row 1 of two
        // rows gives "2 of 2".
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 1 of Music Hour, a short placeholder tone.", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(TWO, host.audio.getCurrentUri());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Simulates a drag: the start, a user-made change to 30000 and the stop together make the
        // service seek, and the player's position then reaches at least 30000 ms.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, 30000, true);
        listener.onStopTrackingTouch(bar);
        host.waitFor(() -> host.audio.getPosition() >= 30000);

        chooseOption(episode, R.id.rewind);
        // Rewind only has to move the position back below the seek target; the test does not fix
        // how far back it goes.
        host.waitFor(() -> host.audio.getPosition() < 30000);

        chooseOption(episode, R.id.stop);
        host.waitFor(() -> host.audio.isStopped());
    }

    @Test
    public void streamFromTheListsContextMenu() throws Exception {
        Podcast6422 list = openList();
        // Picks group 14 for row 1; the test expects playback of TWO as a stream, with no cached
        // copy left behind.
        chooseForRow(list, 1, 14);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(TWO, host.audio.getCurrentUri());
        assertTrue(host.audio.isStreaming());
        assertFalse(host.cache.isCached(TWO));
    }

    @Test
    public void downloadAndPlayFromTheListsContextMenu() throws Exception {
        Podcast6422 list = openList();
        // Picks group 11 for row 0; playback must start from a cached file at track index 0, so
        // the download finishes before playing.
        chooseForRow(list, 0, 11);
        host.waitFor(() -> host.audio.isPlaying());
        assertTrue(host.cache.isCached(HIGH));
        assertEquals(HIGH, host.audio.getCurrentUri());
        assertEquals(0, host.audio.getTrackIndex());
        assertTrue(host.audio.isPlayingFile());
    }

    @Test
    public void episodeScreenWithoutATrackIndexOffersNoDownload() throws Exception {
        openList();
        // Built with no intent and so with no TRACK_INDEX extra; openList runs first so a playlist
        // exists, and the download item must then stay hidden.
        Podcast6422_Episode episode = Robolectric.buildActivity(Podcast6422_Episode.class).setup().get();
        host.waitFor(() -> episode.cacheService != null);
        assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());
    }

    @Test
    public void goToCurrentTrackShowsItsStoredPosition() throws Exception {
        Podcast6422 list = openList();
        chooseForRow(list, 1, 14);
        host.waitFor(() -> host.audio.isPlaying());
        // Pauses through the list's playback panel, so the stored progress set next belongs to a
        // paused TWO.
        list.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        host.cache.setProgress(TWO, 1500);
        // Opens row 0 on purpose: go-to-current-track must switch the screen to TWO and show its
        // stored 1500, leaving the stored value unchanged.
        Podcast6422_Episode episode = openEpisode(0);
        chooseOption(episode, R.id.goto_current_track);
        assertEquals(1500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals(1500, host.cache.getProgress(TWO));
    }

    @Test
    public void downloadFromTheEpisodeShowsItsProgressThenDownloaded() throws Exception {
        openList();
        Podcast6422_Episode episode = openEpisode(1);
        List<String> shown = new ArrayList<>();
        // Records the status text and progress bar visibility at each progress broadcast; the
        // first record must already read "Downloading: … of …" with the bar visible.
        IntentFilter filter = new IntentFilter("teldedor.khmerradio.FileDownloader.broadcast.PROGRESS");
        // Added so the filter also matches progress broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(text(episode, R.id.status_text) + " / "
                        + episode.findViewById(R.id.download_progress).getVisibility());
            }
        }, filter);

        chooseForEpisode(episode, 12);
        host.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());
        assertTrue(shown.get(0), shown.get(0).matches("Downloading: .+ of .+ / " + View.VISIBLE));
        assertTrue(host.cache.isCached(TWO));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        // Downloading on its own must not start playback.
        assertFalse(host.audio.isStarted());
    }

    @Test
    public void cancelDownloadFromTheEpisode() throws Exception {
        String stream = "http://localhost:8765/stream";
        // Sets a one-track playlist directly, bypassing the feed, and opens the episode with
        // TRACK_INDEX 0 pointing at that track.
        Podcast6422_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("Podcast6422/live", "Live")
                .setTracks(List.of(new AudioItem(stream, TrackType.REMOTE_FILE, "Endless"))).build());
        Podcast6422_Episode episode = Robolectric.buildActivity(Podcast6422_Episode.class,
                new Intent(host.app, Podcast6422_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        host.waitFor(() -> episode.cacheService != null);

        chooseForEpisode(episode, 12);
        // Waits for visible progress so the cancel below reaches a download that is still running.
        host.waitFor(() -> text(episode, R.id.status_text).startsWith("Downloading: "));
        chooseForEpisode(episode, 13);
        host.waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(host.cache.isCached(stream));
    }

    @Test
    public void deleteADownloadedEpisode() throws Exception {
        openList();
        Podcast6422_Episode episode = openEpisode(0);
        chooseForEpisode(episode, 12);
        host.waitFor(() -> host.cache.isCached(HIGH));
        // The path is captured before deletion so the file's removal can be checked after the
        // cache no longer knows it.
        String path = host.cache.getPath(HIGH);

        chooseForEpisode(episode, 19);
        host.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(host.cache.isCached(HIGH));
        assertFalse(new java.io.File(path).exists());
        // The "Deleted" status is temporary: after five seconds of main-looper time it is cleared
        // to an empty string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void downloadPlayModeDownloadsTheEpisodeBeforeItPlays() throws Exception {
        // commit() writes synchronously, so the screens read download-first mode when they start.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(PodcastPreferences.DOWNLOAD_FIRST, true).commit();
        openList();
        Podcast6422_Episode episode = openEpisode(0);

        List<Boolean> cachedWhenStarting = new ArrayList<>();
        IntentFilter filter = new IntentFilter("teldedor.khmerradio.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the cache state at each "Preparing" broadcast; exactly one true entry
                // means the download finished before the only prepare.
                if ("Preparing".equals(intent.getStringExtra("teldedor.khmerradio.extra.STATE"))) {
                    cachedWhenStarting.add(host.cache.isCached(HIGH));
                }
            }
        }, filter);

        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(List.of(true), cachedWhenStarting);
        assertEquals(HIGH, host.audio.getCurrentUri());
        assertTrue(host.audio.isPlayingFile());
    }

    @Test
    public void trackInfoForAnEpisode() throws Exception {
        // Registers artist and album for HIGH's data source with no headers; this has to happen
        // before the list opens and the dialog reads the metadata.
        DataSource source = DataSource.toDataSource(HIGH, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Podcast6422 list = openList();

        chooseForRow(list, 0, 6);
        // The list sets this flag when it shows the info dialog, which is then taken as the latest
        // dialog.
        host.waitFor(() -> list.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Music Hour 2: High Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("Episode 2 of Music Hour, a short placeholder tone.", text(dialog, R.id.description_text));
    }

    /**
     * Overload for dialogs, whose views are looked up in the dialog's own window.
     */
    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shareAnEpisodeFromTheList() throws Exception {
        Podcast6422 list = openList();
        chooseForRow(list, 0, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the title and the show name and ends with the URI in
        // parentheses and a space; the part in between is not checked.
        assertTrue(text, text.startsWith("Listening to Music Hour 2: High Tone (Music Hour, Music Hour Team, "));
        assertTrue(text, text.endsWith(") " + HIGH));
    }

    @Test
    public void repeatAndShuffleAsTheListsMenuOffersThem() throws Exception {
        Podcast6422 list = openList();
        // Starts playback first so the repeat choices reach a running service.
        chooseForRow(list, 0, 14);
        host.waitFor(() -> host.audio.isPlaying());

        chooseOption(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // The repeat mode is stored by its enum name under REPEAT_MODE in the named preferences
        // file.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("teldedor.khmerradio.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        chooseOption(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, host.audio.getRepeatMode());

        // The menu offers shuffle, but this screen keeps its episodes in order.
        optionsMenu(list).performIdentifierAction(R.id.shuffle_mode_on, 0);
        // The check is only that the service keeps sequential order.
        assertEquals(PlayOrder.SEQUENTIAL, host.audio.getPlayOrder());
    }

    @Test
    public void listPanelDrivesTheStreamedEpisode() throws Exception {
        Podcast6422 list = openList();
        chooseForRow(list, 0, 14);
        host.waitFor(() -> host.audio.isPlaying() && HIGH.equals(host.audio.getCurrentUri()));
        assertEquals("Music Hour 2: High Tone", text(list, R.id.track_title));
        // After 2500 ms of playback the panel shows whole elapsed seconds in m:ss form: 2500 ms
        // gives "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(list, R.id.time_current));

        list.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        list.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        // Resuming continues from the paused position instead of restarting, so it stays at or
        // above 2000 ms.
        assertTrue(host.audio.getPosition() >= 2000);

        // Next moves from row 0 to row 1 (TWO) and prev goes back to HIGH, and the panel title
        // follows the track.
        list.findViewById(R.id.next).performClick();
        host.waitFor(() -> host.audio.isPlaying() && TWO.equals(host.audio.getCurrentUri()));
        assertEquals("Music Hour 1: Two Tones", text(list, R.id.track_title));
        list.findViewById(R.id.prev).performClick();
        host.waitFor(() -> host.audio.isPlaying() && HIGH.equals(host.audio.getCurrentUri()));

        // Each tap of the repeat box moves to the next mode and shows a toast: ONE_TRACK, then
        // ALL_TRACKS, then OFF.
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
