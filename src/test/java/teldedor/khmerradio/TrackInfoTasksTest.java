/*
 * Runs ItemTask and MetadataTask as the screens do and records what each one delivers. Each test
 * starts a task, and finish waits for its background part and then drains the main looper so the
 * result reaches a Delivery. The stream status comes from a stubs server with one connected
 * listener. The tags come from Robolectric's metadata retriever shadow, keyed by the asset's data
 * source. Each failure case expects the shared empty result, and a last test shows that a
 * cancelled task delivers nothing.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

/**
 * Runs the track info lookups as the screens start them: the stream status from the stubs
 * server, the tags of a bundled track as the host reports them, and their failures.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String TRACKS = "Audio32428/playlist_292526_215647_32428";

    /** Records what a lookup delivers. */
    private static final class Delivery implements TrackInfoListenerApi, MetadataCallback {
        /**
         * calls counts deliveries so a test can tell one delivery from several or none; result
         * keeps the last delivered value.
         */
        int calls;
        Object result;

        @Override
        public void onInfoReady(final ServerStatus status) {
            calls++;
            result = status;
        }

        @Override
        public void onMetadataLoaded(final TrackMetadata metadata) {
            calls++;
            result = metadata;
        }
    }

    /** Waits for the lookup's background part, then lets the UI thread deliver its result. */
    private static void finish(final AsyncTask task) throws Exception {
        // get throws TimeoutException after 20 seconds and rethrows failures from the background
        // part; the idle afterwards runs the delivery posted to the main looper.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the first of the bundled tracks. */
    private static AssetFileDescriptor openAsset() throws Exception {
        final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Takes the first entry of the asset list; each call opens a new descriptor, so two calls
        // give two distinct data sources.
        return assets.openFd(TRACKS + "/" + assets.list(TRACKS)[0]);
    }

    @Test
    public void itemTaskReadsStreamStatusOrEmpty() throws Exception {
        // Port 0 lets the server pick any free port, so this test does not need the default one.
        final MediaServer server = MediaServer.start(0);
        try {
            final String stream = "http://localhost:" + server.getPort() + "/stream";
            final HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
            final InputStream in = listener.getInputStream();
            in.read(); // connected and counted

            // The listener stays connected until after finish, so the status the task reads
            // includes it; the current and unique counts of 1 below come from this connection.
            final Delivery delivery = new Delivery();
            final ItemTask task = new ItemTask(delivery);
            task.execute(stream);
            finish(task);
            listener.disconnect();

            assertEquals(1, delivery.calls);
            final ServerStatus status = (ServerStatus) delivery.result;
            assertEquals(1, status.getStatus());
            assertEquals(1, status.getCurrentListeners());
            assertEquals(1, status.getUniqueListeners());
            assertEquals(32, status.getMaxListeners());
            assertEquals(32, status.getBitrate());
            assertEquals("Low Tone", status.getSongTitle());
        } finally {
            server.stop();
        }

        final int closedPort;
        // Binding and then closing a socket on port 0 yields a port nothing listens on, so the
        // connection is refused and the task takes its failure path.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Delivery delivery = new Delivery();
        final ItemTask task = new ItemTask(delivery);
        task.execute("http://localhost:" + closedPort + "/stream");
        finish(task);
        // assertSame requires the failure to deliver the shared empty instance, not a new empty
        // object.
        assertSame(ServerStatus.empty(), delivery.result);
    }

    @Test
    public void metadataTaskReadsAssetTagsOrEmpty() throws Exception {
        final AssetFileDescriptor asset = openAsset();
        final DataSource source =
                DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Delivery delivery = new Delivery();
        MetadataTask task = new MetadataTask(delivery);
        task.execute(asset);
        finish(task);
        final TrackMetadata metadata = (TrackMetadata) delivery.result;
        assertEquals("Band", metadata.getArtist());
        assertEquals("Tones", metadata.getAlbum());
        assertEquals("2024", metadata.getYear());

        // A second descriptor gives a data source distinct from the first, so the exception
        // applies only to this one and the tags above stay readable.
        final AssetFileDescriptor unreadable = openAsset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
                unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException("unreadable"));
        delivery = new Delivery();
        task = new MetadataTask(delivery);
        task.execute(unreadable);
        finish(task);
        // The retriever's exception ends as the shared empty metadata being delivered, not as a
        // failure from finish.
        assertSame(TrackMetadata.empty(), delivery.result);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        final Delivery delivery = new Delivery();
        final MetadataTask task = new MetadataTask(delivery);
        // The tags are read at once; the result then waits for the UI thread, and the loading
        // dialog is cancelled first.
        final AssetFileDescriptor asset = openAsset();
        // Runnable::run runs the background part on the calling thread, so it has finished by the
        // next line and only the posted result remains.
        task.executeOnExecutor(Runnable::run, asset);
        // Cancelling before the looper runs makes AsyncTask route the result to onCancelled
        // instead of onPostExecute, so neither listener method is called.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, delivery.calls);
        assertNull(delivery.result);
    }
}
