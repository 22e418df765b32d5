/*
 * Runs in the background over a podcast playlist and clears playback marks that tracks no longer
 * being played left in the cache. It then redraws the list on the UI thread if anything changed.
 * It reads the screen's playlist, cache service and audio service fields when it runs, so those
 * must be set before execute.
 */
package teldedor.khmerradio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs once Podcast6423's cache file has loaded. Playback marks kept in the cache (playing,
 * streaming, paused) are reset to stopped for every episode the service is not on, and the list is
 * redrawn when something changed.
 */
final class CacheLoader extends AsyncTask<Void, Void, Boolean> {
    /**
     * The list screen whose playlist and cache are checked.
     */
    final Podcast6423 podcast;

    /**
     * Creates a new <tt>CacheLoader</tt> instance.
     *
     * @param parent the list screen
     */
    CacheLoader(final Podcast6423 parent) {
        super();
        this.podcast = parent;
    }

    /**
     * Resets the stale marks.
     *
     * @return true when a status changed
     */
    @Override
    protected final Boolean doInBackground(final Void... params) {
        boolean changed = false;
        final Playlist playlist = this.podcast.playlist;
        final AudioCacheService cache = this.podcast.audioCacheService;
        if (playlist != null && cache != null) {
            // Only the track the service is on for this very playlist keeps its mark. When another
            // playlist plays, null matches no item, so every mark here is reset.
            final AudioItem playing = this.podcast.isPlayingThisPlaylist() ?
                    this.podcast.audioService.getCurrentItem() : null;
            // isCancelled is checked on each step, so a cancelled task stops early; marks already
            // reset stay reset.
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                final AudioItem item = playlist.getItem(i);
                if (item != null && !AudioItem.isSameItem(item, playing)) {
                    final CacheStatus status = cache.getStatus(item.getUri());
                    // Download states such as DOWNLOADED or READY are left alone. For example, a
                    // PAUSED episode that the service has moved away from becomes STOPPED.
                    if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING
                            || status == CacheStatus.PAUSED) {
                        cache.setStatus(item.getUri(), CacheStatus.STOPPED);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Redraws the list when a status changed.
     *
     * @param changed whether a status changed
     */
    @Override
    protected final void onPostExecute(final Boolean changed) {
        final BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
        // changed is never null, because doInBackground always returns a boxed primitive.
        if (changed && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
} // CacheLoader
