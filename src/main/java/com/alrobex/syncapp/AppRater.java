/*
 * Counts launches in the private "apprater" preferences and shows a three-button rating dialog
 * once both the launch count and the time since the first recorded launch reach their thresholds.
 * app_launched is meant to run once per launch. It updates the counters before it decides whether
 * to prompt. The dialog's buttons write back into the same preferences: Rate and No, thanks stop
 * all later prompts, and Remind me later restarts both counters.
 */
package com.alrobex.syncapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating once the app has been launched LAUNCHES_UNTIL_PROMPT times and
 * DAYS_UNTIL_PROMPT days have passed since the first launch.
 */
public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Rate and No, thanks both set this flag, and once it is set nothing is counted again.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The current launch is counted before the check, so the seventh call itself can prompt.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no launch has been recorded yet, so this launch's time becomes the
        // start of the wait.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        // The counters are committed before any dialog appears, so they are kept even if the
        // dialog is never answered.
        editor.commit();
        // Example: the first launch is at time T, so from the seventh launch on the dialog shows
        // only once now >= T + 3 * 86,400,000 = T + 259,200,000 ms. Until then each later launch
        // checks again, since launch_count keeps rising past 7. The 24L keeps the product in long
        // arithmetic.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Rate " + context.getString(R.string.app_name));
        alertDialog.setMessage("If you enjoy using " + context.getString(R.string.app_name)
                + ", please take a moment to rate it. Thanks for your support!");
        alertDialog.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens this package's store page through a market: URI, then sets the flag so the
                // prompt never returns.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                prefs.edit().putBoolean("dontshowagain", true).commit();
            }
        });
        alertDialog.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Counts launches and days again from now.
                prefs.edit().putLong("launch_count", 0)
                        .putLong("date_firstlaunch", System.currentTimeMillis()).commit();
            }
        });
        alertDialog.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("dontshowagain", true).commit();
            }
        });
        alertDialog.show();
    }
}
