package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteogramWidgetData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Precipitation bars with the daily totals: a full-height track, a fill whose
 * height is the day total relative to the full scale, the mm label atop each bar,
 * a baseline and the day chips at the bottom. Snow days use the snow colour; on
 * mixed days the fill blends from snow to rain at the split given by the snow share.
 */
public class MeteogramPrecipitationView extends MeteogramColumnsView {

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one. The "dry" marker in
     * fillTop and snowBottom works only through == checks. As a snowBottom it also sits below any
     * track bottom, so ">= trackBottom" reads it as not all snow.
     */
    private Paint trackPaint;
    private Paint rainPaint;
    private Paint snowPaint;
    private Paint splitPaint;
    private Paint baselinePaint;

    private float trackHeight;       // full-scale track
    private float baselineHeight;
    private float cornerRadius;
    private float fadeHeight;

    private float trackTop;          // set per pass
    private String[] valueLabels;
    private float labelHeight;       // fitted label height (section size)
    // Fill end positions per column (MIN_VALUE = dry, no fill), cached off onDraw.
    private float[] fillTop;         // top edge of the fill
    private float[] snowBottom;      // bottom edge of the snow part; >= track bottom = all snow
    private Shader[] splitShaders;   // rain/snow split blends, cached per column

    private final Path barPath = new Path();
    private final float[] cornerRadii = new float[8];
    private final DecimalFormat oneDecimal =
            new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ITALIAN));

    public MeteogramPrecipitationView(Context context) {
        super(context);
        initSection();
    }

    public MeteogramPrecipitationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSection();
    }

    public MeteogramPrecipitationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSection();
    }

    @Override
    protected int desiredHeight(int widthPx) {
        if (data == null) return 0;
        // Refits the label font to the current column width, less the minimum gap and never below
        // 0, before the label line height feeds into the total height.
        fitTextPaint(labelPaint, baseLabelTextSize, Math.max(0f, columnWidth - minColumnGap), valueLabels);
        labelHeight = textLineHeight(labelPaint);
        cacheLabelMetrics();
        return (int) Math.ceil(getPaddingTop()
                + labelHeight + labelGap
                + trackHeight + baselineHeight
                + chipsRowHeight()
                + getPaddingBottom());
    }

    @Override
    protected void buildCache(int widthPx, int heightPx) {
        if (data == null || columnWidth <= 0) return;
        trackTop = getPaddingTop() + labelHeight + labelGap;
        final float trackBottom = trackTop + trackHeight;
        float maxMm = data.getPrecipitationFullScale();

        for (int i = 0, n = columnCount(); i < n; i++) {
            MeteogramWidgetData.Day day = data.getDays().get(i);
            // Null, zero or negative totals are dry, and so is every column when the full scale is
            // not positive, which also keeps the division below off a zero divisor.
            if (day.precipitationMm == null || day.precipitationMm <= 0 || maxMm <= 0) {
                fillTop[i] = Float.MIN_VALUE;
                snowBottom[i] = Float.MIN_VALUE;
                splitShaders[i] = null;
                continue;
            }
            // Capped at a full track: 30 mm on a 20 mm scale fills the whole height.
            float ratio = Math.min(1f, day.precipitationMm / maxMm);
            // A tiny but non-zero fill keeps its rounded cap visible.
            float fillHeight = Math.max(ratio * trackHeight, cornerRadius);
            fillTop[i] = trackBottom - fillHeight;
            snowBottom[i] = computeSnowBottom(day.snowShare(), fillTop[i], trackBottom, fillHeight);
            splitShaders[i] = buildSplitShader(snowBottom[i], fillTop[i], trackBottom);
        }
    }

    private void buildTopRoundedPath(float left, float top, float right, float bottom) {
        // The radius never exceeds the rect height, so short fills stay valid shapes.
        float radius = Math.min(cornerRadius, Math.max(0f, bottom - top));
        // addRoundRect takes x/y radius pairs for top-left, top-right, bottom-right, bottom-left,
        // so only the top corners are rounded.
        cornerRadii[0] = radius;
        cornerRadii[1] = radius;
        cornerRadii[2] = radius;
        cornerRadii[3] = radius;
        cornerRadii[4] = 0;
        cornerRadii[5] = 0;
        cornerRadii[6] = 0;
        cornerRadii[7] = 0;
        // rect and barPath are shared and overwritten on every call, so each path must be drawn
        // before the next build.
        rect.set(left, top, right, bottom);
        barPath.reset();
        barPath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // fillTop stays null until buildLabels has run.
        if (data == null || columnWidth <= 0 || fillTop == null) return;
        ensureCache();

        final float trackBottom = trackTop + trackHeight;

        for (int i = 0, n = columnCount(); i < n; i++) {
            float x = columnCenterX(i);

            // Full-height track, rounded top cap so it matches the fill's end.
            buildTopRoundedPath(x - halfBarWidth, trackTop, x + halfBarWidth, trackBottom);
            canvas.drawPath(barPath, trackPaint);

            if (fillTop[i] != Float.MIN_VALUE) {
                drawColumnFill(canvas, i, x, fillTop[i], trackBottom);
            }

            // mm total above the bar, clear of the tallest fill.
            canvas.drawText(valueLabels[i], x, trackTop - labelGap - labelDescent, labelPaint);
        }

        // One continuous baseline so the bars share a common "zero".
        canvas.drawRect(blockLeft, trackBottom, blockLeft + columnWidth * columnCount(),
                trackBottom + baselineHeight, baselinePaint);

        drawDayChips(canvas, trackBottom + baselineHeight + chipGap);
    }

    /** Fills the bar with the rain or snow colour, or with the rain/snow split gradient. */
    protected void drawColumnFill(Canvas canvas, int col, float x, float top, float trackBottom) {
        buildTopRoundedPath(x - halfBarWidth, top, x + halfBarWidth, trackBottom);
        Shader split = splitShaders[col];
        if (split != null) {
            splitPaint.setShader(split);
            canvas.drawPath(barPath, splitPaint);
        } else {
            canvas.drawPath(barPath, snowBottom[col] >= trackBottom ? snowPaint : rainPaint);
        }
    }

    /**
     * Snow is the upper part of the fill, from fillTop down to the returned edge, and rain lies
     * below it. Example: fillHeight 40, radius 4, so inset 4. A share of 0.05 gives 2, raised to
     * 4; a share of 0.99 gives 39.6, lowered to 36.
     */
    private float computeSnowBottom(float snowShare, float fillTop, float trackBottom, float fillHeight) {
        if (snowShare <= 0f) return Float.MIN_VALUE;      // all rain
        if (snowShare >= 1f) return trackBottom;          // all snow
        // Keep the split at least an inset away from both ends of the fill.
        float inset = Math.min(cornerRadius, fillHeight / 2f);
        float share = Math.min(Math.max(snowShare * fillHeight, inset), fillHeight - inset);
        return fillTop + share;
    }

    private Shader buildSplitShader(float snowBottom, float fillTop, float trackBottom) {
        if (snowBottom == Float.MIN_VALUE || snowBottom >= trackBottom) return null;
        // Blend across the boundary, bounded by both sides so it never spills below the ground.
        float halfBlend = Math.min(fadeHeight, Math.min(snowBottom - fillTop, trackBottom - snowBottom)) / 2f;
        if (halfBlend <= 0f) return null;
        // x is 0 because the gradient is vertical and y is in view coordinates, so one shader
        // serves its column at any x.
        return new LinearGradient(0, snowBottom - halfBlend, 0, snowBottom + halfBlend,
                snowPaint.getColor(), rainPaint.getColor(), Shader.TileMode.CLAMP);
    }

    /**
     * "-" means no data. Totals below 10 keep one decimal with the Italian comma (2.34 gives
     * "2,3"); larger ones are rounded (12.6 gives "13").
     */
    private String formatMillimetres(Float mm) {
        if (mm == null) return "-";
        if (mm == 0) return "0";
        if (mm < 10) return oneDecimal.format(mm);
        return String.valueOf(Math.round(mm));
    }

    @Override
    protected void buildLabels() {
        int n = columnCount();
        valueLabels = new String[n];
        // The arrays are reallocated at the column count and reset to dry, so fills are computed
        // again by buildCache for the new data.
        fillTop = new float[n];
        snowBottom = new float[n];
        splitShaders = new Shader[n];
        for (int i = 0; i < n; i++) {
            valueLabels[i] = formatMillimetres(data.getDays().get(i).precipitationMm);
            fillTop[i] = Float.MIN_VALUE;
            snowBottom[i] = Float.MIN_VALUE;
        }
        fitTextPaint(labelPaint, baseLabelTextSize, Math.max(0f, columnWidth - minColumnGap), valueLabels);
        labelHeight = textLineHeight(labelPaint);
        cacheLabelMetrics();
    }

    private void initSection() {
        trackHeight = getResources().getDimension(R.dimen.meteogram_precipitation_track_height);
        baselineHeight = getResources().getDimension(R.dimen.meteogram_precipitation_baseline_height);
        cornerRadius = getResources().getDimension(R.dimen.meteogram_precipitation_corner_radius);
        fadeHeight = getResources().getDimension(R.dimen.meteogram_precipitation_fade_height);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.meteogram_precipitation_track));

        rainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rainPaint.setStyle(Paint.Style.FILL);
        rainPaint.setColor(ContextCompat.getColor(getContext(), R.color.meteogram_precipitation_fill_rain));

        snowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        snowPaint.setStyle(Paint.Style.FILL);
        snowPaint.setColor(ContextCompat.getColor(getContext(), R.color.meteogram_precipitation_fill_snow));

        // No colour of its own: each split shader is set on it just before drawing.
        splitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        splitPaint.setStyle(Paint.Style.FILL);

        baselinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        baselinePaint.setStyle(Paint.Style.FILL);
        baselinePaint.setColor(ContextCompat.getColor(getContext(), R.color.meteogram_precipitation_baseline));

        if (isInEditMode()) {
            setData(MeteogramWidgetData.preview());
        }
    }

    @Override
    protected void updateContentDescription() {
        if (data == null) {
            setContentDescription(null);
            return;
        }
        StringBuilder sb = new StringBuilder(getContext().getString(R.string.meteogram_precipitation_section));
        for (int i = 0; i < data.size(); i++) {
            MeteogramWidgetData.Day day = data.getDays().get(i);
            // Days with no total are left out rather than read as "-".
            if (day.precipitationMm == null) continue;
            sb.append(". ").append(getContext().getString(
                    day.hasSnow()
                            ? R.string.meteogram_precipitation_accessibility_snow_day
                            : R.string.meteogram_precipitation_accessibility_day,
                    day.dayOfMonthLabel, formatMillimetres(day.precipitationMm)));
        }
        setContentDescription(sb.toString());
    }
}
