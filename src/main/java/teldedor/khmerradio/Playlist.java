/*
 * Holds a screen's tracks together with the playback position and modes. next and previous move
 * through the tracks by converting between list indexes and play-order positions with indexAt and
 * positionOf. Under SHUFFLE that conversion reads shuffleOrder, and it falls back to list order
 * whenever shuffleOrder's length no longer matches the tracks. The setters replace invalid or null
 * input with -1, SEQUENTIAL, OFF or Stopped, so the fields always hold a usable value. matches
 * compares against a uri set cached in static fields, which prepare must clear whenever a
 * playlist's tracks may have changed.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the play order (and its shuffled order), the
 * repeat mode and the player's state. Built by PlaylistBuilder, saved and loaded by PlaylistFile.
 */
public class Playlist {
    /**
     * Uris of the playlist last compared by {@link #matches(Playlist)}, kept for the comparisons
     * that follow (a list redraw makes one per row). Used on the main thread only.
     */
    private static final HashSet<String> comparedUris = new HashSet<String>();
    /**
     * The playlist whose uris comparedUris holds. It is compared by identity, so a changed track
     * list in the same object goes unnoticed until prepare runs.
     */
    private static Playlist compared;

    /**
     * One generator is shared by the shuffles of every playlist.
     */
    private static final Random random = new Random();

    /** Named id; it is also the assets folder of the playlist's bundled tracks. */
    String id;
    /** Title, for a feed its channel title. */
    String name;
    String description;
    String author;
    String imageUrl;
    String date;
    /** When the tracks were last expanded (ms since the epoch), 0 if never. */
    long lastModified;
    /**
     * getTracks hands out only a read-only view, so changes to the tracks are made through this
     * field directly.
     */
    final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex only ever stores -1 or an index that was valid at that moment.
     */
    int currentIndex = -1;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /** Indexes of the items in shuffled order; used while playOrder is SHUFFLE. */
    int[] shuffleOrder = new int[0];
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Checks, from a screen's arrays, whether its playlist has entries (feeds, radio playlists)
     * that a playlist manager must expand before the tracks are known.
     * @param context Context whose resources hold the arrays.
     * @param trackTypesResId String array of track types.
     * @param filesResId String array of files, one per track.
     * @return <code>true</code> if any track's type is "feed" or "playlist".
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so a type with no file entry is ignored; the files array is
        // read only for its length.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops what the last comparison kept, so the next {@link #matches(Playlist)} reads the
     * playlists afresh. Called right before the comparisons made when a playlist is handed over.
     */
    static void prepare() {
        // Clearing both matters: a null compared forces the next matches call to rebuild the set
        // from its own tracks.
        comparedUris.clear();
        compared = null;
    }

    /**
     * @param other Object to compare, may be <code>null</code>.
     * @return <code>true</code> if other is this very playlist object.
     */
    public boolean isIdenticalTo(Object other) {
        return other == this;
    }

