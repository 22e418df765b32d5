/*
 * Contract shared by the cache's readers and writers, keyed by uri. Readers use getItem or the
 * single-aspect getters; each setter changes one aspect, except setItemState, which writes
 * position and status together. setListener takes a single CacheListener for status changes.
 */
package teldedor.khmerradio;

/**
 * The audio cache: per uri the cached file's path, whether the file is there, the download or
 * playback status, and the saved playback position (its "progress", in milliseconds, -1 when
 * none is saved; setProgress and setItemState write it). An unknown uri reads as CacheItem.empty();
 * the setters add it.
 */
public interface CacheStore {
	CacheItem getItem(String id);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String id, int progress);

	void setItemState(String id, int progress, CacheStatus status);

	void setStatus(String id, CacheStatus status);

	void setPath(String id, String path);

	void setAvailable(String id, boolean available);

	/**
	 * The path in the cache directory where the uri's file is to be downloaded.
	 */
	String createPath(String id);

	boolean contains(String id);

	CacheStatus getStatus(String id);

	int getProgress(String id);

	String getPath(String id);

	String getFileName(String id);

	/**
	 * True once the uri's file has been downloaded, until it is deleted.
	 */
	boolean isCached(String id);
}
