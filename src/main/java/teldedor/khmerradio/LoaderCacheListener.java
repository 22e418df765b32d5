/*
 * Adds no behaviour of its own: it only takes the service from an AudioCacheLoaderReceiver and
 * hands it to ServiceCacheListener.
 */
package teldedor.khmerradio;

/**
 * Sends each status change of a cache just loaded as the service's STATUS_CHANGE broadcast.
 */
final class LoaderCacheListener extends ServiceCacheListener {
	LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
