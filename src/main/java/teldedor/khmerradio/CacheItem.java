/*
 * Field defaults describe a uri the cache has never seen: no path, not downloaded, status NONE,
 * and progress -1.
 */
package teldedor.khmerradio;

import java.io.Serializable;

/**
 * One uri's entry in the audio cache: the path of its file, whether that file is downloaded, its
 * status and its saved playback position (-1 when none is saved). AudioCacheMap keeps and changes
 * the entries; callers only read them.
 */
public final class CacheItem implements Serializable {
	/**
	 * Fixed, so a saved cache file keeps matching the class as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One shared instance for every unknown uri; it must never be changed, or every unknown uri
	 * would read the change.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	boolean cached = false;
	CacheStatus status = CacheStatus.NONE;
	int progress = -1;

	/**
	 * The shared entry of a uri the cache does not know.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheStatus getStatus() {
		return status;
	}

	public boolean isCached() {
		return cached;
	}
}
