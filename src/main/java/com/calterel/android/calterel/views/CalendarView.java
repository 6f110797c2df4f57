package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterel.android.calterel.model.ephemerides.Ephemerides;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Moon calendar of one month: a row with the previous / next month buttons and the month name, then
 * a 7-column grid with each loaded day's number and moon phase. The selected day is filled, today is
 * bold, the next full and new moon are ringed. A tap on a day (or on the next full / new moon)
 * reports it to the matching listener; the month buttons show the adjacent month and report its
 * first loaded day.
 */
public class CalendarView extends LinearLayout {

    public interface SelectDayListener {
        void onSelectDay(Ephemerides eph);
    }

    public interface NextFullMoonClickListener {
        void onNextFullMoonClick(Ephemerides eph);
    }

    public interface NextNewMoonClickListener {
        void onNextNewMoonClick(Ephemerides eph);
    }

    private static final int SELECTED_COLOR = Color.rgb(33, 150, 243);
    private static final int RING_COLOR = Color.rgb(255, 193, 7);

    private final Button prevMonthButton;
    private final Button nextMonthButton;
    private final TextView monthTitle;
    private final LinearLayout grid;

    private List<Ephemerides> ephemerides = new ArrayList<>();
    private Ephemerides selectedDay;
    private Ephemerides today;
    private Ephemerides nextFullMoon;
    private Ephemerides nextNewMoon;
    private int shownMonth = -1;
    private int shownYear = -1;

    private SelectDayListener selectDayListener;
    private NextFullMoonClickListener nextFullMoonClickListener;
    private NextNewMoonClickListener nextNewMoonClickListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        prevMonthButton = new Button(context);
        prevMonthButton.setText("<");
        nextMonthButton = new Button(context);
        nextMonthButton.setText(">");
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(prevMonthButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(nextMonthButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header);

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);

        prevMonthButton.setOnClickListener(v -> showAdjacentMonth(-1));
        nextMonthButton.setOnClickListener(v -> showAdjacentMonth(1));
    }

    public void setOnSelectDayListener(SelectDayListener listener) {
        this.selectDayListener = listener;
    }

    public void setNextFullMoonClickListener(NextFullMoonClickListener listener) {
        this.nextFullMoonClickListener = listener;
    }

    public void setOnNextNewMoonClickListener(NextNewMoonClickListener listener) {
        this.nextNewMoonClickListener = listener;
    }

    public void setEphemerides(List<Ephemerides> ephemerides) {
        this.ephemerides = ephemerides != null ? ephemerides : new ArrayList<>();
        render();
    }

    public void setSelectedDay(Ephemerides selectedDay) {
        this.selectedDay = selectedDay;
        if (selectedDay != null) {
            shownMonth = selectedDay.getMonth();
            shownYear = selectedDay.getYear();
        }
        render();
    }

    public void setToday(Ephemerides today) {
        this.today = today;
        render();
    }

    public void setNextFullMoon(Ephemerides nextFullMoon) {
        this.nextFullMoon = nextFullMoon;
        render();
    }

    public void setNextNewMoon(Ephemerides nextNewMoon) {
        this.nextNewMoon = nextNewMoon;
        render();
    }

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

    private void showAdjacentMonth(int step) {
        if (shownMonth < 0) {
            return;
        }
        Calendar target = Calendar.getInstance();
        target.clear();
        target.set(shownYear, shownMonth, 1);
        target.add(Calendar.MONTH, step);
        for (Ephemerides eph : ephemerides) {
            if (eph.getMonth() == target.get(Calendar.MONTH) && eph.getYear() == target.get(Calendar.YEAR)) {
                shownMonth = eph.getMonth();
                shownYear = eph.getYear();
                render();
                if (selectDayListener != null) {
                    selectDayListener.onSelectDay(eph);
                }
                return;
            }
        }
    }

    private void render() {
        grid.removeAllViews();
        if (shownMonth < 0 && !ephemerides.isEmpty()) {
            Ephemerides reference = today != null ? today : ephemerides.get(0);
            shownMonth = reference.getMonth();
            shownYear = reference.getYear();
        }
        if (shownMonth < 0) {
            monthTitle.setText("");
            return;
        }
        monthTitle.setText(new DateFormatSymbols().getMonths()[shownMonth] + " " + shownYear);

        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(shownYear, shownMonth, 1);
        int daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Monday first: Monday = 0 ... Sunday = 6
        int offset = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;

        LinearLayout week = null;
        for (int cell = 0; cell < offset + daysInMonth; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                week.setOrientation(HORIZONTAL);
                grid.addView(week);
            }
            int dayOfMonth = cell - offset + 1;
            week.addView(dayOfMonth >= 1 ? dayCell(dayOfMonth) : new TextView(getContext()),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        int trailing = (7 - (offset + daysInMonth) % 7) % 7;
        for (int i = 0; i < trailing; i++) {
            week.addView(new TextView(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private LinearLayout dayCell(int dayOfMonth) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView number = new TextView(getContext());
        number.setGravity(Gravity.CENTER);
        number.setText(String.valueOf(dayOfMonth));
        cell.addView(number);

        final Ephemerides eph = find(dayOfMonth);
        if (eph == null) {
            number.setEnabled(false);
            return cell;
        }
        ImageView phase = new ImageView(getContext());
        if (eph.getMoonPhaseType() != null) {
            phase.setImageResource(eph.getMoonPhaseType().getResId());
        }
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        cell.addView(phase, new LayoutParams(size, size));

        if (today != null && eph.getDay() != null && eph.getDay().equals(today.getDay())) {
            number.setTypeface(Typeface.DEFAULT_BOLD);
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        boolean marked = false;
        if (selectedDay != null && eph.getDay() != null && eph.getDay().equals(selectedDay.getDay())) {
            background.setColor(SELECTED_COLOR);
            marked = true;
        }
        final boolean isNextFull = nextFullMoon != null && eph.getDay() != null && eph.getDay().equals(nextFullMoon.getDay());
        final boolean isNextNew = nextNewMoon != null && eph.getDay() != null && eph.getDay().equals(nextNewMoon.getDay());
        if (isNextFull || isNextNew) {
            background.setStroke((int) (2 * getResources().getDisplayMetrics().density), RING_COLOR);
            marked = true;
        }
        if (marked) {
            cell.setBackground(background);
        }
        cell.setOnClickListener(v -> {
            if (isNextFull && nextFullMoonClickListener != null) {
                nextFullMoonClickListener.onNextFullMoonClick(eph);
            } else if (isNextNew && nextNewMoonClickListener != null) {
                nextNewMoonClickListener.onNextNewMoonClick(eph);
            } else if (selectDayListener != null) {
                selectDayListener.onSelectDay(eph);
            }
        });
        return cell;
    }

    private Ephemerides find(int dayOfMonth) {
        String suffix = (dayOfMonth < 10 ? "-0" : "-") + dayOfMonth;
        for (Ephemerides eph : ephemerides) {
            if (eph.getDay() != null && eph.getMonth() == shownMonth && eph.getYear() == shownYear && eph.getDay().endsWith(suffix)) {
                return eph;
            }
        }
        return null;
    }
}
