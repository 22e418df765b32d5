/*
 * Gathers tracks and playlist fields through chained setters, then build() assembles a Playlist
 * from them. Tracks given to setTracks come first. The entries given to addTracks are expanded
 * after them in order: a feed entry is fetched and parsed into episode tracks, a playlist entry
 * into live stream tracks, and any other entry is added as it is. The state moves from PENDING to
 * RUNNING, then to DONE or FAILED. cancel() may run on another thread: it sets CANCELLED, which
 * every read loop checks, and disconnects the open connection so a blocked read fails at once.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. Screens build theirs in place from their four string arrays (files, titles,
 * descriptions, track types); a playlist manager builds an expanded one on its worker thread,
 * reading each podcast feed entry (RSS 2.0) into its episodes and each radio playlist entry
 * (.pls, .m3u) into its streams, while other entries stay as they are. The expansion can be
 * cancelled from another thread.
 */
public class PlaylistBuilder {
    /**
     * Used as both the connect and the read timeout, so one stalled server can hold a build for
     * about 15 seconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Playlist playlist;
    /**
     * Tracks in the order they are added, moved into the playlist only when build() succeeds.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; with AUTOMATIC load mode build() then picks one.
     */
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private LoadMode loadMode = LoadMode.MANUAL;
    /**
     * Four parallel arrays: files, titles, descriptions and track types; the files array sets how
     * many entries there are.
     */
    private String[][] entries;

    /** State of the expansion; set to CANCELLED by {@link #cancel()} from another thread. */
    private volatile JobState state = JobState.PENDING;
    /**
     * The connection of the read in progress, kept so cancel() can disconnect it from another
     * thread; close() clears it.
     */
    private volatile HttpURLConnection connection;

    /**
     * Starts an in-place build.
     * @param owner Activity that shows the playlist.
     */
    PlaylistBuilder(Context owner) {
        playlist = new Playlist(null, null);
    }

    /**
     * Starts the expansion of a playlist.
     * @param id Its id.
     * @param name Its name; a feed's title is used when <code>null</code>.
     */
    PlaylistBuilder(String id, String name) {
        playlist = new Playlist(id, name);
    }

    /** @param id Named id, also the assets folder of the bundled tracks (see {@link Playlist#getFolder()}). */
    PlaylistBuilder setId(String id) {
        playlist.id = id;
        return this;
    }

