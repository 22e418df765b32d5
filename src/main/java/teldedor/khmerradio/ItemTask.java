/*
 * Fetches the Shoutcast v1 status page of a live stream and turns it into a ServerStatus.
 * doInBackground builds the page address from the stream uri's protocol, host and port, reads the
 * whole body as UTF-8 and hands it to parse. Any I/O or parse failure gives ServerStatus.empty()
 * instead. The result reaches the listener in onPostExecute only while the task is not cancelled
 * and the listener is still set, so cancelling through LoadingTask silences it.
 */
package teldedor.khmerradio;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronously reads the Shoutcast status page (<tt>/7.html</tt>) of a live stream's server
 * and delivers it to a registered listener.
 */
final class ItemTask extends AsyncTask implements LoadingTask {
    /**
     * The status listener.<br>
     * Once this is set to <b>null</b> results will not be delivered.
     */
    private TrackInfoListenerApi listener;

    /**
     * Creates a new <tt>ItemTask</tt> instance.
     *
     * @param cb the <tt>TrackInfoListenerApi</tt>
     */
    ItemTask(final TrackInfoListenerApi cb) {
        super();

        this.listener = cb;
    }

    /**
     * Reads the status page on the host and port of the first stream uri.
     *
     * @param uris the stream uri, for example <tt>http://host:8000/stream</tt>
     * @return the <tt>ServerStatus</tt>, <tt>ServerStatus.empty()</tt> on failure
     */
    protected final Object doInBackground(final Object[] uris) {
        HttpURLConnection connection = null;

        try {
            final URL stream = new URL((String) uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the worker thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast v1 servers answer /7.html only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            // Reads in 1 KB blocks until end of stream, collecting the whole page before any
            // parsing.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                page.write(buffer, 0, n);
            }
            in.close();

            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return ServerStatus.empty();
    }

    /**
     * Reads the body of a status page:
     * <tt>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</tt>.
     * The song title may itself hold commas.
     *
     * @param page the status page
     * @return the <tt>ServerStatus</tt>, <tt>ServerStatus.empty()</tt> if the page has no such body
     */
    private static ServerStatus parse(final String page) {
        // Tags are found case-insensitively in a lower-cased copy, but the fields are cut from the
        // original page so the song title keeps its case.
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        // The end tag is searched only after the start tag. If start is -1, the check below
        // rejects the page anyway.
        final int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return ServerStatus.empty();
        }

        // The limit of 7 keeps any commas after the sixth one inside the title. For example,
        // "5,1,10,100,7,128,Song, Live" gives the title "Song, Live".
        final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // A page with fewer than seven fields is not a status line and gives the empty status.
        if (fields.length < 7) {
            return ServerStatus.empty();
        }

        // Fields 0 and 1 are passed in swapped order: the stream status comes first, then the
        // current listeners.
        return new ServerStatus(Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()), fields[6]);
    }

    /**
     * {@inheritDoc}
     */
    protected final void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled; clearing the
        // field drops the reference to the listener.
        this.listener = null; // Disable the callback
    }

    /**
     * Result listener.
     *
     * @param result the <tt>ServerStatus</tt>
     */
    protected final void onPostExecute(final Object result) {
        // The cast holds because doInBackground returns a ServerStatus on every path.
        if (!isCancelled() && this.listener != null) {
            this.listener.onInfoReady((ServerStatus) result);
        }
    }
} // ItemTask
