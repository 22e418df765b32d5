/*
 * Serves the data folder over HTTP on the loopback address, one handler routing each request by
 * path and always closing the exchange afterwards. Each /stream connection writes 400-byte pieces
 * of the looped file every 100 ms (32 kbit/s is 4000 bytes a second, a tenth per sleep) and counts
 * itself through listen, whose counters status reads under the same lock. The status title and
 * stream flag come only from the looped file's name and presence.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the app reads: the podcast feed hosts, the hosts of the episode
 * audio files, and the radio's Shoutcast v1 server with its playlist, live stream and
 * <tt>/7.html</tt> status page. It is a small HTTP server on the loopback address that serves the
 * files kept in stubs/data:
 * <ul>
 * <li><tt>/podcast6408.xml</tt> ... <tt>/podcast6423.xml</tt>: one RSS 2.0 feed per podcast
 * screen;</li>
 * <li><tt>/audio/NAME.mp3</tt>: the episode files, with Content-Type and Content-Length;</li>
 * <li><tt>/radio40656.pls</tt>: the radio playlist, listing <tt>/stream</tt>;</li>
 * <li><tt>/stream</tt>: one audio file looped at the stream's bitrate until the client hangs
 * up;</li>
 * <li><tt>/7.html</tt>: the stream status, counted from the open stream connections.</li>
 * </ul>
 * Feeds and playlists hold <tt>{base}</tt> where this server's own address goes, so their links
 * point back at it whatever port it runs on. The audio files are one or two second tones, made
 * once with lame (32 kbit/s mono MP3).
 */
public final class MediaServer {
    /**
     * The port the run example and the resource arrays use.
     */
    public static final int DEFAULT_PORT = 8765;

    /**
     * The file the stream loops, under the data folder. Its name gives the song title.
     */
    private static final String STREAM_FILE = "audio/Low_Tone.mp3";

    /**
     * The stream's bitrate in kbit/s: the stream is sent at this rate and the status reports it.
     */
    private static final int BITRATE = 32;

    /**
     * The listener limit the status reports.
     */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final File dataDir;

    /**
     * Open stream connections by client address; its size is the unique listener count.
     */
    private final Map<InetAddress, Integer> clients = new HashMap<InetAddress, Integer>();

    private int currentListeners;

    private int peakListeners;

    private MediaServer(final int port, final File data) throws IOException {
        this.dataDir = data;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(this.executor);
        this.server.start();
    }

    /**
     * Starts a server for the data folder stubs/data under the working directory.
     *
     * @param port the loopback port, or 0 for a free one
     * @return the running server
     * @throws IOException if the port cannot be bound
     */
    public static MediaServer start(final int port) throws IOException {
        return start(port, new File("stubs/data"));
    }

    /**
     * Starts a server for the given data folder.
     *
     * @param port the loopback port, or 0 for a free one
     * @param data the folder holding the feeds, playlist and audio files
     * @return the running server
     * @throws IOException if the port cannot be bound
     */
    public static MediaServer start(final int port, final File data) throws IOException {
        return new MediaServer(port, data);
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /**
     * Stops the server and ends the open streams.
     */
    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            if ("/stream".equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                reply(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends a file from the data folder, with {base} replaced in all but the audio files.
     */
    private void serveFile(final HttpExchange exchange, final String path) throws IOException {
        final File file = new File(this.dataDir, path);
        if (path.contains("..") || !file.isFile()) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (path.endsWith(".mp3")) {
            reply(exchange, 200, "audio/mpeg", body);
            return;
        }
        body = new String(body, StandardCharsets.UTF_8).replace("{base}", "http://localhost:" + getPort())
                .getBytes(StandardCharsets.UTF_8);
        reply(exchange, 200, path.endsWith(".pls") ? "audio/x-scpls" : "application/rss+xml; charset=UTF-8", body);
    }

    private static void reply(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Loops the stream file a tenth of a second at a time until the client hangs up or the server
     * stops, counting the connection as a listener meanwhile.
     */
    private void stream(final HttpExchange exchange) throws IOException {
        final byte[] audio = Files.readAllBytes(new File(this.dataDir, STREAM_FILE).toPath());
        final InetAddress client = exchange.getRemoteAddress().getAddress();
        final int chunk = BITRATE * 1000 / 8 / 10;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A Shoutcast v1 server answers with an ICY 200 OK status line and icy- headers, while
        // this stub sends a plain HTTP 200 with only Content-Type and a chunked body (length 0).
        exchange.sendResponseHeaders(200, 0);
        final OutputStream out = exchange.getResponseBody();
        listen(client, 1);
        try {
            int position = 0;
            while (true) {
                final int length = Math.min(chunk, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                position = (position + length) % audio.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException hungUp) {
            // The client went away or the server stopped.
        } finally {
            listen(client, -1);
        }
    }

    private synchronized void listen(final InetAddress client, final int change) {
        this.currentListeners += change;
        this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
        final int open = this.clients.getOrDefault(client, 0) + change;
        if (open > 0) {
            this.clients.put(client, open);
        } else {
            this.clients.remove(client);
        }
    }

    /**
     * The Shoutcast v1 status: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, the title taken from the stream file's name.
     */
    private synchronized String status() {
        final File file = new File(this.dataDir, STREAM_FILE);
        final String title = file.getName().replaceFirst("\\.mp3$", "").replace('_', ' ');
        return "<html><body>" + this.currentListeners + "," + (file.isFile() ? 1 : 0) + "," + this.peakListeners
                + "," + MAX_LISTENERS + "," + this.clients.size() + "," + BITRATE + "," + title + "</body></html>";
    }
}
