/*
 * Shows a meteogram for one location on the Home page. inflateAndLoad inflates the row, stores the
 * lid and Meteo, and calls loadWidget. loadWidget finds the child views, wires the clicks, draws
 * the legend and the collapsed state, then requests graphs from WSManager with this view as
 * listener. The response callbacks either fill both chart views and pick the expanded state, or
 * hide the whole widget. isExpanded is the shared flag that applyExpandedState turns into section
 * visibility, day chips and arrow rotation.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.ChartsFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteogramWidgetData;
import com.calterel.android.calterel.utils.Dips;

import java.util.ArrayList;

/**
 * Meteogram widget shown on the Home page. Tapping the toggle arrow expands
 * the widget to reveal the precipitation chart.
 */
public class HomeChartsWidget extends LinearLayout implements WSManager.WSManagerListener {

    /**
     * Passed to getMeteoGraphs and MeteogramWidgetData.from. Only inflateAndLoad sets it before
     * loadWidget, so the bare constructors leave it at 0.
     */
    private int lid;
    private Meteo meteoInfo;
    /**
     * Flipped by the expand button and overwritten by every successful response.
     */
    private boolean isExpanded = false;

    private View chartsContainer;
    private View precipitationSection;
    private MeteogramTemperatureView temperatureView;
    private MeteogramPrecipitationView precipitationView;
    private ImageButton expandButton;

    public HomeChartsWidget(Context context) {
        super(context);
    }

