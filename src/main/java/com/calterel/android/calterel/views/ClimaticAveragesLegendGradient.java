/*
 * Paints this layout's background with a rounded two-colour vertical gradient that serves as a
 * temperature legend, after inflating a child layout into it. The mode set through setType picks
 * the colours. Forecast mode derives them from the highest and lowest values passed in, coloured
 * through MeteoResourceUtil in the current unit, while averages mode uses two fixed colours. The
 * gradient is built only inside setTemperatureValues, so setType and setTemperatureUnit must be
 * called before it for their values to take effect.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.utils.Utils;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;
import java.util.Collections;

public class ClimaticAveragesLegendGradient extends RelativeLayout {

    public static final int FORECAST_TYPE = 0;
    public static final int AVERAGES_TYPE = 1;
    /**
     * Defaults to 0, which equals FORECAST_TYPE, so a view whose mode was never set behaves in
     * forecast mode.
     */
    int type;
    ArrayList<Float> temperatureValues = new ArrayList<>();
    public  ClimaticAverages.TemperatureUnit temperatureUnit = ClimaticAverages.TemperatureUnit.CELSIUS;

    public ClimaticAveragesLegendGradient(Context context) {
        super(context);
        init(context);
    }

    public ClimaticAveragesLegendGradient(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClimaticAveragesLegendGradient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Add the legend gradient layout to the custom view
        View rootView = inflater.inflate(R.layout.climatic_averages_legend_gradient, this, false);
        addView(rootView);
    }

    public void setTemperatureUnit(ClimaticAverages.TemperatureUnit unit){
        temperatureUnit = unit;
    }

    public void setTemperatureValues(ArrayList<Float> values){
        temperatureValues = values;
        // With fewer than two values no gradient is built and any earlier background stays in
        // place, although the list has already been stored above.
        if (temperatureValues == null || temperatureValues.size() < 2) {
            return;
        }
        if(type == FORECAST_TYPE){
            int[] colors = new int[2];
            // Sorting a copy in descending order leaves the caller's list untouched and puts the
            // maximum first and the minimum last. For example, [12, 3, 20] becomes [20, 12, 3],
            // giving the top colour for 20 and the bottom colour for 3.
            ArrayList<Float> values2 = new ArrayList<>(values);
            Collections.sort(values2, Collections.reverseOrder());
            colors[0] = MeteoResourceUtil.getTemperatureValueColor(values2.get(0), temperatureUnit.equals(ClimaticAverages.TemperatureUnit.FAHRENHEIT));
            colors[1] = MeteoResourceUtil.getTemperatureValueColor(values2.get(values2.size() - 1), temperatureUnit.equals(ClimaticAverages.TemperatureUnit.FAHRENHEIT));
            // Create a gradient drawable with maximum temperature color on top and minimum temperature color at the bottom
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(Utils.convertDpToPixel(4));

            // Set the gradient drawable as the background
            setBackground(gradientDrawable);
            invalidate();
        }else if (type == AVERAGES_TYPE){
            int[] colors = new int[2];
            colors[0] = Color.parseColor("#994D4D4D"); // Top color
            colors[1] = Color.parseColor("#998E8E93"); // Bottom color
            // Create a gradient drawable with fixed grey colors
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(Utils.convertDpToPixel(4));

            // Set the gradient drawable as the background
            setBackground(gradientDrawable);
            invalidate();
        }

    }

    /**
     * Only stores the mode; nothing is redrawn until the next setTemperatureValues call.
     */
    public void setType(int type){
        this.type = type;
    }


}
