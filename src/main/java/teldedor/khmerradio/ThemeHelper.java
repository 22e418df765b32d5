/*
 * Finds, at run time and in the app's own package, the colour resource named theme_ plus the kind,
 * and returns it as six hex digits after a #.
 */
package teldedor.khmerradio;

import android.content.Context;

/**
 * Looks up the app theme's colour for a kind of screen ("list"), kept as the colour resource
 * <tt>theme_&lt;kind&gt;</tt>.
 */
final class ThemeHelper {

    /**
     * Gets the theme colour of a kind of screen.
     *
     * @param context the context
     * @param kind    the kind of screen, for example "list"
     * @return the colour as "#RRGGBB" text, or <b>null</b> if the theme has none for that kind
     */
    String getStyle(final Context context, final String kind) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        final int id = context.getResources().getIdentifier("theme_" + kind, "color",
                context.getPackageName());
        if (id == 0) {
            return null;
        }
        // getColor gives an ARGB int; the mask drops the alpha byte, so 0xFF336699 becomes
        // "#336699", and %06X keeps leading zeros, so 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", context.getResources().getColor(id) & 0xFFFFFF);
    }
} // ThemeHelper