    public HomeChartsWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeChartsWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Formats the units string with the dot character in both slots, then covers the first two
     * dots with rain and snow pills. A pill whose dot is not found is skipped, and nothing happens
     * if the layout has no legend view.
     */
    private void applyPrecipitationLegend() {
        TextView legend = findViewById(R.id.precipitation_legend);
        if (legend == null) return;

        String dot = "\u25cf";
        String description = getContext().getString(R.string.meteogram_precipitation_units, dot, dot);
        SpannableString spannable = new SpannableString(description);

        int firstDot = description.indexOf(dot);
        // The search starts after firstDot so the same character is not matched twice; for "● rain
        // ● snow" firstDot is 0 and secondDot is 7.
        int secondDot = firstDot < 0 ? -1 : description.indexOf(dot, firstDot + 1);
        if (firstDot >= 0) {
            spannable.setSpan(pillSpan(R.color.meteogram_precipitation_fill_rain),
                    firstDot,
                    firstDot + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (secondDot >= 0) {
            spannable.setSpan(pillSpan(R.color.meteogram_precipitation_fill_snow),
                    secondDot,
                    secondDot + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        legend.setText(spannable);
    }

    /**
     * getDimension returns pixels, so the pill size follows the screen density.
     */
    private LegendPillSpan pillSpan(int colorRes) {
        return new LegendPillSpan(ContextCompat.getColor(getContext(), colorRes),
                getResources().getDimension(R.dimen.meteogram_legend_pill_width),
                getResources().getDimension(R.dimen.meteogram_legend_pill_height));
    }

    /**
     * Draws a filled rounded pill of fixed size in place of one character, centred on the middle
     * of the glyphs rather than on the baseline.
     */
    private static final class LegendPillSpan extends ReplacementSpan {
        private final int color;
        private final float width;
        private final float height;
        private final RectF pill = new RectF();

        LegendPillSpan(int color, float width, float height) {
            this.color = color;
            this.width = width;
            this.height = height;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            // Rounds up so the reserved advance covers the whole pill; a width of 10.4 px reserves
            // 11.
            return (int) Math.ceil(width);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            // ascent is negative and descent positive, so their mean is the offset from the
            // baseline to the glyph middle; with y 50, ascent -20 and descent 5 this gives 42.5.
            float centeredY = y + ((paint.ascent() + paint.descent()) / 2f);
            pill.set(x, centeredY - height / 2f, x + width, centeredY + height / 2f);

            int savedColor = paint.getColor();
            Paint.Style savedStyle = paint.getStyle();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // A corner radius of half the height gives fully round ends.
            canvas.drawRoundRect(pill, height / 2f, height / 2f, paint);
            // The Paint is shared with the rest of the text, so its colour and style are put back.
            paint.setColor(savedColor);
            paint.setStyle(savedStyle);
        }
    }

    /**
     * Plain holder pairing a lid with its Meteo.
     */
    public static class HomeChartsData {
        private int lid;
        private Meteo meteoInfo;

        public int getLid() {
            return lid;
        }

        public Meteo getMeteoInfo() {
            return meteoInfo;
        }

        public void setLid(int lid) {
            this.lid = lid;
        }

        public void setMeteoInfo(Meteo meteoInfo) {
            this.meteoInfo = meteoInfo;
        }
    }

    /**
     * Inflates without attaching, so parent only supplies layout params. The cast requires the
     * layout root to be this class. Fields are set before loadWidget because it sends the request
     * with lid.
     */
    public static HomeChartsWidget inflateAndLoad(Context context, ViewGroup parent, Meteo meteoInfo, int lid) {
        HomeChartsWidget widget = (HomeChartsWidget) LayoutInflater.from(context)
                .inflate(R.layout.home_widget_charts_row, parent, false);
        widget.lid = lid;
        widget.meteoInfo = meteoInfo;
        Dips.setMaxWidgetWidth(context, widget);
        widget.loadWidget();
        return widget;
    }

    /**
     * Hands the serialized Meteo and an extended flag to a new ChartsFragment, swapped in through
     * the FragmentsManager singleton.
     */
    private void openChartFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("meteo_info", meteoInfo);
        bundle.putBoolean("show_extended", true);

        Fragment fragment = new ChartsFragment();
        fragment.setArguments(bundle);
        FragmentsManager.getInstance().setContentFragment(fragment);
    }

    private void applyExpandedState() {
        // Returns quietly until loadWidget has looked up the views.
        if (precipitationSection == null || expandButton == null || temperatureView == null) return;
        precipitationSection.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        // Day chips are hidden while the precipitation chart is expanded.
        temperatureView.setDayChipsVisible(!isExpanded);
        // Turns the arrow by 180 degrees while expanded.
        expandButton.setRotation(isExpanded ? 180f : 0f);
        expandButton.setContentDescription(getContext()
                .getString(isExpanded ? R.string.home_charts_collapse : R.string.home_charts_expand));
    }

    /**
     * Must run after inflation. The request goes out last so callbacks always find the views
     * assigned.
     */
    public void loadWidget() {
        chartsContainer = findViewById(R.id.charts_container);
        precipitationSection = findViewById(R.id.precipitation_section);
        temperatureView = findViewById(R.id.temperature_bars);
        precipitationView = findViewById(R.id.precipitation_bars);
        expandButton = findViewById(R.id.expand_button);

        expandButton.setOnClickListener(v -> {
            isExpanded = !isExpanded;
            applyExpandedState();
        });

        View.OnClickListener openCharts = v -> openChartFragment();
        temperatureView.setOnClickListener(openCharts);
        precipitationView.setOnClickListener(openCharts);

        findViewById(R.id.customize_widget_button).setOnClickListener(v -> {
            // Sets the skip-interstitial flag only when the host context is MainActivity; other
            // hosts just start the activity.
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).setSkipLoadInterstitial(true);
            }
            getContext().startActivity(new Intent(getContext(), CustomizeHomeActivity.class));
        });

        applyPrecipitationLegend();
        // isExpanded is still false here, so the precipitation section starts hidden and the day
        // chips shown.
        applyExpandedState();

        WSManager wsManager = new WSManager(getContext(), this);
        wsManager.getMeteoGraphs(lid);
    }

    @Override
    public void onWSResponse(Object response) {
        // The loader is hidden before any check, so it disappears whether or not data can be
        // built.
        findViewById(R.id.loader).setVisibility(View.GONE);
        MeteogramWidgetData data = null;
        // A response that is not an ArrayList leaves data null, which hides the widget.
        if (response instanceof ArrayList) {
            data = MeteogramWidgetData.from(getContext(), (ArrayList) response, lid);
        }

        if (data == null) {
            setVisibility(View.GONE);
            return;
        }

        temperatureView.setData(data);
        precipitationView.setData(data);
        ((TextView) findViewById(R.id.temperature_unit))
                .setText(data.isFahrenheit() ? R.string.meteogram_unit_fahrenheit
                        : R.string.meteogram_unit_celsius);

        boolean hasPrecipitation = data.hasPrecipitation();
        // Without precipitation the button is hidden and isExpanded is forced false, so the
        // section cannot be opened.
        expandButton.setVisibility(hasPrecipitation ? View.VISIBLE : View.GONE);
        // Start expanded only when there is a precipitation forecast.
        isExpanded = hasPrecipitation && data.hasPrecipitationForecast();
        // The container is shown only after both charts have their data.
        chartsContainer.setVisibility(View.VISIBLE);
        applyExpandedState();
    }

    @Override
    public void onWSError(Exception e) {
        // Any request error hides the entire widget, not just the charts.
        setVisibility(View.GONE);
    }

    @Override
    public void onWSConnectionError() {
        setVisibility(View.GONE);
    }
}
