/*
 * Calendar-based date arithmetic and year ordinals, all in the device's default time zone, plus a
 * re-format that leaves unparseable text as it was.
 */
package com.calterel.android.calterel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the ephemerides and climatic screens.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Re-formats a date text from one pattern to another; the text itself when it does not parse.
     */
    public static String formatStringDate(String date, SimpleDateFormat inFormat, SimpleDateFormat outFormat) {
        if (date == null) {
            return null;
        }
        try {
            // A parse failure returns the input text instead of null, so a non-null input always
            // gives something to show.
            return outFormat.format(inFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_YEAR rolls over month and year ends: 28 December plus 7 gives 4
        // January.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    public static Date getDateOneWeekFromGivenDate(Date date) {
        return addDays(date, 7);
    }

    public static Date getTomorrowDate(Date date) {
        return addDays(date, 1);
    }

    /**
     * Day of the year, 0 for 1 January.
     */
    public static int getOrdinalityOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_YEAR starts at 1, hence the minus one.
        return calendar.get(Calendar.DAY_OF_YEAR) - 1;
    }

    /**
     * Hour of the year, 0 for midnight of 1 January (the index of the hourly climatic averages).
     */
    public static int getOrdinalityOfHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 2 February at 05:00 is day 32, so the hour index is 32 × 24 + 5 = 773.
        return getOrdinalityOfDay(date) * 24 + calendar.get(Calendar.HOUR_OF_DAY);
    }
}
