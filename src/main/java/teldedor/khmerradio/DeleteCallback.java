/*
 * Carries the uri and path of one file deletion back to AudioCacheService and applies the result
 * there.
 */
package teldedor.khmerradio;

/**
 * The service's side of a FileDeleteTask: a deleted file leaves its item not cached and READY, as
 * a file found missing does, and is broadcast as DELETED; a file that stays is broadcast as an
 * error.
 */
final class DeleteCallback {
	final AudioCacheService service;
	final String id;
	final String path;

	DeleteCallback(AudioCacheService service, String id, String path) {
		this.service = service;
		this.id = id;
		this.path = path;
	}

	void onDeleteFinished(boolean deleted) {
		// The item is made unavailable and READY before DELETED is broadcast, so receivers read it
		// as not cached.
		if (deleted) {
			service.setAvailable(id, false);
			service.setStatus(id, CacheStatus.READY);
			service.broadcastDeleted(id, path);
		} else {
			// When the file remains, the item's state is left unchanged.
			service.broadcastFileError(path);
		}
	}
}
