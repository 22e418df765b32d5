/*
 * Runs each request on the IntentService worker thread, one at a time, in three steps. openTrack
 * picks the source stream, copyTrack writes it to the shared folder that getDirectory names and
 * registers it in the media store, and RingtoneManager is then pointed at the new entry. The
 * caller passes the item, folder and sound type as extras under the keys below and listens for the
 * RINGTONE_SET or ERROR broadcast; every request ends in exactly one of them. A remote track is
 * read from its cached copy when the cache already holds it, so a downloaded track is not fetched
 * again. Nothing is kept between requests.
 */
package teldedor.khmerradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm. The track (a bundled asset of the
 * playlist's folder, a downloaded file in the audio cache, a local file or a remote file) is
 * copied into the shared folder for that sound type, added to the media store and made the
 * default through RingtoneManager. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix that makes every extra key and broadcast action of this service unique to it.
     */
    public static final String BUNDLE = "teldedor.khmerradio.SetRingtoneService";

    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = BUNDLE + ".AUDIO_ITEM";
    /** Assets folder of the playlist, prepended to an asset's name. */
    public static final String AUDIO_FOLDER = BUNDLE + ".AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = BUNDLE + ".RINGTONE_TYPE";

    /** Both broadcasts carry CATEGORY_DEFAULT. */
    public static final String RINGTONE_SET = BUNDLE + ".RINGTONE_SET";
    public static final String ERROR = BUNDLE + ".ERROR";
    /**
     * Extra of the ERROR broadcast: the exception's toString(), which is its class name followed
     * by its message when it has one.
     */
    public static final String ERROR_MESSAGE = BUNDLE + ".ERROR_MESSAGE";

    /**
     * The name IntentService gives its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra leaves this null; the NullPointerException that openTrack then
        // throws is reported as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Catching every Exception turns any failure of the three steps, I/O and media store
        // errors included, into the ERROR broadcast instead of stopping the worker.
        try {
            InputStream in = openTrack(item, folder);
            Uri uri = copyTrack(in, item, type);
            // Runs only after copyTrack has written and closed the whole file, so the new default
            // never points at a partial copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(RINGTONE_SET);
        } catch (Exception e) {
            result.setAction(ERROR);
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        // Sent on both paths; with no component or package set, any receiver registered for the
        // action and the default category gets it.
        sendBroadcast(result);
    }

    /**
     * Opens the track: an asset of the folder, a local file, or a remote file, read from its
     * downloaded copy in the audio cache when there is one.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // For an asset this is a name relative to the folder, for a local file a path, and
        // otherwise a URL.
        String uri = item.getUri();
        // Asset and local-file items never reach the cache or the network.
        if (item.isAsset()) {
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
            return getAssets().open(
                    (folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(uri);
        }
        // Asks AudioCacheMap for the path where the cache keeps a download of this URL; if that
        // file exists, the track is read from disk.
        File cached = new File(new AudioCacheMap().createPath(uri));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        // Reached only for a remote track with no cached copy; getResponseCode below makes the
        // request.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Any status but 200 fails the request. For example, a 404 gives a FileNotFoundException
        // whose message is the URL, a colon and 404, which onHandleIntent reports as ERROR.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new FileNotFoundException(uri + ": " + connection.getResponseCode());
        }
        // copyTrack closes this stream when the copy ends.
        return connection.getInputStream();
    }

    /**
     * Copies the track, under its own file name, into the shared folder for the type and adds
     * it to the media store, flagged for that type only.
     * @return The media store entry of the copy.
     */
    private Uri copyTrack(InputStream in, AudioItem item, int type) throws IOException {
        // The copy's file name is the last path segment of the item's URI: for example a.mp3 for
        // an asset named a.mp3, or for a URL ending in /tones/a.mp3. Two tracks with the same last
        // segment therefore get the same name.
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        ContentValues values = new ContentValues();
        // An item without a title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
        // The MIME type comes from the name's extension, so a.mp3 is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
        // Exactly one of the three flags is true for the three known types; for any other type
        // value, all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        OutputStream out;
        // Android 10 (API 29) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store makes the file in the shared folder itself.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // For example, Ringtones for TYPE_RINGTONE.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Writes into the file the media store has just made for the new row.
            out = getContentResolver().openOutputStream(uri);
        } else {
            // On older versions the service writes the file itself into the public folder and then
            // registers its path.
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // If the folder cannot be made, the FileOutputStream below throws and the request ends
            // in ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An existing file of the same name in that folder is overwritten.
            out = new FileOutputStream(file);
            // getContentUriForPath picks the media table of the volume the path lies on.
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Copies in 8192-byte chunks until read returns -1; the finally closes both streams
        // whether or not the copy fails.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        // On Android 10 and later the entry exists before any bytes are written; either way the
        // returned URI names the finished copy.
        return uri;
    }

    /** @return The shared folder for the type: Ringtones, Notifications or Alarms. */
    private static String getDirectory(int type) {
        // Any type other than notification or alarm maps to the ringtone folder, including values
        // RingtoneManager does not define; this matches the default in onHandleIntent.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
