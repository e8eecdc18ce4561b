/*
 * Shows a rate-the-app dialog unless a boolean in the app's private "RateDialog" preferences says
 * not to ask. Rate and No thanks share one listener that sets that boolean, and Rate also opens
 * the store page for this package. Later has no listener, so the next call to showIfChecked asks
 * again.
 */
package com.brimevik.magic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app. "Rate" and "No thanks" are remembered and end the asking;
 * "Later" only closes the dialog.
 */
public class RateDialog {

    private static final String PREFS = "RateDialog";
    private static final String DONT_ASK = "dont_ask";
    private Activity activity;

    public RateDialog(Activity activity) {
        this.activity = activity;
    }

    public void showIfChecked() {
        final SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install gets the dialog; once true, no dialog is built at
        // all.
        if(sp.getBoolean(DONT_ASK, false)) {
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stored before the store is opened, so the flag is set whichever of the two
                // buttons was pressed.
                sp.edit().putBoolean(DONT_ASK, true).apply();
                // Only Rate is BUTTON_POSITIVE; No thanks (BUTTON_NEGATIVE) just keeps the flag.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, answer)
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, answer)
                .show();
    }
}
