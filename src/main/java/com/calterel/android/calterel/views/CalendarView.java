/*
 * Builds a month grid of TextViews from a map of ephemerides keyed by their day string. Every
 * setter stores its value and calls refresh, which clears the grid and rebuilds the title and the
 * day rows for the month of the shown day. Day taps go through onDayClick to one of three
 * listeners. The header arrows go through selectAdjacentMonth to the select-day listener only, so
 * the grid moves to another month only when the caller passes the new day to setSelectedDay.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The month of the selected day (or of today) as a grid of days, Monday first. A tap on a day
 * selects it; the next new moon and next full moon days are marked and report their own taps.
 * The month buttons select the same day of the adjacent month (the last day of a shorter month);
 * the screen then loads the months around it if they are missing. Days without ephemerides cannot
 * be tapped.
 */
public class CalendarView extends LinearLayout {

    public interface SelectDayListener {
        void onSelectDay(Ephemerides eph);
    }

    public interface NextNewMoonClickListener {
        void onNextNewMoonClick(Ephemerides eph);
    }

    public interface NextFullMoonClickListener {
        void onNextFullMoonClick(Ephemerides eph);
    }

    /**
     * Fixed to Locale.US so keys built from dates always use ASCII digits whatever the device
     * locale; lookups only hit when getDay returns the same yyyy-MM-dd form.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private TextView prevMonthButton;
    private TextView nextMonthButton;
    private TextView monthTitle;
    private LinearLayout grid;

    /**
     * Maps a day string to its ephemerides and holds only the list given last to setEphemerides.
     */
    private final Map<String, Ephemerides> ephemeridesByDay = new HashMap<>();
    private Ephemerides today;
    private Ephemerides selectedDay;
    private Ephemerides nextNewMoon;
    /**
     * The marked moon days are compared by reference in cell and onDayClick, so they match a grid
     * day only when they are the same objects stored in the map.
     */
    private Ephemerides nextFullMoon;

