/*
 * Turns widget refresh outcomes and widget staleness into coarse, bucketed analytics events sent
 * through AnalyticsUtils. reportRound sends one "widget_update" per refresh round. reportStaleness
 * walks every placed widget of every provider listed by WidgetNotification, finds the oldest
 * last-refresh age and sends one "widget_staleness" with that age bucketed and compared to the
 * same widget's refresh frequency. Both methods swallow every exception so reporting cannot
 * disturb a refresh.
 */
package com.calterel.android.calterel.widget;

import android.content.Context;
import android.os.Bundle;

import com.calterel.android.calterel.utils.AnalyticsUtils;

/**
 * Converts widget runtime facts into aggregate analytics events.
 */
final class WidgetUpdateAnalytics {

    static final String TRIGGER_BOOT = "boot";
    static final String TRIGGER_APP_UPDATED = "app_updated";
    static final String TRIGGER_APP_LAUNCH = "app_launch";

    private static final String EVENT_UPDATE = "widget_update";
    private static final String EVENT_STALENESS = "widget_staleness";
    private static final long MINUTE_MILLIS = 60L * 1000L;

    private WidgetUpdateAnalytics() {
    }

    /**
     * Upper bounds are exclusive: 59 gives "under_1h", 60 gives "1h_3h", 1440 gives "over_24h".
     */
    private static String ageBucket(long ageMinutes) {
        if (ageMinutes < 60) {
            return "under_1h";
        }
        if (ageMinutes < 180) {
            return "1h_3h";
        }
        if (ageMinutes < 360) {
            return "3h_6h";
        }
        if (ageMinutes < 720) {
            return "6h_12h";
        }
        if (ageMinutes < 1440) {
            return "12h_24h";
        }
        return "over_24h";
    }

    private static String modeName(int mode) {
        // Only codes 1 and 2 are named; any other value, 0 included, reports as "due".
        switch (mode) {
            case 1:
                return "forced";
            case 2:
                return "manual";
            default:
                return "due";
        }
    }

    private static String overdue(long ageMinutes, int frequencyMinutes) {
        // A zero or negative frequency would make the ratio meaningless, so it reports "unknown".
        if (frequencyMinutes <= 0) {
            return "unknown";
        }
        // Bounds are inclusive: age 150 with frequency 60 gives 2.5, "late_2x_4x"; age 120 gives
        // exactly 2.0, "late_1x_2x".
        double ratio = (double) ageMinutes / (double) frequencyMinutes;
        if (ratio <= 1.0d) {
            return "on_time";
        }
        if (ratio <= 2.0d) {
            return "late_1x_2x";
        }
        if (ratio <= 4.0d) {
            return "late_2x_4x";
        }
        return "late_over_4x";
    }

    static void reportRound(String provider, int mode, boolean failed,
                            int widgetCount, int runAttempt) {
        try {
            Bundle params = new Bundle();
            // Failure wins over everything; otherwise a round that touched no widgets is
            // "skipped".
            params.putString("outcome", failed ? "failure"
                    : widgetCount == 0 ? "skipped" : "success");
            params.putString("mode", modeName(mode));
            params.putString("provider", simpleName(provider));
            params.putLong("widgets", widgetCount);
            params.putLong("run_attempt", runAttempt);
            AnalyticsUtils.getInstance().sendEventWithBundle(EVENT_UPDATE, params);
        } catch (Exception e) {
            // Analytics must never affect the widget refresh.
        }
    }

    static void reportStaleness(Context context, String trigger) {
        try {
            long now = System.currentTimeMillis();
            long maxAge = -1L;
            int frequencyAtMax = 0;
            int widgets = 0;
            boolean anyNever = false;
            for (String className : WidgetNotification.getProviderClassNames()) {
                try {
                    int[] ids = WidgetNotification.getActiveWidgetIds(context, Class.forName(className));
                    if (ids == null) {
                        continue;
                    }
                    for (int id : ids) {
                        widgets++;
                        long lastRefresh = WidgetUpdateSettings.getLastRefresh(context, id);
                        // A stored 0 means never refreshed; the widget still counts in the total
                        // but not in the age.
                        if (lastRefresh <= 0L) {
                            anyNever = true;
                            continue;
                        }
                        // Integer division truncates, so 119,999 ms is 1 minute; a negative
                        // difference from a clock set back becomes 0.
                        long age = Math.max(0L, (now - lastRefresh) / MINUTE_MILLIS);
                        // The strict comparison keeps the first widget found on ties, and the
                        // frequency is taken from that stalest widget.
                        if (age > maxAge) {
                            maxAge = age;
                            frequencyAtMax = WidgetUpdateSettings.getFrequencyMinutes(context, id);
                        }
                    }
                } catch (Exception e) {
                    // Skip the rest of this provider and go on with the next one.
                }
            }
            // With no placed widgets no event is sent.
            if (widgets == 0) {
                return;
            }
            Bundle params = new Bundle();
            params.putString("trigger", trigger);
            params.putLong("widgets", widgets);
            // maxAge stays -1 only when no widget has a refresh time, so the age, frequency and
            // "any_never_updated" fields are left out.
            if (maxAge < 0L) {
                params.putString("age_bucket", "never");
                params.putString("overdue", "unknown");
            } else {
                params.putString("age_bucket", ageBucket(maxAge));
                params.putString("overdue", overdue(maxAge, frequencyAtMax));
                params.putLong("age_minutes", maxAge);
                params.putLong("frequency", frequencyAtMax);
                params.putString("any_never_updated", String.valueOf(anyNever));
            }
            AnalyticsUtils.getInstance().sendEventWithBundle(EVENT_STALENESS, params);
        } catch (Exception e) {
            // Analytics must never affect the widget refresh.
        }
    }

    private static String simpleName(String className) {
        if (className == null) {
            return "unknown";
        }
        // "a.b.Foo" becomes "Foo"; a name without a dot is returned unchanged.
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }
}
