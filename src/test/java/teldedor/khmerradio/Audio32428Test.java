/*
 * Drives Audio32428 under Robolectric while the test plays the Android system around it. setUp
 * installs a fake media device, where every track lasts 60000 ms and every asset read through a
 * file descriptor is known by one key, and binds the real AudioService, keeping its instance in
 * service. idle() then forwards each service intent the screen starts before advancing the main
 * looper: AudioService intents go to onStartCommand and SetRingtoneService intents to a freshly
 * created service's onHandleIntent. Each test reads its results from the screen's views, the
 * service's state, toasts, dialogs and the media store. Several tests destroy and reopen the
 * screen to check that the modes persist.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Uses the Audio32428 screen as a user would: its bundled tracks play through the real
 * AudioService and become ringtones through the real SetRingtoneService. The test plays the
 * host: it lets the screen's binds reach the real services, hands them the intents the screen
 * starts, and stands for the audio device (media info for MediaPlayer, tags for
 * MediaMetadataRetriever) and its storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio32428Test {
    /** The key under which the host's retriever knows the asset the screen opened. */
    private static final String OPENED_ASSET = "opened asset";

    /** Action of the test's own bind, which Robolectric lists among the started intents. */
    private static final String TEST_BIND = "Audio32428Test.BIND";

    /**
     * The application that records the screen's service starts and the test's own bind.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the AudioService behind the binder once the bind connects; disconnects are ignored, as
     * the bind lasts the whole test.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Null until the connection above reports the service.
     */
    private AudioService service;
    /**
     * Kept to drive the screen's lifecycle when a test closes and reopens it.
     */
    private ActivityController<Audio32428> controller;
    /**
     * The current screen; open() replaces it.
     */
    private Audio32428 screen;

    @Before
    public void setUp() {
        // The audio device: every track lasts a minute and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every data source given as a file descriptor becomes the key OPENED_ASSET, so metadata
        // registered under that key is returned for any asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> OPENED_ASSET);
        // The system: binds reach the app's real services; the test holds the audio service.
        System.setProperty("robolectric.bindRealServices", "true");
        // The TEST_BIND action marks this bind, so idle() can skip its intent.
        app.bindService(new Intent(TEST_BIND).setClass(app, AudioService.class), connection,
                Context.BIND_AUTO_CREATE);
        // The screen is opened only after the bind has been asked for, so the service intents it
        // starts can be handed to the bound AudioService.
        open();
    }

    @After
    public void tearDown() {
        // Releases the test's bind, so every test begins with a new one.
        app.unbindService(connection);
        // Cleared so the setting does not carry over into other test classes run in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
        // Removes the descriptor transform, so later tests read data sources as given.
        DataSource.reset();
    }

    private void open() {
        // setup() takes the screen through create, start, resume and visible, as a launch would.
        controller = Robolectric.buildActivity(Audio32428.class).setup();
        screen = controller.get();
        // Delivers the service intents started while opening and runs posted work that is already
        // due.
        idle(0);
    }

    /** Idles until the condition holds, while the screen's lookups run on their worker threads. */
    private void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times; each round sleeps 20 ms of real time for the worker threads and
        // then runs 10 ms of looper time for what they post, about 2 seconds in all before giving
        // up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        // Fails the test when the condition never held within those rounds.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for a while, delivering the intents the screen starts on the way. */
    private void idle(long millis) {
        // Drains every started service intent, oldest first, before the looper runs, so a command
        // that a click started reaches the service within this same idle.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (TEST_BIND.equals(intent.getAction())) {
                // The test's own bind intent is listed too; it is not a command and is skipped.
                continue;
            } else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Goes to the bound instance with no flags and start id 1, as a system start
                // would.
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // A new SetRingtoneService for each intent, run synchronously on the test thread,
                // so the media store row and the default sound are in place when idle returns.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                        .onHandleIntent(intent);
            }
        }
        // Advances the looper's fake clock by millis and runs everything posted for that span,
        // such as the screen's time updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ListView list() {
        return screen.getListView();
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter instead of finding the one on screen; this
        // serves both for reading texts and as the clicked view.
        return list().getAdapter().getView(position, null, list());
    }

    private void tap(int position) {
        // The position is passed as the id as well.
        list().performItemClick(row(position), position, position);
        // 100 ms lets the service start and the screen's updates happen before the assertions.
        idle(100);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row: the context menu entry with the given title, or null. */
    private android.view.MenuItem entry(int position, int titleId) {
        // Stands in for the window by building the context menu the screen would get for a long
        // press on the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(),
                new android.widget.AdapterView.AdapterContextMenuInfo(row(position), position, position));
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the localized title text; returns null when the screen leaves the entry
            // out.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void longPress(int position, int titleId) {
        // onContextItemSelected must report the item as handled; an absent entry is passed as null
        // and fails here.
        assertTrue(screen.onContextItemSelected(entry(position, titleId)));
        idle(100);
    }

    /** The text of a shown view of the shown dialog, else null. */
    private String infoText(int id) {
        // The most recent dialog created, whether or not it is still showing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View view = (dialog != null && dialog.isShowing()) ? dialog.findViewById(id) : null;
        // Null when the dialog is gone or the view hidden, which is how the tests tell a hidden
        // field from a shown one.
        return (view != null && view.getVisibility() == View.VISIBLE)
                ? ((TextView) view).getText().toString() : null;
    }

    /** The title of the media store entry that is the default sound of the type. */
    private String defaultSound(int type) {
        // Asks RingtoneManager for the type's default sound and reads the TITLE column of that
        // media store row; try-with-resources closes the cursor.
        try (Cursor entry = app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // Fails if the default names no row.
            assertTrue(entry.moveToFirst());
            return entry.getString(0);
        }
    }

    private String sharedText() {
        // Takes the next activity the screen started; it must be a share intent, and its text is
        // returned.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensListingTheBundledTracksByTitle() {
        // Three bundled tracks, listed in this order.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Low Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("High Tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Two Tones", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the play button shows and the pause button is hidden.
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItWithTitleAndAdvancingTime() {
        // Row 1 is High Tone.
        tap(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("High Tone", service.getCurrentItem().getTitle());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("High Tone", text(R.id.track_title));
        // The fake duration of 60000 ms is 60 s, that is 1 minute and 0 seconds, so "1:00".
        assertEquals("1:00", text(R.id.time_total));
        // Three seconds of looper time move the fake player to 3000 ms, shown as "0:03".
        idle(3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void controlButtonsActOnTheService() {
        tap(0);
        // Pausing swaps the buttons, so play shows again.
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        // From Low Tone in row 0, next goes to row 1.
        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", service.getCurrentItem().getTitle());
        // Stop lives in the options menu; clickMenuItem returns true when the screen handled it.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        idle(100);
        assertEquals(PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatBoxesCycleAndPersist() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // One click turns shuffle on.
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        // Repeat cycles from off to the current song and then to all songs, as these two clicks
        // show.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Destroying and reopening the screen shows that the modes outlive it.
        controller.pause().stop().destroy();
        open();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // A third repeat click, from all songs, wraps back to off.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuChecksTheModesAndShares() {
        // Shuffle is turned on and repeat set to the current song; then Two Tones plays.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        tap(2);
        // The window's part: create and prepare the options menu.
        Menu menu = new MenuBuilder(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertTrue(screen.onPrepareOptionsMenu(menu));
        // The menu items reflect the modes set with the indicator boxes.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // The share text names the playing track.
        assertEquals("Listening to Two Tones", sharedText());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRow() {
        // With nothing played yet, the menu entry only shows a toast.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(2);
        // Moves the selection away, so the jump back to row 2 can be seen.
        list().setSelection(0);
        // Forgets the earlier toast, so the null check below sees only what this click shows.
        ShadowToast.reset();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(2, list().getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void longPressShowsTheAssetsTagsOrTheErrorPath() throws InterruptedException {
        // Both tags are registered under the single key every opened asset maps to, so row 0 gets
        // them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(OPENED_ASSET),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(OPENED_ASSET),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Tones");
        longPress(0, R.string.audio_context_menu_track_info);
        // Waits for the dialog to show row 0's title before reading its other fields.
        idleUntil(() -> "Low Tone".equals(infoText(R.id.title_text)));
        assertEquals("Placeholder Band", infoText(R.id.artist_text));
        assertEquals("Bundled Tones", infoText(R.id.album_text));
        // The description comes from the item, not from the tags.
        assertEquals("One second at 440 Hz.", infoText(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's close run before the screen is torn down.
        idle(0);

        // The device can't read the next one: the dialog shows its title alone. (Robolectric
        // prepares a managed dialog only when it creates it, so this is asked on a new screen.)
        controller.pause().stop().destroy();
        open();
        // From now on, reading the tags of any opened asset throws, which sends the screen down
        // its error path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(OPENED_ASSET),
                new IllegalArgumentException("unreadable"));
        longPress(1, R.string.audio_context_menu_track_info);
        idleUntil(() -> "High Tone".equals(infoText(R.id.title_text)));
        // On that path, the artist view is not shown.
        assertNull(infoText(R.id.artist_text));
    }

    @Test
    public void longPressSetsSoundsAndShares() {
        // Storage must read as mounted before a sound can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each press runs SetRingtoneService inside idle(); the default for that type then names
        // the chosen track.
        longPress(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Low Tone", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        longPress(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("High Tone", defaultSound(RingtoneManager.TYPE_ALARM));
        longPress(2, R.string.audio_context_menu_ringtone);
        assertEquals("Two Tones", defaultSound(RingtoneManager.TYPE_RINGTONE));

        // Makes the device report no phone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the ringtone entry is left out of the menu.
        assertNull(entry(0, R.string.audio_context_menu_ringtone));

        // Share from the context menu names the pressed row; nothing is playing in this test.
        longPress(1, R.string.audio_context_menu_share);
        assertEquals("Listening to High Tone", sharedText());
    }

    @Test
    public void reopenedScreenShowsSavedModesInItsIndicators() {
        // Sets the modes through the options menu instead of the indicator boxes.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The reopened screen draws its indicators from the saved modes.
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
