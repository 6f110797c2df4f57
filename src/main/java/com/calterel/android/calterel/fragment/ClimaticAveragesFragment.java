/*
 * Shows a location's climate history next to its forecast. It parses a ClimaticAverages JSON
 * string and a Meteo forecast from the fragment arguments, then finds which 24-entry block of the
 * hourly series matches the selected date. For that day it draws an hourly chart, a header for the
 * selected hour, a summary of forecast against history, and a twelve-month list whose items expand
 * into a day calendar. loadDayData rebuilds the shared state on every day change: the three entry
 * lists, the min/max trackers and currentHourIndex. updateUI then refreshes the header, the texts,
 * the month list and the chart, in that order. The previous and next buttons move selectedDayDate
 * and currentDayIndex together by one day, and the segmented switch picks averages or records for
 * the month list.
 */
package com.calterel.android.calterel.fragment;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.alanvan.segmented_control.SegmentedControlButton;
import com.alanvan.segmented_control.SegmentedControlGroup;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.climatic_averages.AbsoluteRecordForMonth;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.utils.TemperatureLineChartRenderer;
import com.calterel.android.calterel.views.ClimaticAveragesLegendGradient;
import com.calterel.android.calterel.views.ClimaticAveragesMonthCalendarView;
import com.calterel.android.calterel.views.TemperatureRangeBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the day-click listener of each month calendar it creates, so a tap on a
 * calendar day ends in onDayClicked.
 */
public class ClimaticAveragesFragment extends Fragment implements ClimaticAveragesMonthCalendarView.OnDayClickListener {

    /**
     * Built from climaticAveragesString in onViewCreated. Every hourly, daily and monthly lookup
     * below reads its series through temperatureUnit.
     */
    private ClimaticAverages climaticAverages;
    private int latestLid = -1;
    /**
     * Source of the location name, the location's local date-time string and the per-day forecast
     * maps read by getSelectedDayDailyMap.
     */
    private Meteo meteoInfo;
    /**
     * Chosen once from the user's preference. Every series getter and every view that draws
     * temperatures receives this value.
     */
    private ClimaticAverages.TemperatureUnit temperatureUnit;
    private LinearLayout closeButton;
    private NestedScrollView scrollView;
    private String locationName;
    private String climaticAveragesString;
    /**
     * Holds -1 when no arguments arrived. Otherwise it is overwritten with the
     * "selected_date_millis" argument, which Bundle.getLong reads as 0 when the key is missing.
     */
    private Long selectedDayDateMillis = -1L;
    /**
     * The day on screen. Its calendar day picks the hourly block, its month picks the expanded
     * calendar and the info text, and DateUtils.getOrdinalityOfDay of it indexes the historical
     * daily series. Navigation shifts it by whole days and keeps its time of day.
     */
    private Date selectedDayDate;
    /**
     * Parses meteoInfo.getLocalDate(). The minutes it keeps let loadDayData match the current
     * hour.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    private final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH", Locale.getDefault());
    /**
     * Produces the "dd/MM/yyyy" text that getSelectedDayDailyMap compares with each daily map's
     * "data" value.
     */
    private final SimpleDateFormat sdf3 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Formats the current hour for the header after updateUI zeroes its minutes, so 14:37 appears
     * as "14:00".
     */
    private final SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Short "dd/MM" label for the forecast legend on any day except the first block.
     */
    private final SimpleDateFormat sdf5 = new SimpleDateFormat("dd/MM", Locale.getDefault());
    /**
     * Weekday name and day number, such as a weekday followed by "5", in the device locale.
     * Callers capitalise the first letter.
     */
    private final SimpleDateFormat literalDayOfTheWeekFormat = new SimpleDateFormat("EEEE d", Locale.getDefault());
    /**
     * Day plus full month name in the device locale. It is used in the summary, the info boxes and
     * the day dialog.
     */
    private final SimpleDateFormat dayAndLiteralMonthFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    private TextView locationDateTV;
    private LineChart temperatureChart;
    private LinearLayout nextDayButton;
    private LinearLayout prevDayButton;
    private TextView normalIntervalTv;
    private TextView summaryMinimumsTv;
    private TextView summaryMaximumsTv;
    private CardView switchContainer;
    private SegmentedControlGroup switchGroup;
    private SegmentedControlButton averagesButton;
    private SegmentedControlButton recordsButton;
    private TextView forecastsLegendLabelTv;

    private boolean isToday = true;
    /**
     * Running extremes of one day's hourly minimum, maximum and average series. They start at
     * MAX_VALUE and NEGATIVE_INFINITY so the first hour always replaces them, and resetDayData
     * restores these starting values before each day.
     */
    private float lowestAverageMinIn24H = Float.MAX_VALUE;
    private float highestAverageMaxIn24H = Float.NEGATIVE_INFINITY;
    private float lowestAveragesMeanForecast = Float.MAX_VALUE;
    private float highestAveragesMeanForecast = Float.NEGATIVE_INFINITY;
    private ClimaticAveragesLegendGradient forecastLegendGradient;
    private ClimaticAveragesLegendGradient climaticAveragesLegendGradient;

    private TextView summaryTv;
    private TextView informationTV;
    private LinearLayout monthsLayout;
    private TextView intervalInformationsTv;
    private LinearLayout selectedHourContainer;
    private TextView selectedHourTv;
    private TextView selectedHourTemperatureTv;
    private TextView averagesInformationsTv;
    private TextView dataSourceTitleTv;
    private TextView dataSourceTextTv;
    private TextView recordsInformationTitleTv;
    private TextView recordsInformationTextTv;
    private TextView fahrenheitTitleLabel;
    private TextView fahrenheitSubTitleLabel;


    /**
     * Per-day chart points with x set to the hour of day 0–23: set1 holds averages, set2 maxima
     * and set3 minima. A given index refers to the same hour in all three lists.
     */
    private List<Entry> set1Entries = new ArrayList<>();
    private List<Entry> set2Entries = new ArrayList<>();
    private List<Entry> set3Entries = new ArrayList<>();

    private TextView locationTitleTV;

    /**
     * Stays null until the posted switchGroup runnable or the option callback sets it. Any value
     * other than AVERAGES, null included, sends the month-list code down the records branch.
     */
    private CalendarSwitchButtons selectedSwitchButton;

    public enum CalendarSwitchButtons {
        AVERAGES,
        RECORDS,
    }

    /**
     * Defaults to true when the argument is absent. It only decides which switch segment is
     * selected first.
     */
    private boolean isFromLeftContainer;
    /**
     * Set only when currentDayIndex is 0. That block starts at hourly index 0, so the absolute
     * index stored here is also a valid position in set1Entries, which getHighlight relies on.
     */
    private int currentHourIndex = -1;
    /**
     * Number of the 24-entry block holding the selected day, or -1 when no hourly date matches.
     * The navigation visibility in updateUI treats 0 and 6 as the ends.
     */
    private int currentDayIndex = -1;

