/*
 * Draws a rounded bar comparing a forecast value with the climatic average. setData stores the
 * difference, whether it is a minimum or a maximum, and the unit, then requests a redraw. onDraw
 * paints the full track and turns the difference into a ratio through getFillRatio. It then paints
 * a fill from the centre towards the warmer or colder side, in a colour chosen by type and sign.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;

/**
 * How far a forecast minimum or maximum lies from the day's climatic average: a track with the
 * average in the middle, filled to the right when warmer and to the left when colder. Half the
 * track stands for MAX_DIFFERENCE_CELSIUS degrees (or its Fahrenheit equivalent); larger
 * differences fill it up.
 */
public class AveragesComparisonBar extends View {

    public enum Type {
        MINIMUMS,
        MAXIMUMS
    }

    /**
     * Package-private, so other classes in the package can use the same scale.
     */
    static final float MAX_DIFFERENCE_CELSIUS = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float difference;
    private Type type = Type.MAXIMUMS;
    private ClimaticAverages.TemperatureUnit temperatureUnit = ClimaticAverages.TemperatureUnit.CELSIUS;

    public AveragesComparisonBar(Context context) {
        super(context);
    }

    public AveragesComparisonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AveragesComparisonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(float difference, Type type, ClimaticAverages.TemperatureUnit temperatureUnit) {
        this.difference = difference;
        this.type = type;
        this.temperatureUnit = temperatureUnit;
        invalidate();
    }

    /** Share of the half track that the difference fills, from -1 (colder) to 1 (warmer). */
    float getFillRatio() {
        // Fahrenheit differences use 10 × 9 / 5 = 18 degrees as the half-track span, because one
        // Celsius degree equals 1.8 Fahrenheit degrees.
        float max = temperatureUnit == ClimaticAverages.TemperatureUnit.FAHRENHEIT ? MAX_DIFFERENCE_CELSIUS * 9f / 5f : MAX_DIFFERENCE_CELSIUS;
        // Clamped to [-1, 1]; e.g. a 9 °F difference gives 9 / 18 = 0.5, and a 25 °C difference
        // gives 2.5, which is cut to 1.
        return Math.max(-1f, Math.min(1f, difference / max));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 6 dp converted to pixels; resolveSize lets an exact or smaller
        // at-most height spec win over it.
        int defaultHeight = (int) (6 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        float middle = width / 2f;

        paint.setColor(ContextCompat.getColor(getContext(), R.color.averages_comparison_track));
        // The whole track is drawn first, and the fill is painted over it.
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);

        float ratio = getFillRatio();
        // A ratio of exactly 0 takes the colder colour, but its fill then has zero width.
        boolean warmer = ratio > 0;
        int color;
        if (type == Type.MINIMUMS) {
            color = warmer ? R.color.averages_comparison_min_warmer : R.color.averages_comparison_min_colder;
        } else {
            color = warmer ? R.color.averages_comparison_max_warmer : R.color.averages_comparison_max_colder;
        }
        paint.setColor(ContextCompat.getColor(getContext(), color));
        // The fill runs between the centre and end. With width 200, ratio 0.5 gives end 150 and a
        // fill from 100 to 150; ratio -0.3 gives end 70 and a fill from 70 to 100.
        float end = middle + ratio * middle;
        canvas.drawRoundRect(Math.min(middle, end), 0, Math.max(middle, end), height, radius, radius, paint);
    }
}
