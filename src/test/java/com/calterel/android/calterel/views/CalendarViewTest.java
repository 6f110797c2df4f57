/*
 * Builds a CalendarView over January and a 29-day February of 2024, with today set to 31 January.
 * It records every listener call as text in events. Child 0 of the view is the header, with the
 * previous-month button at index 0 and the next-month button at index 2. Child 1 holds the week
 * rows, whose day cells are tagged with their date string. The tests drive the month buttons and
 * the day cells and read the events back.
 */
package com.calterel.android.calterel.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    private CalendarView calendar;
    private final List<Ephemerides> days = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private static Ephemerides day(String date) {
        return new Gson().fromJson("{\"day\":\"" + date + "\"}", Ephemerides.class);
    }

    /**
     * Returns null when the date is not among the loaded days.
     */
    private Ephemerides find(String date) {
        for (Ephemerides e : days) if (e.getDay().equals(date)) return e;
        return null;
    }

    @Before
    public void setUp() {
        calendar = new CalendarView(RuntimeEnvironment.getApplication());
        for (int d = 1; d <= 31; d++) days.add(day(String.format("2024-01-%02d", d)));
        for (int d = 1; d <= 29; d++) days.add(day(String.format("2024-02-%02d", d)));
        // Each listener adds a prefix, so the events show whether a click went to the day,
        // full-moon or new-moon listener.
        calendar.setOnSelectDayListener(e -> events.add("day " + e.getDay()));
        calendar.setNextFullMoonClickListener(e -> events.add("full " + e.getDay()));
        calendar.setOnNextNewMoonClickListener(e -> events.add("new " + e.getDay()));
        calendar.setEphemerides(days);
        calendar.setToday(find("2024-01-31"));
    }

    private View header(int index) {
        return ((ViewGroup) calendar.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void monthButtonsSelectTheSameDayOfTheAdjacentMonthOrItsLastDay() {
        // From today, 31 January, the next month has no 31st, so its last day, 29 February, is
        // selected.
        header(2).performClick();
        assertEquals("day 2024-02-29", events.get(0));

        calendar.setSelectedDay(find("2024-02-29"));
        header(0).performClick();
        // From 29 February, the previous month has a 29th, so 29 January is selected.
        assertEquals("day 2024-01-29", events.get(1));

        // A month without ephemerides selects nothing; a disabled button is not clickable.
        calendar.setSelectedDay(find("2024-01-10"));
        // December 2023 is not loaded, so the click from 10 January selects nothing and the event
        // count stays 2.
        header(0).performClick();
        assertEquals(2, events.size());
        calendar.disableNextMonthButton();
        assertFalse(header(2).isEnabled());
    }

    @Test
    public void dayCellsReportMoonDaysToTheirOwnListeners() {
        calendar.setSelectedDay(find("2024-01-10"));
        calendar.setNextFullMoon(find("2024-01-25"));
        calendar.setNextNewMoon(find("2024-01-11"));

        // The days set as next full moon and next new moon go to their own listeners. Any other
        // cell, such as the 12th, goes to the select-day listener.
        cellWithTag("2024-01-25").performClick();
        cellWithTag("2024-01-11").performClick();
        cellWithTag("2024-01-12").performClick();
        assertEquals("full 2024-01-25", events.get(0));
        assertEquals("new 2024-01-11", events.get(1));
        assertEquals("day 2024-01-12", events.get(2));
        // 1 January 2024 is a Monday: the first week row starts with it.
        LinearLayout firstWeek = (LinearLayout) ((ViewGroup) calendar.getChildAt(1)).getChildAt(0);
        assertEquals("2024-01-01", firstWeek.getChildAt(0).getTag());
        // Only the shown month's days are laid out, so no February cell exists while January is
        // displayed.
        assertNull(cellWithTag("2024-02-01"));
    }

    private View cellWithTag(String tag) {
        return calendar.findViewWithTag(tag);
    }
}
