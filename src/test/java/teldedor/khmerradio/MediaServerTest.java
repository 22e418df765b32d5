package teldedor.khmerradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MediaServer;

/**
 * Checks that the stubs server stands in for the feed, episode and stream hosts: feeds whose
 * enclosures point back at it with their true lengths, whole episode files, a looping stream and
 * a status page that counts its listeners.
 */
public class MediaServerTest {
    private MediaServer server;

    private String base;

    @Before
    public void setUp() throws IOException {
        server = MediaServer.start(0);
        base = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpURLConnection open(final String url) throws IOException {
        return (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
    }

    private String read(final String path) throws IOException {
        try (InputStream in = open(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFeedsEpisodesAndPlaylist() throws IOException {
        final Pattern enclosure = Pattern.compile("<enclosure url=\"([^\"]+)\" length=\"(\\d+)\" type=\"audio/mpeg\"");
        for (String id : new String[] {"6408", "6409", "6410", "6422", "6423"}) {
            final String feed = read("/podcast" + id + ".xml");
            assertFalse(feed.contains("{base}"));
            final Matcher matcher = enclosure.matcher(feed);
            assertTrue(matcher.find());
            do {
                assertTrue(matcher.group(1).startsWith(base + "/audio/"));
                assertEquals(Long.parseLong(matcher.group(2)), open(matcher.group(1)).getContentLengthLong());
            } while (matcher.find());
        }
        assertTrue(read("/radio40656.pls").contains("File1=" + base + "/stream\n"));

        final byte[] file = Files.readAllBytes(Paths.get("stubs/data/audio/Two_Tones.mp3"));
        final HttpURLConnection episode = open("/audio/Two_Tones.mp3");
        assertEquals("audio/mpeg", episode.getContentType());
        assertEquals(file.length, episode.getContentLengthLong());
        try (InputStream in = episode.getInputStream()) {
            assertArrayEquals(file, in.readAllBytes());
        }
        assertEquals(404, open("/audio/Missing.mp3").getResponseCode());
    }

    @Test
    public void streamKeepsComingAndStatusCountsListeners() throws Exception {
        final int fileLength = (int) Files.size(Paths.get("stubs/data/audio/Low_Tone.mp3"));
        final HttpURLConnection stream = open("/stream");
        final InputStream in = stream.getInputStream();
        assertEquals(fileLength + 1000, in.readNBytes(fileLength + 1000).length);
        assertEquals("<html><body>1,1,1,32,1,32,Low Tone</body></html>", read("/7.html"));

        stream.disconnect();
        String status = read("/7.html");
        for (int i = 0; i < 50 && status.startsWith("<html><body>1,"); i++) {
            Thread.sleep(100);
            status = read("/7.html");
        }
        assertEquals("<html><body>0,1,1,32,0,32,Low Tone</body></html>", status);
    }
}
