/*
 * Tests Podcast6408_PlaylistManager by starting it with EXPAND, SAVE, LOAD and CANCEL intents,
 * then reading the last broadcast the shadow application recorded and the manager's static current
 * playlist. Because that playlist is static, setUp resets it to the unexpanded playlist before
 * every test. send delivers each intent and, when asked, idles the manager's worker looper, so the
 * intent has been handled before the test asserts. expandFeed keeps a stub server running only for
 * the length of one expansion.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaServer;

/**
 * Drives Podcast6408's playlist manager with the intents its screen sends: expanding the feed its
 * arrays name (served by the stubs server on the arrays' port), saving, loading and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * MANAGER prefixes both the actions and the broadcast names; EXTRA prefixes the extra keys.
     */
    private static final String MANAGER = "teldedor.khmerradio.Podcast6408.PlaylistManager.";
    private static final String EXTRA = "teldedor.khmerradio.PlaylistManager.extra.";
    private static final String FILENAME = "Podcast6408_playlist.json";

    private Application app;
    private ServiceController<Podcast6408_PlaylistManager> controller;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only created here; every intent arrives through send.
        controller = Robolectric.buildService(Podcast6408_PlaylistManager.class).create();
        // The unexpanded playlist, as Podcast6408.expandPlaylist builds it.
        Podcast6408_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app)
                .setId("Podcast6408/podcast_playlist_292526_215647_6408").setLoadMode(LoadMode.MANUAL)
                .setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setOwner("teldedor.khmerradio.Podcast6408_Episode").build());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Starts the manager with an intent and, unless told not to, waits until it has handled it. */
    private void send(Intent intent, boolean wait) {
        controller.withIntent(intent).startCommand(0, ++startId);
        if (wait) {
            // Takes the worker looper from the manager's mServiceLooper field and runs its queue,
            // so send returns after the intent has been handled.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    private Intent expandIntent() {
        Intent intent = new Intent(MANAGER + "action.EXPAND");
        // Resource ids of the four arrays naming the episode files, titles, descriptions and track
        // types; the files array points at the stub feed on its fixed port.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast6408_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast6408_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast6408_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast6408_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // Expanding does not save, so savedPlaylistLoadsFreshThenStale saves with a SAVE intent of
        // its own.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        // MAX_AGE_MILLISECS decides whether the saved file counts as fresh or stale.
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** @return The last broadcast the manager sent. */
    private Intent lastBroadcast() {
        // Holds every broadcast since the test began; only the last one is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertNotNull(sent);
        return sent.get(sent.size() - 1);
    }

    private Playlist expandFeed() throws IOException {
        // Started on DEFAULT_PORT because the arrays name that port; the finally stops it even
        // when expansion fails, so the port is free for later tests.
        MediaServer server = MediaServer.start(MediaServer.DEFAULT_PORT);
        try {
            send(expandIntent(), true);
        } finally {
            server.stop();
        }
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
        return Podcast6408_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandReadsTheFeedsEpisodes() throws IOException {
        Playlist expanded = expandFeed();
        // The stub feed has three episodes. The feed's title becomes the playlist name, while the
        // folder keeps the id set in setUp.
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Morning Talk 3: Two Tones", first.getTitle());
        assertEquals("http://localhost:8765/audio/Two_Tones.mp3", first.getUri());
        assertEquals(TrackType.REMOTE_FILE, first.getType());
        assertEquals("Tue, 01 Dec 2026 11:00:00 +0000", first.getDate());
        assertEquals(2, first.getDuration());
        assertEquals("Morning Talk Team", first.getAuthor());
        assertEquals("Morning Talk", expanded.getName());
        assertEquals("Podcast6408/podcast_playlist_292526_215647_6408", expanded.getFolder());
    }

    @Test
    public void savedPlaylistLoadsFreshThenStale() throws Exception {
        Playlist expanded = expandFeed();
        send(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", FILENAME), true);
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the current playlist forces the loaded playlist to come from the file.
        Podcast6408_PlaylistManager.setCurrentPlaylist(null);
        // 60000 ms is far above the file's age, so the load succeeds with FRESH.
        send(loadIntent(60000L), true);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast6408_PlaylistManager.readStatus(app));
        Playlist loaded = Podcast6408_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.getId(), loaded.getId());
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
            assertEquals(expanded.getItem(i).getTitle(), loaded.getItem(i).getTitle());
            assertEquals(expanded.getItem(i).getDuration(), loaded.getItem(i).getDuration());
        }

        // Sleeping 20 ms makes the file older than the 10 ms maximum age, so the same load fails
        // with STALE.
        Thread.sleep(20);
        send(loadIntent(10L), true);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // Overriding FILENAME points LOAD at a file that does not exist.
        send(loadIntent(60000L).putExtra(EXTRA + "FILENAME", "missing.json"), true);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        Playlist unexpanded = Podcast6408_PlaylistManager.getCurrentPlaylist();
        // A feed host that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(MediaServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            CountDownLatch asked = new CountDownLatch(1);
            Thread host = new Thread(() -> {
                try (Socket client = silent.accept()) {
                    asked.countDown();
                    client.getInputStream().read(new byte[4096]);
                    Thread.sleep(30000);
                } catch (IOException | InterruptedException ended) {
                    // The test is over.
                }
            });
            host.start();
            // Not waited on, since the worker stays busy in the unanswered expansion.
            send(expandIntent(), false);
            // The latch shows the request reached the host before CANCEL is sent.
            assertEquals(true, asked.await(10, TimeUnit.SECONDS));
            send(new Intent(MANAGER + "action.CANCEL"), true);
            // Interrupting ends the host's sleep, and leaving the try block closes the socket.
            host.interrupt();
        }
        assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion leaves the very same unexpanded instance as the current playlist.
        assertSame(unexpanded, Podcast6408_PlaylistManager.getCurrentPlaylist());
    }
}
