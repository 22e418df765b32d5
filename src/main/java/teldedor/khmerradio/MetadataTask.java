package teldedor.khmerradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Asynchronously loads audio metadata and delivers it to a registered callback.
 */
public final class MetadataTask extends AsyncTask
        implements MetadataTaskCallback {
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
                final AssetFileDescriptor descriptor = (AssetFileDescriptor) files[0];
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());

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
            } catch (IllegalArgumentException e) {
                // Failures fall through to TrackMetadata.empty(), so this method never returns
                // null.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Release the metadata retriever.
                retriever.release();
            }
        }

        return TrackMetadata.empty();
    }

    /**
     * Loads the file descriptor.
     *
     * @param files the <tt>AssetFileDescriptor</tt>
     * @return the <tt>TrackMetadata</tt> instance
     */
    protected final Object doInBackground(final Object[] files) {
        // Runs on the worker thread, with no listener access here.
        return readMetadata((AssetFileDescriptor[]) files);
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
