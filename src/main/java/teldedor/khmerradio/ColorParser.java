/*
 * Wraps Color.parseColor so colour texts are parsed in one place; the class holds no state and
 * cannot be instantiated.
 */
package teldedor.khmerradio;

import android.graphics.Color;

/**
 * Parses colour texts such as "#bebebe" into colour values.
 */
final class ColorParser {

    private ColorParser() {
        super();
    }

    /**
     * Parses a colour text: "#RRGGBB", "#AARRGGBB" or a colour name such as "red".
     *
     * @param color the colour text
     * @return the ARGB colour value
     * @throws IllegalArgumentException if the text is not a colour
     */
    static int parse(final String color) {
        // Malformed text such as "#12345" throws instead of returning a default, so callers must
        // catch the exception.
        return Color.parseColor(color);
    }
} // ColorParser
