/*
 * Stores and reads each ephemerides day's next full moon. setFullMoon must run over the whole list
 * before getDayToNextFullMoon is called, because the count only reads the stored date. The count
 * parses the first ten characters of both texts in the default time zone.
 */
package com.calterel.android.calterel.utils;

import com.calterel.android.calterel.model.ephemerides.Ephemerides;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Full-moon helpers over a list of ephemerides days (day "yyyy-MM-dd", in date order).
 */
public final class MoonUtils {

    private MoonUtils() {
    }

    /**
     * Gives every day the date of the first full-moon day at or after it in the list; days after the last full
     * moon of the list keep the value they had.
     */
    public static void setFullMoon(List<Ephemerides> ephemerides) {
        if (ephemerides == null) {
            return;
        }
        String nextFullMoon = null;
        // Walking backwards carries the last full moon seen to the earlier days. For days A,
        // B(full), C, D(full), E: A and B get B, C and D get D, and E is left as it was.
        for (int i = ephemerides.size() - 1; i >= 0; i--) {
            Ephemerides day = ephemerides.get(i);
            // Null entries are skipped without breaking the chain.
            if (day == null) {
                continue;
            }
            if (day.getMoonPhaseType() == MoonPhasesEnum.FULL_MOON) {
                nextFullMoon = day.getDay();
            }
            if (nextFullMoon != null) {
                day.setNextFullMoon(nextFullMoon);
            }
        }
    }

    /**
     * Whole days from the day to its next full moon (0 on the full-moon day), or -1 when it is not known.
     */
    public static long getDayToNextFullMoon(Ephemerides ephemerides) {
        if (ephemerides == null || ephemerides.getDay() == null || ephemerides.getNextFullMoon() == null) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // Only the first ten characters are parsed, so a day text with a time part still reads
            // as its date.
            long from = format.parse(ephemerides.getDay().substring(0, Math.min(10, ephemerides.getDay().length()))).getTime();
            long to = format.parse(ephemerides.getNextFullMoon().substring(0, Math.min(10, ephemerides.getNextFullMoon().length()))).getTime();
            // Rounding absorbs days of 23 or 25 hours across a clock change.
            long days = Math.round((to - from) / (double) TimeUnit.DAYS.toMillis(1));
            return days >= 0 ? days : -1;
        } catch (ParseException e) {
            return -1;
        }
    }
}
