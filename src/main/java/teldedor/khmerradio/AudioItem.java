/*
 * Describes one playable track and carries it between components as a Parcelable. Identity comes
 * only from a non-empty uri, never from the title or other metadata. Two items with equal uris are
 * the same track, while an item without a uri matches only itself. The TrackType decides how the
 * track is played (asset, local file, downloadable file, live stream) and whether it can be played
 * at all.
 */
package teldedor.khmerradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (its uri and the kind of track) and what to show for it.
 * Parcelable, so screens keep it in their saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /** File name (assets), path, or address of the track. */
    String uri;
    /**
     * Never null: the constructor replaces a null type with UNKNOWN, and getType, isLiveStream and
     * writeToParcel rely on that.
     */
    TrackType type = TrackType.UNKNOWN;
    String title;
    String subtitle;
    String artist;
    String album;
    String year;
    /** Publication date as the source gave it (RSS pubDate), read with DateParser. */
    String date;
    String description;
    String author;
    /** Length in seconds, 0 when unknown. */
    int duration;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding a field means
     * changing both sides together, or every following value shifts into the wrong field.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the three arguments left to right, so uri, type name and title are
            // read in their written order. valueOf throws IllegalArgumentException for a name the
            // enum does not have.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString());
            item.subtitle = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.description = in.readString();
            item.author = in.readString();
            item.duration = in.readInt();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem(String uri, TrackType type, String title) {
        this.uri = uri;
        this.type = (type != null) ? type : TrackType.UNKNOWN;
        this.title = title;
    }

    /**
     * @return An item with no uri, which is the same track as no other item.
     */
    static AudioItem empty() {
        return new AudioItem(null, TrackType.UNKNOWN, null);
    }

    /**
     * Compares two items, either of which may be <code>null</code>.
     * @return <code>true</code> if both are non-null and {@link #isSameItem(AudioItem)}.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null a gives false even when b is also null, so two missing items never count as the
        // same.
        return a != null && a.isSameItem(b);
    }

    /**
     * @param other Item to compare, may be <code>null</code>.
     * @return <code>true</code> if other is this item or names the same track (same non-empty uri).
     */
    public boolean isSameItem(AudioItem other) {
        if (other == this) {
            return true;
        }
        // Two items without a uri therefore differ unless they are one object; each call to
        // empty() returns a new item that equals only itself.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public String getUri() {
        return uri;
    }

    public TrackType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    /** @return Length in seconds, 0 when unknown. */
    public int getDuration() {
        return duration;
    }

    /** @return <code>true</code> for a file bundled in the assets. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** @return <code>true</code> for a file on the device, played directly. */
    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    /** @return <code>true</code> for a remote file, which may be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** @return <code>true</code> for a live stream, played directly and never cached. */
    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /**
     * @return <code>true</code> if the track cannot be played: it has no uri, or its kind is
     * unknown or an entry still to be expanded.
     */
    public boolean isUnavailable() {
        // An item with a uri but an UNKNOWN type, or an expandable type, is still unavailable.
        return uri == null || uri.length() == 0 || type == TrackType.UNKNOWN || type.isExpandable();
    }

    /** @return <code>true</code> if the uri is a web address, which can be shared. */
    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // Written as name() rather than as an ordinal, and matched by valueOf in CREATOR, so
        // reordering the constants keeps parcels readable.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeString(description);
        out.writeString(author);
        // Last, to match the readInt at the end of createFromParcel.
        out.writeInt(duration);
    }
}
