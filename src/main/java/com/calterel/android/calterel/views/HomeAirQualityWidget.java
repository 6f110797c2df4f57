/*
 * Shows an air-quality card with a real-time index, up to three daily forecasts, a pollen level
 * and links, all read from the AirQuality passed to inflateAndLoad, which then runs loadWidget
 * once. Each index drives a number, a label, a progress bar tinted by the value's color string and
 * a tinted background. For marine or mountain data the card can collapse, with the state kept in
 * default shared preferences under one key. When ski data arrives later through the HomeSkiWidget
 * listener, onSkiDataLoaded switches that control on. Taps send an analytics event and call the
 * optional HomeWidgetsListener.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.manager.AirQualityManager;
import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HomeAirQualityWidget extends LinearLayout implements HomeSkiWidget.HomeSkiWidgetListener {

    private AirQuality airQualityInfo;
    private HomeDayAdapter.HomeWidgetsListener widgetsListener;
    /**
     * Starts true, but is replaced by the stored preference, defaulting to false, whenever the
     * collapse control is set up.
     */
    private boolean isExpanded = true;

    public HomeAirQualityWidget(Context context) {
        super(context);
    }

    public HomeAirQualityWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeAirQualityWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both fields are assigned before loadWidget, which reads them; the listener may be null,
     * since every call to it is guarded.
     */
    public static HomeAirQualityWidget inflateAndLoad(Context context, ViewGroup container, AirQuality airQuality, HomeDayAdapter.HomeWidgetsListener widgetsListener){
        HomeAirQualityWidget view = (HomeAirQualityWidget) LayoutInflater.from(context).inflate(R.layout.home_widget_air_quality_row, container, false);
        view.airQualityInfo = airQuality;
        view.widgetsListener = widgetsListener;
        Dips.setMaxWidgetWidth(context, view);
        view.loadWidget();
        return view;
    }

    private void loadWidget(){
        // EXPAND/COLLAPSE ARROW BUTTON
        View expandArrow = findViewById(R.id.expandArrow);

        // Only marine or mountain data gets the arrow; otherwise it is hidden and the expanded
        // part keeps its layout visibility.
        if(airQualityInfo.isMarineOrMountain()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            isExpanded = sharedPrefs.getBoolean("home_air_quality_widget_expanded", false);
            expandArrow.setOnClickListener(v -> {
                isExpanded = !isExpanded;
                sharedPrefs.edit()
                        .putBoolean("home_air_quality_widget_expanded", isExpanded)
                        .apply();
                expandCollapseWidget();
            });
            // Applied once right away so the stored state shows before any tap.
            expandCollapseWidget();
        }else{
            expandArrow.setVisibility(GONE);
        }

        // Link to source
        findViewById(R.id.airQualitySource).setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://climate.copernicus.eu"));
            getContext().startActivity(browserIntent);
        });

        // Open the screen for customizing the home widgets
        findViewById(R.id.customize_widget_button).setOnClickListener(v -> {
            // Tells MainActivity to skip its interstitial when the context is that activity, then
            // opens the customization screen.
            if (getContext() instanceof MainActivity){
                ((MainActivity) getContext()).setSkipLoadInterstitial(true);
            }

            getContext().startActivity(new Intent(getContext(), CustomizeHomeActivity.class));
        });

        // Expanded part
        // REAL TIME
        View realTimeContainer = findViewById(R.id.real_time_container);
        realTimeContainer.setOnClickListener(v -> {
            // Analytics
            AnalyticsUtils.getInstance().sendEvent("widget-aria", "apertura-dettaglio");

            // Listener
            if(widgetsListener != null) widgetsListener.onAirQualityWidgetClick();
        });

        TextView realTimeIndexView = (TextView) findViewById(R.id.real_time_value_index);
        TextView realTimeLabView = (TextView) findViewById(R.id.real_time_value_label);
        ProgressBar realTimeProgressBar = (ProgressBar) findViewById(R.id.real_time_progress_bar);
        ImageView realTimeBgView = (ImageView) findViewById(R.id.real_time_background);
        // The real-time block needs both a positive index and a color; a missing label becomes
        // empty text rather than hiding the block. For index 42 the text reads 42 and the bar's
        // progress is set to 42.
        if(airQualityInfo.getRealTimeIndex() > 0 && airQualityInfo.getRealTimeValueColor() != null){
            realTimeIndexView.setText("" + airQualityInfo.getRealTimeIndex());
            realTimeLabView.setText(airQualityInfo.getRealTimeIndexLabel() != null ? airQualityInfo.getRealTimeIndexLabel() : "");
            realTimeProgressBar.setProgress(airQualityInfo.getRealTimeIndex());
            setAirProgressColor(realTimeProgressBar, airQualityInfo.getRealTimeValueColor());
            realTimeBgView.setColorFilter(Color.parseColor(airQualityInfo.getRealTimeValueColor()));
        }else{
            realTimeContainer.setVisibility(GONE);
        }

        // D+1
        fillAirQualityDay(findViewById(R.id.day1_container), 1, airQualityInfo.getDay1Index(), airQualityInfo.getDay1ValueColor());

        // D+2
        fillAirQualityDay(findViewById(R.id.day2_container), 2, airQualityInfo.getDay2Index(), airQualityInfo.getDay2ValueColor());

        // D+3
        View day3Container = findViewById(R.id.day3_container);
        // On screens that Dips reports as small, the third day is hidden instead of filled.
        if(Dips.isScreenSmallForWidgets(getContext(), true)){
            day3Container.setVisibility(GONE);
        }else{
            fillAirQualityDay(day3Container, 3, airQualityInfo.getDay3Index(), airQualityInfo.getDay3ValueColor());
        }

        // LINK TO ARIA PAGE
        ViewGroup moreInformationContainer = (ViewGroup) findViewById(R.id.moreInformationContainer);
        // Made visible and wired to the same analytics event and listener call as the real-time
        // block.
        moreInformationContainer.setVisibility(VISIBLE);
        moreInformationContainer.setOnClickListener(v -> {
            // Analytics
            AnalyticsUtils.getInstance().sendEvent("widget-aria", "apertura-dettaglio");

            // Listener
            if(widgetsListener != null) widgetsListener.onAirQualityWidgetClick();
        });

        // POLLEN
        if (airQualityInfo.getPollenValue() != null) {
            // Zero means no match. The value is compared case-insensitively with four localized
            // strings, so a value in another language or spelling hides the whole pollen row.
            int pollenResourceId = 0;
            if (airQualityInfo.getPollenValue().equalsIgnoreCase(getResources().getString(R.string.widget_air_pollen_value_absent))){
                pollenResourceId = R.id.pollen_absent;
            }else if (airQualityInfo.getPollenValue().equalsIgnoreCase(getResources().getString(R.string.widget_air_pollen_value_low))){
                pollenResourceId = R.id.pollen_low;
            }else if (airQualityInfo.getPollenValue().equalsIgnoreCase(getResources().getString(R.string.widget_air_pollen_value_medium))){
                pollenResourceId = R.id.pollen_medium;
            }else if (airQualityInfo.getPollenValue().equalsIgnoreCase(getResources().getString(R.string.widget_air_pollen_value_high))){
                pollenResourceId = R.id.pollen_high;
            }
            if (pollenResourceId != 0) {
                // Only the matching level view is shown; the others keep their layout visibility.
                findViewById(pollenResourceId).setVisibility(VISIBLE);
            } else {
                findViewById(R.id.pollen_container).setVisibility(GONE);
            }
        } else {
            findViewById(R.id.pollen_container).setVisibility(GONE);
        }
    }

    /**
     * Hides the container when there is no context, the index is zero or negative, or there is no
     * color, so a day without data leaves no empty slot. Each tap appends the day offset to the
     * analytics action, so day 2 sends apertura-dettaglio-2.
     */
    private void fillAirQualityDay(View container, int daysFromNow, int aqi, String valueColor){
        if(getContext() == null || aqi <= 0 || valueColor == null) {
            container.setVisibility(GONE);
            return;
        }

        // Date
        Calendar calendar = Calendar.getInstance();
        // The weekday shown is today's plus daysFromNow, formatted as the default locale's full
        // day name; on a Monday, a daysFromNow of 2 gives Wednesday.
        calendar.add(Calendar.DAY_OF_MONTH, daysFromNow);
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        ((TextView) container.findViewById(R.id.day_date_label)).setText(format.format(calendar.getTime()));

        // Value
        ((TextView) container.findViewById(R.id.day_value_index)).setText("" + aqi);
        String label = AirQualityManager.getLabelFromAirIndex(getContext(), aqi);
        TextView labView = (TextView) container.findViewById(R.id.day_value_label);
        if(label != null) {
            labView.setText(label);
            // Only labels containing a space get a second line, since a single word cannot wrap.
            if (label.contains(" ")) {
                labView.setMaxLines(2); //Prevent ellipsis
            }
        }else{
            // With no label for this index, the label view is removed.
            labView.setVisibility(GONE);
        }

        // Progress bar
        ProgressBar progressBar = (ProgressBar) container.findViewById(R.id.day_progress_bar);
        progressBar.setProgress(aqi);
        setAirProgressColor(progressBar, valueColor);

        // Background
        ImageView backgroundImg = (ImageView) container.findViewById(R.id.day_background);
        backgroundImg.setColorFilter(Color.parseColor(valueColor));

        // Click
        container.setOnClickListener(v -> {
            // Analytics
            AnalyticsUtils.getInstance().sendEvent("widget-aria", "apertura-dettaglio-" + daysFromNow);

            // Listener
            if(widgetsListener != null) widgetsListener.onAirQualityWidgetDayClick(daysFromNow);
        });
    }

    /**
     * Points the arrow at -90 degrees when expanded and 90 when collapsed, and shows or removes
     * the expanded container to match isExpanded.
     */
    private void expandCollapseWidget() {
        findViewById(R.id.expandArrow).setRotation(isExpanded ? -90 : 90);
        findViewById(R.id.home_widget_air_expanded_container).setVisibility(isExpanded ? VISIBLE : GONE);
    }

    @Override
    public void onSkiDataLoaded(SkiinfoReport skiinfoReport) {
        // Marks the data as marine or mountain so later checks agree, then repeats the collapse
        // setup from loadWidget, reading the stored state again.
        airQualityInfo.setMarineOrMountain(true);

        // EXPAND/COLLAPSE ARROW BUTTON
        View expandArrow = findViewById(R.id.expandArrow);
        expandArrow.setVisibility(View.VISIBLE);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        isExpanded = sharedPrefs.getBoolean("home_air_quality_widget_expanded", false);
        expandArrow.setOnClickListener(v -> {
            isExpanded = !isExpanded;
            sharedPrefs.edit()
                    .putBoolean("home_air_quality_widget_expanded", isExpanded)
                    .apply();
            expandCollapseWidget();
        });
        expandCollapseWidget();
    }

    /**
     * A ski data failure leaves the card as loadWidget built it.
     */
    @Override
    public void onSkiDataError() {
        // Nothing
    }

    /**
     * Assumes the progress drawable is a LayerDrawable whose layer at index 1 is a RotateDrawable.
     * Only that layer is tinted, with SRC_ATOP keeping its shape. Color.parseColor throws
     * IllegalArgumentException for a string it cannot read.
     */
    private void setAirProgressColor(ProgressBar progressBar, String newColor){
        int color = Color.parseColor(newColor);

        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.getDrawable(1);
        rotateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
