/*
 * A horizontal pair of NumberPickers for choosing a month and a year. The constructor sets both
 * ranges and starts the year wheel on the current year. setDate moves both wheels, widening the
 * year range when needed, and the getters read the wheels back.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Two wheels side by side: month (0 = January, as Calendar.MONTH) and year (ten years either side
 * of the current one).
 */
public class MonthYearPickerView extends LinearLayout {

    private static final int YEARS_AROUND = 10;

    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;

    /**
     * The only constructor is the two-argument one that layout inflation calls.
     */
    public MonthYearPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // getMonths may return more than 12 names, so only the first 12 are passed, one per value
        // from 0 to 11; with fewer names, the wheel shows bare numbers.
        monthPicker.setDisplayedValues(new DateFormatSymbols().getMonths().length >= 12
                ? java.util.Arrays.copyOf(new DateFormatSymbols().getMonths(), 12) : null);
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard.
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        yearPicker = new NumberPicker(context);
        // For a current year Y, the range is Y − 10 to Y + 10.
        yearPicker.setMinValue(currentYear - YEARS_AROUND);
        yearPicker.setMaxValue(currentYear + YEARS_AROUND);
        yearPicker.setValue(currentYear);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(monthPicker, params);
        addView(yearPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setDate(int month, int year) {
        monthPicker.setValue(month);
        // A year outside the range widens the range rather than being dropped, so getSelectedYear
        // returns exactly the year given.
        if (year < yearPicker.getMinValue()) yearPicker.setMinValue(year);
        if (year > yearPicker.getMaxValue()) yearPicker.setMaxValue(year);
        yearPicker.setValue(year);
    }

    public int getSelectedMonth() {
        return monthPicker.getValue();
    }

    public int getSelectedYear() {
        return yearPicker.getValue();
    }
}
