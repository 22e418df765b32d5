/*
 * Tests SetRingtoneService by building its intent around a bundled track, running onHandleIntent
 * synchronously and reading the last broadcast as the outcome. One test sets the same track as
 * ringtone and then as alarm. It checks that each default points to a media store copy with the
 * track's bytes, the type's folder and the right flags. The other test checks that a missing track
 * reports an error and changes neither the setting nor the media store.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sets a track through SetRingtoneService with the extras the screens' context menus send, and
 * checks the broadcast outcome and the default sound for the type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder of the bundled tracks; it is sent as the service's folder extra and also used
     * to read the expected bytes.
     */
    private static final String FOLDER = "Audio32428/playlist_292526_215647_32428";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent setRingtone(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(file, TrackType.ASSET, "Low tone"));
        intent.putExtra("teldedor.khmerradio.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("teldedor.khmerradio.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the work and its broadcast are done when it
        // returns, with no worker thread to wait for.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up over the test, so the last one is this call's outcome; if nothing was
        // broadcast, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bundledTrackBecomesDefaultRingtoneAndAlarm() throws IOException {
        ContentResolver resolver = app.getContentResolver();
        byte[] track;
        try (InputStream in = app.getAssets().open(FOLDER + "/Low_Tone.mp3")) {
            track = in.readAllBytes();
        }
        // types, dirs and flags are parallel by index. flags[1 - i] is the other type's flag, so
        // the ringtone pass expects IS_RINGTONE 1 and IS_ALARM 0, and the alarm pass the reverse.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM };

        Uri[] defaults = new Uri[types.length];
        for (int i = 0; i < types.length; i++) {
            Intent result = setRingtone("Low_Tone.mp3", types[i]);
            assertEquals("teldedor.khmerradio.SetRingtoneService.RINGTONE_SET",
                    result.getAction());
            assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));

            // The default is a media store entry: a copy of the track in the type's folder.
            defaults[i] = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = resolver.openInputStream(defaults[i])) {
                // Comparing every byte shows the entry holds the whole track.
                assertArrayEquals(track, in.readAllBytes());
            }
            try (Cursor entry = resolver.query(defaults[i], new String[] {
                    MediaStore.MediaColumns.DATA, flags[i], flags[1 - i] }, null, null, null)) {
                assertTrue(entry.moveToFirst());
                // The DATA column holds the copy's path, whose parent must be the type's folder
                // under external storage, such as the ringtones folder for index 0.
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]),
                        new File(entry.getString(0)).getParentFile());
                assertEquals(1, entry.getInt(1));
                assertEquals(0, entry.getInt(2));
            }
        }
        // Setting the alarm left the ringtone as it was.
        assertEquals(defaults[0],
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingTrackReportsErrorAndKeepsDefault() {
        // A preset value lets the test show that the failure leaves the setting alone.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                before.toString());

        Intent result = setRingtone("Missing.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals("teldedor.khmerradio.SetRingtoneService.ERROR", result.getAction());
        // The error message must contain the file name that failed.
        assertTrue(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("Missing.mp3"));
        assertEquals(before,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor entries = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // An empty external audio table shows that nothing was copied or inserted before the
            // failure.
            assertEquals(0, entries.getCount());
        }
    }
}