    /**
     * Checks whether another playlist is this one: the same id and the same set of tracks (by
     * uri), in any order.
     * @param other Playlist to compare, may be <code>null</code>.
     * @return <code>true</code> if they match.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first. A null id never matches anything but the same object, and
        // differing sizes end the comparison before any uri is read.
        if (other == null || id == null || !id.equals(other.id) || other.items.size() != items.size()) {
            return false;
        }
        // The set is rebuilt only when a different playlist makes the call, so comparing one
        // playlist with many rows builds it once. For example, a redraw of 20 rows calling
        // current.matches(row) builds the set once and then only does lookups.
        if (compared != this) {
            comparedUris.clear();
            for (AudioItem item : items) {
                comparedUris.add(item.getUri());
            }
            compared = this;
        }
        // Order is ignored: a playlist [a, b] matches [b, a] with the same id.
        for (AudioItem item : other.items) {
            if (!comparedUris.contains(item.getUri())) {
                return false;
            }
        }
        return true;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return The assets folder of the bundled tracks: the id itself, or "" if none.
     */
    public String getFolder() {
        return (id != null) ? id : "";
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDate() {
        return date;
    }

    public long getLastModified() {
        return lastModified;
    }

    /** @return The tracks, read-only. */
    public List<AudioItem> getTracks() {
        // A view rather than a copy, so later changes to items show through it.
        return Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return The track at index, or <code>null</code> if the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return The uri of the track at index, or <code>null</code> if the index is not valid. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    /** @return Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, unlike indexOfUri, so an equal track taken from another
            // playlist is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** @return Index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        // A null uri ends the loop at once and returns -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    /** @return <code>true</code> if a track of this playlist is the same track as item. */
    public boolean contains(AudioItem item) {
        // Matches by uri, so a different AudioItem object with the same uri counts as contained.
        return item != null && indexOfUri(item.getUri()) != -1;
    }

    /** @return Index of the current track, or -1 if there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** @return The current track, or <code>null</code> if there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a track current; an index that is not valid (-1 included) leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks both 5 and -2 leave no track current.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // The -1 check makes isCurrent(-1) false even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    /**
     * Sets the play order; SHUFFLE shuffles the tracks unless a shuffled order of them exists.
     */
    public void setPlayOrder(PlayOrder order) {
        playOrder = (order != null) ? order : PlayOrder.SEQUENTIAL;
        // An existing shuffled order is reused while its length still matches the tracks. Turning
        // SHUFFLE off and on again keeps the same order unless the track count changed.
        if (playOrder == PlayOrder.SHUFFLE && shuffleOrder.length != items.size()) {
            shuffle();
        }
    }

    /**
     * Makes a new shuffled order, which starts with the current track when there is one.
     */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates shuffle: each pass swaps position i with a random position from 0 to i, so
        // every arrangement is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to the front of the order. For example, current 2 and shuffled
        // [3, 2, 0, 1] give [2, 3, 0, 1], so the current track is first in play order.
        for (int i = 0; i < order.length && currentIndex != -1; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
        shuffleOrder = order;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = (mode != null) ? mode : RepeatMode.OFF;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState state) {
        playerState = (state != null) ? state : PlayerState.Stopped;
    }

    /**
     * Moves to the next track in play order. An AUTOMATIC move (the track ended) stays on the
     * track under ONE_TRACK and stops after the last track under OFF; a MANUAL move, or ALL_TRACKS,
     * wraps to the first. With no current track the first in play order becomes current.
     * @param advance Why the move is made.
     * @return <code>true</code> if a track is current afterwards, <code>false</code> at the end.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ended under ONE_TRACK stays current, and the move still reports success.
        if (currentIndex != -1 && advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With no current track, position -1 makes the next position 0, which is the first track
        // in play order.
        int position = (currentIndex == -1) ? -1 : positionOf(currentIndex);
        // For example, with 3 tracks in list order, current 2 and OFF: position 2 gives 3 < 3,
        // which fails. An AUTOMATIC move then returns false with 2 still current, while a MANUAL
        // move wraps to index 0.
        if (position + 1 < items.size()) {
            currentIndex = indexAt(position + 1);
        } else if (advance == TrackAdvance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     * @return <code>true</code> if a track is current afterwards.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // No current track counts as position 0, so previous then wraps to the last track in play
        // order. For example, 4 tracks in list order with current -1 give index 3.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex);
        currentIndex = indexAt((position > 0) ? position - 1 : items.size() - 1);
        return true;
    }

    /** @return Index of the track at this position of the play order. */
    private int indexAt(int position) {
        // A stale shuffleOrder, whose length differs from the track count, is ignored in favour of
        // list order, which keeps the array access in range.
        if (playOrder == PlayOrder.SHUFFLE && shuffleOrder.length == items.size()) {
            return shuffleOrder[position];
        }
        return position;
    }

    /** @return Position of the track at index in the play order. */
    private int positionOf(int index) {
        // When not shuffling, or when the order is stale, the loop does not run and the index
        // serves as its own position. The same happens if the index is missing from shuffleOrder.
        for (int i = 0; playOrder == PlayOrder.SHUFFLE && i < shuffleOrder.length && shuffleOrder.length == items.size(); i++) {
            if (shuffleOrder[i] == index) {
                return i;
            }
        }
        return index;
    }
}
