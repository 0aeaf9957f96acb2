package de.draterex.pictureextractor;

import android.app.Activity;
import android.app.AlertDialog;

public class Util {

    /**
     * Shows the message in an error dialog. It may be called from any thread, so the dialog is
     * built on the UI thread.
     */
    public static void showErrorDialog(final CharSequence message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
