/*
 * Shows a marine forecast card: a real-time value with its hour and icon, then up to three
 * following days, each with a weekday name, a value and an icon. inflateAndLoad inflates the row,
 * stores the forecast and calls loadWidget, which fills every view and sets the click handlers;
 * updateData swaps the forecast and runs loadWidget again. Taps on the real-time area, the
 * more-information area or a day send an analytics event. They also open MarineDetailPagerFragment
 * through FragmentsManager with a day index: 0 for real time, 1 to 3 for the days.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.MarineDetailPagerFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MarineWidgetForecast;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HomeMarineWidget extends LinearLayout {

    private MarineWidgetForecast marineWidgetForecast;

    public HomeMarineWidget(Context context) {
        super(context);
    }

    public HomeMarineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeMarineWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes the forecast's weather info and the chosen day index to a new detail pager fragment
     * and shows it as the content fragment.
     */
    private void onMarineItemClick(int selectedIndex) {
        MarineDetailPagerFragment marineDetailPagerFragment = new MarineDetailPagerFragment();
        Bundle marineFragmentbundle = new Bundle();
        marineFragmentbundle.putSerializable("meteo_info", marineWidgetForecast.getMeteoInfo());
        marineFragmentbundle.putInt("selected_day_index", selectedIndex);
        marineDetailPagerFragment.setArguments(marineFragmentbundle);
        FragmentsManager.getInstance().setContentFragment(marineDetailPagerFragment);
    }

    /**
     * A negative icon resource id hides the day container and skips the rest. Otherwise the label
     * shows the weekday daysToAdd days from now, named in the device locale; for example, 2 on a
     * Monday gives Wednesday in English.
     */
    private void fillMarineDay(View dayContainer, int daysToAdd, String valueLabel, int resourceId) {
        if (resourceId < 0) {
            dayContainer.setVisibility(GONE);
            return;
        }

        final int index = daysToAdd;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysToAdd);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        TextView dayDateLabel = dayContainer.findViewById(R.id.day_date_label);
        dayDateLabel.setText(sdf.format(cal.getTime()));

        TextView dayWeatherValueLabel = dayContainer.findViewById(R.id.day_value_label);
        dayWeatherValueLabel.setText(valueLabel);

        ImageView dayWeatherIconImageView = dayContainer.findViewById(R.id.day_icon);
        dayWeatherIconImageView.setImageResource(resourceId);

        // The analytics action carries the day number, for example apertura-dettaglio-2, and the
        // same number becomes the pager index.
        dayContainer.setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("widget-marine", "apertura-dettaglio-" + index);
            onMarineItemClick(daysToAdd);
        });
    }

    /**
     * The view is inflated without attaching, so the caller adds it to parentView; the forecast
     * must be set before loadWidget reads it.
     */
    public static HomeMarineWidget inflateAndLoad(Context context, ViewGroup parentView, MarineWidgetForecast marineWidgetForecast) {
        LayoutInflater inflater = LayoutInflater.from(context);
        HomeMarineWidget widget = (HomeMarineWidget) inflater
                .inflate(R.layout.home_widget_marine_row, parentView, false);
        widget.marineWidgetForecast = marineWidgetForecast;

        Dips.setMaxWidgetWidth(context, widget);

        widget.loadWidget();
        return widget;
    }

    /**
     * Can run again through updateData: setOnClickListener replaces any earlier listener, so the
     * handlers do not stack up.
     */
    public void loadWidget() {
        final HomeMarineWidget currentWidget = this;

        findViewById(R.id.real_time_container).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("widget-marine", "apertura-dettaglio");
            onMarineItemClick(0);
        });

        TextView realTimeHourLabel = findViewById(R.id.real_time_hour_label);
        // The hour label is the localized hours prefix, a space, then the forecast's hour text.
        realTimeHourLabel.setText(getContext().getString(R.string.meteo_detail_hours) + " " + marineWidgetForecast.getRealTimeHourLabel());
        ImageView realTimeValueIcon = findViewById(R.id.real_time_icon);
        realTimeValueIcon.setImageResource(marineWidgetForecast.getRealTimeValueIconName());
        TextView realTimeValueLabel = findViewById(R.id.real_time_value_label);
        realTimeValueLabel.setText(marineWidgetForecast.getRealTimeValueLabel());

        fillMarineDay(findViewById(R.id.day1_container), 1, marineWidgetForecast.getDay1ValueLabel(), marineWidgetForecast.getDay1ValueIconName());
        fillMarineDay(findViewById(R.id.day2_container), 2, marineWidgetForecast.getDay2ValueLabel(), marineWidgetForecast.getDay2ValueIconName());
        View day3Container = findViewById(R.id.day3_container);
        // On screens that Dips reports as small for widgets, the third day is hidden and never
        // filled.
        if (Dips.isScreenSmallForWidgets(getContext(), true)) {
            day3Container.setVisibility(GONE);
        } else {
            fillMarineDay(day3Container, 3, marineWidgetForecast.getDay3ValueLabel(), marineWidgetForecast.getDay3ValueIconName());
        }

        ((ViewGroup) findViewById(R.id.moreInformationContainer)).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("widget-marine", "apertura-dettaglio");
            onMarineItemClick(0);
        });

        View customizeHomeButton = findViewById(R.id.customize_widget_button);
        customizeHomeButton.setOnClickListener(view -> {
            if (currentWidget.getContext() instanceof MainActivity) {
                ((MainActivity) currentWidget.getContext()).setSkipLoadInterstitial(true);
            }
            Intent intent = new Intent(currentWidget.getContext(), CustomizeHomeActivity.class);
            currentWidget.getContext().startActivity(intent);
        });
    }

    /**
     * Replaces the forecast and refills the existing views in place, without inflating a new
     * widget.
     */
    public void updateData(MarineWidgetForecast marineWidgetForecast) {
        this.marineWidgetForecast = marineWidgetForecast;
        loadWidget();
    }
}
