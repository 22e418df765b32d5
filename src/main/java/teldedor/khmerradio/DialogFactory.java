/*
 * Builds and refreshes the About dialog. create makes an AlertDialog that has the about text as
 * its message and an OK button. prepare sets that message again on the same dialog, so a reused
 * dialog shows up-to-date text. Both get the text from getAboutText, which formats
 * R.string.about_text with the app name and the package's versionName.
 */
package teldedor.khmerradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the dialog with id 0 that every screen shows: About, with the app's name and version.
 */
final class DialogFactory {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private DialogFactory() {
        super();
    }

    /**
     * Creates the About dialog.
     *
     * @param activity the screen that owns it
     * @return the dialog
     */
    static Dialog create(final Activity activity) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(getAboutText(activity))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Fills the About dialog again before it is shown.
     *
     * @param dialog the dialog made by <tt>create</tt>
     */
    static void prepare(final Dialog dialog) {
        ((AlertDialog) dialog).setMessage(getAboutText(dialog.getContext()));
    }

    /**
     * Gets the app's name and version.
     *
     * @param context the context
     * @return the text
     */
    private static String getAboutText(final Context context) {
        String version;
        // Asks for flags 0, so only the basic package info that holds versionName is read.
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find this package, the version part of the text is
            // left empty and the dialog is still shown.
            version = "";
        }
        // Formats about_text with two arguments, the app name and then the version, so the string
        // resource needs two matching placeholders.
        return context.getString(R.string.about_text, context.getString(R.string.app_name),
                version);
    }
} // DialogFactory