    /**
     * The "climate" push event goes out only when the fragment is first created, not when it is
     * restored with saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "climate");
        }
    }

    /**
     * Reapplies the maximum content width after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dips.setMaxViewWidth(getContext(), scrollView);
    }

    /**
     * The fragment manager attaches the view itself, so the layout is inflated with attachToRoot
     * false.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_climatic_averages, container, false);
    }

    /**
     * Reapplies the width limit and adopts the shared rectangular ad view on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            Dips.setMaxViewWidth(getContext(), scrollView);
        }

        // A View can have only one parent, so the shared ad is first detached from wherever it
        // currently sits. It is added only if adContainer is empty, which keeps a second resume
        // from adding it twice, and its timer is restarted either way.
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());
            }
            ViewGroup adContainer = getView().findViewById(R.id.adContainer);
            if (adContainer != null && adContainer.getChildCount() == 0) {
                adContainer.addView(FragmentsManager.getInstance().getRectAdView());
            }
            FragmentsManager.getInstance().getRectAdView().startTimer();
        }
    }

    /**
     * Binds every view first, then wires data and listeners only when arguments exist. Without
     * arguments, or without meteoInfo, the views keep their layout defaults.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        locationTitleTV = view.findViewById(R.id.locationTitleTv);
        closeButton = view.findViewById(R.id.closeButton);
        scrollView = view.findViewById(R.id.scrollView);
        monthsLayout = view.findViewById(R.id.months_layout);
        locationDateTV = view.findViewById(R.id.location_date_Tv);
        informationTV = view.findViewById(R.id.informations_text);
        summaryTv = view.findViewById(R.id.summary_text);
        intervalInformationsTv = view.findViewById(R.id.interval_informations_text);
        averagesInformationsTv = view.findViewById(R.id.averages_informations_text);
        dataSourceTitleTv = view.findViewById(R.id.data_source_title);
        dataSourceTextTv = view.findViewById(R.id.data_source_text);
        recordsInformationTitleTv = view.findViewById(R.id.records_information_title);
        recordsInformationTextTv = view.findViewById(R.id.records_information_text);
        selectedHourContainer = view.findViewById(R.id.selected_hour_main_container);
        selectedHourTv = view.findViewById(R.id.selected_hour_tv);
        selectedHourTemperatureTv = view.findViewById(R.id.selected_hour_degrees_Tv);
        temperatureChart = view.findViewById(R.id.temperature_chart);
        normalIntervalTv = view.findViewById(R.id.normal_interval_Tv);
        forecastLegendGradient = view.findViewById(R.id.forecast_legend_gradient);
        climaticAveragesLegendGradient = view.findViewById(R.id.climatic_averages_legend_gradient);
        nextDayButton = view.findViewById(R.id.next_button);
        prevDayButton = view.findViewById(R.id.prev_button);
        summaryMinimumsTv = view.findViewById(R.id.summary_text_minimums);
        summaryMaximumsTv = view.findViewById(R.id.summary_text_maximums);
        switchGroup = view.findViewById(R.id.months_averages_switch_group);
        averagesButton = view.findViewById(R.id.averages_calendar_button);
        recordsButton = view.findViewById(R.id.records_calendar_button);
        switchContainer = view.findViewById(R.id.switch_container);
        forecastsLegendLabelTv = view.findViewById(R.id.forecasts_legend_text);
        fahrenheitTitleLabel = view.findViewById(R.id.fahrenheit_label);
        fahrenheitSubTitleLabel = view.findViewById(R.id.fahrenheit_label_subtitle);

        // Both segments use a 12 size so their labels match.
        averagesButton.setTextSize(12);
        recordsButton.setTextSize(12);

        // The close button finishes the whole hosting activity, not just this fragment.
        closeButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        if (getArguments() != null) {
            this.latestLid = getArguments().getInt("latestLid");
            this.meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
            this.climaticAveragesString = getArguments().getString("climatic_averages");
            this.selectedDayDateMillis = getArguments().getLong("selected_date_millis");
            this.isFromLeftContainer = getArguments().getBoolean("is_from_left_container", true);
            // The JSON string from the arguments is parsed into the model that every later step
            // reads.
            this.climaticAverages = (new Gson()).fromJson(climaticAveragesString, ClimaticAverages.class);

            AnalyticsUtils.getInstance().sendEvent("sezione_medie_climatiche", null);
            setupDataSourceDisclaimer();

            // Any preference other than Celsius falls through to Fahrenheit.
            if (MeteoResourceUtil.isPreferredTempCelsius(getContext())) {
                this.temperatureUnit = ClimaticAverages.TemperatureUnit.CELSIUS;
            } else {
                this.temperatureUnit = ClimaticAverages.TemperatureUnit.FAHRENHEIT;
            }

            // meteoInfo gates all remaining setup: the location name, the date label, data
            // loading, the switch and navigation.
            if (meteoInfo != null) {
                // Get location name
                this.locationName = meteoInfo.getLocalita().get("nome");
                if (this.selectedDayDateMillis != -1) {
                    this.selectedDayDate = new Date(this.selectedDayDateMillis);
                }

                // Get current day index
                this.currentDayIndex = getCurrentDayIndex();
                // When the selected day is the first block, the date is replaced by the location's
                // own local date-time. This keeps its hour and minutes, so loadDayData can mark
                // the current hour. If parsing fails, the previous date stays.
                if (this.currentDayIndex == 0) {
                    try {
                        this.selectedDayDate = sdf.parse(meteoInfo.getLocalDate());
                    } catch (ParseException e) {
                        // Ignores
                    }
                }
                // The label is written here once. After that, goToNextDay and goToPrevDay rewrite
                // it.
                this.locationDateTV.setText(StringUtils.capitalizeFirstLetter(literalDayOfTheWeekFormat.format(this.selectedDayDate)));

                if (this.locationName != null && !this.locationName.isEmpty())
                    this.locationTitleTV.setText(this.locationName);
                // The switch is made INVISIBLE rather than GONE, so its space stays in the layout.
                // The records explanation is removed entirely when records are off.
                boolean recordsEnabled = climaticAverages != null && climaticAverages.isRecordsEnabled();
                switchContainer.setVisibility(recordsEnabled ? View.VISIBLE : View.INVISIBLE);
                if (!recordsEnabled) {
                    recordsInformationTitleTv.setVisibility(View.GONE);
                    recordsInformationTextTv.setVisibility(View.GONE);
                }

                // Loading is posted to run after the view is attached. Any exception during
                // loading hides the whole scroll view; only a successful load makes it visible.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadDayData(currentDayIndex, false);
                        } catch (Exception e) {
                            scrollView.setVisibility(View.GONE);
                            return;
                        }
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });

                // Picks the starting segment: averages when the screen was opened from the left
                // container or when records are disabled, otherwise records. The month list is
                // then built for that mode.
                switchGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFromLeftContainer || !recordsEnabled) {
                            switchGroup.setSelectedIndex(0, false);
                            selectedSwitchButton = CalendarSwitchButtons.AVERAGES;
                            createMonthsAveragesLayoutOrHide();
                        } else {
                            switchGroup.setSelectedIndex(1, false);
                            selectedSwitchButton = CalendarSwitchButtons.RECORDS;
                            createMonthsAveragesLayoutOrHide();
                        }
                    }
                });

                // Options 0 and 1 map to the two enum values. Any other option changes nothing.
                switchGroup.setOnSelectedOptionChangeCallback(option -> {
                    switch (option) {
                        case 0:
                            selectedSwitchButton = CalendarSwitchButtons.AVERAGES;
                            createMonthsAveragesLayoutOrHide();
                            break;
                        case 1:
                            selectedSwitchButton = CalendarSwitchButtons.RECORDS;
                            createMonthsAveragesLayoutOrHide();
                            break;
                    }
                    // Returning null satisfies the callback's return type; the value carries no
                    // meaning here.
                    return null;
                });

                // The buttons move one day. updateUI decides which of them are visible, and the
                // handlers do no bounds check of their own.
                nextDayButton.setOnClickListener(v -> goToNextDay());
                prevDayButton.setOnClickListener(v -> goToPrevDay());
            }
        }
    }

    /**
     * Asks remote config for the disclaimer that matches the data type's disclaimer key, or passes
     * null when the model or its type is missing. A null or blank result hides both the title and
     * the text.
     */
    private void setupDataSourceDisclaimer() {
        if (dataSourceTitleTv != null && dataSourceTextTv != null) {
            String dataType = null;
            if (climaticAverages != null && climaticAverages.getDataType() != null) {
                dataType = climaticAverages.getDataType().getDisclaimer();
            }
            String disclaimer = FirebaseRemoteConfigManager.getInstance().getClimaticAveragesDisclaimer(dataType);
            if (disclaimer != null && !disclaimer.trim().isEmpty()) {
                dataSourceTextTv.setText(disclaimer);
                dataSourceTitleTv.setVisibility(View.VISIBLE);
                dataSourceTextTv.setVisibility(View.VISIBLE);
            } else {
                dataSourceTitleTv.setVisibility(View.GONE);
                dataSourceTextTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The layout is made visible first. Any exception while building it hides it again, so a
     * half-built month list is not shown.
     */
    private void createMonthsAveragesLayoutOrHide() {
        monthsLayout.setVisibility(View.VISIBLE);
        try {
            createMonthsAveragesLayout(LayoutInflater.from(getContext()));
        } catch (Exception e) {
            monthsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row per month with a shared-scale range bar. In averages mode the values come
     * from the monthly averages; otherwise from each month's absolute record pair.
     */
    private void createMonthsAveragesLayout(LayoutInflater inflater) {
        Calendar calendar = Calendar.getInstance();
        ArrayList<Float> minimumList = new ArrayList<>();
        ArrayList<Float> maximumList = new ArrayList<>();
        if (selectedSwitchButton == CalendarSwitchButtons.AVERAGES) {
            minimumList = climaticAverages.getMonths().getMinimumTemperatures(temperatureUnit);
            maximumList = climaticAverages.getMonths().getMaximumTemperatures(temperatureUnit);
        } else {
            for(AbsoluteRecordForMonth temperatureHistory: climaticAverages.getAbsoluteRecordsForMonth()) {
                minimumList.add(temperatureHistory.getMinimumTemperature(temperatureUnit));
                maximumList.add(temperatureHistory.getMaxTemperature(temperatureUnit));
            }
        }
        // The info text is refreshed before validation, so it updates even when the month rows are
        // not rebuilt.
        updateCalendarInformationTexts();

        // The data must hold at least 12 values per list and no nulls. When it fails, the method
        // returns before removeAllViews, so earlier rows stay on screen.
        if (maximumList.isEmpty() ||
                minimumList.isEmpty() ||
                maximumList.size() < 12 ||
                minimumList.size() < 12||
                maximumList.contains(null) ||
                minimumList.contains(null)) return;

        // The Float is unboxed and then cast, which truncates toward zero. For example, -3.7
        // becomes -3, while the same value becomes -4 through the Math.round used per month below.
        int min = (int)(float) Collections.min(minimumList);
        int max = (int)(float) Collections.max(maximumList);

        // Clear layout
        monthsLayout.removeAllViews();

        // Runs once per maximum value; validation has only guaranteed at least 12.
        for (int i = 0; i < maximumList.size(); i++) {

            // Day 1 of a fixed year is used so the formatted short month name depends only on i,
            // and not on today's day of the month or a leap year.
            calendar.set(Calendar.YEAR, 2020);
            calendar.set(Calendar.MONTH, i);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            View monthLayout = inflater.inflate(R.layout.item_month_averages, monthsLayout, false);
            String monthStr = new java.text.SimpleDateFormat("MMM", Locale.getDefault())
                    .format(calendar.getTime());

            TemperatureRangeBar temperatureRangeBar = monthLayout.findViewById(R.id.range_bar);
            // Every bar gets the same global span, so their lengths can be compared across months.
            temperatureRangeBar.setGlobalRange(min, max);
            // Math.round rounds halves up, so 12.5 becomes 13 and -2.5 becomes -2. The bar and the
            // "%d°" labels show these rounded values.
            int minTemp = Math.round(minimumList.get(i));
            int maxTemp = Math.round(maximumList.get(i));
            temperatureRangeBar.setMinTemp(minTemp);
            temperatureRangeBar.setMaxTemp(maxTemp);
            temperatureRangeBar.setTemperatureUnit(this.temperatureUnit);

            TextView monthNameTv = monthLayout.findViewById(R.id.month_name);
            if (monthNameTv != null) monthNameTv.setText(StringUtils.capitalizeFirstLetter(monthStr));
            TextView minTempTv = monthLayout.findViewById(R.id.min_temp);
            TextView maxTempTv = monthLayout.findViewById(R.id.max_temp);
            if (minTempTv != null) minTempTv.setText(String.format(Locale.getDefault(), "%d°", minTemp));
            if (maxTempTv != null) maxTempTv.setText(String.format(Locale.getDefault(), "%d°", maxTemp));

            monthsLayout.addView(monthLayout);
        }

        // Click handlers are attached only after all rows exist, because that method walks the
        // layout's children.
        createCalendarInMonthAverageItem(monthsLayout);
    }

    /**
     * Gives each month row a click that either collapses its calendar or opens it, closing the
     * others, then scrolls it into view. The row for the selected date's month is opened straight
     * away.
     */
    private void createCalendarInMonthAverageItem(LinearLayout monthAverageLayout) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.selectedDayDate);
        int currentMonth = calendar.get(Calendar.MONTH);

        for (int i = 0; i < monthAverageLayout.getChildCount(); i++) {
            View monthItem = monthAverageLayout.getChildAt(i);
            FrameLayout monthContainer = monthItem.findViewById(R.id.month_grid);
            int index = i;

            // A row whose grid has children is open, so a click closes it. An exception while
            // opening hides the whole month list instead.
            monthItem.setOnClickListener((v) -> {
                if (monthContainer.getChildCount() > 0) {
                    monthContainer.removeAllViews();
                } else {
                    try {
                        toggleMonthCalendar(monthItem, monthAverageLayout, index);
                    } catch (Exception e) {
                        monthAverageLayout.setVisibility(View.GONE);
                        return;
                    }

                    // The scroll is posted so it runs after the new calendar has been laid out.
                    // The target is half the list's height plus the row's top.
                    scrollView.post(() -> scrollView.smoothScrollTo(0, monthAverageLayout.getHeight() / 2 + monthItem.getTop()));
                }
            });

            // No try here, so a failure opening the current month propagates to the caller:
            // createMonthsAveragesLayoutOrHide, updateUI or loadDayData.
            if (i == currentMonth) {
                toggleMonthCalendar(monthItem, monthAverageLayout, i);
            }
        }
    }

    /**
     * Keeps at most one calendar open: every row's grid is emptied before the new calendar is
     * added.
     */
    private void toggleMonthCalendar(View monthItem, LinearLayout monthsLayout, int index) {
        FrameLayout monthContainer = monthItem.findViewById(R.id.month_grid);
        for (int j = 0; j < monthsLayout.getChildCount(); j++) {
            View otherItem = monthsLayout.getChildAt(j);
            FrameLayout otherContainer = otherItem.findViewById(R.id.month_grid);
            otherContainer.removeAllViews();
        }
        // The info text switches to this month before the context check, so it still updates when
        // the calendar cannot be created.
        updateCalendarInformationTexts(index);
        if (getContext() == null) return;
        ClimaticAveragesMonthCalendarView calendarView = new ClimaticAveragesMonthCalendarView(getContext());
        calendarView.setOnDayClickListener(this);
        // The calendar receives the selected date as its "today" and shows the month at index in
        // the current year, unlike the fixed year used for the month names.
        calendarView.setToday(this.selectedDayDate);
        calendarView.setTemperatureUnit(this.temperatureUnit);
        // Day 1 is set so a current day of 31 cannot roll a shorter month over into the next one.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, index);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        calendarView.setCurrentDate(cal.getTime());
        // The same enum drives the calendar, so it shows averages or records to match the switch.
        calendarView.setClimaticAverages(climaticAverages, selectedSwitchButton);
        monthContainer.addView(calendarView);
    }

    /**
     * Packs the tapped day's values into a dialog's arguments under the keys that dialog reads.
     * The date is sent as preformatted "dd MMMM" text.
     */
    @Override
    public void onDayClicked(Date date, float minTemp, float maxTemp, int minTempYear, int maxTempYear) {
        Bundle args = new Bundle();
        ClimaticAveragesCalendarDayDialogFragment dialog = new ClimaticAveragesCalendarDayDialogFragment();
        args.putString("day_date", dayAndLiteralMonthFormat.format(date));
        args.putFloat("min_temp", minTemp);
        args.putFloat("max_temp", maxTemp);
        args.putInt("min_temp_year", minTempYear);
        args.putInt("max_temp_year", maxTempYear);
        dialog.setArguments(args);
        // The child fragment manager ties the dialog's lifetime to this fragment.
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Uses the month of selectedDayDate as the index (0 for January).
     */
    private void updateCalendarInformationTexts() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDayDate);
        int month = calendar.get(Calendar.MONTH);
        updateCalendarInformationTexts(month);
    }

    /**
     * Rebuilds the same monthly lists as the month layout and writes one sentence for the given
     * month. A month outside either list's range leaves the text unchanged.
     */
    private void updateCalendarInformationTexts(int month) {
        ArrayList<Float> minimumList = new ArrayList<>();
        ArrayList<Float> maximumList = new ArrayList<>();

        if (selectedSwitchButton == CalendarSwitchButtons.AVERAGES) {
            minimumList = climaticAverages.getMonths().getMinimumTemperatures(temperatureUnit);
            maximumList = climaticAverages.getMonths().getMaximumTemperatures(temperatureUnit);
        } else {
            for (AbsoluteRecordForMonth temperatureHistory : climaticAverages.getAbsoluteRecordsForMonth()) {
                minimumList.add(temperatureHistory.getMinimumTemperature(temperatureUnit));
                maximumList.add(temperatureHistory.getMaxTemperature(temperatureUnit));
            }
        }

        if (month >= 0 && month < minimumList.size() && month < maximumList.size()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            String monthStr = new java.text.SimpleDateFormat("MMMM", Locale.getDefault())
                    .format(calendar.getTime());
            if (selectedSwitchButton == CalendarSwitchButtons.AVERAGES) {
                // Locale.US fixes the decimal point, so 12.34 appears as "12.3°" in any device
                // locale.
                informationTV.setText(getResources().getString(
                        R.string.monthly_minimum_and_maximum_average,
                        StringUtils.capitalizeFirstLetter(monthStr),
                        String.format(Locale.US, "%.1f°", minimumList.get(month)),
                        String.format(Locale.US, "%.1f°", maximumList.get(month))
                ));
            } else {
                informationTV.setText(getResources().getString(
                        R.string.historical_record_calendar_text,
                        StringUtils.capitalizeFirstLetter(monthStr),
                        String.format(Locale.US, "%.1f°", minimumList.get(month)),
                        String.format(Locale.US, "%.1f°", maximumList.get(month))
                ));
            }
        }
    }

    // Function to load data for the selected day
    private void loadDayData(int dayIndex, boolean newDay) {
        // Clears the previous day's entries, trackers and current hour before a new block is read.
        resetDayData();

        // Each day is 24 consecutive hourly entries, so day 2 reads indices 48 to 71. A dayIndex
        // of -1 gives -24, and the first get below throws.
        int startHourIndex = dayIndex * 24;
        // End is clamped to the list size, so a final partial block yields fewer than 24 entries.
        // A start past the end yields none.
        int endIndex = Math.min(startHourIndex + 24, climaticAverages.getHours().getAverageTemperatures(temperatureUnit).size());

        for (int i = startHourIndex; i < endIndex; i++) {
            int hourOfDay = i - startHourIndex;

            float averageHourTemp = climaticAverages.getHours().getAverageTemperatures(temperatureUnit).get(i);
            float maxHourTemp = climaticAverages.getHours().getMaximumTemperatures(temperatureUnit).get(i);
            float minHourTemp = climaticAverages.getHours().getMinimumTemperatures(temperatureUnit).get(i);

            Calendar calSelected = Calendar.getInstance();
            calSelected.setTime(selectedDayDate);

            Calendar calHour = Calendar.getInstance();
            calHour.setTime(climaticAverages.getHours().getDates().get(i));

            // The current hour is searched only in the first block. An hourly date matches when
            // its year, month, day and hour equal selectedDayDate's, and the last match wins.
            if (currentDayIndex == 0 && calSelected.get(Calendar.YEAR) == calHour.get(Calendar.YEAR) &&
                    calSelected.get(Calendar.MONTH) == calHour.get(Calendar.MONTH) &&
                    calSelected.get(Calendar.DAY_OF_MONTH) == calHour.get(Calendar.DAY_OF_MONTH) &&
                    calSelected.get(Calendar.HOUR_OF_DAY) == calHour.get(Calendar.HOUR_OF_DAY)) {
                currentHourIndex = i;
            }

            // These trackers give the day's lowest hourly minimum and highest hourly maximum,
            // which the summary text prints.
            if (minHourTemp < lowestAverageMinIn24H) {
                lowestAverageMinIn24H = minHourTemp;
            }

            if (maxHourTemp > highestAverageMaxIn24H) {
                highestAverageMaxIn24H = maxHourTemp;
            }

            if (averageHourTemp < lowestAveragesMeanForecast) {
                lowestAveragesMeanForecast = averageHourTemp;
            }

            if (averageHourTemp > highestAveragesMeanForecast) {
                highestAveragesMeanForecast = averageHourTemp;
            }

            // x is the hour within the day, not the absolute index, so every day plots on the same
            // 0–23 axis.
            set1Entries.add(new Entry(hourOfDay, averageHourTemp));
            set2Entries.add(new Entry(hourOfDay, maxHourTemp));
            set3Entries.add(new Entry(hourOfDay, minHourTemp));
        }


        // With no entries the UI is left as the previous day drew it.
        if (!set1Entries.isEmpty() && !set2Entries.isEmpty() && !set3Entries.isEmpty()) {
            updateUI(newDay);
        }
    }

    /**
     * Feeds the day's hourly averages to both legend gradients, then either swaps values into the
     * existing chart or builds it the first time.
     */
    private void updateOrCreateChart() {
        forecastLegendGradient.setType(0);
        forecastLegendGradient.setTemperatureUnit(temperatureUnit);
        ArrayList<Float> values = new ArrayList<>();
        for(Entry entry: set1Entries) {
            values.add(entry.getY());
        }

        climaticAveragesLegendGradient.setType(1);
        forecastLegendGradient.setTemperatureValues(values);
        climaticAveragesLegendGradient.setTemperatureValues(values);

        // Only the first block is labelled "today"; other days show their dd/MM date.
        if (currentDayIndex != 0) {
            forecastsLegendLabelTv.setText(sdf5.format(selectedDayDate));
        } else {
            forecastsLegendLabelTv.setText(R.string.today);
        }

        // Update or create the chart
        LineData lineData = temperatureChart.getData();
        // Existing data means the chart was already built. Its datasets are looked up by the
        // labels createChart gave them, ignoring case, and each receives the new day's list.
        if (lineData != null) {
            LineDataSet averageEntry = (LineDataSet) lineData.getDataSetByLabel("averages", true);
            LineDataSet maximumEntry = (LineDataSet) lineData.getDataSetByLabel("maximums", true);
            LineDataSet minimumEntry = (LineDataSet) lineData.getDataSetByLabel("minimums", true);

            averageEntry.setValues(set1Entries);
            maximumEntry.setValues(set2Entries);
            minimumEntry.setValues(set3Entries);

            // The renderer's band is moved to the new day's historical minimum and maximum.
            if (temperatureChart.getRenderer() instanceof TemperatureLineChartRenderer) {
                TemperatureLineChartRenderer renderer = (TemperatureLineChartRenderer) temperatureChart.getRenderer();
                renderer.setDailyRange(getSelectedDayHistoryMinimum(), getSelectedDayHistoryMaximum());
            }

            // The data's min and max are recomputed first, so getYMin and getYMax below reflect
            // the new day.
            lineData.notifyDataChanged();
            YAxis rightAxis = temperatureChart.getAxisRight();
            // The axis covers both the chart data and the historical values, with 2 degrees of
            // padding. Data from 8 to 21 with history from 5 to 19 gives an axis from 3 to 23.
            rightAxis.setAxisMinimum(Math.min(temperatureChart.getYMin(), getSelectedDayHistoryMinimum()) - 2);
            rightAxis.setAxisMaximum(Math.max(temperatureChart.getYMax(), getSelectedDayHistoryMaximum()) + 2);

            temperatureChart.notifyDataSetChanged();
            temperatureChart.highlightValue(getHighlight(), true);
            temperatureChart.invalidate();
        } else {
            // First load only: no data set yet.
            createChart();
        }
    }

    /**
     * Compares the forecast's daily max and min for the selected date with the historical values
     * for that calendar day, and writes one sentence for each.
     */
    private void updateSummaryBox() {
        String maxStr;
        String minStr;

        // Historical values for this day of the year, from the daily series.
        float maxAveragesTempHistory = getSelectedDayHistoryMaximum();
        float minAveragesTempHistory = getSelectedDayHistoryMinimum();

        // Fahrenheit forecasts are read from the keys with an "F" suffix; any other unit uses the
        // Celsius keys.
        if (temperatureUnit.equals(ClimaticAverages.TemperatureUnit.FAHRENHEIT)) {
            maxStr = getSelectedDayDailyMap().get("maxF_full");
            minStr = getSelectedDayDailyMap().get("minF_full");
        } else {
            maxStr = getSelectedDayDailyMap().get("max_full");
            minStr = getSelectedDayDailyMap().get("min_full");
        }

       // A missing key, or the empty map returned when no forecast day matches, leaves all three
       // summary texts untouched.
       if (maxStr == null || minStr == null) {
           return;
       }
       try {
           // Rounds to one decimal: "21.47" gives 214.7, which rounds to 215, giving 21.5.
           float selectedDayMax = Math.round(Float.parseFloat(maxStr) * 10) / (float)10;
           float selectedDayMin = Math.round(Float.parseFloat(minStr) * 10) / (float)10;

           // Aggiornamento del sommario
           summaryTv.setText(getResources().getString(
                   R.string.climatic_averages_summary_text,
                   dayAndLiteralMonthFormat.format(selectedDayDate),
                   String.format(Locale.US, "%.1f°", lowestAverageMinIn24H),
                   String.format(Locale.US, "%.1f°", highestAverageMaxIn24H)
           ));

           // A positive difference means the forecast is above history. For example, a forecast of
           // 24.0 against 22.3 gives 1.7 and the "higher" text. Zero or below uses the "lower"
           // text.
           float maxDiff = selectedDayMax - maxAveragesTempHistory;
           float minDiff = selectedDayMin - minAveragesTempHistory;

           // caso in cui la temperatura forecast è maggiore, minore o uguale alle temperature medie
           if (maxDiff > 0) {
               // "0.#" drops a zero decimal, so 24.0 prints as "24" and 21.5 as "21.5". The
               // symbols subclass forces '.' as the separator.
               summaryMaximumsTv.setText(MeteoResourceUtil.getStringFromResource(
                       getContext(),
                       R.string.maximum_is_higher_than_maximums_average_summary_text,
                       new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US) {{
                           setDecimalSeparator('.');
                       }}).format(selectedDayMax) + "°",
                       String.format(Locale.US, "%.1f°", Math.abs(maxDiff)),
                       String.format(Locale.US,"%.1f°", maxAveragesTempHistory)));
           } else {
               summaryMaximumsTv.setText(MeteoResourceUtil.getStringFromResource(
                       getContext(),
                       R.string.maximum_is_lower_than_maximums_average_summary_text,
                       new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US) {{
                           setDecimalSeparator('.');
                       }}).format(selectedDayMax) + "°",
                       String.format(Locale.US, "%.1f°", Math.abs(maxDiff)),
                       String.format(Locale.US,"%.1f°", maxAveragesTempHistory)));
           }

