/*
 * Serves download and cancel requests on IntentService's single worker thread, so downloads run
 * strictly one after another. onStartCommand runs on the main thread before a request is queued.
 * That is why a CANCEL is recorded in cancelled there: the worker checks the set between reads of
 * the running download. A download writes into TO_PATH.part and replaces TO_PATH with it only
 * after the whole body has been read. All extras are named EXTRA plus a suffix, and broadcast
 * copies the identifying extras from the request into every report.
 */
package teldedor.khmerradio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, into a part file that takes the
 * final name once complete. Its broadcasts carry FROM_URI, TO_PATH and AUTOPLAY: DOWNLOADING once
 * the server answers, PROGRESS after each block, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
	static final String CANCEL = "teldedor.khmerradio.FileDownloader.action.CANCEL";

	private static final String BROADCAST = "teldedor.khmerradio.FileDownloader.broadcast";
	private static final String EXTRA = "teldedor.khmerradio.extra";

	/**
	 * Uris whose CANCEL came in. A CANCEL is noted at once, so it reaches the download under
	 * way, and queued like any request, so it is forgotten once that download has ended.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the CANCEL check and is passed on as it is.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + ".FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + ".FROM_URI");
		// The queued copy of a CANCEL reaches this point only after every request ahead of it has
		// finished, including the download it named. Removing the uri now keeps a later request
		// for the same uri from being cancelled.
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + ".TO_PATH");
		// Writing to the part name means an unfinished download never sits at TO_PATH.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + ".ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 ends the request with an ERROR that carries the code and
			// message, and no file is created.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, getString(R.string.error_http_status, code, connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + ".UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
			// checked as "audio/mpeg". If the header or the list is missing, the check is skipped.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				sendError(intent, getString(R.string.error_unacceptable_type, type));
				return;
			}
			// getContentLength returns -1 when the length is unknown, and that is reported as a
			// total of 0.
			long total = Math.max(connection.getContentLength(), 0);
			send(intent, "DOWNLOADING");

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[1024];
				long done = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked before each block is written, so a cancel takes effect at the next
					// read. The part file is removed and the rename below never happens.
					if (cancelled.contains(fromUri)) {
						// Closed before deleting so the file is released; the finally block closes
						// it once more.
						out.close();
						part.delete();
						send(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					// Sends one broadcast per block read, and a block holds at most 1024 bytes.
					// For example, a 10240-byte body sends at least 10 PROGRESS broadcasts with
					// TOTAL_BYTES 10240.
					Intent progress = broadcast(intent, "PROGRESS");
					progress.putExtra(EXTRA + ".PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + ".TOTAL_BYTES", total);
					sendBroadcast(progress);
				}
			} finally {
				out.close();
			}
			File file = new File(toPath);
			// Any existing file at TO_PATH is removed before the rename. A failed rename becomes
			// an IOException, so the catch below removes the part file and reports ERROR.
			file.delete();
			if (!part.renameTo(file)) {
				throw new IOException(toPath);
			}
			send(intent, "DOWNLOADED");
		} catch (IOException e) {
			// Any I/O failure, including one from the connection, removes the partial data and
			// sends the exception text as ERROR_MESSAGE.
			part.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns after a bad status, an
				// unacceptable type or a cancel.
				connection.disconnect();
			}
		}
	}

	private Intent broadcast(Intent request, String name) {
		// The action is BROADCAST plus the stage name, for example
		// "teldedor.khmerradio.FileDownloader.broadcast.PROGRESS".
		Intent intent = new Intent(BROADCAST + "." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + ".FROM_URI", request.getStringExtra(EXTRA + ".FROM_URI"));
		intent.putExtra(EXTRA + ".TO_PATH", request.getStringExtra(EXTRA + ".TO_PATH"));
		// AUTOPLAY is sent as false when the request did not carry it.
		intent.putExtra(EXTRA + ".AUTOPLAY", request.getBooleanExtra(EXTRA + ".AUTOPLAY", false));
		return intent;
	}

	private void send(Intent request, String name) {
		sendBroadcast(broadcast(request, name));
	}

	private void sendError(Intent request, String message) {
		Intent intent = broadcast(request, "ERROR");
		intent.putExtra(EXTRA + ".ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
