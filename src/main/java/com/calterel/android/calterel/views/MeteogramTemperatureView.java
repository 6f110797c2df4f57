package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteogramWidgetData;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

/**
 * The temperature band: one rounded capsule per day spanning its minimum to its
 * maximum on a shared scale, filled with a gradient from the maximum's colour to
 * the minimum's colour. The max label sits in the gap above the capsule and the
 * min label just under it. Both labels share the same size (one font per view,
 * fitted to the columns).
 */
public class MeteogramTemperatureView extends MeteogramColumnsView {

    private float bandHeight;
    private float bandTop;
    private String[] maxLabels;
    private String[] minLabels;
    private float labelHeight;
    private LinearGradient[] capsuleShaders;   // cached gradients
    private float[] capsuleTop;                // capsule top per column (MIN_VALUE = none)
    private float[] capsuleBottom;             // capsule bottom per column

    public MeteogramTemperatureView(Context context) {
        super(context);
        initSection();
    }

    public MeteogramTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSection();
    }

    public MeteogramTemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSection();
    }

    @Override
    protected int desiredHeight(int widthPx) {
        if (data == null) return 0;
        fitTextPaint(labelPaint, baseLabelTextSize, Math.max(0f, columnWidth - minColumnGap), allLabels());
        labelHeight = textLineHeight(labelPaint);
        cacheLabelMetrics();
        return (int) Math.ceil(getPaddingTop()
                + labelHeight                 // top label band
                + labelGap
                + bandHeight                  // capsules
                + labelGap
                + labelHeight                 // bottom label band
                + chipsRowHeight()
                + getPaddingBottom());
    }

    /**
     * Without a temperature range or band space the method returns early. Capsules then keep the
     * "none" marker from buildLabels and onDraw skips them.
     */
    @Override
    protected void buildCache(int widthPx, int heightPx) {
        if (data == null || columnWidth <= 0) return;
        bandTop = getPaddingTop() + labelHeight + labelGap;
        // Capsule ends map the global min..max range onto the band, inset by half a bar width.
        float capTop = bandTop + halfBarWidth;
        float capBottom = bandTop + bandHeight - halfBarWidth;
        float rangeMin = data.getGlobalTempMin();
        float range = data.getGlobalTempMax() - rangeMin;
        if (range <= 0 || capBottom <= capTop) return;

        for (int i = 0, n = columnCount(); i < n; i++) {
            MeteogramWidgetData.Day day = data.getDays().get(i);
            if (!day.hasTemperature()) {
                capsuleTop[i] = Float.MIN_VALUE;
                continue;
            }
            // Linear map with the warmest at the top. Example: range 5..25, capTop 10, capBottom
            // 110: a max of 20 maps to 35, a min of 10 to 85.
            float topY = capBottom - ((day.tempMax - rangeMin) / range) * (capBottom - capTop);
            float bottomY = capBottom - ((day.tempMin - rangeMin) / range) * (capBottom - capTop);
            // A capsule is never shorter than one bar width, so equal or close min and max still
            // draw as a full circle centred on their midpoint.
            if (bottomY - topY < barWidth) {
                float mid = (topY + bottomY) / 2f;
                topY = mid - halfBarWidth;
                bottomY = mid + halfBarWidth;
            }
            capsuleTop[i] = topY;
            capsuleBottom[i] = bottomY;

            float x = columnCenterX(i);
            // Colours come from the day's own max (top) and min (bottom) in the data's unit.
            capsuleShaders[i] = new LinearGradient(
                    x, topY, x, bottomY,
                    MeteoResourceUtil.getTemperatureValueColor(day.tempMax, data.isFahrenheit()),
                    MeteoResourceUtil.getTemperatureValueColor(day.tempMin, data.isFahrenheit()),
                    Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || columnWidth <= 0 || capsuleShaders == null) return;
        ensureCache();

        int n = columnCount();
        for (int i = 0; i < n; i++) {
            if (capsuleTop[i] == Float.MIN_VALUE || capsuleShaders[i] == null) continue;
            float x = columnCenterX(i);

            rect.set(x - halfBarWidth, capsuleTop[i], x + halfBarWidth, capsuleBottom[i]);
            barPaint.setShader(capsuleShaders[i]);
            // A corner radius of half the bar width makes both ends fully round.
            canvas.drawRoundRect(rect, halfBarWidth, halfBarWidth, barPaint);

            // Max sits in the gap above the capsule, min just below it.
            canvas.drawText(maxLabels[i], x, capsuleTop[i] - labelGap - labelDescent, labelPaint);
            canvas.drawText(minLabels[i], x, capsuleBottom[i] + labelGap - labelAscent, labelPaint);
        }
        // barPaint is shared, so the last capsule's gradient is cleared after the loop.
        barPaint.setShader(null);

        // The chips sit below the bottom label band at a fixed offset, not below each capsule.
        drawDayChips(canvas, bandTop + bandHeight + labelGap + labelHeight + chipGap);
    }

    @Override
    protected void buildLabels() {
        int n = columnCount();
        maxLabels = new String[n];
        minLabels = new String[n];
        capsuleTop = new float[n];
        capsuleBottom = new float[n];
        capsuleShaders = new LinearGradient[n];
        for (int i = 0; i < n; i++) {
            MeteogramWidgetData.Day day = data.getDays().get(i);
            // Days without a temperature keep null labels and are never drawn.
            if (day.hasTemperature()) {
                maxLabels[i] = formatDegrees(day.tempMax);
                minLabels[i] = formatDegrees(day.tempMin);
            }
            capsuleTop[i] = Float.MIN_VALUE;
        }
        // One font for the whole band, fitted so the widest label fits a column;
        // top and bottom labels stay the same size.
        fitTextPaint(labelPaint, baseLabelTextSize, Math.max(0f, columnWidth - minColumnGap), allLabels());
        labelHeight = textLineHeight(labelPaint);
        cacheLabelMetrics();
    }

    private void initSection() {
        bandHeight = getResources().getDimension(R.dimen.meteogram_temperature_band_height);
        if (isInEditMode()) {
            setData(MeteogramWidgetData.preview());
        }
    }

    /** All label strings, maxes then mins, for one shared fit. */
    private String[] allLabels() {
        // Maxes fill the first n slots and mins the next n.
        int n = columnCount();
        String[] all = new String[n * 2];
        for (int i = 0; i < n; i++) {
            all[i] = maxLabels[i];
            all[n + i] = minLabels[i];
        }
        return all;
    }

    @Override
    protected void updateContentDescription() {
        if (data == null) {
            setContentDescription(null);
            return;
        }
        StringBuilder sb = new StringBuilder(getContext().getString(R.string.temperature));
        for (MeteogramWidgetData.Day day : data.getDays()) {
            if (!day.hasTemperature()) continue;
            // Arguments are passed as day, min, then max.
            sb.append(". ").append(getContext().getString(R.string.meteogram_temperature_accessibility_day,
                    day.dayOfMonthLabel, formatDegrees(day.tempMin), formatDegrees(day.tempMax)));
        }
        setContentDescription(sb.toString());
    }

    /**
     * Math.round rounds halves up: 2.5 gives "3°", -2.5 gives "-2°".
     */
    private String formatDegrees(float value) {
        return Math.round(value) + "°";
    }
}
