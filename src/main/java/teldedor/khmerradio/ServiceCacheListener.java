/*
 * Forwards each cache status change, unchanged, to the owning AudioCacheService's
 * broadcastStatusChange, so the cache code reporting to a CacheListener needs no knowledge of
 * intents.
 */
package teldedor.khmerradio;

/**
 * Sends each status change of the service's cache as the service's STATUS_CHANGE broadcast.
 */
class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	public void onStatusChanged(String id, CacheStatus status) {
		// Runs on whatever thread the cache reports from; nothing here switches threads.
		service.broadcastStatusChange(id, status);
	}
}
