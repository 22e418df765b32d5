/*
 * Feeds a list view with one row per track of the playlist it holds, filling only those optional
 * views that the row layout contains. Each row's views are set from the track's fields, from
 * whether the playlist marks that position as current, and from the cache store's status for the
 * track's address. setPlaylist and setCacheStore swap what is shown and tell the list to redraw. A
 * null playlist shows as an empty list.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist's tracks in the row layout it is given. A row layout holds the views it wants
 * of <tt>row_title</tt>, <tt>row_subtitle</tt> (the subtitle, else the date),
 * <tt>row_current</tt> (shown for the current track) and <tt>row_status</tt> (the track's cache
 * status, while a cache store is set).
 */
final class PlaylistAdapter extends BaseAdapter {
    /**
     * The inflater of the rows.
     */
    private final LayoutInflater inflater;

    /**
     * The row layout.
     */
    private final int rowLayout;

    /**
     * The playlist shown, or <b>null</b>.
     */
    private Playlist playlist;

    /**
     * The cache store the statuses come from, or <b>null</b>.
     */
    private CacheStore cacheStore;

    /**
     * Creates a new <tt>PlaylistAdapter</tt> instance without cache statuses.
     *
     * @param context   the context
     * @param list      the playlist, or <b>null</b>
     * @param rowLayout the row layout
     */
    PlaylistAdapter(final Context context, final Playlist list, final int rowLayout) {
        // A null store means every row's status view is hidden.
        this(context, list, null, rowLayout);
    }

    /**
     * Creates a new <tt>PlaylistAdapter</tt> instance.
     *
     * @param context   the context
     * @param list      the playlist, or <b>null</b>
     * @param store     the cache store, or <b>null</b>
     * @param rowLayout the row layout
     */
    PlaylistAdapter(final Context context, final Playlist list, final CacheStore store,
                    final int rowLayout) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.playlist = list;
        this.cacheStore = store;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist.
     *
     * @param list the playlist, or <b>null</b>
     */
    void setPlaylist(final Playlist list) {
        this.playlist = list;
        // Makes the list ask again for the count and the rows; without it, visible rows would keep
        // showing the old playlist.
        notifyDataSetChanged();
    }

    /**
     * Sets the cache store the statuses come from.
     *
     * @param store the cache store, or <b>null</b> to show none
     */
    void setCacheStore(final CacheStore store) {
        this.cacheStore = store;
        notifyDataSetChanged();
    }

    public int getCount() {
        // With no playlist the count is 0, so the list asks for no rows, and getView can use the
        // playlist without a null check.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    public Object getItem(final int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    public long getItemId(final int position) {
        // The position doubles as the id, so ids follow positions rather than tracks when the
        // playlist changes.
        return position;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row still holds its previous track's values, which is why every view below is
        // set both ways, shown or hidden.
        final View row = convertView != null ? convertView
                : this.inflater.inflate(this.rowLayout, parent, false);
        final AudioItem item = (AudioItem) getItem(position);

        final TextView title = (TextView) row.findViewById(R.id.row_title);
        if (title != null) {
            title.setText(item.getTitle());
        }

        final TextView subtitle = (TextView) row.findViewById(R.id.row_subtitle);
        if (subtitle != null) {
            String text = item.getSubtitle();
            // A null or empty subtitle falls back to the date: a date DateParser can read is shown
            // as an abbreviated localized date, and any other date string is shown as it is.
            if (text == null || text.length() == 0) {
                final Date date = DateParser.parse(item.getDate());
                text = date != null ? DateUtils.formatDateTime(row.getContext(), date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.getDate();
            }
            subtitle.setText(text);
            // The subtitle view is hidden when neither a subtitle nor a date gives text, so the
            // row collapses rather than showing a blank line.
            subtitle.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }

        final View current = row.findViewById(R.id.row_current);
        if (current != null) {
            // INVISIBLE rather than GONE keeps the marker's space, so current and other rows keep
            // the same layout.
            current.setVisibility(this.playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
        }

        final TextView status = (TextView) row.findViewById(R.id.row_status);
        if (status != null) {
            // With no store the status counts as NONE; a null status from the store is treated the
            // same way, and both hide the view.
            final CacheStatus cacheStatus = this.cacheStore != null
                    ? this.cacheStore.getStatus(item.getUri()) : CacheStatus.NONE;
            if (cacheStatus != null && cacheStatus != CacheStatus.NONE) {
                status.setText(cacheStatus.getLabel(row.getContext()));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }
        }
        return row;
    }
} // PlaylistAdapter