    /**
     * Adds one track per entry of a screen's arrays; an array shorter than the files array leaves
     * the rest of that field empty.
     */
    PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] types = res.getStringArray(trackTypesResId);
        // Every file gets a track; at() gives null for a shorter titles, descriptions or types
        // array.
        for (int i = 0; i < files.length; i++) {
            tracks.add(entryItem(files, titles, descriptions, types, i));
        }
        return this;
    }

    /** @param items Tracks the playlist starts with, before any added by {@link #addTracks}. */
    PlaylistBuilder setTracks(List<AudioItem> items) {
        if (items != null) {
            tracks.addAll(items);
        }
        return this;
    }

    /**
     * Entries to be expanded by {@link #build()} and added after the tracks already set.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Replaces any earlier entries, so only the arrays of the last call are expanded.
        entries = new String[][] {files, titles, descriptions, trackTypes};
        return this;
    }

    PlaylistBuilder setCurrentIndex(int index) {
        currentIndex = index;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        playlist.description = description;
        return this;
    }

    PlaylistBuilder setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    PlaylistBuilder setImageUrl(String imageUrl) {
        playlist.imageUrl = imageUrl;
        return this;
    }

    PlaylistBuilder setDate(String date) {
        playlist.date = date;
        return this;
    }

    PlaylistBuilder setLastModified(long lastModified) {
        playlist.lastModified = lastModified;
        return this;
    }

    PlaylistBuilder setLoadMode(LoadMode mode) {
        loadMode = mode;
        return this;
    }

    PlaylistBuilder setPlayOrder(PlayOrder order) {
        playOrder = order;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        playlist.setRepeatMode(mode);
        return this;
    }

    /**
     * @param owner Class name of the activity that shows the playlist's tracks; the playlist keeps
     * none, as no screen reads it back.
     */
    PlaylistBuilder setOwner(String owner) {
        return this;
    }

    /**
     * Builds the playlist, first expanding the entries given to {@link #addTracks} (reading feeds
     * and radio playlists over the network, so not on the main thread).
     * @return The playlist, or <code>null</code> if an entry could not be read or the build was
     * cancelled.
     */
    Playlist build() {
        // A cancel that came before build() started leaves nothing to do.
        if (state == JobState.CANCELLED) {
            return null;
        }
        state = JobState.RUNNING;
        try {
            // Stops between entries once cancelled; the count comes from the files array,
            // entries[0].
            for (int i = 0; entries != null && i < entries[0].length && state != JobState.CANCELLED; i++) {
                expandEntry(i);
            }
        } catch (IOException | XmlPullParserException error) {
            // A cancel breaks the read off, which is no failure.
            if (state != JobState.CANCELLED) {
                error.printStackTrace();
                // FAILED makes the check below return null, so one unreadable entry fails the
                // whole build.
                state = JobState.FAILED;
            }
        }
        // FAILED, or CANCELLED at any point during the loop, gives null and leaves the playlist
        // without items.
        if (state != JobState.RUNNING) {
            return null;
        }
        if (entries != null) {
            // Only a build with entries to expand is stamped with the time now, and that stamp
            // replaces any value given to setLastModified.
            playlist.lastModified = System.currentTimeMillis();
        }
        // Items go in before the current index is set, as the index refers to them.
        playlist.items.addAll(tracks);
        playlist.setPlayOrder(playOrder);
        playlist.setCurrentIndex(currentIndex);
        // With no current track and AUTOMATIC load mode, the playlist is asked to advance once, as
        // a manual step.
        if (currentIndex == -1 && loadMode == LoadMode.AUTOMATIC) {
            playlist.next(TrackAdvance.MANUAL);
        }
        state = JobState.DONE;
        return playlist;
    }

    /**
     * Stops the build; a network read in progress is broken off.
     */
    void cancel() {
        // CANCELLED is set first, so the loops and open() see it even if the disconnect below
        // misses a connection that is just being opened.
        state = JobState.CANCELLED;
        // The field is read once into a local, so a close() on the worker thread that clears it
        // between the check and the call cannot leave a null to disconnect.
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    private static AudioItem entryItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // files[i] is read directly, since callers only pass an index within the files array; the
        // other fields go through at().
        AudioItem item = new AudioItem(files[i], TrackType.parse(at(types, i)), at(titles, i));
        item.description = at(descriptions, i);
        return item;
    }

    private static String at(String[] values, int i) {
        // A null array, or one too short for the index, gives null; for example, a titles array of
        // 2 with i = 3 gives a null title.
        return (values != null && i < values.length) ? values[i] : null;
    }

    private void expandEntry(int i) throws IOException, XmlPullParserException {
        AudioItem entry = entryItem(entries[0], entries[1], entries[2], entries[3], i);
        if (entry.getType() == TrackType.FEED) {
            InputStream in = open(entry.getUri());
            try {
                readFeed(in);
            } finally {
                // Closing in finally also clears the connection when parsing throws.
                close(in);
            }
        } else if (entry.getType() == TrackType.PLAYLIST) {
            InputStream in = open(entry.getUri());
            try {
                readStreams(in, entry);
            } finally {
                close(in);
            }
        } else {
            tracks.add(entry);
        }
    }

    private InputStream open(String address) throws IOException {
        HttpURLConnection opened = (HttpURLConnection) new URL(address).openConnection();
        opened.setConnectTimeout(TIMEOUT_MILLIS);
        opened.setReadTimeout(TIMEOUT_MILLIS);
        // The connection is published before the cancel check: a cancel() after this line
        // disconnects it, and one before it is caught by the check.
        connection = opened;
        if (state == JobState.CANCELLED) {
            opened.disconnect();
            throw new IOException("Cancelled");
        }
        // Any response other than 200 becomes an IOException, which fails the whole build.
        if (opened.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + opened.getResponseCode() + " for " + address);
        }
        return opened.getInputStream();
    }

    private void close(InputStream in) throws IOException {
        // Cleared before closing, so a later cancel() does not disconnect a finished read.
        connection = null;
        in.close();
    }

    /**
     * Reads an RSS 2.0 feed: the channel fills the playlist's fields left empty, and each item with
     * an enclosure becomes a remote file track.
     */
    private void readFeed(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Names keep their prefix ("itunes:duration").
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // Non-null only between an item's start and end tags; channel fields are read only outside
        // items.
        AudioItem item = null;
        // The first channel title, given to every episode as its album and used as the playlist's
        // name when it has none.
        String album = null;
        boolean inImage = false;
        // Ends at the end of the document or as soon as a cancel is seen, which leaves the
        // remaining items unread.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != JobState.CANCELLED; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                // Only an item whose enclosure gave an address is kept; for example, an item with
                // just a title and a description is dropped.
                if (item.uri != null) {
                    item.album = album;
                    tracks.add(item);
                }
                item = null;
            } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                inImage = false;
            } else if (event != XmlPullParser.START_TAG) {
                // Text and other end tags carry nothing that is read here.
                continue;
            } else if ("item".equals(tag)) {
                item = new AudioItem(null, TrackType.REMOTE_FILE, null);
            } else if (item != null) {
                // readItemField consumes the whole field, so tags inside an item never reach the
                // channel branches below.
                readItemField(parser, tag, item);
            } else if ("image".equals(tag)) {
                inImage = true;
            } else if (inImage && "url".equals(tag) && playlist.imageUrl == null) {
                playlist.imageUrl = parser.nextText();
            } else if ("itunes:image".equals(tag) && playlist.imageUrl == null) {
                playlist.imageUrl = parser.getAttributeValue(null, "href");
            } else if ("title".equals(tag) && !inImage && album == null) {
                album = parser.nextText();
                if (playlist.name == null) {
                    playlist.name = album;
                }
            } else if ("description".equals(tag) && playlist.description == null) {
                playlist.description = parser.nextText();
            } else if ("itunes:author".equals(tag) && playlist.author == null) {
                playlist.author = parser.nextText();
            } else if (("pubDate".equals(tag) || "lastBuildDate".equals(tag)) && playlist.date == null) {
                playlist.date = parser.nextText();
            }
        }
    }

    /** Reads one field of a feed item; the parser is left on the field's end tag. */
    private static void readItemField(XmlPullParser parser, String tag, AudioItem item) throws IOException, XmlPullParserException {
        if ("enclosure".equals(tag)) {
            item.uri = parser.getAttributeValue(null, "url");
            // The enclosure's data is in its attributes; nextTag moves on to its end tag, as the
            // caller expects.
            parser.nextTag();
        } else if ("title".equals(tag)) {
            item.title = parser.nextText();
        } else if ("itunes:subtitle".equals(tag)) {
            item.subtitle = parser.nextText();
        } else if ("pubDate".equals(tag)) {
            item.date = parser.nextText();
        } else if ("description".equals(tag)) {
            item.description = parser.nextText();
        } else if ("itunes:duration".equals(tag)) {
            item.duration = parseDuration(parser.nextText());
        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
            item.author = parser.nextText();
            // The same value fills both author and artist.
            item.artist = item.author;
        } else {
            // Any other field is skipped with its whole subtree.
            skip(parser);
        }
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Depth 1 stands for the start tag already read; for <a><b/></a>, b's start gives 2, b's
        // end 1, and a's end 0, which returns with the parser on a's end tag.
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * @param text itunes:duration, as seconds, "mm:ss" or "hh:mm:ss".
     * @return Seconds, 0 if unreadable.
     */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            // Parts are combined in base 60: "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723, and
            // "95" gives 95. Any part that is not a number makes the result 0, for example "1:xx".
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException unreadable) {
            seconds = 0;
        }
        return seconds;
    }

    /**
     * Reads a radio playlist, .pls (FileN=, TitleN=) or .m3u (one address a line, #EXTINF titles),
     * into live stream tracks; a stream with no title of its own takes the entry's.
     */
    private void readStreams(InputStream in, AudioItem entry) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<AudioItem> streams = new ArrayList<AudioItem>();
        String title = null;
        // One loop reads both formats, line by line, stopping early once a cancel is seen.
        for (String line = reader.readLine(); line != null && state != JobState.CANCELLED; line = reader.readLine()) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (line.startsWith("File") && equals > 0) {
                streams.add(stream(line.substring(equals + 1), null, entry));
            } else if (line.startsWith("Title") && equals > 0 && !streams.isEmpty()) {
                streams.get(streams.size() - 1).title = line.substring(equals + 1);
            } else if (line.startsWith("#EXTINF") && line.indexOf(',') > 0) {
                // The text after the first comma of an #EXTINF line is held as the title of the
                // next address line.
                title = line.substring(line.indexOf(',') + 1);
            } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
                streams.add(stream(line, title, entry));
                // An #EXTINF title names only one address.
                title = null;
            }
        }
        // Streams are added even after a cancel, but build() then returns null anyway.
        tracks.addAll(streams);
    }

    private static AudioItem stream(String uri, String title, AudioItem entry) {
        // The address is trimmed; a missing title falls back to the entry's title, and the
        // description always comes from the entry.
        AudioItem item = new AudioItem(uri.trim(), TrackType.LIVE_STREAM, (title != null) ? title : entry.getTitle());
        item.description = entry.getDescription();
        return item;
    }
}
