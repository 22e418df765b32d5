/*
 * A launcher screen. onCreate registers playlistManagerReceiver and sends LOAD, and a
 * PLAYLIST_NOT_LOADED reply triggers expandPlaylist, which sets a new playlist and sends EXPAND.
 * ERROR shows a toast and finishes, and any other reply opens the episode screen and finishes. The
 * receiver stays registered from onCreate until onDestroy, so it hears both the LOAD reply and the
 * later EXPAND reply.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

/**
 * Starts Podcast6409: gives Podcast6409_PlaylistManager the podcast's playlist, loaded from its
 * file while fresh or else expanded from the track arrays' feed, then opens Podcast6409_Episode on
 * the first episode and finishes.
 */
public class Podcast6409 extends Activity {
	/**
	 * Any action other than PLAYLIST_NOT_LOADED and ERROR reaches the last branch, so an action
	 * added to the filter later would also open the episode screen.
	 */
	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.ERROR".equals(action)) {
				Toast.makeText(Podcast6409.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist.
				Intent episode = new Intent(Podcast6409.this, Podcast6409_Episode.class);
				episode.putExtra("TRACK_INDEX", 0);
				startActivity(episode);
				// Finishing after startActivity removes this screen from the back stack, so Back
				// from the episode screen does not land here.
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter("teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("teldedor.khmerradio.Podcast6409.PlaylistManager.broadcast.ERROR");
		// An intent with no categories still matches, since only the categories on the intent must
		// appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the LOAD request goes out, so a quick reply cannot arrive with no
		// receiver in place.
		registerReceiver(playlistManagerReceiver, filter);

		// A saved playlist up to 24 hours old is used as it is; otherwise the reply is
		// PLAYLIST_NOT_LOADED and the feed is expanded.
		Intent intent = new Intent("teldedor.khmerradio.Podcast6409.PlaylistManager.action.LOAD", null, this,
				Podcast6409_PlaylistManager.class);
		// The same file name is passed to EXPAND with saving on, so the next LOAD within a day
		// reads what an expansion saved.
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6409_playlist.json");
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(playlistManagerReceiver);
		super.onDestroy();
	}

	/** Asks the playlist manager to expand the playlist from the track arrays and save it */
	final void expandPlaylist() {
		Playlist playlist = new PlaylistBuilder(this).setId("Podcast6409/podcast_playlist_292526_215647_6409")
				.setLoadMode(LoadMode.MANUAL)
				.setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
				.setOwner("teldedor.khmerradio.Podcast6409_Episode")
				.build();
		// The playlist is handed to the manager before EXPAND is sent, since the request carries
		// only resource ids and the file name, not the playlist.
		Podcast6409_PlaylistManager.setCurrentPlaylist(playlist);

		Intent intent = new Intent("teldedor.khmerradio.Podcast6409.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast6409_PlaylistManager.class);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6409_track_files);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6409_track_titles);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6409_track_descriptions);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6409_track_types);
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.FILENAME", "Podcast6409_playlist.json");
		intent.putExtra("teldedor.khmerradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}
}
