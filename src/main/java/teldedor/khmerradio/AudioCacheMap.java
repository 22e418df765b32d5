/*
 * Keeps per-uri download state (progress, status, path, cached flag) in one HashMap and tells a
 * single CacheListener when an entry's status changes. Setters create the entry on first use,
 * while getters answer an unknown uri from CacheItem.empty() without storing anything. File paths
 * join the app folder on external storage with a name built from the uri.
 */
package teldedor.khmerradio;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache itself: uri to CacheItem. It travels in an Intent to AudioCacheSaver, which
 * writes its items to a file, and back from AudioCacheLoader. The listener, told of each status
 * change, stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * Stands for "no cache yet"; a service replaces it with a map of its own before using it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {
			return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * The constructor stores the given map itself, so a deserialised map becomes this cache
	 * directly.
	 */
	final HashMap<String, CacheItem> items;

	/**
	 * Not written to the parcel, so a map rebuilt by CREATOR has no listener until setListener is
	 * called.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * The entry of the uri, added first if the cache does not know it.
	 */
	private CacheItem add(String id) {
		CacheItem item = items.get(id);
		if (item == null) {
			item = new CacheItem();
			items.put(id, item);
		}
		return item;
	}

	public CacheItem getItem(String id) {
		CacheItem item = items.get(id);
		// An unknown id is not added, so reading it leaves contains false.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's folder on external storage, where the downloads go.
	 */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/teldedor.khmerradio/cache").getPath();
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	public void setProgress(String id, int progress) {
		// Progress changes never reach the listener; only setStatus notifies.
		add(id).progress = progress;
	}

	public void setItemState(String id, int progress, CacheStatus status) {
		add(id).progress = progress;
		setStatus(id, status);
	}

	/**
	 * The listener hears of the status only when it differs from the one held.
	 */
	public void setStatus(String id, CacheStatus status) {
		CacheItem item = add(id);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(id, status);
			}
		}
	}

	public void setPath(String id, String path) {
		add(id).path = path;
	}

	public void setAvailable(String id, boolean available) {
		add(id).cached = available;
	}

	public String createPath(String id) {
		return new File(getCacheDirectory(), getFileName(id)).getPath();
	}

	public boolean contains(String id) {
		return items.containsKey(id);
	}

	public CacheStatus getStatus(String id) {
		return getItem(id).status;
	}

	public int getProgress(String id) {
		return getItem(id).progress;
	}

	public String getPath(String id) {
		return getItem(id).path;
	}

	/**
	 * The uri's last path segment, after a hash of the whole uri so that episodes of the same
	 * name on different hosts keep apart.
	 */
	public String getFileName(String id) {
		String name = Uri.parse(id).getLastPathSegment();
		// Example: for an id ending in /ep.mp3 the name is the hash's hex digits, then "_ep.mp3";
		// toHexString prints a negative hash as eight unsigned digits, and a uri with no path
		// segment gives the hex digits alone.
		return Integer.toHexString(id.hashCode()) + (name != null ? "_" + name : "");
	}

	public boolean isCached(String id) {
		return getItem(id).cached;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Only the item map is written, as one Serializable, which CREATOR reads back with
		// readSerializable.
		dest.writeSerializable(items);
	}
}
