/*
 * AsyncTask run with a track uri string as its first argument. doInBackground reads the tags off
 * the main thread, and onPostExecute hands the TrackMetadata to the callback on the main thread
 * unless the task was cancelled. A failed read still delivers TrackMetadata.empty().
 */
package teldedor.khmerradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Asynchronously reads the metadata of a track at a uri and delivers it to a registered callback.
 */
final class RemoteInfoTask extends AsyncTask implements LoadingTask {
    /**
     * The metadata callback.<br>
     * Once this is set to <b>null</b> results will not be delivered.
     */
    private MetadataCallback listener;

    /**
     * Creates a new <tt>RemoteInfoTask</tt> instance.
     *
     * @param cb the <tt>MetadataCallback</tt>
     */
    RemoteInfoTask(final MetadataCallback cb) {
        super();

        this.listener = cb;
    }

    /**
     * Reads the tags of the track at the first uri.
     *
     * @param uris the track uri
     * @return the <tt>TrackMetadata</tt> instance, <tt>TrackMetadata.empty()</tt> on failure
     */
    protected final Object doInBackground(final Object[] uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An empty argument array or a non-String uri throws a RuntimeException, so either
            // also ends in the empty result.
            retriever.setDataSource((String) uris[0], new HashMap<String, String>());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally, after readTags has produced its value, so the retriever is
                // freed on both success and failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return TrackMetadata.empty();
    }

    /**
     * {@inheritDoc}
     */
    protected final void onCancelled() {
        this.listener = null; // Disable the callback
    }

    /**
     * Result listener.
     *
     * @param result the <tt>TrackMetadata</tt> instance
     */
    protected final void onPostExecute(final Object result) {
        // A cancelled task normally gets onCancelled instead; these checks skip delivery in any
        // case.
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded((TrackMetadata) result);
        }
    }
} // RemoteInfoTask
