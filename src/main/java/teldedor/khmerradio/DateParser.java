/*
 * Tries each pattern in turn on the trimmed text and returns the first full match, or null when
 * none matches.
 */
package teldedor.khmerradio;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of podcast feeds, such as "Tue, 01 Dec 2026 10:00:00 +0000".
 */
final class DateParser {
    /**
     * The accepted forms: with and without the day of the week, which RFC 822 makes optional.
     */
    private static final String[] PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"
    };

    private DateParser() {
        super();
    }

    /**
     * Parses a feed date.
     *
     * @param text the date text
     * @return the date, or <b>null</b> if the text is not an RFC 822 date
     */
    static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        for (final String pattern : PATTERNS) {
            final ParsePosition position = new ParsePosition(0);
            // Locale.US keeps English day and month names. A new SimpleDateFormat is built per
            // attempt because the class is not thread-safe. This parse overload returns null
            // instead of throwing. Text without a weekday fails the first pattern and falls to the
            // second.
            final Date date = new SimpleDateFormat(pattern, Locale.US).parse(trimmed, position);
            // The whole text must be read, so trailing junk is no date either.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
} // DateParser
