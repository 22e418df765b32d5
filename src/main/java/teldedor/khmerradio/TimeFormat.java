/*
 * Static helpers that turn player positions in milliseconds or seconds into clock text, and
 * download byte counts into progress-bar units and size text. formatTime hands whole seconds to
 * formatSeconds. The byte formatters use the platform Formatter, so each size carries its unit in
 * the context's locale.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times and download sizes for the screens' text views.
 */
final class TimeFormat {

    /**
     * Private; the class is used only statically.
     */
    private TimeFormat() {
        super();
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     *
     * @param millis the time in milliseconds
     * @return the time text
     */
    static String formatTime(final int millis) {
        // Integer division drops the milliseconds, so 59999 shows as "0:59" and 60000 as "1:00".
        return formatSeconds(millis / 1000);
    }

    /**
     * Formats a time in seconds as "m:ss", or "h:mm:ss" from one hour on.
     *
     * @param seconds the time in seconds
     * @return the time text
     */
    static String formatSeconds(final int seconds) {
        // For example, 3725 seconds give 1 hour, (3725 / 60) % 60 = 2 minutes and 3725 % 60 = 5
        // seconds, so "1:02:05".
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // Below an hour the minutes are not padded: 125 seconds give "2:05", and 0 gives "0:00".
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /**
     * Scales a byte count into the int units of a progress bar (kilobytes).
     *
     * @param bytes the byte count
     * @return the progress units
     */
    static int toProgressUnits(final long bytes) {
        // Truncates to whole kilobytes, so 1500 bytes give 1; the bar's maximum must be scaled the
        // same way for the ratio to hold.
        return (int) (bytes / 1024);
    }

    /**
     * Fills a "downloading x of y" text with two sizes.
     *
     * @param context  the context for the size format
     * @param bytes    the bytes downloaded
     * @param total    the total bytes
     * @param template the text with two string arguments
     * @return the filled text
     */
    static String formatByteProgress(final Context context, final long bytes, final long total,
                                     final String template) {
        // The template takes two string arguments, for example "%1$s of %2$s"; the first is filled
        // with the downloaded size and the second with the total.
        return String.format(template, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    /**
     * Fills a "downloading x" text with one size.
     *
     * @param context  the context for the size format
     * @param bytes    the bytes downloaded
     * @param template the text with one string argument
     * @return the filled text
     */
    static String formatBytes(final Context context, final long bytes, final String template) {
        // Same as formatByteProgress, with a single size.
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }
} // TimeFormat
