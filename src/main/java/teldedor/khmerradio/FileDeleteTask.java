/*
 * Runs File.delete for the first path given to execute on a worker thread. It delivers the
 * resulting boolean to the callback on the UI thread, and false also covers a file that did not
 * exist.
 */
package teldedor.khmerradio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and hands the outcome to its DeleteCallback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteFinished(deleted);
	}
}
