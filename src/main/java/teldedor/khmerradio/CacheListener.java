/*
 * Callback through which a CacheStore reports a status change, keyed by uri, with one call per
 * change.
 */
package teldedor.khmerradio;

/**
 * Told by a CacheStore each time the status of one of its items changes.
 */
public interface CacheListener {
	void onStatusChanged(String id, CacheStatus status);
}
