/*
 * Static checks on Environment.getExternalStorageState(), read afresh on each call, so storage
 * mounted or removed in the meantime is seen.
 */
package teldedor.khmerradio;

import android.os.Environment;

/**
 * The state of the external storage the audio cache lives on.
 */
final class StorageChecker {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private StorageChecker() {
	}

	/**
	 * True when the storage is mounted, read-only or not.
	 */
	static boolean isAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Storage mounted read-only counts as available but not as writable.
	 */
	static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
