/*
 * Lists the download and playback states a cached uri can be in, each paired with a string
 * resource for display.
 */
package teldedor.khmerradio;

import android.content.Context;

/**
 * The state of one uri in the audio cache: its download and its playback. The screens show it
 * through getLabel, and it travels in the STATUS_CHANGE broadcast under its name().
 */
public enum CacheStatus {
	NONE(R.string.status_none),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	READY(R.string.status_ready),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error),
	PLAYING(R.string.status_playing),
	STREAMING(R.string.status_streaming),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped);

	/**
	 * A string resource id, resolved through the Context on each call, so the label follows the
	 * current locale.
	 */
	private final int label;

	private CacheStatus(int label) {
		this.label = label;
	}

	/**
	 * The text a screen shows for this status.
	 */
	public String getLabel(Context context) {
		return context.getString(label);
	}
}
