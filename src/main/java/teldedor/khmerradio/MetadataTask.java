package teldedor.khmerradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Asynchronously loads audio metadata and delivers it to a registered callback.
 */
public final class MetadataTask extends AsyncTask
        implements LoadingTask {
    /**
     * The <tt>AudioItem</tt> metadata callback.<br>
     * Once this is set to <b>null</b> results will not be delivered.
     */
    private MetadataCallback listener;

    /**
     * Creates a new <tt>MetadataTask</tt> instance.
     *
     * @param cb the <tt>MetadataCallback</tt>
     */
    public MetadataTask(final MetadataCallback cb) {
        super();

        this.listener = cb;
    }

    /**
     * Read metadata from a audio file descriptor and stores the information in a
     * <tt>TrackMetadata</tt> instance.
     *
     * @param files the audio <tt>AssetFileDescriptor</tt> or <b>null</b>
     * @return the <tt>TrackMetadata</tt> instance (may NOT be <b>null</b>)
     */
    private static TrackMetadata readMetadata(AssetFileDescriptor... files) {
        // Extract metadata from the audio file.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // Only the first descriptor is read and any others are ignored. A null first element gives
        // empty metadata.
        if (files[0] != null) {
            try {
                final AssetFileDescriptor descriptor = files[0];
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());

                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                // Failures fall through to TrackMetadata.empty(), so this method never returns
                // null.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Release the metadata retriever. Since API 29 release() may throw IOException.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackMetadata.empty();
    }

    /**
     * Reads the tags of the data source a retriever has been given.
     *
     * @param retriever the <tt>MediaMetadataRetriever</tt> with its data source set
     * @return the <tt>TrackMetadata</tt> instance
     */
    static TrackMetadata readTags(final MediaMetadataRetriever retriever) {
        // Artist falls back to album artist when the artist tag is missing. Any field may
        // still be null.
        return (new TrackMetadataBuilder()
                .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
                        ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)))
                .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build());
    }

    /**
     * Loads the file descriptor.
     *
     * @param files the <tt>AssetFileDescriptor</tt>
     * @return the <tt>TrackMetadata</tt> instance
     */
    protected final Object doInBackground(final Object[] files) {
        // Runs on the worker thread, with no listener access here.
        // execute(fd) hands over the descriptor as the first element.
        return readMetadata((AssetFileDescriptor) files[0]);
    }

    /**
     * {@inheritDoc}
     */
    protected final void onCancelled() {
        // Clearing the listener ensures a late result is never delivered after cancel.
        this.listener = null; // Disable the callback
    }

    /**
     * Result listener.
     *
     * @param result the <tt>TrackMetadata</tt> instance
     */
    protected final void onPostExecute(final Object result) {
        final TrackMetadata metadata = (TrackMetadata) result;
        // Runs on the UI thread. Either check alone blocks delivery after cancellation.
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
} // MetadataTask