    private SelectDayListener selectDayListener;
    private NextNewMoonClickListener nextNewMoonClickListener;
    private NextFullMoonClickListener nextFullMoonClickListener;

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds a header row with the two arrows at weight 1 and the title at weight 5, then an empty
     * vertical grid that refresh fills.
     */
    private void init() {
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        prevMonthButton = headerText("<");
        monthTitle = headerText("");
        nextMonthButton = headerText(">");
        header.addView(prevMonthButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(nextMonthButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid = new LinearLayout(getContext());
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        prevMonthButton.setOnClickListener(v -> selectAdjacentMonth(-1));
        nextMonthButton.setOnClickListener(v -> selectAdjacentMonth(1));
    }

    private TextView headerText(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, not dp.
        tv.setPadding(0, 12, 0, 12);
        return tv;
    }

    public void setOnSelectDayListener(SelectDayListener listener) {
        this.selectDayListener = listener;
    }

    public void setOnNextNewMoonClickListener(NextNewMoonClickListener listener) {
        this.nextNewMoonClickListener = listener;
    }

    public void setNextFullMoonClickListener(NextFullMoonClickListener listener) {
        this.nextFullMoonClickListener = listener;
    }

    /**
     * Entries with a null day are skipped, and for a repeated day the later entry wins; the whole
     * grid is then rebuilt.
     */
    public void setEphemerides(List<Ephemerides> ephemerides) {
        ephemeridesByDay.clear();
        for (Ephemerides eph : ephemerides) {
            if (eph != null && eph.getDay() != null) ephemeridesByDay.put(eph.getDay(), eph);
        }
        refresh();
    }

    public void setToday(Ephemerides today) {
        this.today = today;
        refresh();
    }

    public void setSelectedDay(Ephemerides selectedDay) {
        this.selectedDay = selectedDay;
        refresh();
    }

    public void setNextNewMoon(Ephemerides nextNewMoon) {
        this.nextNewMoon = nextNewMoon;
        refresh();
    }

    public void setNextFullMoon(Ephemerides nextFullMoon) {
        this.nextFullMoon = nextFullMoon;
        refresh();
    }

    /**
     * The arrow buttons are enabled and disabled only from outside; the view never changes them
     * itself.
     */
    public void enableNextMonthButton() {
        nextMonthButton.setEnabled(true);
    }

    public void disableNextMonthButton() {
        nextMonthButton.setEnabled(false);
    }

    public void enablePrevMonthButton() {
        prevMonthButton.setEnabled(true);
    }

    public void disablePrevMonthButton() {
        prevMonthButton.setEnabled(false);
    }

    /** The day shown: the selected one, else today; null when neither parses. */
    private Calendar shownDay() {
        // The selected day wins over today. A day string that does not parse as yyyy-MM-dd gives
        // null, and refresh then leaves the grid empty.
        Ephemerides shown = selectedDay != null ? selectedDay : today;
        if (shown == null || shown.getDay() == null) return null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dayFormat.parse(shown.getDay()));
            return cal;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Only notifies the listener, and nothing happens when the target day is not in the map; e.g.
     * from 31 March, +1 looks up 30 April.
     */
    private void selectAdjacentMonth(int months) {
        Calendar cal = shownDay();
        if (cal == null) return;
        // Calendar.add keeps the day of month, or takes the last day of a shorter month.
        cal.add(Calendar.MONTH, months);
        Ephemerides eph = ephemeridesByDay.get(dayFormat.format(cal.getTime()));
        if (eph != null && selectDayListener != null) {
            selectDayListener.onSelectDay(eph);
        }
    }

    /**
     * The full-moon check comes first, so a day that is both marked days reports only to the
     * full-moon listener. A marked day with no listener for its mark falls through to the
     * select-day listener.
     */
    private void onDayClick(Ephemerides eph) {
        if (eph == nextFullMoon && nextFullMoonClickListener != null) {
            nextFullMoonClickListener.onNextFullMoonClick(eph);
        } else if (eph == nextNewMoon && nextNewMoonClickListener != null) {
            nextNewMoonClickListener.onNextNewMoonClick(eph);
        } else if (selectDayListener != null) {
            selectDayListener.onSelectDay(eph);
        }
    }

    private void refresh() {
        // Cleared first, even when no day can be shown, so stale rows never remain.
        grid.removeAllViews();
        Calendar cal = shownDay();
        if (cal == null) return;
        // The title uses the device locale, unlike the lookup keys.
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.getTime()));

        // Moves to day 1 to find its weekday and the month's length, which is 28 to 31.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Monday is column 0.
        int column = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Leading blank cells fill the columns before day 1. A month starting on Wednesday has
        // DAY_OF_WEEK 4, so (4 + 5) % 7 = 3 blanks; a Sunday start gives (1 + 5) % 7 = 6.
        LinearLayout row = newRow();
        for (int i = 0; i < column; i++) row.addView(cell(null, ""), cellParams());
        for (int day = 1; day <= daysInMonth; day++) {
            cal.set(Calendar.DAY_OF_MONTH, day);
            // Days missing from the map still get a numbered cell, which cell builds disabled.
            Ephemerides eph = ephemeridesByDay.get(dayFormat.format(cal.getTime()));
            row.addView(cell(eph, String.valueOf(day)), cellParams());
            // A new row starts only when the week is full and days remain, so a month ending on a
            // Sunday adds no empty row. The loop below then pads the last row with blanks up to
            // seven cells, adding none when the row is already full.
            if (++column == 7 && day < daysInMonth) {
                column = 0;
                row = newRow();
            }
        }
        while (column++ < 7) row.addView(cell(null, ""), cellParams());
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Equal weights give the seven cells equal widths.
     */
    private LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    }

    private TextView cell(Ephemerides eph, String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 12, 0, 12);
        // Blank cells and missing days are disabled and get no click listener.
        if (eph == null) {
            tv.setEnabled(false);
            return tv;
        }
        tv.setTag(eph.getDay());
        // Today is matched by day string and shown in bold.
        if (today != null && eph.getDay().equals(today.getDay())) tv.setTypeface(null, Typeface.BOLD);
        int background = 0;
        // The selection colour takes precedence over the moon colours; 0 means no background is
        // set.
        if (selectedDay != null && eph.getDay().equals(selectedDay.getDay())) background = R.color.calendar_selected_day;
        else if (eph == nextFullMoon) background = R.color.calendar_next_full_moon;
        else if (eph == nextNewMoon) background = R.color.calendar_next_new_moon;
        if (background != 0) tv.setBackgroundColor(ContextCompat.getColor(getContext(), background));
        tv.setOnClickListener(v -> onDayClick(eph));
        return tv;
    }
}
