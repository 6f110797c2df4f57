/*
 * Builds a month grid of day cells, each showing a rounded minimum and maximum temperature. The
 * values come either from daily averages or from absolute records, depending on the switch value
 * passed to setClimaticAverages. Callers must first set the date, today's date and the temperature
 * unit, because setClimaticAverages rebuilds the grid from those fields at once. The rebuild uses
 * hasDataForMonth to check that every day of the month has an in-range, non-null entry, and hides
 * the view otherwise. It then adds cells in rows of seven, pads the last row with blank cells and
 * highlights today; in records mode only, each cell reports its record to the click listener.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.ClimaticAveragesFragment;
import com.calterel.android.calterel.model.climatic_averages.AbsoluteRecord;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.Dips;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClimaticAveragesMonthCalendarView extends FrameLayout {
    private LinearLayout monthGrid;
    private ClimaticAverages.TemperatureUnit temperatureUnit;
    private ClimaticAveragesFragment.CalendarSwitchButtons temperaturesType;
    private ClimaticAverages climaticAverages;
    private OnDayClickListener onDayClickListener;
    private Date currentDate;
    private Date today;
    /**
     * Formats only day, month and year, so comparing two formatted dates ignores the time of day.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    /**
     * Receives the tapped date, the record low and high in the chosen unit, and the years in which
     * they occurred.
     */
    public interface OnDayClickListener {
        void onDayClicked(Date date, float minimumTemperature, float maximumTemperature, int yearForMinimumTemperature, int yearForMaximumTemperature);
    }

    public ClimaticAveragesMonthCalendarView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ClimaticAveragesMonthCalendarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClimaticAveragesMonthCalendarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ClimaticAveragesMonthCalendarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attached directly to this FrameLayout, so the returned view is this view and monthGrid
        // is looked up in the inflated content.
        View view = inflater.inflate(R.layout.climatic_averages_calendar_view, this, true);

        monthGrid = view.findViewById(R.id.monthGrid);
        monthGrid.setOrientation(LinearLayout.VERTICAL);
    }

    private void updateData() {
        // Clearing first makes each call a full rebuild instead of appending a second month below
        // the first.
        monthGrid.removeAllViews();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);

        TextView tvLegendMinimums = findViewById(R.id.minimums_legend_label);
        TextView tvLegendMaximums = findViewById(R.id.maximums_legend_label);
        LinearLayout row = createNewRow();
        int numberOfDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Any switch value other than AVERAGES is treated as records mode.
        boolean isUsingAveragesAPI = temperaturesType == ClimaticAveragesFragment.CalendarSwitchButtons.AVERAGES;

        // Only the lists for the active mode are fetched; the others stay null, which
        // hasDataForMonth relies on to tell the modes apart.
        List<Float> minimumTemperatures = isUsingAveragesAPI ? climaticAverages.getDays().getMinimumTemperatures(temperatureUnit) : null;
        List<Float> maximumTemperatures = isUsingAveragesAPI ? climaticAverages.getDays().getMaximumTemperatures(temperatureUnit) : null;
        List<AbsoluteRecord> absoluteRecords = isUsingAveragesAPI ? null : climaticAverages.getAbsoluteRecordsForDay();

        // This guard keeps the get calls in the loop below from going out of range or unboxing
        // null.
        if (!hasDataForMonth(calendar, numberOfDays, minimumTemperatures, maximumTemperatures, absoluteRecords))  {
            setVisibility(GONE);
            return;
        }

        for (int i = 1; i <= numberOfDays; i++) {
            // A fresh Calendar is needed for each day because the click lambda captures it and
            // reads its time later. Reusing one instance would make every cell report the last
            // day.
            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.setTime(currentDate);
            dayCalendar.set(Calendar.DAY_OF_MONTH, i);

            // The day's position in the year indexes both the averages lists and the records list.
            int dayOfYear = DateUtils.getOrdinalityOfDay(dayCalendar.getTime());
            int minTemp, maxTemp;

            if (isUsingAveragesAPI) {
                minTemp = (int) Math.round(minimumTemperatures.get(dayOfYear));
                maxTemp = (int) Math.round(maximumTemperatures.get(dayOfYear));
            } else {
                minTemp = Math.round(absoluteRecords.get(dayOfYear).getMinimumTemperature(temperatureUnit));
                maxTemp = Math.round(absoluteRecords.get(dayOfYear).getMaxTemperature(temperatureUnit));
            }
            View view = createDayCell(i, minTemp, maxTemp);
            if (!isUsingAveragesAPI){
                AbsoluteRecord absoluteRecord = absoluteRecords.get(dayOfYear);
                view.setOnClickListener(v -> onDayClickListener.onDayClicked(
                        dayCalendar.getTime(),
                        absoluteRecord.getMinimumTemperature(temperatureUnit),
                        absoluteRecord.getMaxTemperature(temperatureUnit),
                        absoluteRecord.getYearOfMinimumTemperature(),
                        absoluteRecord.getYearOfMaximumTemperature()
                ));
            }

            // Highlight the cell of today's date
            if (sdf.format(dayCalendar.getTime()).equals(sdf.format(today))) {
                view.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.rounded_background_transparent));
            }

            row.addView(view);

            // Each row closes at seven cells, so day 1 always sits in the first column. For
            // example, a 31-day month gives four full rows and a fifth row holding days 29 to 31.
            if (row.getChildCount() == 7) {
                monthGrid.addView(row);
                row = createNewRow();
            }
        }

        // Legend labels are set only after a successful rebuild; when the month has no data, the
        // early return leaves them as they were.
        if (temperaturesType == ClimaticAveragesFragment.CalendarSwitchButtons.AVERAGES) {
            tvLegendMinimums.setText(R.string.calendar_legend_averages_minimums);
            tvLegendMaximums.setText(R.string.calendar_legend_averages_maximums);
        } else {
            tvLegendMinimums.setText(R.string.calendar_legend_record_lows);
            tvLegendMaximums.setText(R.string.calendar_legend_record_highs);
        }

        // Add empty cells to fill the row if it's not complete
        if (row.getChildCount() > 0) {
            // In the 31-day example three day cells remain, so four blank cells are added to keep
            // column widths equal to those of the full rows.
            int remainingCells = 7 - row.getChildCount();
            for (int i = 0; i < remainingCells; i++) {
                row.addView(createEmptyCell());
            }
            monthGrid.addView(row);
        }

    }

    private boolean hasDataForMonth(Calendar calendar, int numberOfDays, List<Float> minimumTemperatures, List<Float> maximumTemperatures, List<AbsoluteRecord> absoluteRecords) {
        // The mode is inferred from which argument is null, matching how updateData passes the
        // lists.
        boolean isUsingAveragesAPI = absoluteRecords == null;
        if (isUsingAveragesAPI && (minimumTemperatures == null || maximumTemperatures == null)) return false;

        // Works on a clone so that setting DAY_OF_MONTH here does not move the caller's calendar.
        Calendar clonedCalendar = (Calendar) calendar.clone();
        for (int i = 1; i <= numberOfDays; i++) {
            clonedCalendar.set(Calendar.DAY_OF_MONTH, i);

            int dayOfYear = DateUtils.getOrdinalityOfDay(clonedCalendar.getTime());
            if (isUsingAveragesAPI) {
                // A list shorter than the highest day index in the month counts as missing data,
                // so a single absent day hides the whole month.
                if (dayOfYear >= minimumTemperatures.size() || dayOfYear >= maximumTemperatures.size()) return false;
                if (minimumTemperatures.get(dayOfYear) == null || maximumTemperatures.get(dayOfYear) == null) return false;
            }
            else if (dayOfYear >= absoluteRecords.size() || absoluteRecords.get(dayOfYear) == null) return false;
        }
        return true;
    }

    private LinearLayout createNewRow() {
        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Zero dp converts to a zero margin, so rows sit flush against each other.
        int margin = Dips.asIntPixels(0, getContext());
        params.topMargin = margin;
        params.bottomMargin = margin;
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private View createDayCell(int day, int minTemp, int maxTemp) {
        // Inflated without a parent, so the layout's root params are dropped and the weighted
        // params below are set by hand.
        ConstraintLayout cell = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_climatic_averages_calendar, null);
        TextView tvDay = cell.findViewById(R.id.day_index);
        TextView tvMinTemp = cell.findViewById(R.id.min_temp);
        TextView tvMaxTemp = cell.findViewById(R.id.max_temp);

        tvDay.setText(String.valueOf(day));
        tvMinTemp.setText(String.format(Locale.getDefault(), "%d°", minTemp));
        tvMaxTemp.setText(String.format(Locale.getDefault(), "%d°", maxTemp));

        // Zero width with weight 1 splits the row width equally among its seven children.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        );
        cell.setLayoutParams(params);

        return cell;
    }

    private View createEmptyCell() {
        // Uses the same weighted params as a day cell, so each padding cell takes exactly one
        // column.
        View view = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        );
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Triggers the rebuild, so currentDate, today and temperatureUnit must already be set and
     * averages must be present.
     */
    public void setClimaticAverages(ClimaticAverages averages, ClimaticAveragesFragment.CalendarSwitchButtons type) {
        this.climaticAverages = averages;
        this.temperaturesType = type;
        updateData();
    }

    /**
     * Only stores the date; the grid is redrawn on the next setClimaticAverages call, as with the
     * unit and today setters.
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        this.onDayClickListener = listener;
    }

    public void setTemperatureUnit(ClimaticAverages.TemperatureUnit unit) {
        this.temperatureUnit = unit;
    }

    public void setToday(Date date) {
        this.today = date;
    }
}
