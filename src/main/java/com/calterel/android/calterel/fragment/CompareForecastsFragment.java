/*
 * Shows a location's composite forecast next to six other model sources, either as a list of
 * upcoming days or as a single selected day. Loading runs in a chain: onStart asks WSManager for
 * the composite data, onWSResponse stores it and starts one WeatherApiManager request per other
 * source, and each completed request bumps a shared counter until the last one triggers fillUI.
 * fillUI slices both data sets by day, builds one CompareForecastDay per day and inflates a view
 * for each. Moving to another day or switching the hourly mode never updates this instance; it
 * opens a new instance built by create. The loaded data stays in fields, so when the fragment
 * starts again it can redraw or resume loading without refetching.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.AdjustEventManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.compare.CompareForecastDay;
import com.calterel.android.calterel.model.compare.ForecastSource;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.views.compare.CompareForecastDayView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fragment comparing the composite forecasts with the forecasts of other sources.
 */
public class CompareForecastsFragment extends Fragment implements WSManager.WSManagerListener , CompareForecastDayView.CompareForecastDayListener{
    /**
     * Visible while data loads; hidden at the end of fillUI or when the composite request fails.
     */
    private ProgressBar progressBar;

    /**
     * Read from the arguments in onCreateView; supplies the location id ("lid") for requests and
     * the name ("nome") for the title and analytics.
     */
    private Meteo meteoInfo;

    /**
     * A value of -1 means list mode over several days; any other value is the day offset from
     * today shown in detail mode, where the navigation buttons assume the range 0 to 5.
     */
    private int selectedDayIndex;

    /**
     * Starts true and is only ever lowered, so an instance that has opened another screen keeps it
     * false when onCreateView runs again on return.
     */
    private boolean canShowDialog = true;

    /**
     * Selects 3-hourly rather than hourly data for every request and day view, and sets the icon
     * of the toggle button.
     */
    private boolean showThreeHourly;

    /**
     * Only assigned in detail mode, where the hour toggle menu is inflated.
     */
    private ImageButton hourButton;

    /**
     * Stays null until onWSResponse; once set, onStart does not request the composite data again.
     */
    private Meteo baseForecastsData;

    /**
     * Holds one entry per other source; the request callbacks fill each entry's forecast list in
     * place.
     */
    private List<ForecastSource> otherForecastsData;
    /**
     * Counts finished requests whether they succeeded or not, so fillUI runs only when every
     * source has answered.
     */
    private int otherForecastsLoadedCount;

    /**
     * SharedPreferences file and key holding whether the info dialog may still be shown; a missing
     * key counts as true.
     */
    private static final String PREF_DOMAIN = "compare_forecasts";
    private static final String PREF_KEY = "show_info_dialog";

    /**
     * Creates a new instance of {@link CompareForecastsFragment}.
     */
    public static CompareForecastsFragment create(Meteo meteoInfo, int selectedIndex,
                                                  boolean canShowInfoDialog, boolean showHourly) {
        // The argument keys written here are the ones read back in onCreate and onCreateView.
        Bundle args = new Bundle();
        args.putSerializable("meteo_info", meteoInfo);
        args.putInt("selected_day_index", selectedIndex);
        args.putBoolean("can_show_dialog", canShowInfoDialog);
        args.putBoolean("show_three_hourly", showHourly);
        CompareForecastsFragment fragment = new CompareForecastsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fill main UI structure with the other sources data.
     */
    private void fillUI() {
        // Request callbacks can arrive after the fragment has been detached, and there is then
        // nothing to draw into.
        if (getActivity() == null) {
            return;
        }
        // The current hour is used twice: to move past today after 23:00 and to drop today's hours
        // that are already past.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Formats the full weekday name and day of month in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d");
        String dayLabel;

        // As for normal forecasts, after the 23 local time step to next day
        int initDay, endDay;
        // Detail mode runs the loop once for the chosen day. List mode runs days 0 to 5, or days 1
        // to 5 from 23:00 onward. For example, list mode at 23:30 starts the calendar at tomorrow
        // and builds five entries instead of six.
        if (selectedDayIndex != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, selectedDayIndex);
            initDay = endDay = selectedDayIndex;
        } else if (hour >= 23) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            initDay = 1;
            endDay = 5;
        } else {
            initDay = 0;
            endDay = 5;
        }

        List<CompareForecastDay> compareForecastsDayList = new ArrayList<>();

