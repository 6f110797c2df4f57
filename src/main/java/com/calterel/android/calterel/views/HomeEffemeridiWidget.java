/*
 * Builds the home-screen card that shows one place's sun and moon data for one day, and opens the
 * ephemerides screen when tapped. The static inflateAndLoad inflates the row layout, stores the
 * weather info, place id, date and flags on the new view, then calls loadWidget. loadWidget either
 * reuses location data held by FragmentsManager or requests it from WeatherApiManager. Once the
 * day's Ephemerides entry is known, fillWidget fills the sun clock, the daylight total, the
 * sun-event countdown and the moon rise, set, phase and full-moon countdown. ephemeridesData and
 * ephemerideLocation are the state fillWidget and showNextSunEvent read, so both must be set
 * before either runs.
 */
package com.calterel.android.calterel.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;
import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.EphemeridesActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.FileUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.MoonUtils;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeEffemeridiWidget extends LinearLayout {

    /**
     * Values sent as the widget_type extra, telling the ephemerides screen whether the sun half or
     * the moon half was tapped.
     */
    public static final String SUN = "sun";
    public static final String MOON = "moon";

    private Meteo meteoInfo;
    /**
     * Place id parsed from the localita map of the weather info; it is compared with the shared
     * location's place id and sent to the ephemerides screen.
     */
    private int lid;
    private Date selectedDate;
    private boolean isToday;
    /**
     * True only when the widget comes from the inflateAndLoad overload without isToday; when
     * false, fillWidget hides the customize button.
     */
    private boolean fromHome;
    /**
     * Entry for selectedDate taken from ephemerideLocation; fillWidget reads it throughout, so it
     * must be non-null first, and loadWidget calls fillWidget only after a match.
     */
    private Ephemerides ephemeridesData = null;
    private EphemerideLocation ephemerideLocation = null;

    private final SimpleDateFormat hoursAndMinutesDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat hoursMinutesAndSecondsDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Parses the weather info's local date (day/month/year hours:minutes), both for the clock
     * label and as the fallback source of the current time.
     */
    private final SimpleDateFormat fromMeteoInfoDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    public HomeEffemeridiWidget(Context context) {
        super(context);
    }

    public HomeEffemeridiWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeEffemeridiWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fills every view from meteoInfo and ephemeridesData and wires the click handlers. If the
     * local date fails to parse, it returns right after the clock setup, so the sun and moon inner
     * containers revealed at the end stay as the layout left them.
     */
    @SuppressLint("ResourceType")
    private void fillWidget() {
        final HomeEffemeridiWidget currentWidget = this;

        final View widgetInnerContainer = findViewById(R.id.widget_inner_container);
        widgetInnerContainer.setVisibility(View.VISIBLE);

        final View customizeHomeButton = findViewById(R.id.customize_widget_button);
        if (!fromHome)
            customizeHomeButton.setVisibility(View.GONE);
        // Opens the home customization screen; the interstitial skip flag is set only when the
        // hosting context is a MainActivity.
        customizeHomeButton.setOnClickListener(view -> {
            if (currentWidget.getContext() instanceof MainActivity) {
                ((MainActivity) currentWidget.getContext()).setSkipLoadInterstitial(true);
            }
            Intent intent = new Intent(currentWidget.getContext(), CustomizeHomeActivity.class);
            currentWidget.getContext().startActivity(intent);
        });

        View widgetEphemeridesSun = findViewById(R.id.widget_ephemerides_sun_container);
        // The sun and moon containers start the same activity with the same place, weather info
        // and date, and differ only in the widget_type extra.
        widgetEphemeridesSun.setOnClickListener(view -> {
            if (currentWidget.getContext() instanceof MainActivity) {
                ((MainActivity) currentWidget.getContext()).setSkipLoadInterstitial(true);
            }
            Intent intent = new Intent(currentWidget.getContext(), EphemeridesActivity.class);
            intent.putExtra("latestLid", currentWidget.lid);
            intent.putExtra("meteo_info", currentWidget.meteoInfo);
            intent.putExtra("widget_type", SUN);
            intent.putExtra("selected_date", currentWidget.selectedDate);
            currentWidget.getContext().startActivity(intent);
        });

        View widgetEphemeridesMoon = findViewById(R.id.widget_effemeridi_moon_container);
        widgetEphemeridesMoon.setOnClickListener(view -> {
            if (currentWidget.getContext() instanceof MainActivity) {
                ((MainActivity) currentWidget.getContext()).setSkipLoadInterstitial(true);
            }
            Intent intent = new Intent(currentWidget.getContext(), EphemeridesActivity.class);
            intent.putExtra("latestLid", currentWidget.lid);
            intent.putExtra("meteo_info", currentWidget.meteoInfo);
            intent.putExtra("widget_type", MOON);
            intent.putExtra("selected_date", currentWidget.selectedDate);
            currentWidget.getContext().startActivity(intent);
        });

        EphemeridesClockView ephemeridesClockView = widgetInnerContainer.findViewById(R.id.ephemeridesSunClockView);
        EphemeridesGradientClockView clockView = ephemeridesClockView.findViewById(R.id.clock);
        ShapeableImageView clockRing = ephemeridesClockView.findViewById(R.id.clockRing);
        FrameLayout clockFrame = ephemeridesClockView.findViewById(R.id.clockFrame);
        View clockBorder = ephemeridesClockView.findViewById(R.id.clockBorder);

        // Gives the clock its compact widget ring, a hidden border and the widget background
        // before it gets any data.
        clockRing.setImageResource(R.drawable.effemeridi_ghiera_compatta);
        clockBorder.setVisibility(INVISIBLE);
        clockFrame.setBackgroundResource(R.drawable.effemeridi_circular_shape_background_widget);

        ephemeridesClockView.setWidget(true);
        ephemeridesClockView.setIsToday(isToday);

        try {
            // Keeps only the time part of the local date, reformatted as HH:mm, for the clock
            // label.
            ephemeridesClockView.setTimeString(hoursAndMinutesDateFormat.format(fromMeteoInfoDateFormat.parse(meteoInfo.getLocalDate())));
        } catch (ParseException e) {
            return;
        }

        ephemeridesClockView.setSelectedDay(ephemeridesData);

        TextView totalDaylightTv = widgetInnerContainer.findViewById(R.id.totalDaylightTv);
        final TextView remainingLightHoursTv = widgetInnerContainer.findViewById(R.id.remainingLightHoursTv);

        Ephemerides.DayLightState dayLightState = ephemeridesData.getDayLightState();
        int dayDuration = ephemeridesData.getDayDuration();
        // The day length is shown only on a normal day or a day with twilight, and only when the
        // duration is positive; every other case shows '-'.
        boolean hasDayLight = ((dayLightState == Ephemerides.DayLightState.NORMAL_DAY
                || dayLightState == Ephemerides.DayLightState.LIGHT_WITH_TWILIGHT)
                && dayDuration > 0);
        String totalDayLightString = hasDayLight ? TimeUtils.minutesToTimeString(dayDuration) : "-";
        totalDaylightTv.setText(getContext().getString(R.string.sun_widget_day_duration, totalDayLightString));

        // True for the all-day-light and all-day-dark states, where there is no sunrise or sunset
        // to count down to.
        boolean isLightDay = (dayLightState == Ephemerides.DayLightState.ALL_DAY_LIGHT
                || dayLightState == Ephemerides.DayLightState.ALL_DAY_DARK);

        if (isToday && !isLightDay) {
            String timeZoneName = (String) meteoInfo.getLocalita().get("tzname");
            // Minutes since midnight in the place's time zone; a result of -1 makes the code read
            // the time of day from the weather info's local date instead.
            int currentTimeInMinutes = TimeUtils.getCurrentDayMinutesInTimeZone(timeZoneName);
            if (currentTimeInMinutes == -1) {
                currentTimeInMinutes = TimeUtils.getDayMinutesFromDate(meteoInfo.getLocalDate(), fromMeteoInfoDateFormat);
            }
            int sunriseTimeInMinutes = TimeUtils.getDayMinutesFromIsoDate(ephemeridesData.getSunRise());
            int sunsetTimeInMinutes = TimeUtils.getDayMinutesFromIsoDate(ephemeridesData.getSunSet());

            if (sunriseTimeInMinutes != -1 && sunsetTimeInMinutes != -1) {
                // The sun marker needs both times to have parsed and is drawn only strictly
                // between sunrise and sunset; at exactly either time it stays hidden.
                if (currentTimeInMinutes < sunsetTimeInMinutes && currentTimeInMinutes > sunriseTimeInMinutes) {
                    ephemeridesClockView.showSunIndicator();
                }
            }

            // The countdown runs even when sunrise or sunset failed to parse: a -1 is never
            // greater than the current minute, so showNextSunEvent ignores it.
            showNextSunEvent(remainingLightHoursTv,
                    currentTimeInMinutes,
                    sunriseTimeInMinutes,
                    sunsetTimeInMinutes);
        } else {
            // Days other than today, and polar days, get no countdown.
            remainingLightHoursTv.setVisibility(GONE);
        }

        // The time and date labels inside the clock stay visible only on all-day-light or
        // all-day-dark days.
        if (!isLightDay) {
            RelativeLayout labelsContainer = ephemeridesClockView.findViewById(R.id.timeAndDateContainer);
            labelsContainer.setVisibility(GONE);
        }

        TextView moonPhaseTitle = widgetInnerContainer.findViewById(R.id.moonPhaseTitle);
        TextView moonRiseValue = widgetInnerContainer.findViewById(R.id.moonRiseValue);
        TextView moonSetValue = widgetInnerContainer.findViewById(R.id.moonSetValue);
        TextView nextFullMoonDays = widgetInnerContainer.findViewById(R.id.nextFullMoonDaysDifference);
        ImageView moonPhaseImage = widgetInnerContainer.findViewById(R.id.moonPhaseImage);

        // Moon times get +2 sp on big high-density phones and +3 sp on tablets; post queues the
        // resize so it runs later on the UI thread.
        if (ScreenUtils.isHighDensity(getContext()) && ScreenUtils.isBigDevice(getContext()) && !getResources().getBoolean(R.bool.isTablet)) {
            post(() -> {
                increaseTextSize(moonRiseValue, 2);
                increaseTextSize(moonSetValue, 2);
            });
        } else if (getResources().getBoolean(R.bool.isTablet)) {
            post(() -> {
                increaseTextSize(moonRiseValue, 3);
                increaseTextSize(moonSetValue, 3);
            });
        }

        try {
            // Moon times arrive as HH:mm:ss and are shown as HH:mm, so 21:34:10 becomes 21:34; any
            // exception here sets both labels to '-'.
            Date moonRise = hoursMinutesAndSecondsDateFormat.parse(ephemeridesData.getMoonRise());
            Date moonSet = hoursMinutesAndSecondsDateFormat.parse(ephemeridesData.getMoonSet());

            if (moonRise != null) {
                moonRiseValue.setText(hoursAndMinutesDateFormat.format(moonRise));
            } else {
                moonRiseValue.setText("-");
            }

            if (moonSet != null) {
                moonSetValue.setText(hoursAndMinutesDateFormat.format(moonSet));
            } else {
                moonSetValue.setText("-");
            }
        } catch (Exception e) {
            moonRiseValue.setText("-");
            moonSetValue.setText("-");
        }

        // A result of -1 hides the line; any other value fills the next_full_moon string with the
        // day count.
        long dayToNextFullMoon = MoonUtils.getDayToNextFullMoon(ephemeridesData);
        if (dayToNextFullMoon != -1) {
            String nextFullMoonStringReplacement = MeteoResourceUtil.getStringFromResource(getContext(), R.string.next_full_moon,
                    MoonUtils.getDayToNextFullMoon(ephemeridesData)).toString();
            nextFullMoonDays.setText(nextFullMoonStringReplacement);
        } else {
            nextFullMoonDays.setVisibility(GONE);
        }

        updateMoonPhaseImage(ephemeridesData.getMoonPhase(), moonPhaseImage);
        // There is no default branch, so a phase type outside these eight leaves the title as the
        // layout set it.
        switch (ephemeridesData.getMoonPhaseType()) {
            case NEW_MOON:
                moonPhaseTitle.setText(R.string.new_moon);
                break;
            case GROWING_MOON:
                moonPhaseTitle.setText(R.string.growing_moon);
                break;
            case FIRST_QUARTER:
                moonPhaseTitle.setText(R.string.first_quarter_moon);
                break;
            case GROWING_GIBBOUS:
                moonPhaseTitle.setText(R.string.crescent_gibbous_moon);
                break;
            case FULL_MOON:
                moonPhaseTitle.setText(R.string.full_moon);
                break;
            case WANING_GIBBOUS:
                moonPhaseTitle.setText(R.string.waning_gibbous_moon);
                break;
            case LAST_QUARTER:
                moonPhaseTitle.setText(R.string.last_quarter_moon);
                break;
            case WANING_MOON:
                moonPhaseTitle.setText(R.string.waning_moon);
                break;
        }

        // The sun and moon inner containers are revealed only here, after all their views are
        // filled.
        findViewById(R.id.widget_ephemerides_sun_inner_container).setVisibility(VISIBLE);
        View widgetMoonInnerContainer = findViewById(R.id.widget_effemeridi_moon_inner_container);
        widgetMoonInnerContainer.setVisibility(VISIBLE);
    }

    /**
     * Formats selectedDate as yyyy-MM-dd in the device locale and returns the first entry whose
     * day matches it, ignoring case, or null when none does.
     */
    public static Ephemerides getCurrentDateEphemeride(EphemerideLocation ephemerideLocation, Date selectedDate) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat ephemeridesDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String fromSelectedDate = ephemeridesDateFormat.format(selectedDate);
        for (Ephemerides ephemerides : ephemerideLocation.getEphemerides()) {
            if (ephemerides.getDay().equalsIgnoreCase(fromSelectedDate)) {
                return ephemerides;
            }
        }

        return null;
    }

    /**
     * Same lookup as getCurrentDateEphemeride, but over a bare list; showNextSunEvent uses it for
     * tomorrow's entry.
     */
    public static Ephemerides getEphemeridesForDate(List<Ephemerides> ephemeridesList, Date selectedDate) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat ephemeridesDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String fromSelectedDate = ephemeridesDateFormat.format(selectedDate);
        for (Ephemerides ephemerides : ephemeridesList) {
            if (ephemerides.getDay().equalsIgnoreCase(fromSelectedDate)) {
                return ephemerides;
            }
        }

        return null;
    }

    private void increaseTextSize(TextView textView, float sp) {
        // getTextSize returns pixels, so it is divided by scaledDensity to get sp before adding;
        // for example, 28 px at scaledDensity 2 is 14 sp, and adding 2 gives 16 sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity + sp);
    }

    /**
     * Home entry point: the date is treated as today and the customize button is kept.
     */
    public static HomeEffemeridiWidget inflateAndLoad(Context context, ViewGroup parentView, Meteo meteoInfo, Date selectedDate) {
        return inflateAndLoad(context, parentView, meteoInfo, selectedDate, true, true);
    }

    /**
     * Entry point for other screens: fromHome is false, so the customize button is hidden, and the
     * caller says whether the date is today.
     */
    public static HomeEffemeridiWidget inflateAndLoad(Context context, ViewGroup parentView, Meteo meteoInfo, Date selectedDate, boolean isToday) {
        return inflateAndLoad(context, parentView, meteoInfo, selectedDate, isToday, false);
    }

    private static HomeEffemeridiWidget inflateAndLoad(Context context, ViewGroup parentView, Meteo meteoInfo, Date selectedDate, boolean isToday, boolean fromHome) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without attaching, so the caller must add the returned widget to
        // parentView; the parent still supplies the layout params.
        HomeEffemeridiWidget widget = (HomeEffemeridiWidget) inflater
                .inflate(R.layout.home_widget_ephemerides_row, parentView, false);
        widget.meteoInfo = meteoInfo;
        // The place id is stored as a string in the localita map and must parse as an int.
        widget.lid = Integer.parseInt((String) meteoInfo.getLocalita().get("lid"));
        widget.selectedDate = selectedDate;
        widget.isToday = isToday;
        widget.fromHome = fromHome;

        Dips.setMaxWidgetWidth(context, widget);

        // Runs last because loadWidget and fillWidget read every field set above.
        widget.loadWidget();
        return widget;
    }

    private void loadWidget() {
        final HomeEffemeridiWidget currentWidget = this;

        View innerContainer = findViewById(R.id.widget_inner_container);
        innerContainer.setVisibility(VISIBLE);

        // Reuse the shared location data when it already belongs to this place and covers the selected day
        EphemerideLocation sharedEphemerideLocation = FragmentsManager.getInstance().getCurrentEphemerideLocation();
        if (sharedEphemerideLocation != null && sharedEphemerideLocation.getPlaceId() == lid) {
            ephemerideLocation = sharedEphemerideLocation;
            ephemeridesData = getCurrentDateEphemeride(ephemerideLocation, selectedDate);
            if (ephemeridesData != null) {
                fillWidget();
                return;
            }
        }

        // The day count passed is the length of the current month per Calendar.getActualMaximum,
        // for example 31 in a 31-day month.
        WeatherApiManager.getInstance().getEphemerides(getContext(), lid, selectedDate, Calendar.getInstance().getActualMaximum(Calendar.DATE), new ApiCallback<EphemerideLocation>() {
            @Override
            public void success(EphemerideLocation object) {
                // A null result is handled as a failure, which hides the widget content.
                if (object == null) {
                    failure(null);
                    return;
                }
                currentWidget.ephemerideLocation = object;
                ephemeridesData = getCurrentDateEphemeride(currentWidget.ephemerideLocation, selectedDate);
                // The fetched location is stored in FragmentsManager, so a later loadWidget for
                // the same place can reuse it without a new request.
                FragmentsManager.getInstance().setCurrentEphemerideLocation(currentWidget.ephemerideLocation);
            }

            @Override
            public void failure(String result) {
                findViewById(R.id.widget_inner_container).setVisibility(GONE);
            }

            @Override
            public void onComplete() {
                // The widget is filled only if the selected day was found; MoonUtils.setFullMoon
                // runs on the whole list before fillWidget reads the full-moon countdown.
                if (ephemeridesData != null) {
                    MoonUtils.setFullMoon(ephemerideLocation.getEphemerides());
                    refreshWidget(currentWidget);
                }
            }
        });
    }

    /**
     * These package-private static accessors let other classes in this package read and replace
     * the widget's location, day entry and date, and re-run fillWidget.
     */
    static void setEphemerideLocation(HomeEffemeridiWidget widget, EphemerideLocation location) {
        widget.ephemerideLocation = location;
    }

    static Ephemerides getEphemeridesData(HomeEffemeridiWidget widget) {
        return widget.ephemeridesData;
    }

    static void setEphemeridesData(HomeEffemeridiWidget widget, Ephemerides ephemeridesData) {
        widget.ephemeridesData = ephemeridesData;
    }

    static EphemerideLocation getEphemerideLocation(HomeEffemeridiWidget widget) {
        return widget.ephemerideLocation;
    }

    static Date getSelectedDate(HomeEffemeridiWidget widget) {
        return widget.selectedDate;
    }

    static void refreshWidget(HomeEffemeridiWidget widget) {
        widget.fillWidget();
    }

    /**
     * Shows whichever of today's sunrise and sunset comes next; for example, at minute 600 with
     * sunrise 380 and sunset 1150, only sunset is ahead, so it shows 'sets in' 550 minutes.
     */
    private void showNextSunEvent(TextView remainingLightHoursTv, int currentTimeInMinutes, int sunriseTimeInMinutes, int sunsetTimeInMinutes) {
        boolean isRises = true;
        int minutesToEvent = -1;

        if (sunriseTimeInMinutes > currentTimeInMinutes) {
            isRises = true;
            minutesToEvent = sunriseTimeInMinutes - currentTimeInMinutes;
        }

        // Sunset wins when it is ahead and either sunrise is not ahead or sunset is nearer; before
        // dawn, sunrise is nearer and stays chosen.
        if (sunsetTimeInMinutes > currentTimeInMinutes && (minutesToEvent == -1 || (sunsetTimeInMinutes - currentTimeInMinutes) < minutesToEvent)) {
            isRises = false;
            minutesToEvent = sunsetTimeInMinutes - currentTimeInMinutes;
        }

        // No more sun events today: look at tomorrow's (1440 minutes in a day)
        if (minutesToEvent == -1) {
            Ephemerides tomorrowEphemerides = getEphemeridesForDate(ephemerideLocation.getEphemerides(), DateUtils.getTomorrowDate(selectedDate));
            if (tomorrowEphemerides != null) {
                int tomorrowSunrise = TimeUtils.getDayMinutesFromIsoDate(tomorrowEphemerides.getSunRise());
                int tomorrowSunset = TimeUtils.getDayMinutesFromIsoDate(tomorrowEphemerides.getSunSet());
                if (tomorrowSunrise != -1) {
                    isRises = true;
                    // For example, at minute 1300 with tomorrow's sunrise at 385, the wait is 140
                    // + 385 = 525 minutes.
                    minutesToEvent = (1440 - currentTimeInMinutes) + tomorrowSunrise;

                }

                // Tomorrow's sunset replaces the sunrise only when the sunrise failed to parse or
                // the sunset comes earlier in the day.
                if (tomorrowSunset != -1 && (minutesToEvent == -1 || tomorrowSunset < tomorrowSunrise)) {
                    isRises = false;
                    minutesToEvent = (1440 - currentTimeInMinutes) + tomorrowSunset;
                }
            }
        }

        // With no event found today or tomorrow, including when tomorrow's entry is missing from
        // the list, the countdown is hidden.
        if (minutesToEvent == -1) {
            remainingLightHoursTv.setVisibility(GONE);
        } else {
            remainingLightHoursTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), isRises ? R.string.sun_widget_rises_in : R.string.sun_widget_sets_in, TimeUtils.minutesToTimeString(minutesToEvent)));
        }
    }

    private void updateMoonPhaseImage(int moonPhase, ImageView moonPhaseImage) {
        // Maps a phase in degrees to an asset index with integer math: 0 gives 275, 180 gives 275
        // - 137 = 138, and 360 gives 0, so files moon_phase_0 to moon_phase_275 are used in
        // reverse order of phase.
        int moonImageIndex = 275 - (275 * moonPhase / 360);
        FileUtils.loadImageFromAssets(getContext(), moonPhaseImage, "images/fasi_lunari", "moon_phase_" + moonImageIndex + ".png");
    }
}
