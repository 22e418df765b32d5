/*
 * Turns a playlist into a JSON object holding a timestamp and a "playlist" object with its fields
 * and items, and stores it in an app-private file, then reads such a file back. To write, the
 * constructor converts the playlist and write() stamps and saves it. To read, read() loads and
 * parses the file, and getPlaylist() converts it into a Playlist only once the read reached DONE.
 * The state is volatile, so a CANCELLED set from another thread is seen by the read loop between
 * chunks.
 */
package teldedor.khmerradio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist saved as JSON in a private file of the app, with the time it was saved. A playlist
 * manager reads or writes one on its worker thread and may set {@link #state} to CANCELLED from
 * the main thread, which stops a read.
 */
public class PlaylistFile {
    /** When the file was written, ms since the epoch; set by {@link #read} and {@link #write}. */
    long timestamp;

    volatile JobState state = JobState.PENDING;

    /**
     * Holds the converted playlist for writing or the parsed file after reading; null until one of
     * those succeeds.
     */
    private JSONObject json;

    /** For reading. */
    PlaylistFile() {
    }

    /** For writing the given playlist. */
    PlaylistFile(Playlist playlist) {
        try {
            json = toJson(playlist);
        } catch (JSONException error) {
            // json stays null, so write() then throws.
            state = JobState.FAILED;
        }
    }

    /**
     * Reads a saved playlist file; {@link #getPlaylist} then gives its playlist.
     * @throws java.io.FileNotFoundException if there is no such file.
     * @throws IOException if it cannot be read or is not a saved playlist.
     */
    void read(Context context, String filename) throws IOException {
        // A cancel before the read starts leaves json null, so getPlaylist() gives null.
        if (state == JobState.CANCELLED) {
            return;
        }
        state = JobState.RUNNING;
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                // A cancel is checked once per 8 KB chunk; returning here still closes the stream
                // in finally, and the state stays CANCELLED rather than becoming DONE.
                if (state == JobState.CANCELLED) {
                    return;
                }
                text.write(buffer, 0, read);
            }
            // The whole file is decoded as UTF-8, matching how write() encodes it.
            json = new JSONObject(text.toString("UTF-8"));
            // A file with no timestamp throws JSONException here, so it is reported as not a saved
            // playlist.
            timestamp = json.getLong("timestamp");
        } catch (JSONException error) {
            state = JobState.FAILED;
            throw new IOException("Not a saved playlist: " + filename, error);
        } finally {
            in.close();
        }
        // Only a read that was not cancelled along the way becomes DONE.
        if (state == JobState.RUNNING) {
            state = JobState.DONE;
        }
    }

    /**
     * @param context Context that read the file.
     * @return The playlist read, or <code>null</code> if none was read.
     */
    Playlist getPlaylist(Context context) {
        if (json == null || state != JobState.DONE) {
            return null;
        }
        try {
            // The Playlist is built each time this is called; a missing "playlist" object marks
            // the file FAILED.
            return fromJson(json.getJSONObject("playlist"));
        } catch (JSONException error) {
            state = JobState.FAILED;
            return null;
        }
    }

    /**
     * Writes the playlist, stamped with the time now, replacing any file of that name.
     * @throws IOException if it cannot be written.
     */
    void write(Context context, String filename) throws IOException {
        if (json == null) {
            throw new IOException("No playlist to write");
        }
        state = JobState.RUNNING;
        try {
            timestamp = System.currentTimeMillis();
            // put replaces any earlier stamp, so the same object can be written more than once.
            json.put("timestamp", timestamp);
            // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = JobState.DONE;
        } catch (JSONException | IOException error) {
            state = JobState.FAILED;
            // A JSON error is wrapped, so callers only have to handle IOException.
            throw (error instanceof IOException) ? (IOException) error : new IOException(error);
        }
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    boolean isFailed() {
        return state == JobState.FAILED;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            // org.json drops a key whose value is null, so null fields are absent from the file,
            // and text() reads them back as null. The type is stored by its enum name, which
            // fromJson turns back with valueOf.
            items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name()).put("title", item.title)
                    .put("subtitle", item.subtitle).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("date", item.date).put("description", item.description)
                    .put("author", item.author).put("duration", item.duration));
        }
        JSONObject saved = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                .put("description", playlist.description).put("author", playlist.author)
                .put("imageUrl", playlist.imageUrl).put("date", playlist.date)
                .put("lastModified", playlist.lastModified).put("currentIndex", playlist.currentIndex)
                .put("items", items);
        return new JSONObject().put("playlist", saved);
    }

    private static Playlist fromJson(JSONObject saved) throws JSONException {
        Playlist playlist = new Playlist(text(saved, "id"), text(saved, "name"));
        playlist.description = text(saved, "description");
        playlist.author = text(saved, "author");
        playlist.imageUrl = text(saved, "imageUrl");
        playlist.date = text(saved, "date");
        // An absent lastModified reads as 0.
        playlist.lastModified = saved.optLong("lastModified");
        JSONArray items = saved.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            AudioItem item = new AudioItem(text(entry, "uri"), TrackType.valueOf(entry.getString("type")), text(entry, "title"));
            item.subtitle = text(entry, "subtitle");
            item.artist = text(entry, "artist");
            item.album = text(entry, "album");
            item.year = text(entry, "year");
            item.date = text(entry, "date");
            item.description = text(entry, "description");
            item.author = text(entry, "author");
            item.duration = entry.optInt("duration");
            playlist.items.add(item);
        }
        // An absent currentIndex reads as -1, meaning no current track.
        playlist.setCurrentIndex(saved.optInt("currentIndex", -1));
        return playlist;
    }

    /** @return The string under key, or <code>null</code> if it is absent. */
    private static String text(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSON null; without this check optString
        // would give an empty string.
        return json.isNull(key) ? null : json.optString(key);
    }
}