        // The calendar moves forward one day per iteration, so each label and day of month match
        // the index being built.
        for (int day = initDay; day <= endDay; day++) {
            dayLabel = sdf.format(calendar.getTime());
            int dayOfTheMonth = calendar.get(Calendar.DAY_OF_MONTH);

            // Get and convert composite forecasts
            List<Map<String, String>> dayForecasts = baseForecastsData.getForecast().get(day);
            // Turns the composite map entries for this day into Forecast objects, the same type
            // the other sources return.
            List<Forecast> compositeForecastList = new ArrayList<>();
            for (int i = 0; i < dayForecasts.size(); i++) {
                Map<String, String> cForecast = dayForecasts.get(i);
                // Each composite entry carries its hour as a string under "ora"; parseInt throws
                // if it is not numeric.
                int forecastHour = Integer.parseInt(cForecast.get("ora"));
                // Today keeps only the current and later hours. At 14:05, entries for hours 12 and
                // 13 are dropped and hour 14 is kept.
                if (day == 0 && forecastHour < hour) {
                    continue;
                }
                // Reading stops at the first entry whose hour is beyond 23, so later entries of
                // the same list are never read.
                if (forecastHour > 23) {
                    break;
                }
                compositeForecastList.add(Forecast.fromLegacyData(cForecast));
            }

            // The number of composite time slots kept for the day is passed on to the day model
            // alongside the sources.
            int totalForecastTimes = compositeForecastList.size();

            // Create composite source
            ForecastSource compositeForecastSource = new ForecastSource("COMPOSITE",
                    "calteRel", null, null, R.drawable.composite_logo);
            // The composite source is rebuilt for every day and holds only that day's slots.
            compositeForecastSource.setForecastList(compositeForecastList);

            List<ForecastSource> otherSourceForecastList = new ArrayList<>();
            // Each other source's forecasts are matched to the day by day of month alone; this is
            // unambiguous because the requested window is shorter than any month.
            for (int i=0; i<otherForecastsData.size(); i++) {
                ForecastSource fs = otherForecastsData.get(i);
                List<Forecast> dayForecastList = new ArrayList<>();

                // The list stays null when that source's request did not succeed, and such a
                // source is left out of the day.
                if (fs.getForecastList() != null) {
                    for (int j = 0; j < fs.getForecastList().size(); j++) {
                        Forecast forecast = fs.getForecastList().get(j);
                        if (dayOfTheMonth == forecast.getTimeDetails().getDay()) {
                            dayForecastList.add(forecast);
                        }
                    }
                }

                // Add to the list only if it contains forecast of the day
                if (dayForecastList.size() > 0) {
                    // A fresh copy is built so that the source's full list stays whole for the
                    // other days and for later redraws.
                    ForecastSource fs2 = new ForecastSource(fs.getName(), fs.getDisplayName(),
                            fs.getDescription(), fs.getLink(), fs.getIconResource());
                    fs2.setForecastList(dayForecastList);
                    otherSourceForecastList.add(fs2);
                }
            }

            // The last argument tells the day model whether the screen is in detail mode.
            CompareForecastDay dayData = new CompareForecastDay(day, dayLabel, compositeForecastSource,
                    otherSourceForecastList, totalForecastTimes, selectedDayIndex != -1);
            compareForecastsDayList.add(dayData);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Populate UI
        LinearLayout containerView = getView().findViewById(R.id.compare_forecasts_container);
        // Clears views from any earlier fill, since onStart can call fillUI again on the same
        // view.
        containerView.removeAllViews();
        for (CompareForecastDay compareForecastsDayData : compareForecastsDayList) {
            CompareForecastDayView compareForecastDayView = CompareForecastDayView.inflateAndLoad(
                    getContext(), containerView, compareForecastsDayData, showThreeHourly, this);
            containerView.addView(compareForecastDayView, new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // List mode has no previous/next navigation.
        if (selectedDayIndex == -1) {
            getView().findViewById(R.id.compare_buttons_container).setVisibility(View.GONE);
        } else {
            View btnPrev = getView().findViewById(R.id.compare_prev_button);
            // Each button opens a new instance for the adjacent day; this instance is not updated
            // in place.
            btnPrev.setOnClickListener(view -> loadNewCompareForecastsScreen(
                    selectedDayIndex - 1, showThreeHourly));
            View btnNext = getView().findViewById(R.id.compare_next_button);
            btnNext.setOnClickListener(view -> loadNewCompareForecastsScreen(
                    selectedDayIndex + 1, showThreeHourly));

            // Day 0 has no previous button and day 5 has no next button; both labels are still set
            // below.
            if (selectedDayIndex == 0) {
                btnPrev.setVisibility(View.GONE);
            } else if (selectedDayIndex == 5) {
                btnNext.setVisibility(View.GONE);
            }

            // Labels count from today plus the offset, not from the calendar advanced in the loop
            // above.
            setNextPrevButtonLabel((TextView) getView().findViewById(R.id.compare_prev_button_label), selectedDayIndex - 1);
            setNextPrevButtonLabel((TextView) getView().findViewById(R.id.compare_next_button_label), selectedDayIndex + 1);
        }
        progressBar.setVisibility(View.GONE);

        // The scroll content appears only after all day views are added, and the info dialog
        // follows it.
        getView().findViewById(R.id.compare_forecasts_sv).setVisibility(View.VISIBLE);
        showInfoDialog();
    }

    /**
     * Get the source forecasts data for the specified period.
     * @param forecastSource The forecast source to fill with forecasts data.
     * @param startDate the start date.
     * @param endDate the end date.
     */
    private void getSourceForecastsData(ForecastSource forecastSource, Date startDate, Date endDate) {
        // Sources are requested while the fragment is attached; this check skips the request if it
        // has already been detached.
        if (getActivity() == null) {
            return;
        }
        // The source is identified to the API by the name it got from remote config, and the
        // location id comes from the composite location data.
        WeatherApiManager.getInstance().getForecasts(getContext(), startDate, endDate, showThreeHourly, forecastSource.getName(),
                StringUtils.parseIntSafely((String) meteoInfo.getLocalita().get("lid")), "DISABLED",
                new ApiCallback<List<Forecast>>() {
            // A failed request leaves the source's list null, and onComplete still counts it.
            @Override
            public void failure(String errorMsg) {
            }

            @Override
            public void success(List<Forecast> forecasts) {
                // Replaces the list on the shared ForecastSource entry that fillUI reads later.
                forecastSource.setForecastList(forecasts);
            }

            @Override
            public void onComplete() {
                // The counter is shared by all requests in flight, so the screen waits for the
                // slowest source before drawing.
                otherForecastsLoadedCount++;
                if (otherForecastsLoadedCount >= otherForecastsData.size()) {
                    fillUI();
                }
            }
        });
    }

    /**
     * Replace the currently showed intance of this fragment with the new configuration.
     * @param newSelectedDayIndex New day index value.
     * @param showThreeHourly Whereas this fragment should show 3 hourly forecasts.
     */
    private void loadNewCompareForecastsScreen(int newSelectedDayIndex, boolean showThreeHourly) {
        // Keeps the dialog from showing again if the user comes back to this instance from the
        // back stack.
        this.canShowDialog = false;
        // The new instance gets false for the dialog flag, so the info dialog only appears on the
        // screen first opened.
        CompareForecastsFragment newCompareForecastsFragment = CompareForecastsFragment.create(
                meteoInfo, newSelectedDayIndex, false, showThreeHourly);
        FragmentsManager.getInstance().replaceContentFragment(newCompareForecastsFragment);
    }

    /**
     * Sets the proper label for the navigation button, given the +/- number of days from today.
     * @param label the next/prev button
     * @param delta the number of days
     */
    private void setNextPrevButtonLabel(TextView label, int delta) {
        // Counts from the current date, so on Tuesday 10 a delta of 2 gives "Thu 12" in an English
        // locale, with its first letter capitalized.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d");
        calendar.add(Calendar.DAY_OF_MONTH, delta);
        label.setText(StringUtils.capitalizeFirstLetter(sdf.format(calendar.getTime())));
    }

    /**
     * Shows an information dialog for this screen.
     */
    private void showInfoDialog() {
        // The dialog needs a context and is skipped once the fragment is detached.
        if (getContext() == null) {
            return;
        }
        if (!this.canShowDialog) {
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_DOMAIN, Context.MODE_PRIVATE);
        // A missing key counts as true, so the dialog shows until the user opts out.
        if (!prefs.getBoolean(PREF_KEY, true)) {
            return;
        }
        MaterialAlertDialogBuilder infoDialogBuilder = new MaterialAlertDialogBuilder(getContext());
        infoDialogBuilder.setMessage(R.string.compare_forecasts_info)
            .setNeutralButton(R.string.compare_forecasts_dont_show_again, (dialog, i) -> {
                // Only the neutral button stores the opt-out; the positive button just dismisses.
                prefs.edit().putBoolean(PREF_KEY, false).apply();
            }).setPositiveButton(R.string.ok, null);
        infoDialogBuilder.show();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The bottom ad is hidden in landscape and shown again in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity) getActivity()).setBottomAdViewVisibile(false);
        } else {
            ((MainActivity) getActivity()).setBottomAdViewVisibile(true);
        }
    }

    /**
     * Starts loading other sources data.
     */
    private void startLoadingOtherSources() {
        // A fresh list and a zeroed counter keep counts from an earlier load from mixing with this
        // one.
        otherForecastsData = new ArrayList<>();

        otherForecastsLoadedCount = 0;

        // Source names come from remote config; the last two sources have no description or link.
        otherForecastsData.add(new ForecastSource(FirebaseRemoteConfigManager.getInstance().getCompareForecastsSourceECMWF(),
                getString(R.string.ecmwf_display_name), getString(R.string.ecmwf_description), getString(R.string.ecmwf_link), R.drawable.ecmwf_logo));
        otherForecastsData.add(new ForecastSource(FirebaseRemoteConfigManager.getInstance().getCompareForecastsSourceUKMO(),
                getString(R.string.ukmo_display_name), getString(R.string.ukmo_description), getString(R.string.ukmo_link), R.drawable.ukmo_logo));
        otherForecastsData.add(new ForecastSource(FirebaseRemoteConfigManager.getInstance().getCompareForecastsSourceETAGFS(),
                getString(R.string.etagfs_display_name), getString(R.string.etagfs_description), getString(R.string.etagfs_link), R.drawable.etagfs_logo));
        otherForecastsData.add(new ForecastSource(FirebaseRemoteConfigManager.getInstance().getCompareForecastsSourceETAHD(),
                getString(R.string.etahd_display_name), getString(R.string.etahd_description), getString(R.string.etahd_link), R.drawable.etahd_logo));
        otherForecastsData.add(new ForecastSource(FirebaseRemoteConfigManager.getInstance().getCompareForecastsSourceICON2I(),
                getString(R.string.icon2i_display_name), null, null, R.drawable.icon2i_logo));
        otherForecastsData.add(new ForecastSource(FirebaseRemoteConfigManager.getInstance().getCompareForecastsSourceICONWRF(),
                getString(R.string.iconwrf_display_name), null, null, R.drawable.iconwrf_logo));

        Calendar startDateCalendar = Calendar.getInstance();
        Calendar endDateCalendar = Calendar.getInstance();
        Date startDate, endDate;

        // The window starts now, or one day ahead from 23:00 on, matching the composite day shift,
        // and ends six days from now. At Monday 23:15 it runs from Tuesday 23:15 to the following
        // Sunday 23:15.
        int hour = startDateCalendar.get(Calendar.HOUR_OF_DAY);

        // As for composite forecasts, after the 23 local time step one day forward
        if (hour >= 23) {
            startDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
            startDate = startDateCalendar.getTime();
            endDateCalendar.add(Calendar.DAY_OF_MONTH, 6);
            endDate = endDateCalendar.getTime();
        } else {
            startDate = startDateCalendar.getTime();
            endDateCalendar.add(Calendar.DAY_OF_MONTH, 6);
            endDate = endDateCalendar.getTime();
        }

        // All requests are started at once; their order of completion does not matter because the
        // counter only checks the total.
        for (ForecastSource source : otherForecastsData) {
            getSourceForecastsData(source, startDate, endDate);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen event is sent only on first creation, not when the fragment is restored from
        // saved state.
        if (savedInstanceState == null) {
            // Check if this screen is the list or detail view
            boolean isList = getArguments() == null || getArguments().getInt("selected_day_index", -1) == -1;
            PushManager.sendEvent(requireContext(), isList ? "compare_list" :
                    "compare_detail");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Only detail mode gets the hour toggle, which opens a new instance with the hourly mode
        // inverted.
        if (selectedDayIndex != -1) {
            inflater.inflate(R.menu.compare_forecasts_actions_three_hour, menu);
            hourButton = menu.findItem(R.id.action_hour).getActionView().findViewById(R.id.hour_button);
            hourButton.setOnClickListener(v -> loadNewCompareForecastsScreen(selectedDayIndex, !showThreeHourly));
            if (showThreeHourly) {
                // The icon shows the mode currently displayed.
                hourButton.setImageResource(R.drawable.meteo_3h_gray);
            } else {
                hourButton.setImageResource(R.drawable.meteo_1h_gray);
            }
        } else {
            inflater.inflate(R.menu.compare_forecasts_actions, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Shows the fake action bar background and hides the drawer icon while this screen is
        // open.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);

        View rootView = inflater.inflate(R.layout.fragment_compare_forecasts, container, false);

        meteoInfo = (Meteo)getArguments().getSerializable("meteo_info");
        // getInt gives 0 if the key is missing, so a missing index opens the detail view for
        // today.
        selectedDayIndex = getArguments().getInt("selected_day_index");

        // A false value set before navigating away is not overwritten by the arguments when the
        // view is recreated.
        if (canShowDialog) {
            canShowDialog = getArguments().getBoolean("can_show_dialog");
        }
        showThreeHourly = getArguments().getBoolean("show_three_hourly");

        // The title is the location name taken from the composite location data.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle((String) meteoInfo.getLocalita().get("nome"));

        Bundle bundle = new Bundle();
        bundle.putString("confronto_previsioni_location_name", (String) meteoInfo.getLocalita().get("nome"));
        // List and detail screens send different analytics and Adjust events, each with the
        // location name.
        if (selectedDayIndex == -1) {
            AnalyticsUtils.getInstance().sendEventWithBundle("confronto_previsioni", bundle);
            // Adjust SDK
            AdjustEventManager.trackEvent("plsycd");
        } else {
            AnalyticsUtils.getInstance().sendEventWithBundle("confronto_previsioni_dettaglio", bundle);
            // Adjust SDK
            AdjustEventManager.trackEvent("ys4vmm");
        }

        progressBar = rootView.findViewById(R.id.progress);

        // The rectangle ad view is shared by several screens and a View can have only one parent,
        // so it is detached from its old parent before being added here.
        ViewGroup adContainer = rootView.findViewById(R.id.adViewContainer);
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            ViewParent fragmentParent = FragmentsManager.getInstance().getRectAdView().getParent();
            if (fragmentParent instanceof ViewGroup) {
                ((ViewGroup) fragmentParent).removeView(FragmentsManager.getInstance().getRectAdView());
            }

            // Add rect ad view in the proper container
            if (adContainer.getChildCount() == 0) {
                // Added only to an empty container, so a recreated view never holds the ad twice.
                adContainer.addView(FragmentsManager.getInstance().getRectAdView());
            }
        }

        return rootView;
    }

    @Override
    public void onHourlySwitchClicked(CompareForecastDay compareForecastDay) {
        // Tapping a day's hourly switch opens the detail screen for that day with the current
        // hourly mode.
        canShowDialog = false;
        CompareForecastsFragment newCompareForecastsFragment = create(meteoInfo,
                compareForecastDay.getDayIndex(), false, showThreeHourly);
        FragmentsManager.getInstance().setContentFragment(newCompareForecastsFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar shows a back arrow instead of the drawer icon while this screen is resumed.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
    }

    @Override
    public void onStart() {
        // Resumes from whichever loading stage was reached: no composite data, composite data
        // without started source requests, or both started.
        super.onStart();
        // Make the API call and update the UI.
        if (baseForecastsData == null) {
            // The composite request reports back through onWSResponse, onWSError or
            // onWSConnectionError.
            WSManager wsManager = new WSManager(getActivity(), this);
            // Load composite forecasts

            wsManager.getForecast(Integer.parseInt((String)meteoInfo.getLocalita().get("lid")),
                    showThreeHourly ? 0 : 10, false, showThreeHourly);
        } else if (otherForecastsData == null) {
            // The composite data is already cached, so only the other sources are requested.
            startLoadingOtherSources();
        } else {
            // Data already held from an earlier start is redrawn into the view without any new
            // request.
            fillUI();
        }
        // Rotation is allowed on this screen; onStop restores the device's default orientation.
        ScreenUtils.unlockOrientation(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Gives the drawer icon and bottom ad back to the other screens when this one stops.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        ScreenUtils.setOrientationByDevice(getActivity());
        ((MainActivity) getActivity()).setBottomAdViewVisibile(true);
    }
    
    @Override
    public void onWSConnectionError() {
        // Callbacks can arrive after detach, when there is no activity to show the error in.
        if (getActivity() == null) {
            return;
        }
        // Hides the spinner, then lets the activity show its connection error.
        progressBar.setVisibility(View.GONE);
        ((MainActivity)getActivity()).showConnectionError();
    }

    @Override
    public void onWSError(Exception error) {
        if (getActivity() == null) {
            return;
        }
        // Any other failure hides the spinner and shows a toast with the data parsing error
        // message.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWSResponse(Object response) {
        if (getActivity() == null) {
            return;
        }
        // The response is expected to be a Meteo; storing it also stops onStart from requesting it
        // again.
        baseForecastsData = (Meteo)response;
        // The source requests start only after the composite data arrives, because fillUI needs
        // both.
        startLoadingOtherSources();
    }
}
