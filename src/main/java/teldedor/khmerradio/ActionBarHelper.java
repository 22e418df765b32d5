/*
 * Static helpers that tie each screen to its position in the manifest's activity list and use that
 * position to title the action bar. getScreens reads the declared activities on every call,
 * getPodcastId and getScreenId turn a class name into an index, and getTitle, showTitle and
 * updateTitle turn the index back into a label. setupActionBar and the two menu methods give every
 * screen the same up button, background colour and shared options items.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar set-up and the options menu items that every screen shares. A screen is named
 * by its index in the app's list of screens (the activities of the manifest), and its title is
 * its label there.
 */
final class ActionBarHelper {

    private ActionBarHelper() {
        super();
    }

    /**
     * Gets the app's screens, in manifest order.
     *
     * @param context the context
     * @return the screens, none if they can't be read
     */
    private static ActivityInfo[] getScreens(final Context context) {
        try {
            // Asks the package manager for this app's own package with GET_ACTIVITIES, which fills
            // the activities array; the list is read afresh on every call, so an index means the
            // same screen only while the manifest is unchanged.
            final ActivityInfo[] screens = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // The activities array is null when the package declares no activities, so an empty
            // array is returned and callers can loop without a null check.
            return screens != null ? screens : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }

    /**
     * Finds a screen in the app's list of screens.
     *
     * @param context   the context
     * @param className the screen's class name
     * @return the screen's index, or -1 if the app has no such screen
     */
    static int getPodcastId(final Context context, final String className) {
        final ActivityInfo[] screens = getScreens(context);
        for (int i = 0; i < screens.length; i++) {
            // Matches the fully qualified class name held in the manifest, and the first match
            // wins. Example: with screens [A, B, C], the class name of B gives 1.
            if (screens[i].name.equals(className)) {
                return i;
            }
        }
        // -1 is the value that showTitle and updateTitle reject with their id >= 0 test.
        return -1;
    }

    /**
     * Finds the calling screen in the app's list of screens.
     *
     * @param context the screen
     * @return the screen's index, or -1 if it is not listed
     */
    static int getScreenId(final Context context) {
        // Uses the runtime class of the context, so a subclass of a listed activity is found only
        // if it is listed itself.
        return getPodcastId(context, context.getClass().getName());
    }

    /**
     * Gets a screen's title: its label in the manifest.
     *
     * @param context the context
     * @param id      the screen's index
     * @return the title, or the app's name for an index that names no screen
     */
    static String getTitle(final Context context, final int id) {
        final PackageManager manager = context.getPackageManager();
        final ActivityInfo[] screens = getScreens(context);
        // Both ends are checked, so -1 or an index past the last screen falls through to the app's
        // label instead of throwing.
        if (id >= 0 && id < screens.length) {
            return screens[id].loadLabel(manager).toString();
        }
        return context.getApplicationInfo().loadLabel(manager).toString();
    }

    /**
     * Sets up the action bar: home as up, and the theme colour as its background.
     *
     * @param actionBar the action bar
     * @param homeAsUp  whether home goes up (closes the screen)
     * @param color     the theme colour text, or <b>null</b> to keep the background
     */
    static void setupActionBar(final ActionBar actionBar, final boolean homeAsUp,
                               final String color) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (color != null) {
            // ColorParser.parse turns the colour text into the int that ColorDrawable takes.
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorParser.parse(color)));
        }
    }

    /**
     * Sets the action bar's title.
     *
     * @param actionBar the action bar
     * @param title     the title
     */
    static void setTitle(final ActionBar actionBar, final String title) {
        actionBar.setTitle(title);
    }

    /**
     * Shows a screen's title on the action bar when it is in the app's list of screens.
     *
     * @param activity  the screen
     * @param actionBar its action bar
     * @param id        the screen's index
     */
    static void showTitle(final Activity activity, final ActionBar actionBar, final int id) {
        // A negative id keeps the current title, but an index past the end still passes this test
        // and shows the app's name through getTitle.
        if (id >= 0) {
            actionBar.setTitle(getTitle(activity, id));
        }
    }

    /**
     * Shows the screen's title again when the screen starts.
     *
     * @param actionBar the action bar, or <b>null</b>
     * @param id        the screen's index
     */
    static void updateTitle(final ActionBar actionBar, final int id) {
        if (actionBar != null && id >= 0) {
            // The action bar's themed context serves for the package lookup and the label, so the
            // activity itself is not needed; a null action bar or a negative id leaves the title
            // unchanged.
            actionBar.setTitle(getTitle(actionBar.getThemedContext(), id));
        }
    }

    /**
     * Adds the menu items every options menu shares.
     *
     * @param inflater the menu inflater
     * @param menu     the options menu
     */
    static void addMenuItems(final MenuInflater inflater, final Menu menu) {
        inflater.inflate(R.menu.common_options_menu, menu);
    }

    /**
     * Handles the shared menu items: home/up closes the screen, About shows dialog 0.
     *
     * @param activity the screen
     * @param item     the selected item
     * @return <b>true</b> if the item was handled
     */
    static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                return true;
            case R.id.about:
                // The screen must create dialog 0 in its onCreateDialog, since showDialog asks the
                // activity for the dialog by id.
                activity.showDialog(0);
                return true;
            default:
                // false lets the caller go on to its own items or to the default handling.
                return false;
        }
    }
} // ActionBarHelper
