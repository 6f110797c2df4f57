/*
 * Shows how the forecast minimum and maximum for a selected day compare with climatic averages,
 * alongside either the absolute records or the average values for that day and the weather
 * recorded one year earlier. A caller builds it through inflateAndLoad, which binds the child
 * views, stores the location and date, and calls loadWidget. loadWidget takes averages and
 * forecasts from FragmentsManager when they match this location, and otherwise loads them through
 * ClimaticAveragesLoader. In both cases findHoursIndicesAndManipulateClimaticAverages aligns
 * hourly forecasts with hourly averages, builds a derived copy of the averages, and fills the
 * right and then the left container. Clicks open ClimaticAveragesActivity with that copy as JSON,
 * or NewsDetailActivity with an archive URL, and failures hide the inner container.
 */
package com.calterel.android.calterel.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.calterel.android.calterel.ClimaticAveragesActivity;
import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.ClimaticAveragesLoader;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.climatic_averages.AbsoluteRecord;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAveragesPeriod;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAveragesType;
import com.calterel.android.calterel.model.climatic_averages.DailyMinMaxForYearRecord;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class HomeClimaticAveragesWidget extends LinearLayout {
    private Meteo meteoInfo;
    private Date selectedDate;

    private ClimaticAverages climaticAverages;
    private ClimaticAverages.TemperatureUnit temperatureUnit;
    /**
     * dates, hoursIndices and forecastHourlyTemperatures are parallel lists: position k in each
     * describes the same forecast hour, and all three are cleared and refilled together.
     */
    private ArrayList<Date> dates = new ArrayList<>();
    private ArrayList<Integer> hoursIndices = new ArrayList<>();
    private ArrayList<Float> forecastHourlyTemperatures = new ArrayList<>();
    /**
     * Maps forecast timestamp to temperature in insertion order, so later parsing keeps the first
     * entry per hour ordinality. A repeated timestamp overwrites the earlier temperature.
     */
    private Map<String, Float> forecastInfo = new LinkedHashMap<>();
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    /**
     * Pattern of the "data" key in each daily forecast map. It is used both to parse the first day
     * and to find the entry matching selectedDate.
     */
    private final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
    /**
     * Derived averages that share this location's day, month, record and yearly data but carry an
     * hours period rebuilt from the forecasts. This object is what the click handlers serialize.
     */
    private ClimaticAverages manipulatedClimaticAverages;
    /**
     * Index into the per-day lists (daily averages, day records, one-year-ago records), set by
     * loadWidget from DateUtils. It stays -1 until then.
     */
    private int dayIndex = -1;
    /**
     * Location id parsed from the forecast's location map. It is compared with the cached
     * averages' id to decide whether they can be reused.
     */
    private int lid;

    private Date firstDayDate;
    /**
     * True only when the first daily forecast's date equals selectedDate exactly. It picks the
     * "today" wording in the left container.
     */
    private boolean isToday;

    private LinearLayout leftContainer;
    private TextView todayMaximumTv, todayMinimumTv;
    private LinearLayout rightContainer;
    private TextView rightContainerTitleTv;
    private TextView hottestDayTempTv;
    private TextView coldestDayTempTv;
    private TextView hottestDayDateTv;
    private TextView coldestDayDateTv;
    private TextView hottestDayLabel;
    private TextView coldestDayLabel;
    private ImageView situationIcon;
    private TextView situationTv;
    private TextView dailyMinMaxAndPrecipitationTv;
    private TextView maximumsComparisonTv;
    private TextView minimumsComparisonTv;
    private AveragesComparisonBar maximumsComparisonBar;
    private AveragesComparisonBar minimumsComparisonBar;
    private TextView fahrenheitLabelMin2;
    private TextView fahrenheitLabelMax2;
    private TextView fahrenheitLabelColdest;
    private TextView fahrenheitLabelHottest;
    private LinearLayout rightTopContainer;
    private LinearLayout rightDownContainer;

    /**
     * Whether the customize button stays visible. Only inflateAndLoad sets it.
     */
    private boolean fromHome;

    /**
     * The plain view constructors leave every view field null. Only inflateAndLoad calls
     * setupViews and loadWidget.
     */
    public HomeClimaticAveragesWidget(Context context) {
        super(context);
    }

    public HomeClimaticAveragesWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeClimaticAveragesWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The order matters: views are bound first, the fields loadWidget reads are assigned next, and
     * loading runs last. The layout root must be this class for the cast to hold, and it is
     * inflated without attaching, so the caller adds it to parent. Integer.parseInt throws
     * NumberFormatException when "lid" is absent or not numeric.
     */
    public static HomeClimaticAveragesWidget inflateAndLoad(Context context, ViewGroup parent, Meteo meteoInfo, Date selectedDate, boolean fromHome) {
        HomeClimaticAveragesWidget homeClimaticAveragesWidget = (HomeClimaticAveragesWidget) LayoutInflater.from(context).inflate(R.layout.home_widget_climatic_averages, parent, false);
        homeClimaticAveragesWidget.setupViews();
        homeClimaticAveragesWidget.meteoInfo = meteoInfo;
        homeClimaticAveragesWidget.lid = Integer.parseInt(meteoInfo.getLocalita().get("lid"));
        homeClimaticAveragesWidget.selectedDate = selectedDate;
        homeClimaticAveragesWidget.fromHome = fromHome;
        Dips.setMaxWidgetWidth(context, homeClimaticAveragesWidget);
        homeClimaticAveragesWidget.loadWidget();
        return homeClimaticAveragesWidget;
    }

    /**
     * Same as the full overload with fromHome false, so the customize button is hidden.
     */
    public static HomeClimaticAveragesWidget inflateAndLoad(Context context, ViewGroup parent, Meteo meteoInfo, Date selectedDate) {
        return inflateAndLoad(context, parent, meteoInfo, selectedDate, false);
    }

    /**
     * findViewById returns null for ids missing from the layout. Only leftContainer and
     * rightContainer are null-checked later.
     */
    private void setupViews() {
        this.leftContainer = findViewById(R.id.left_container);
        this.todayMaximumTv = findViewById(R.id.today_maximum);
        this.todayMinimumTv = findViewById(R.id.today_minimum);

        this.rightContainer = findViewById(R.id.right_container);
        this.hottestDayTempTv = findViewById(R.id.hottest_day_temp_tv);
        this.coldestDayTempTv = findViewById(R.id.coldest_day_temp_tv);
        this.hottestDayLabel = findViewById(R.id.hottest_day_label);
        this.coldestDayLabel = findViewById(R.id.coldest_day_label);
        this.hottestDayDateTv = findViewById(R.id.hottest_day_date_tv);
        this.coldestDayDateTv = findViewById(R.id.coldest_day_date_tv);
        this.rightContainerTitleTv = findViewById(R.id.right_down_container_title);
        this.dailyMinMaxAndPrecipitationTv = findViewById(R.id.daily_min_max_and_precipitation_tv);
        this.situationIcon = findViewById(R.id.situation_icon);
        this.situationTv = findViewById(R.id.situation_text);

        this.maximumsComparisonTv = findViewById(R.id.maximums_comparison_tv);
        this.minimumsComparisonTv = findViewById(R.id.minimums_comparison_tv);
        this.maximumsComparisonBar = findViewById(R.id.maximums_comparison_bar);
        this.minimumsComparisonBar = findViewById(R.id.minimums_comparison_bar);

        this.rightTopContainer = findViewById(R.id.right_top_container);
        this.rightDownContainer = findViewById(R.id.right_down_container);

        fahrenheitLabelMin2 = findViewById(R.id.fahrenheit_label_min_2);
        fahrenheitLabelMax2 = findViewById(R.id.fahrenheit_label_max_2);
        fahrenheitLabelColdest = findViewById(R.id.fahrenheit_label_coldest);
        fahrenheitLabelHottest = findViewById(R.id.fahrenheit_label_hottest);
    }

    private void loadWidget() {
        View innerContainer = findViewById(R.id.widget_inner_container);
        View customizeWidgetButton = findViewById(R.id.customize_widget_button);
        // Computed before any data arrives, because every fill step indexes the daily lists with
        // it.
        dayIndex = DateUtils.getOrdinalityOfDay(selectedDate);
        // The first daily entry marks the first forecast day; get(0) throws if the daily list is
        // empty.
        String firstDayDateString = meteoInfo.getDaily().get(0).get("data");
        if (firstDayDateString != null) {
            try {
                // sdf2 parses to local midnight, so isToday is true only if selectedDate also sits
                // at midnight of that same day. Any other time of day gives false.
                firstDayDate = sdf2.parse(firstDayDateString);
                isToday = firstDayDate.equals(selectedDate);
            } catch (ParseException e) {
                setVisibility(GONE);
                return;
            }
        }

        // The unit is read once here; every later getter and string choice follows this field.
        if (MeteoResourceUtil.isPreferredTempCelsius(getContext())) {
            temperatureUnit = ClimaticAverages.TemperatureUnit.CELSIUS;
        } else {
            temperatureUnit = ClimaticAverages.TemperatureUnit.FAHRENHEIT;
        }

        // The button is only hidden, so its click listener below is still attached in every case.
        if (!fromHome)
            customizeWidgetButton.setVisibility(GONE);

        customizeWidgetButton.setOnClickListener(v -> {
            // Every navigation path in this view calls setSkipLoadInterstitial(true) on
            // MainActivity before starting another activity.
            if (getContext() instanceof MainActivity)
                ((MainActivity) getContext()).setSkipLoadInterstitial(true);

            getContext().startActivity(new Intent(getContext(), CustomizeHomeActivity.class));
        });

        // Cached data is read once; it is used only if its lid equals this widget's lid and the
        // forecasts are not null.
        ClimaticAverages climaticAveragesFromFragmentsManager = FragmentsManager.getInstance().getClimaticAverages();
        List<Forecast> forecastsFromFragmentsManager = FragmentsManager.getInstance().getForecasts();
        // Listeners are wired only when both containers were found. rightTopContainer and
        // rightDownContainer are used without their own null checks.
        if (leftContainer != null && rightContainer != null) {
            leftContainer.setOnClickListener(v -> {
                // Serialized at click time, so the intent carries whatever
                // manipulatedClimaticAverages holds then. Gson turns a still-null value into the
                // text "null".
                String manipulatedClimaticAveragesJson = new Gson().toJson(manipulatedClimaticAverages);
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).setSkipLoadInterstitial(true);

                Intent intent = new Intent(getContext(), ClimaticAveragesActivity.class);
                intent.putExtra("latestLid", lid);
                intent.putExtra("meteo_info", meteoInfo);
                intent.putExtra("selected_date_millis", selectedDate.getTime());
                intent.putExtra("climatic_averages", manipulatedClimaticAveragesJson);
                // The left container always sends true for this flag.
                intent.putExtra("is_from_left_container", true);
                getContext().startActivity(intent);
            });

            rightDownContainer.setOnClickListener(v -> {
                String manipulatedClimaticAveragesJson = new Gson().toJson(manipulatedClimaticAverages);
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).setSkipLoadInterstitial(true);

                Intent intent = new Intent(getContext(), ClimaticAveragesActivity.class);
                intent.putExtra("latestLid", lid);
                intent.putExtra("meteo_info", meteoInfo);
                intent.putExtra("selected_date_millis", selectedDate.getTime());
                intent.putExtra("climatic_averages", manipulatedClimaticAveragesJson);
                // Sends true when records are disabled, which is when the averages box is showing,
                // or when no averages were loaded. It sends false when the records box is showing.
                intent.putExtra("is_from_left_container", climaticAverages != null ? !climaticAverages.isRecordsEnabled() : true);
                getContext().startActivity(intent);
            });

            rightTopContainer.setOnClickListener(v -> {
                AnalyticsUtils.getInstance().sendEvent("sezione_archivio_meteo", null);
                String url = MeteoResourceUtil.getWeatherArchiveURL(meteoInfo);

                // NewsDetailActivity opens only when the context is an Activity; with any other
                // context the click only sends the analytics event.
                if (getContext() instanceof Activity || getContext() instanceof AppCompatActivity) {
                    if (getContext() instanceof MainActivity)
                        ((MainActivity) getContext()).setSkipLoadInterstitial(true);

                    Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                    intent.putExtra("WEATHER_ARCHIVE_URL", url);
                    getContext().startActivity(intent);
                }
            });

            // Cache path: averages are reused as they are, and each cached forecast is copied into
            // forecastInfo before the shared processing runs.
            if (climaticAveragesFromFragmentsManager != null && climaticAveragesFromFragmentsManager.getLid() == lid && forecastsFromFragmentsManager != null) {
                climaticAverages = climaticAveragesFromFragmentsManager;

                for (int i = 0; i < forecastsFromFragmentsManager.size(); i++) {
                    forecastInfo.put(forecastsFromFragmentsManager.get(i).getTimestamp(), forecastsFromFragmentsManager.get(i).getTemperature());
                }

                try {
                    findHoursIndicesAndManipulateClimaticAverages();
                } catch (ParseException e) {
                    innerContainer.setVisibility(GONE);
                    return;
                }
                setVisibility(VISIBLE);
                innerContainer.setVisibility(VISIBLE);
            } else {
                // Cache miss: processing waits for the asynchronous loader. After success the
                // averages are tagged with this lid and stored in FragmentsManager, so a later
                // widget for the same location takes the cache path.
                doApiCalls(() -> {
                    try {
                        findHoursIndicesAndManipulateClimaticAverages();
                    } catch (ParseException e) {
                        innerContainer.setVisibility(GONE);
                        return;
                    }
                    innerContainer.setVisibility(VISIBLE);
                    setVisibility(VISIBLE);
                    climaticAverages.setLid(lid);
                    FragmentsManager.getInstance().setClimaticAverages(climaticAverages);
                    // Replaces the left-container listener set above. This one does not put the
                    // "is_from_left_container" extra.
                    leftContainer.setOnClickListener(v -> {
                        String manipulatedClimaticAveragesJson = new Gson().toJson(manipulatedClimaticAverages);

                        if (getContext() instanceof MainActivity)
                            ((MainActivity) getContext()).setSkipLoadInterstitial(true);

                        Intent intent = new Intent(getContext(), ClimaticAveragesActivity.class);
                        intent.putExtra("latestLid", lid);
                        intent.putExtra("meteo_info", meteoInfo);
                        intent.putExtra("selected_date_millis", selectedDate.getTime());
                        intent.putExtra("climatic_averages", manipulatedClimaticAveragesJson);
                        getContext().startActivity(intent);
                    });
                }, message -> {
                    innerContainer.setVisibility(GONE);
                });
            }
        }
    }

    /**
     * Loads averages and forecasts together. Null averages end in the error callback, while null
     * forecasts leave forecastInfo as it was and still count as success.
     */
    private void doApiCalls(ApiCallSuccess successCallback, ApiCallError errorCallback) {
        ClimaticAveragesLoader.load(getContext(), meteoInfo, (climaticAverages, forecasts) -> {
            if (climaticAverages == null) {
                errorCallback.onError(null);
                return;
            }

            // The lambda parameter shadows the field, so "this." is needed to store the result.
            this.climaticAverages = climaticAverages;

            if (forecasts != null) {
                for (int i = 0; i < forecasts.size(); i++) {
                    forecastInfo.put(forecasts.get(i).getTimestamp(), forecasts.get(i).getTemperature());
                }
            }

            successCallback.onSuccess();
        });
    }

    /**
     * Turns forecastInfo into the three parallel lists and then fills the containers. The lists
     * are cleared first so that a repeated call does not append a second set of hours.
     */
    private void findHoursIndicesAndManipulateClimaticAverages() throws ParseException {
        View innerContainer = findViewById(R.id.widget_inner_container);
        hoursIndices.clear();
        forecastHourlyTemperatures.clear();
        dates.clear();

        // Forecast keys must match this pattern; any other text makes parse throw ParseException,
        // which propagates to loadWidget.
        SimpleDateFormat timestampSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        for (Map.Entry<String, Float> entry : forecastInfo.entrySet()) {
            String dateString = entry.getKey();
            Float temp = entry.getValue();

            // Entries with a null or empty timestamp or a null temperature are skipped.
            if (dateString != null && !dateString.isEmpty() && temp != null) {
                Date date = timestampSdf.parse(dateString);
                if (date != null) {
                    int ordinality = DateUtils.getOrdinalityOfHour(date);
                    // Only the first forecast per hour ordinality is kept. For example, if two
                    // entries both give ordinality 14, the later one in map order is dropped, so
                    // each hour index appears once.
                    if (!hoursIndices.contains(ordinality)) {
                        dates.add(date);
                        forecastHourlyTemperatures.add(temp);
                        hoursIndices.add(ordinality);
                    }
                }
            }
        }

        // The derived averages must exist before either container is filled, because both read
        // them. Any exception here, such as dayIndex beyond a list's end or a number that fails to
        // parse, hides the inner container.
        try {
            fillManipulatedClimaticAverages();
            if (manipulatedClimaticAverages != null) {
                fillRightContainer();
                fillLeftContainer();
            } else {
                innerContainer.setVisibility(GONE);
            }
        } catch (Exception e) {
            innerContainer.setVisibility(GONE);
        }
    }

    /**
     * Builds the derived averages: everything except hours is carried over from the loaded
     * averages, and the hours period is rebuilt from the forecast-aligned lists. It returns early
     * without touching manipulatedClimaticAverages when nothing is loaded.
     */
    private void fillManipulatedClimaticAverages() {
        ClimaticAveragesPeriod hours = new ClimaticAveragesPeriod();
        if (climaticAverages == null)
            return;
        manipulatedClimaticAverages = new ClimaticAverages();
        manipulatedClimaticAverages.setDataType(climaticAverages.getDataType());
        manipulatedClimaticAverages.setMonths(climaticAverages.getMonths());
        manipulatedClimaticAverages.setDays(climaticAverages.getDays());
        manipulatedClimaticAverages.setHistoryMinMax(climaticAverages.getHistoryMinMax());
        manipulatedClimaticAverages.setAbsoluteRecordsForDay(climaticAverages.getAbsoluteRecordsForDay());
        manipulatedClimaticAverages.setDailyMinMaxForYear(climaticAverages.getDailyMinMaxForYear());
        manipulatedClimaticAverages.setHistoryMinMax(climaticAverages.getHistoryMinMax());
        manipulatedClimaticAverages.setAbsoluteRecordsForMonth(climaticAverages.getAbsoluteRecordsForMonth());

        hours.setType(ClimaticAveragesType.HOURS);
        hours.setDates(dates);

        ArrayList<Float> maximumTemperatures = new ArrayList<>();
        ArrayList<Float> minimumTemperatures = new ArrayList<>();

        // For each kept hour ordinality it takes the Celsius hourly min and max at that index.
        // With hoursIndices [14, 15] it reads entries 14 and 15, so position k of these lists
        // lines up with dates and forecast temperatures. Celsius is used whatever the display
        // unit.
        for (int i : hoursIndices) {
            minimumTemperatures.add(climaticAverages.getHours().getMinimumTemperatures(ClimaticAverages.TemperatureUnit.CELSIUS).get(i));
            maximumTemperatures.add(climaticAverages.getHours().getMaximumTemperatures(ClimaticAverages.TemperatureUnit.CELSIUS).get(i));
        }

        hours.setMaximumTemperatures(maximumTemperatures);
        hours.setMinimumTemperatures(minimumTemperatures);
        // The forecast temperatures take the place of the hourly averages in this period.
        hours.setAverageTemperatures(forecastHourlyTemperatures);

        manipulatedClimaticAverages.setHours(hours);
    }

    /**
     * The one-year-ago box is always filled; the lower box shows either records or averages,
     * depending on the loaded averages' isRecordsEnabled flag.
     */
    private void fillRightContainer() {
        // FILL OVER YEARS DATA
        fillOneYearAgoBox();

        if (climaticAverages.isRecordsEnabled()) {
            // FILL RECORDS DATA
            fillRecordsBox();
        } else {
            // FILL AVERAGES DATA
            fillAveragesBox();
        }

        rightContainer.setVisibility(VISIBLE);
    }

    private void fillOneYearAgoBox() {
        // Reads the record at dayIndex, the same day ordinality used for the other daily lists.
        DailyMinMaxForYearRecord dailyMinMaxForYearRecord = manipulatedClimaticAverages.getDailyMinMaxForYear().getRecords().get(dayIndex);

        // Only the string resource differs between units; the values are already converted by the
        // record's unit-aware getters.
        if (temperatureUnit == ClimaticAverages.TemperatureUnit.CELSIUS) {
            dailyMinMaxAndPrecipitationTv.setText(MeteoResourceUtil.getStringFromResource(getContext(),
                    R.string.daily_min_max_for_year_and_precipitation_mm,
                    dailyMinMaxForYearRecord.getMinimumTemperature(temperatureUnit),
                    dailyMinMaxForYearRecord.getMaxTemperature(temperatureUnit),
                    dailyMinMaxForYearRecord.getpSum()));
        } else {
            dailyMinMaxAndPrecipitationTv.setText(MeteoResourceUtil.getStringFromResource(getContext(),
                    R.string.daily_min_max_for_year_and_precipitation_mm_f,
                    dailyMinMaxForYearRecord.getMinimumTemperature(temperatureUnit),
                    dailyMinMaxForYearRecord.getMaxTemperature(temperatureUnit),
                    dailyMinMaxForYearRecord.getpSum()));
        }

        // The weather symbol is turned into text because the icon and description lookups take a
        // string code.
        situationIcon.setImageResource(MeteoResourceUtil.getWeatherIcon(getContext(), String.valueOf(dailyMinMaxForYearRecord.getSymbol())));
        situationTv.setText(MeteoResourceUtil.getDescrizioneSimbolo(meteoInfo, String.valueOf(dailyMinMaxForYearRecord.getSymbol()), false));
    }

    private void fillRecordsBox() {
        // The absolute record for the selected day supplies both the temperatures and the years in
        // which they occurred.
        AbsoluteRecord absoluteRecord = manipulatedClimaticAverages.getAbsoluteRecordsForDay().get(dayIndex);

        rightContainerTitleTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.daily_record_absolute, sdf.format(selectedDate)));
        // Math.round gives the nearest whole degree; for example, 31.6 shows as "32°".
        hottestDayTempTv.setText(Math.round(absoluteRecord.getMaxTemperature(temperatureUnit)) + "°");
        coldestDayTempTv.setText(Math.round(absoluteRecord.getMinimumTemperature(temperatureUnit)) + "°");

        hottestDayLabel.setText(R.string.hottest_day_label);
        coldestDayLabel.setText(R.string.coldest_day_label);

        // The year text views show the year of each record and are made visible again, because
        // fillAveragesBox hides them.
        hottestDayDateTv.setText(String.valueOf(absoluteRecord.getYearOfMaximumTemperature()));
        coldestDayDateTv.setText(String.valueOf(absoluteRecord.getYearOfMinimumTemperature()));

        hottestDayDateTv.setVisibility(VISIBLE);
        coldestDayDateTv.setVisibility(VISIBLE);

        // The Fahrenheit labels show for any unit other than Celsius.
        boolean isFahrenheit = temperatureUnit != ClimaticAverages.TemperatureUnit.CELSIUS;
        fahrenheitLabelColdest.setVisibility(isFahrenheit ? VISIBLE : GONE);
        fahrenheitLabelHottest.setVisibility(isFahrenheit ? VISIBLE : GONE);
    }

    private void fillAveragesBox() {
        // Daily climatic averages at dayIndex in the display unit; fillLeftContainer reads the
        // same values for its comparison.
        float dailyTemperatureMin = manipulatedClimaticAverages.getDays().getMinimumTemperatures(temperatureUnit).get(dayIndex);
        float dailyTemperatureMax = manipulatedClimaticAverages.getDays().getMaximumTemperatures(temperatureUnit).get(dayIndex);

        // The first letter is capitalized because SimpleDateFormat can produce a lower-case month
        // name in some locales.
        rightContainerTitleTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.climatic_averages_widget_averages_title, StringUtils.capitalizeFirstLetter(sdf.format(selectedDate))));

        // The text views used for the hottest and coldest records are reused here for the average
        // min and max, and their year lines are hidden because averages have no year.
        coldestDayLabel.setText(R.string.climatic_averages_min);
        hottestDayLabel.setText(R.string.climatic_averages_max);

        coldestDayTempTv.setText(Math.round(dailyTemperatureMin) + "°");
        hottestDayTempTv.setText(Math.round(dailyTemperatureMax) + "°");

        coldestDayDateTv.setVisibility(GONE);
        hottestDayDateTv.setVisibility(GONE);

        boolean isFahrenheit = temperatureUnit != ClimaticAverages.TemperatureUnit.CELSIUS;
        fahrenheitLabelColdest.setVisibility(isFahrenheit ? VISIBLE : GONE);
        fahrenheitLabelHottest.setVisibility(isFahrenheit ? VISIBLE : GONE);
    }

    /**
     * Compares the forecast min and max for selectedDate with the daily averages. The "_full"
     * values feed the arithmetic and the short values feed the displayed text. If Float.parseFloat
     * gets text that is not a number, the exception reaches the caller's catch, which hides the
     * inner container.
     */
    private void fillLeftContainer() {
        float maximumTodayTemperature;
        float minimumTodayTemperature;

        if (temperatureUnit.equals(ClimaticAverages.TemperatureUnit.CELSIUS)) {
            maximumTodayTemperature = Float.parseFloat(StringUtils.removeDegreeSymbol(getMinOrMaxFromDaily(true, false, true)));
            minimumTodayTemperature = Float.parseFloat(StringUtils.removeDegreeSymbol(getMinOrMaxFromDaily(false, false, true)));
            // Only the label wording changes with isToday; the values come from the same daily
            // entry.
            if (isToday) {
                todayMaximumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.max_temperature_today, getMinOrMaxFromDaily(true, false, false)));
                todayMinimumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.min_temperature_today, getMinOrMaxFromDaily(false, false, false)));
            } else {
                todayMaximumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.max_temperature, getMinOrMaxFromDaily(true, false, false)));
                todayMinimumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.min_temperature, getMinOrMaxFromDaily(false, false, false)));
            }

            fahrenheitLabelMin2.setVisibility(GONE);
            fahrenheitLabelMax2.setVisibility(GONE);
        } else {
            fahrenheitLabelMin2.setVisibility(VISIBLE);
            fahrenheitLabelMax2.setVisibility(VISIBLE);
            maximumTodayTemperature = Float.parseFloat(StringUtils.removeDegreeSymbol(getMinOrMaxFromDaily(true, true, true)));
            minimumTodayTemperature = Float.parseFloat(StringUtils.removeDegreeSymbol(getMinOrMaxFromDaily(false, true, true)));
            if (isToday) {
                todayMaximumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.max_temperature_today, getMinOrMaxFromDaily(true, true, false)));
                todayMinimumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.min_temperature_today, getMinOrMaxFromDaily(false, true, false)));
            } else {
                todayMaximumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.max_temperature, getMinOrMaxFromDaily(true, true, false)));
                todayMinimumTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.min_temperature, getMinOrMaxFromDaily(false, true, false)));
            }
        }

        // The same unit is used on both sides of the subtraction, so the differences are in the
        // displayed unit.
        float averageDailyMaximumTemperature = manipulatedClimaticAverages.getDays().getMaximumTemperatures(temperatureUnit).get(dayIndex);
        float averageDailyMinimumTemperature = manipulatedClimaticAverages.getDays().getMinimumTemperatures(temperatureUnit).get(dayIndex);

        // For example, a forecast max of 28.4 against an average max of 25.0 gives +3.4, which
        // selects the "higher" text and sends 3.4 to the bar.
        float maximumsDifference = maximumTodayTemperature - averageDailyMaximumTemperature;
        float minimumsDifference = minimumTodayTemperature - averageDailyMinimumTemperature;

        // The test is strict, so a difference of exactly 0 is shown as lower than the average.
        if (maximumsDifference > 0)
            maximumsComparisonTv.setText(R.string.higher_than_maximums_average);
        else
            maximumsComparisonTv.setText(R.string.lower_than_maximums_average);

        if (minimumsDifference > 0)
            minimumsComparisonTv.setText(R.string.higher_than_minimums_average);
        else
            minimumsComparisonTv.setText(R.string.lower_than_minimums_average);

        // Each bar receives the signed difference, its type and the unit, and draws from those.
        minimumsComparisonBar.setData(minimumsDifference, AveragesComparisonBar.Type.MINIMUMS, temperatureUnit);
        maximumsComparisonBar.setData(maximumsDifference, AveragesComparisonBar.Type.MAXIMUMS, temperatureUnit);

        leftContainer.setVisibility(VISIBLE);
    }

    /**
     * Finds the first daily entry whose "data" equals selectedDate in sdf2 format and picks a key
     * from three flags. The key starts with max or min, then adds F for Fahrenheit and "_full" for
     * the full value; for example, true, true, false reads "maxF". It returns null when no entry
     * matches.
     */
    private String getMinOrMaxFromDaily(boolean getMaximum, boolean getFahrenheit, boolean getFull) {
        for (Map<String, String> dailyForecast : meteoInfo.getDaily()) {
            if (Objects.equals(dailyForecast.get("data"), sdf2.format(selectedDate))) {
                if (getMaximum) {
                    if (!getFahrenheit) {
                        if (getFull) {
                            return dailyForecast.get("max_full");
                        } else {
                            return dailyForecast.get("max");
                        }
                    } else {
                        if (getFull) {
                            return dailyForecast.get("maxF_full");
                        } else {
                            return dailyForecast.get("maxF");
                        }
                    }
                } else {
                    if (!getFahrenheit) {
                        if (getFull) {
                            return dailyForecast.get("min_full");
                        } else {
                            return dailyForecast.get("min");
                        }
                    } else {
                        if (getFull) {
                            return dailyForecast.get("minF_full");
                        } else {
                            return dailyForecast.get("minF");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called after the averages have been stored in the field and the forecasts merged into
     * forecastInfo.
     */
    interface ApiCallSuccess {
        void onSuccess();
    }

    /**
     * doApiCalls always passes null as the message.
     */
    interface ApiCallError {
        void onError(String message);
    }
}
