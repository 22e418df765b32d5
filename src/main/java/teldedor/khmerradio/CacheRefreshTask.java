package teldedor.khmerradio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Updates the cache status of cacheable playlist items.
 */
final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be assigned before execute; it is dereferenced on the worker thread.
     */
    Audio32428 activity;

    /**
     * Refreshes the cache status of the playlist items and returns
     * whether anything changed.
     *
     * @param param Unused.
     * @return <tt>true</tt> if any cache status changed,
     * <tt>false</tt> otherwise.
     */

    protected final Object doInBackground(final Object[] param) {
        boolean cacheStatusChanged;

        // Check if playlist is not null and cache service available
        if (this.activity.playlist != null &&
                this.activity.audioCacheService != null) {

            // Storage state is read once per run, so every item is judged against the same
            // snapshot.
            final boolean storageAvailable = StorageChecker.isAvailable();
            final boolean storageWritable = StorageChecker.isWritable();

            // If we have an audio service, also update the playback status
            if (this.activity.audioService != null) {
                // When the service is not on this playlist, every track is compared against the
                // empty item and no play state is applied.
                final boolean isServicePlaylist =
                        this.activity.playlist.
                                matches(this.activity.audioService.getPlaylist());

                // Get the current track from the service
                // Else, just use the empty item.
                final AudioItem audioServiceItem =
                        isServicePlaylist ?
                                this.activity.audioService.getCurrentItem() :
                                AudioItem.empty();

                // Get the track count
                final int trackCount = this.activity.playlist.size();

                // Reset the status flag.
                cacheStatusChanged = false;

                // Loop through the entire list and check the file cache.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    // Null entries are skipped. On cancel the loop stops early, and the result
                    // covers only the items seen so far.
                    final AudioItem localItem = this.activity.playlist.getItem(i);

                    if (localItem != null) {
                        final String audioId = localItem.getUri();
                        final boolean sameTrack = localItem.isSameItem(audioServiceItem);

                        // Check if service knows about this item.
                        if (this.activity.audioCacheService.contains(audioId)) {
                            // Get the cache status from the service.
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);

                            // Has it been deleted from the file system
                            // without the audio cache service being informed?
                            if (cacheItem.isCached()) {
                                // Make sure the file exists.
                                if (!storageAvailable || Audio32428.cacheDirectoryContainsFile(
                                        this.activity, audioId)) {
                                    // The cached file is still present, or storage is away
                                    // and cannot tell.
                                } else {
                                    // The file is gone. Update the status.
                                    this.activity.audioCacheService.setAvailable(audioId,
                                            false);
                                    // A cached flag is cleared only when storage is available and
                                    // the file is missing.
                                    cacheStatusChanged = true;
                                }
                            }
                            final CacheStatus cacheStatus = cacheItem.getStatus();

                            // Queued items are re-enqueued only on writable storage, and only when
                            // cacheable and not from a local source.
                            if (storageWritable && (cacheStatus == CacheStatus.QUEUED)) {
                                if (localItem.isDownloadable() && !localItem.getType().isLocal()) {
                                    this.activity.audioCacheService.download(
                                            localItem.getUri(),
                                            false, false);
                                }
                            } else if ((cacheStatus == CacheStatus.PLAYING ||
                                    cacheStatus == CacheStatus.STREAMING) &&
                                    (!isServicePlaylist || !sameTrack)) {
                                // This playlist is no longer active or
                                // a different track is currently playing.
                                this.activity.audioCacheService.setStatus(audioId,
                                        CacheStatus.STOPPED);
                                // A playing or streaming mark becomes STOPPED when the service is
                                // on another playlist or this is not its current track.
                                cacheStatusChanged = true;
                            }
                        }

                        // Update the playback status of the current track.
                        if (isServicePlaylist) {
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged when stopped. These set
                            // the flag on every run while playing, even if the status is already
                            // the same.
                            if (sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        // Update the cache status.
                                        this.activity.audioCacheService.setStatus(
                                                audioId,
                                                CacheStatus.STREAMING);
                                        cacheStatusChanged = true;
                                    } else {
                                        // Update the cache status.
                                        this.activity.audioCacheService.setStatus(
                                                audioId,
                                                CacheStatus.PLAYING);
                                        cacheStatusChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    // Update the cache status.
                                    this.activity.audioCacheService.setStatus(audioId,
                                            CacheStatus.PAUSED);
                                    cacheStatusChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Without an audio service only check that no cached
            // tracks have been deleted.
            else {
                // Reset the status flag.
                cacheStatusChanged = false;

                // Get the track count
                final int trackCount = this.activity.playlist.size();

                // Loop through the entire list and check the file cache.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    // Without a service only the file check runs, and play-state marks are left as
                    // they are.
                    final AudioItem localItem = this.activity.playlist.getItem(i);

                    if (localItem != null) {
                        final String audioId = localItem.getUri();

                        // Check if service knows about this item.
                        if (this.activity.audioCacheService.contains(audioId)) {
                            // Get the cache status from the service.
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);

                            // Has it been deleted from the file system
                            // without the audio cache service being informed?
                            if (cacheItem.isCached()) {
                                if (!storageAvailable || Audio32428.cacheDirectoryContainsFile(
                                        this.activity, audioId)) {
                                    // The cached file is still present, or storage is away
                                    // and cannot tell.
                                } else {
                                    // The file is gone. Update the status.
                                    this.activity.audioCacheService.setAvailable(audioId,
                                            false);
                                    cacheStatusChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }        // Else playlist or cache service was null
        else {
            // With no playlist or no cache service, no change is reported.
            cacheStatusChanged = false;
        }

        // Report back the status change.
        return new Boolean(cacheStatusChanged);
    } // doInBackground

    /**
     * Nothing to undo. AsyncTask does not call onPostExecute after cancellation.
     */
    protected final void onCancelled() {
    }

    /**
     * Refreshes the song list with cache status information.
     *
     * @param result <tt>true</tt> if any cache status changed,
     *               <tt>false</tt> otherwise.
     */
    protected final void onPostExecute(final Object result) {
        // Every path of doInBackground returns a Boolean, so unboxing below does not meet null.
        final Boolean cacheStatusChanged = (Boolean) result;

        // Only update the list if anything changed.
        if (!isCancelled() && cacheStatusChanged) {
            // Obtain a reference of the list adapter
            final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            // The list is redrawn only when something changed, sparing a rebind of every row.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    } // onPostExecute
} // CacheRefreshTask
