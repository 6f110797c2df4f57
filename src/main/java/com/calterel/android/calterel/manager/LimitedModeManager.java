package com.calterel.android.calterel.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.LegendActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Gestisce la modalità "home limitata", salvata nelle shared preferences di default.
 * La chiave è {@value #PREF_HOME_MODE_LIMITED}.
 */
public final class LimitedModeManager {

    /** Chiave nelle shared preferences di default. */
    private static final String PREF_HOME_MODE_LIMITED = "home_mode_limited";

    /** Activity nel nostro package consentite quando l'app è in limited mode. */
    private static final Set<String> ALLOWED_ACTIVITIES = new HashSet<>(Arrays.asList(
            LegendActivity.class.getName(),
            CustomizeHomeActivity.class.getName()
    ));

    /**
     * Only class names under this prefix are checked against ALLOWED_ACTIVITIES.
     */
    private static final String OWN_ACTIVITY_PACKAGE_PREFIX = "com.calterel.android.calterel.";

    private LimitedModeManager() { /* utility */ }

    public static boolean isActive(Context context) {
        // A null context counts as limited mode off.
        if (context == null) return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_HOME_MODE_LIMITED, false);
    }

    public static void setActive(Context context, boolean active) {
        if (context == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes asynchronously, but isActive() sees the new value at once.
        prefs.edit().putBoolean(PREF_HOME_MODE_LIMITED, active).apply();
    }

    /**
     * True se l'intent può essere aperto in limited mode.
     *
     * <p>Intent senza componente, verso altri package o verso classi fuori dal nostro
     * package sono sempre consentiti; il guard agisce solo sulle nostre activity.
     */
    public static boolean isActivityAllowed(Context context, Intent intent) {
        if (intent == null) return true;
        ComponentName component = intent.getComponent();
        if (component == null) return true;

        // With a null context the package check is skipped and only the class-name prefix decides.
        if (context != null && !component.getPackageName().equals(context.getPackageName())) {
            return true;
        }
        if (!component.getClassName().startsWith(OWN_ACTIVITY_PACKAGE_PREFIX)) {
            return true;
        }
        // Activities of our own package open only if listed.
        return ALLOWED_ACTIVITIES.contains(component.getClassName());
    }
}