           // Same rule for minimums; an equal value also takes the "lower" text.
           if (minDiff > 0) {
               summaryMinimumsTv.setText(MeteoResourceUtil.getStringFromResource(
                       getContext(),
                       R.string.minimum_is_higher_than_minimums_average_summary_text,
                       new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US) {{
                           setDecimalSeparator('.');
                       }}).format(selectedDayMin) + "°",
                       String.format(Locale.US, "%.1f°", Math.abs(minDiff)),
                       String.format(Locale.US,"%.1f°", minAveragesTempHistory)));
           } else  {
               summaryMinimumsTv.setText(MeteoResourceUtil.getStringFromResource(
                       getContext(),
                       R.string.minimum_is_lower_than_minimums_average_summary_text,
                       new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US) {{
                           setDecimalSeparator('.');
                       }}).format(selectedDayMin) + "°",
                       String.format(Locale.US, "%.1f°", Math.abs(minDiff)),
                       String.format(Locale.US,"%.1f°", minAveragesTempHistory)));
           }
       } catch (NumberFormatException e) {
           // Both numbers are parsed before any text is set, so an unparsable forecast value
           // leaves the whole summary unchanged.
           return;
       }
    }

    /**
     * Writes the selected hour's normal interval and average, toggles the Fahrenheit labels, and
     * makes the header visible.
     */
    private void updateHeader(float minAverageTemperature, float maxAverageTemperature, String time, float temp ) {
        normalIntervalTv.setText(getResources().getString(
                R.string.normal_interval,
                String.format(Locale.US, "%.1f°", minAverageTemperature),
                String.format(Locale.US, "%.1f°", maxAverageTemperature))
        );

        // time arrives already formatted, such as "14:00". The trailing dash separates it from the
        // temperature text.
        selectedHourTv.setText(String.format("%s - ", time));
        selectedHourTemperatureTv.setText(String.format(Locale.US, "%.1f°", temp));
        // The two Fahrenheit labels appear only for that unit.
        if (temperatureUnit == ClimaticAverages.TemperatureUnit.FAHRENHEIT) {
            fahrenheitTitleLabel.setVisibility(View.VISIBLE);
            fahrenheitSubTitleLabel.setVisibility(View.VISIBLE);
        } else {
            fahrenheitTitleLabel.setVisibility(View.GONE);
            fahrenheitSubTitleLabel.setVisibility(View.GONE);
        }
        selectedHourContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the three datasets, custom renderer, axes, gestures and selection handling on the
     * first load. Later days reuse this chart through updateOrCreateChart.
     */
    private void createChart() {
        // Labels are fixed here from the first day's entry count. The selection listener keeps
        // using this same array on later days.
        String[] hours = new String[set1Entries.size()];

        for (int i = 0; i < set1Entries.size(); i++) {
            // The index wraps at 24 and is zero-padded, so 7 becomes "07.00". The selection
            // listener turns the dot into a colon for the header.
            hours[i] = String.format("%02d.00", i % 24);
        }

        // These labels are what updateOrCreateChart searches for, so renaming them breaks the
        // update path.
        LineDataSet averageSet = new LineDataSet(set1Entries, "averages");
        LineDataSet maximumSet = new LineDataSet(set2Entries, "maximums");
        LineDataSet minimumSet = new LineDataSet(set3Entries, "minimums");

        averageSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        maximumSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        minimumSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

        averageSet.setDrawCircles(false);
        averageSet.setLineWidth(4f);
        averageSet.setDrawValues(false);
        averageSet.setCircleRadius(6f);

        // The max and min series are invisible lines that cannot be highlighted. Only the average
        // line can be selected.
        minimumSet.setColor(Color.TRANSPARENT);
        maximumSet.setColor(Color.TRANSPARENT);

        maximumSet.setLineWidth(0f);
        minimumSet.setLineWidth(0f);
        maximumSet.setDrawValues(false);
        minimumSet.setDrawValues(false);
        minimumSet.setDrawCircles(false);
        maximumSet.setDrawCircles(false);
        minimumSet.setHighlightEnabled(false);
        maximumSet.setHighlightEnabled(false);
        minimumSet.setDrawCircles(false);
        minimumSet.setHighlightEnabled(false);

        // The custom renderer is created with the selected day's historical minimum and maximum
        // and the unit. updateOrCreateChart later updates that range through setDailyRange.
        temperatureChart.setRenderer(new TemperatureLineChartRenderer(getContext(), temperatureChart, temperatureChart.getAnimator(), temperatureChart.getViewPortHandler(), getSelectedDayHistoryMinimum(), getSelectedDayHistoryMaximum(), temperatureUnit));

        // The average set is added third, giving it dataset index 2, which getHighlight
        // hard-codes.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(maximumSet);
        dataSets.add(minimumSet);
        dataSets.add(averageSet);
        LineData lineData = new LineData(dataSets);

        temperatureChart.setData(lineData);

        XAxis xAxis = temperatureChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(hours));
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(14);
        xAxis.setGranularityEnabled(false);

        YAxis rightAxis = temperatureChart.getAxisRight();
        rightAxis.setTextColor(Color.GRAY);
        rightAxis.setTextSize(14);
        // The same padded range rule as in updateOrCreateChart: data and history together, 2
        // degrees on each side.
        rightAxis.setAxisMinimum(Math.min(temperatureChart.getYMin(), getSelectedDayHistoryMinimum()) - 2);
        rightAxis.setAxisMaximum(Math.max(temperatureChart.getYMax(), getSelectedDayHistoryMaximum()) + 2);
        rightAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.format(Locale.getDefault(), "%.0f°", value);
            }
        });

        // Impostare manualmente l'intervallo visibile dell'asse x
        temperatureChart.setVisibleXRangeMaximum(set1Entries.size());

        // Scaling and pinch zoom stay off. Dragging is switched back on further down, and that
        // later call wins.
        temperatureChart.setDragEnabled(false);
        temperatureChart.setScaleEnabled(false);
        temperatureChart.setPinchZoom(false);

        temperatureChart.getAxisRight().setEnabled(true);
        temperatureChart.getAxisLeft().setEnabled(false);
        temperatureChart.fitScreen();

        Legend legend = temperatureChart.getLegend();

        legend.setEnabled(false);
        temperatureChart.getDescription().setEnabled(false);
        temperatureChart.setDrawMarkers(false);

        // Dragging stays enabled with highlight-per-drag, so moving a finger across the chart
        // moves the selected hour instead of panning.
        temperatureChart.setDragEnabled(true);
        temperatureChart.setDragDecelerationEnabled(true);
        temperatureChart.setDragDecelerationFrictionCoef(0.9f);
        temperatureChart.setHighlightPerDragEnabled(true);

        temperatureChart.setDrawGridBackground(true);
        temperatureChart.setGridBackgroundColor(Color.BLACK);

        // A touch up to 50 dp from a point can still select it.
        temperatureChart.setMaxHighlightDistance(Utils.convertDpToPixel(50));
        // Pixel offsets leave room on the right for the axis labels and at the bottom for the hour
        // labels.
        temperatureChart.setViewPortOffsets(0f, 0f, 80f, 60f);
        // The label offset is measured in x-axis units: 1.5 times the axis maximum divided by the
        // entry count. With 24 entries and a maximum of 23, that is about 1.44 units.
        temperatureChart.setXAxisRenderer(new OffsetXAxisRenderer(temperatureChart.getViewPortHandler(), temperatureChart.getXAxis(), temperatureChart.getTransformer(YAxis.AxisDependency.LEFT), ((temperatureChart.getXAxis().getAxisMaximum() / set1Entries.size()) * 1.5f)));

        // The default selection is the current hour or noon. No selection listener exists yet, so
        // this call does not touch the header.
        temperatureChart.highlightValue(getHighlight(), true);

        selectedHourContainer.setVisibility(View.VISIBLE);

        // While a chart gesture is in progress, the scroll view may not intercept touches, so a
        // horizontal drag is not taken over by vertical scrolling. The lock is released when the
        // gesture ends.
        temperatureChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {}

            @Override
            public void onChartDoubleTapped(MotionEvent me) {}

            @Override
            public void onChartSingleTapped(MotionEvent me) {}

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {}
        });

        // The listener is registered in a post, after the initial highlight above, so only later
        // selections reach it.
        temperatureChart.post(() -> temperatureChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // x is the hour of day, so it also indexes the three entry lists and the label
                // array. The bounds check covers days with fewer than 24 entries.
                int index = (int) e.getX();
                if (index >= 0 && index < set1Entries.size() && index < set2Entries.size() && index < set3Entries.size() && index < hours.length) {
                    float currentAverageTemperature = e.getY();
                    float minTemp = set3Entries.get(index).getY();
                    float maxTemp = set2Entries.get(index).getY();
                    String hour = hours[index].replace('.', ':');
                    updateHeader(minTemp, maxTemp, hour, currentAverageTemperature);
                }
            }

            @Override
            public void onNothingSelected() {
                // When a touch clears the selection, the default highlight is restored, so one
                // hour always stays selected.
                Highlight h = getHighlight();
                if (h != null && (int) h.getX() >= 0 && (int) h.getX() < set1Entries.size()) {
                    temperatureChart.highlightValue(h, true);
                }
            }
        }));

        temperatureChart.invalidate();
        temperatureChart.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when the day has entries. It sets button visibility, header, texts, summary and
     * month list, then draws the chart last.
     */
    private void updateUI(boolean newDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDayDate);

        // Days run from index 0 to 6: the first day hides "previous" and the last hides "next".
        // INVISIBLE keeps both buttons' space.
        if (currentDayIndex == 0) {
            nextDayButton.setVisibility(View.VISIBLE);
            prevDayButton.setVisibility(View.INVISIBLE);
        } else if (currentDayIndex == 6) {
            prevDayButton.setVisibility(View.VISIBLE);
            nextDayButton.setVisibility(View.INVISIBLE);
        } else {
            nextDayButton.setVisibility(View.VISIBLE);
            prevDayButton.setVisibility(View.VISIBLE);
        }

        // On the first day with a matched hour, the header shows that hour with its minutes
        // zeroed. Every other case falls back to noon.
        if (currentDayIndex == 0 && currentHourIndex != -1) {
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            updateHeader(
                    climaticAverages.getHours().getMinimumTemperatures(temperatureUnit).get(currentHourIndex),
                    climaticAverages.getHours().getMaximumTemperatures(temperatureUnit).get(currentHourIndex),
                    sdf4.format(calendar.getTime()),
                    climaticAverages.getHours().getAverageTemperatures(temperatureUnit).get(currentHourIndex)
            );
        } else {
            // The noon fallback reads index 12, so it needs at least 13 entries. A shorter day
            // throws here, and loadDayData's caller deals with the exception.
            updateHeader(
                    set3Entries.get(12).getY(), // min temp
                    set2Entries.get(12).getY(), // max temp
                    "12:00",
                    set1Entries.get(12).getY()); // current avg temp

        }

        fillInformationsBoxes();

        updateSummaryBox();
        // The first load rebuilds the month rows. A day change only refreshes the month text and
        // reopens the calendar for the new date's month.
        if (!newDay) {
            createMonthsAveragesLayout(LayoutInflater.from(getContext()));
        } else {
            updateCalendarInformationTexts();
            createCalendarInMonthAverageItem(monthsLayout);
        }
        // The chart comes last; it needs the fresh entry lists and the historical values for the
        // new date.
        updateOrCreateChart();
    }

    /**
     * Both information texts put the selected date in "dd MMMM" form.
     */
    private void fillInformationsBoxes() {
        intervalInformationsTv.setText(getResources().getString(R.string.climatic_averages_information_normal_interval_text, dayAndLiteralMonthFormat.format(selectedDayDate)));
        averagesInformationsTv.setText(getResources().getString(R.string.climatic_averages_information_temperatures_averages_text, dayAndLiteralMonthFormat.format(selectedDayDate)));
    }

    /**
     * Compares dates at local midnight. The first hourly date on the same calendar day gives the
     * block number: a match at index 50 returns 2.
     */
    private int getCurrentDayIndex() {
        Date normalizedSelected = normalizeDate(selectedDayDate);
        for (int i = 0; i < climaticAverages.getHours().getDates().size(); i++) {
            Date normalizedDayDate = normalizeDate(climaticAverages.getHours().getDates().get(i));
            // Check if day match
            if (normalizedDayDate.equals(normalizedSelected)) {
                return i/24;
            }
        }

        // No match means the selected day is outside the hourly data.
        return -1;
    }

    /**
     * Returns the selection for the current hour, or for noon when no hour matched. The dataset
     * index 2 is the average set.
     */
    @NonNull
    private Highlight getHighlight() {
        if (currentHourIndex != -1) {
            return new Highlight(set1Entries.get(currentHourIndex).getX(), set1Entries.get(currentHourIndex).getY(), 2);
        } else {
            return new Highlight(set1Entries.get(12).getX(), set1Entries.get(12).getY(), 2);
        }
    }

    /**
     * The historical minimum for the selected calendar day, indexed by
     * DateUtils.getOrdinalityOfDay.
     */
    private float getSelectedDayHistoryMinimum() {
        return climaticAverages.getDays().getMinimumTemperatures(temperatureUnit).get(DateUtils.getOrdinalityOfDay(selectedDayDate));
    }

    private float getSelectedDayHistoryMaximum() {
        return climaticAverages.getDays().getMaximumTemperatures(temperatureUnit).get(DateUtils.getOrdinalityOfDay(selectedDayDate));
    }

    /**
     * Finds the forecast map whose "data" equals the selected date in dd/MM/yyyy form. Without a
     * break the last match wins, and with no match the result is an empty map whose lookups return
     * null.
     */
    private Map<String, String> getSelectedDayDailyMap() {
        Map<String, String> selectedDayMap = Collections.emptyMap();
        for (int i = 0; i < meteoInfo.getDaily().size(); i++) {
            String current = meteoInfo.getDaily().get(i).get("data");
            String selectedDate = sdf3.format(selectedDayDate);

            if (selectedDate.equals(current)) {
                selectedDayMap = meteoInfo.getDaily().get(i);
            }
        }

        return selectedDayMap;
    }

    /**
     * Zeroes the hour, minute, second and millisecond in the default time zone, so two dates on
     * the same local day compare as equal.
     */
    private Date normalizeDate(Date date) {
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(date);
        newCal.set(Calendar.HOUR_OF_DAY, 0);
        newCal.set(Calendar.MINUTE, 0);
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
        return newCal.getTime();
    }

    /**
     * Moves the index and the date forward together. Their pairing is what keeps the date label,
     * the hourly block and the daily lookups on the same day.
     */
    private void goToNextDay() {
        currentDayIndex++;
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(selectedDayDate);
        currentCal.add(Calendar.DAY_OF_YEAR, 1);
        this.selectedDayDate = currentCal.getTime();

        locationDateTV.setText(StringUtils.capitalizeFirstLetter(literalDayOfTheWeekFormat.format(this.selectedDayDate)));
        // Any exception is swallowed, so the date label written above stays on the new day.
        try {
            loadDayData(currentDayIndex, true);
        } catch (Exception e) {
            // Ignores
        }
    }

    /**
     * The mirror of goToNextDay, one day back. Because only whole days are added, day 0 regains
     * its original hour and matches the current hour again.
     */
    private void goToPrevDay() {
        currentDayIndex--;
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(selectedDayDate);
        currentCal.add(Calendar.DAY_OF_YEAR, -1);
        this.selectedDayDate = currentCal.getTime();

        locationDateTV.setText(StringUtils.capitalizeFirstLetter(literalDayOfTheWeekFormat.format(this.selectedDayDate)));
        try {
            loadDayData(currentDayIndex, true);
        } catch (Exception e) {
            // Ignores
        }
    }

    /**
     * Gives the next loadDayData a clean slate: new empty lists, trackers back to their sentinels,
     * and no current hour.
     */
    private void resetDayData() {
        // Fresh lists are assigned; updateOrCreateChart later hands them to the chart's datasets
        // with setValues.
        set1Entries = new ArrayList<>();
        set2Entries = new ArrayList<>();
        set3Entries = new ArrayList<>();
        lowestAverageMinIn24H = Float.MAX_VALUE;
        highestAverageMaxIn24H = Float.NEGATIVE_INFINITY;
        lowestAveragesMeanForecast = Float.MAX_VALUE;
        highestAveragesMeanForecast = Float.NEGATIVE_INFINITY;
        currentHourIndex = -1;
    }

    /**
     * Draws each x-axis label shifted right by a fixed amount in axis units. The label text still
     * comes from the unshifted entry value.
     */
    public class OffsetXAxisRenderer extends XAxisRenderer {
        private final float offsetPx; // offset desiderato in unità dell'asse x

        public OffsetXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, float offsetPx) {
            super(viewPortHandler, xAxis, trans);
            this.offsetPx = offsetPx;
        }

        /**
         * Replaces the library's label loop and keeps its rotation angle and anchor.
         */
        @Override
        protected void drawLabels(Canvas c, float y, MPPointF anchor) {
            float labelRotationAngle = mXAxis.getLabelRotationAngle();

            int entryCount = mXAxis.mEntryCount;
            for (int i = 0; i < entryCount; i++) {
                float pos = mXAxis.mEntries[i] + offsetPx; // aggiungi offset

                // Text is formatted from the original entry, so label "07.00" is drawn at 7 plus
                // the offset: about 8.44 with the offset from createChart.
                String label = mXAxis.getValueFormatter().getFormattedValue(mXAxis.mEntries[i], mXAxis);

                // conversione in pixel
                float[] values = new float[]{ pos, 0f };
                // Converts the shifted value to screen pixels; only the x coordinate is used.
                mTrans.pointValuesToPixel(values);
                float x = values[0];

                drawLabel(c, label, x, y, anchor, labelRotationAngle);
            }
        }
    }
}
