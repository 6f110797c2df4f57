/*
 * Parses and formats times and durations. ISO-style strings are read without zone information, in
 * the device's default time zone. Each parser reports failure with its own value: "-", 0 or -1.
 */
package com.calterel.android.calterel.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String formatFromIsoDateToOtherDateFormat(String inputDateString, SimpleDateFormat outputDateFormat) {
        // Any failure, including a null input, yields "-" instead of throwing.
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        try {
            Date date = inputDateFormat.parse(inputDateString);

            if (date == null) return "-";
            return outputDateFormat.format(date);
        } catch (Exception ignored) {}

        return "-";
    }

    // Restituisce i minuti dall'inizio della giornata
    public static int getCurrentDayMinutesInTimeZone(String tz) {
        int currentDayMinutes = -1;

        // A null or empty id returns -1.
        if (tz != null && !tz.isEmpty()) {
            TimeZone timezone = TimeZone.getTimeZone(tz);

            // TimeZone.getTimeZone falls back to GMT for unknown ids, so an id that does not come
            // back unchanged is treated as not found.
            if (!timezone.getID().equals(tz))
                return -1; // time zone not found!

            Calendar calendar = Calendar.getInstance(timezone);
            // For example, 14:30 local time in that zone gives 870.
            currentDayMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        }

        return currentDayMinutes;
    }

    // Restituisce i minuti dall'inizio della giornata
    public static int getDayMinutesFromDate(String date, SimpleDateFormat dateFormat) {
        try {
            Date parsedDate = dateFormat.parse(date);
            // 0 is returned both for midnight and for any parse failure.
            if (parsedDate == null) return 0;

            return parsedDate.getHours() * 60 + parsedDate.getMinutes();
        } catch (Exception ignored) {}

        return 0;
    }

    public static int getDayMinutesFromIsoDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        try {
            Date parsedDate = sdf.parse(date);
            if (parsedDate == null) return -1;

            // Hours and minutes are read in the default time zone, matching how the string was
            // parsed.
            return parsedDate.getHours() * 60 + parsedDate.getMinutes();
        } catch (Exception ignored) {}

        return -1;
    }

    /**
     * The sign is dropped, so 125 gives "2h 5m", 45 gives "45m" and -90 gives "1h 30m".
     */
    public static String minutesToTimeString(int minutes) {
        int hours = Math.abs(minutes) / 60;
        int mins = Math.abs(minutes) % 60;

        if (hours == 0)
            return mins + "m";
        else
            return hours + "h " + mins + "m";
    }

    public static long convertHourIntInMillisecondLong(int hour) {
        // The long literal makes the product 64-bit, so 1000 hours (3.6 billion ms) does not
        // overflow int.
        return hour * 3600000L;
    }

    public static boolean isTimeExpired(long currentTime, long lastTimeUpdate, long expire) {
        // The boundary counts as expired: an elapsed time equal to expire returns true.
        if ((currentTime - lastTimeUpdate) >= expire)
            return true;

        return false;
    }
}
