/*
 * Preference screen built from R.xml.preferences, plus a static getPlayMode that any screen can
 * call with its context to read the saved choice.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen opened from the options menus. It holds the play mode: stream remote episodes
 * at once, or download them first.
 */
public class PodcastPreferences extends SherlockPreferenceActivity {

    /** Key of the "download first" check box in res/xml/preferences.xml. */
    static final String DOWNLOAD_FIRST = "download_first";

    /**
     * The annotation silences the deprecation of addPreferencesFromResource on PreferenceActivity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Returns the play mode chosen on this screen; STREAM until the user chooses otherwise.
     *
     * @param context any context of this application
     */
    static PlayMode getPlayMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key reads as false, so STREAM is the default. The key must match the check
        // box's key in the XML, or the choice is never seen.
        return preferences.getBoolean(DOWNLOAD_FIRST, false) ? PlayMode.DOWNLOAD : PlayMode.STREAM;
    }
}
