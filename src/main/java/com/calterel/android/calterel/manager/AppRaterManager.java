/*
 * Decides on each launch whether to show a rate-the-app dialog, using counters in the "apprater"
 * preferences and thresholds from the forecast's AppRatingConfig. appLaunched increments the
 * launch count and records the first-launch time. It then picks a rule by the user's stored
 * choice: the stop period, the pause period, or the configured launch periods. In showRateDialog,
 * each button stores the choice and resets date_first_launch, so the next wait counts from that
 * answer. The static isRateDialogVisible flag keeps a second dialog from stacking on the first.
 */
package com.calterel.android.calterel.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calterel.android.calterel.model.AppRatingConfig;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.ArrayList;

public class AppRaterManager {
    private final static int DAYS_UNTIL_PROMPT = 7;
    /**
     * Set while the dialog is on screen and cleared by each button and by cancel.
     */
    public static boolean isRateDialogVisible;

    /**
     * Requires a non-null meteo, which is read directly. Without an AppRatingConfig nothing
     * happens, and launches are not even counted.
     */
    public static void appLaunched(Context mContext, Meteo meteo) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();

        AppRatingConfig appRatingConfig = meteo.getAppRatingConfig();

        if (appRatingConfig != null) {
            // Increment launch counter
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);
            editor.apply();

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
            // Zero means no first-launch time has been stored yet, so the current time becomes the
            // reference.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_first_launch", date_firstLaunch);
                editor.apply();
            }

            // Ask again after the stop or pause period, otherwise follow the configured periods
            if(prefs.getBoolean("dont_show_again", false)) {
                // For example, with stopDays 30 the dialog returns on the first launch at least 30
                // days after the user's last answer, because that answer reset date_first_launch.
                if (System.currentTimeMillis() >= date_firstLaunch + getMillisecFromDays(appRatingConfig.getStopDays())) {
                    showRateDialog(mContext, editor);
                    return;
                }
            } else if (prefs.getBoolean("remind_me_later", false)) {
                if (System.currentTimeMillis() >= date_firstLaunch + getMillisecFromDays(appRatingConfig.getPauseDays())) {
                    showRateDialog(mContext, editor);
                    return;
                }
            } else {
                // A period matches while it is still within its day window since the reference
                // time and once enough launches have been counted. For example, {days 7, launches
                // 5} shows the dialog on the fifth launch within 7 days. The first matching period
                // wins.
                for(AppRatingConfig.Period period : appRatingConfig.getPeriods()) {
                    if (System.currentTimeMillis() <= date_firstLaunch + getMillisecFromDays(period.getDays())) {
                        if(launch_count >= period.getLaunches()) {
                            showRateDialog(mContext, editor);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns without showing anything if a dialog is already visible or remote config disables
     * review requests; the analytics event and push event are sent only after that check passes.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        if (isRateDialogVisible || !FirebaseRemoteConfigManager.getInstance().isReviewRequestEnabled()) {
            return;
        }

        AnalyticsUtils.getInstance().sendReviewOldSystemRequestedEvent();
        PushManager.sendEvent(mContext, "review_old");

        isRateDialogVisible  = true;

        // Back and outside taps cannot dismiss the dialog, so one of the three buttons must be
        // chosen; each button calls cancel(), which also runs the cancel listener.
        alertDialog.setCancelable(false);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isRateDialogVisible = false;
            }
        });

        // Opens the Play Store page through a market: URI, then records the same choice as "No,
        // grazie", so the stop period applies from now on.
        alertDialog.setNeutralButton("Lascia un commento", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No app on the device handles the store link; the choice is still saved below.
                }
                if (editor != null) {
                    editor.putBoolean("dont_show_again", true);
                    editor.putLong("date_first_launch", System.currentTimeMillis());
                    // commit writes synchronously, so the choice is saved before the dialog
                    // closes.
                    editor.commit();
                }
                isRateDialogVisible = false;
                dialog.cancel();
            }
        });

        // Sets remind_me_later, so the pause period applies. If dont_show_again was already set,
        // appLaunched checks that flag first and the stop period wins.
        alertDialog.setPositiveButton("Non ora", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("remind_me_later", true);
                    editor.putLong("date_first_launch", System.currentTimeMillis());
                    editor.commit();
                }
                isRateDialogVisible = false;
                dialog.cancel();
            }
        });

        alertDialog.setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dont_show_again", true);
                    editor.putLong("date_first_launch", System.currentTimeMillis());
                    editor.commit();
                }
                isRateDialogVisible = false;
                dialog.cancel();
            }
        });

        alertDialog.setMessage("Se trovi utile questa applicazione ti invitiamo a lasciare un commento su Google Play Store.");
        alertDialog.setTitle("Ti piace calteRel?");

        alertDialog.show();

    }

    /**
     * The 24L makes the math use long, so 30 days gives 2,592,000,000 ms without overflowing int.
     */
    private static long getMillisecFromDays(int days) {
        return days * 24L * 3600 * 1000;
    }
}
