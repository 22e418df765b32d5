package teldedor.khmerradio;

/**
 * Sends each status change of a cache just loaded as the service's STATUS_CHANGE broadcast.
 */
final class LoaderCacheListener implements CacheListener {
	final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	public void onStatusChanged(String id, CacheStatus status) {
		receiver.service.broadcastStatusChange(id, status);
	}
}
