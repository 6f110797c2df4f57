/*
 * Extends the chart library's line renderer to draw a temperature chart with custom styling.
 * drawLinear is called once per data set and chooses what to draw from the set's label. The
 * "maximums" set paints a gradient band between the maximum and minimum series. The "averages" set
 * is drawn as a smooth curve colored by temperature. Every set except "maximums" then draws two
 * dashed horizontal lines at the daily minimum and maximum, which setDailyRange can move between
 * draws, and drawHighlighted replaces the stock highlight with a vertical guide line and a ringed
 * dot.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;

import java.util.Objects;

public class TemperatureLineChartRenderer extends LineChartRenderer {

    /**
     * The daily range is held in data units (y values) and converted to pixels on each draw
     * through the set's transformer.
     */
    private float dailyMin;
    private float dailyMax;
    /**
     * Used only to resolve the dashed line colors; when it is null the dashed lines are skipped.
     */
    private final Context context;
    private final LineChart chart;
    /**
     * Chooses between the Fahrenheit and Celsius color scales for the average curve.
     */
    private ClimaticAverages.TemperatureUnit temperatureUnit;

    public TemperatureLineChartRenderer(Context context, LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler, float dailyMin, float dailyMax, ClimaticAverages.TemperatureUnit temperatureUnit) {
        super(chart, animator, viewPortHandler);
        this.context=context;
        this.chart=chart;
        this.dailyMin = dailyMin;
        this.dailyMax = dailyMax;
        this.temperatureUnit=temperatureUnit;
    }

    /**
     * For each highlight, draws a 1dp gray vertical line through the full content height and a
     * white dot with a 2dp black ring at the entry's pixel position. The paints are built once per
     * call and reused for every highlight.
     */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData lineData = chart.getLineData();

        if (lineData != null) {
            // Configura paint
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStrokeWidth(Utils.convertDpToPixel(2f));

            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.GRAY);
            linePaint.setStrokeWidth(Utils.convertDpToPixel(1f));

            // Itera su tutti gli highlight
            for (Highlight highlight : indices) {
                // Sets that cannot be found or have highlighting turned off are skipped without
                // drawing anything.
                ILineDataSet set = (ILineDataSet) lineData.getDataSetByIndex(highlight.getDataSetIndex());

                if (set == null || !set.isHighlightEnabled()) continue;

                // Looks the entry up by x and y first. If nothing is found, the highlight x is
                // truncated to an int and used as an entry index, so x=3.7 tries index 3, and an
                // index out of range leaves that highlight undrawn.
                Entry e = set.getEntryForXValue(highlight.getX(), highlight.getY());
                if (e == null) {
                    int index = (int) highlight.getX();
                    if (index >= 0 && index < set.getEntryCount()) {
                        e = set.getEntryForIndex(index);
                    }
                }

                if (e == null) continue;

                float[] pos = {e.getX(), e.getY()}; // posizione del punto
                // Converts value coordinates to screen pixels in place, using the transformer of
                // the axis the set is plotted against.
                chart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pos);

                // Disegna linea verticale
                fillPaint.setColor(Color.WHITE);
                c.drawLine(pos[0], chart.getViewPortHandler().contentTop(), pos[0], chart.getViewPortHandler().contentBottom(), linePaint);

                // Disegna il punto evidenziato
                float circleRadius = set.getCircleRadius();

                // Falls back to 6dp when the set has no positive circle radius. The fill is drawn
                // 2 pixels smaller than the ring, so radius 12 gives a white fill of 10 inside a
                // black ring of 12.
                if (circleRadius <= 0) {
                    circleRadius = Utils.convertDpToPixel(6);
                }


                // 1. Disegna il riempimento (fillPaint)
                c.drawCircle(pos[0], pos[1], circleRadius - 2, fillPaint);

                // 2. Disegna il contorno (strokePaint)
                c.drawCircle(pos[0], pos[1], circleRadius, strokePaint);
            }
        }
    }

    /**
     * Replaces the library's line drawing for each data set. The branch is chosen by comparing the
     * label exactly with Objects.equals, so a null label matches neither branch and gets only the
     * dashed lines.
     */
    @Override
    public void drawLinear(Canvas c, ILineDataSet dataSet) {
        Transformer trans = chart.getTransformer(dataSet.getAxisDependency());

        if (Objects.equals(dataSet.getLabel(), "maximums")) {
            LineData lineData = chart.getLineData();
            // Both series are looked up by label with the true argument asking for
            // case-insensitive matching, whichever set is being drawn. If either one is missing,
            // nothing is drawn for this set.
            ILineDataSet minimumsSet = (ILineDataSet) lineData.getDataSetByLabel("minimums", true);
            ILineDataSet maximumsSet = (ILineDataSet) lineData.getDataSetByLabel("maximums", true);

            if (minimumsSet != null && maximumsSet != null) {
                Path areaPath = new Path();
                float[] pos = new float[2];

                // Traccia la linea dei massimi in avanti
                Entry e = maximumsSet.getEntryForIndex(0);
                pos[0] = e.getX();
                pos[1] = e.getY();
                trans.pointValuesToPixel(pos);
                areaPath.moveTo(pos[0], pos[1]);

                for (int i = 1; i < maximumsSet.getEntryCount(); i++) {
                    e = maximumsSet.getEntryForIndex(i);
                    pos[0] = e.getX();
                    pos[1] = e.getY();
                    trans.pointValuesToPixel(pos);
                    areaPath.lineTo(pos[0], pos[1]);
                }

                // Traccia la linea dei minimi all'indietro
                for (int i = minimumsSet.getEntryCount() - 1; i >= 0; i--) {
                    e = minimumsSet.getEntryForIndex(i);
                    pos[0] = e.getX();
                    pos[1] = e.getY();
                    trans.pointValuesToPixel(pos);
                    areaPath.lineTo(pos[0], pos[1]);
                }

                // Closing joins the first minimum back to the first maximum.
                areaPath.close();

                // Ottieni i bordi del viewport per il gradiente
                float top = chart.getViewPortHandler().contentTop();
                float bottom = chart.getViewPortHandler().contentBottom();

                // The gradient spans the whole content area from bottom to top, wherever the band
                // lies. CLAMP keeps the end colors beyond that span.
                LinearGradient gradient = new LinearGradient(
                        0, bottom, 0, top,
                        new int[] {
                                Color.parseColor("#994D4D4D"), // bottom
                                Color.parseColor("#998E8E93")  // top
                        },
                        null,
                        Shader.TileMode.CLAMP);

                Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                areaPaint.setStyle(Paint.Style.FILL);
                areaPaint.setShader(gradient);
                c.drawPath(areaPath, areaPaint);
            }
            // Returning here means the maximums set never draws its own line or the dashed daily
            // lines.
            return;

        } else if (Objects.equals(dataSet.getLabel(), "averages")) {
            // mRenderPaint is the base renderer's shared paint, so its style, width and path
            // effect are reset here and its shader is removed after drawing.
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
            mRenderPaint.setPathEffect(null); // nessun dashed per la linea

            int count = dataSet.getEntryCount();
            // At least two entries are needed both for a curve and to avoid dividing by zero in
            // the color stop positions below.
            if (count < 2) return;

            Path cubicPath = new Path();
            Entry prev, current, next1, next2;

            // Lista colori sfumati lungo X
            int[] gradientColors = new int[count];
            float[] positions = new float[count];
            float minX = Float.MAX_VALUE;
            float maxX = Float.MIN_VALUE;

            // Prima passata per calcolare colori, minX e maxX
            for (int j = 0; j < count; j++) {
                Entry e = dataSet.getEntryForIndex(j);
                float[] pos = {e.getX(), e.getY()};
                trans.pointValuesToPixel(pos);
                gradientColors[j] = MeteoResourceUtil.getTemperatureValueColor(e.getY(), temperatureUnit.equals(ClimaticAverages.TemperatureUnit.FAHRENHEIT));
                // Color stops are spaced by index, not by pixel x. With 5 entries they sit at 0,
                // 0.25, 0.5, 0.75 and 1 across the span from minX to maxX.
                positions[j] = (float) j / (count - 1);
                minX = Math.min(minX, pos[0]);
                maxX = Math.max(maxX, pos[0]);
            }

            // Crea shader orizzontale sfumato
            LinearGradient xGradient = new LinearGradient(minX, 0, maxX, 0, gradientColors, positions, Shader.TileMode.CLAMP);
            mRenderPaint.setShader(xGradient);

            // Disegna il path con curve cubiche
            Entry start = dataSet.getEntryForIndex(0);
            float[] sPos = {start.getX(), start.getY()};
            trans.pointValuesToPixel(sPos);
            cubicPath.moveTo(sPos[0], sPos[1]);

            for (int j = 1; j < count; j++) {
                // prev is clamped to index 0, so the first segment uses its starting point as its
                // own predecessor.
                prev = dataSet.getEntryForIndex(Math.max(j - 2, 0));
                current = dataSet.getEntryForIndex(j - 1);

                // Each segment runs from entry j - 1 to entry j. At the ends, prev and next2 fall
                // back to the nearest available entry, so the final segment ends on the last point.
                next1 = dataSet.getEntryForIndex(j);

                if (j < count - 1) {
                    next2 = dataSet.getEntryForIndex(j + 1);
                } else {
                    next2 = next1;
                }

                float[] prevPos = {prev.getX(), prev.getY()};
                float[] curPos = {current.getX(), current.getY()};
                float[] next1Pos = {next1.getX(), next1.getY()};
                float[] next2Pos = {next2.getX(), next2.getY()};

                trans.pointValuesToPixel(prevPos);
                trans.pointValuesToPixel(curPos);
                trans.pointValuesToPixel(next1Pos);
                trans.pointValuesToPixel(next2Pos);

                // The control points follow a Catmull-Rom style tangent scaled by 1/6. With pixel
                // x values 0, 10, 20 and 30 for prev, current, next1 and next2, controlX1 is 10 +
                // 20/6 ≈ 13.3 and controlX2 is 20 − 20/6 ≈ 16.7.
                float intensity = 1f / 6f;

                float controlX1 = curPos[0] + (next1Pos[0] - prevPos[0]) * intensity;
                float controlY1 = curPos[1] + (next1Pos[1] - prevPos[1]) * intensity;
                float controlX2 = next1Pos[0] - (next2Pos[0] - curPos[0]) * intensity;
                float controlY2 = next1Pos[1] - (next2Pos[1] - curPos[1]) * intensity;

                cubicPath.cubicTo(controlX1, controlY1, controlX2, controlY2, next1Pos[0], next1Pos[1]);
            }

            c.drawPath(cubicPath, mRenderPaint);

            // Rimuovi lo shader per non influenzare altri disegni
            mRenderPaint.setShader(null);
        }

        // Linee dashed per min/max
        Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The dashed overlay uses a 2dp stroke with 5dp dashes and 5dp gaps.
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(Utils.convertDpToPixel(2f));
        float dashIntervalDp = 5f;
        float[] intervals = {
                Utils.convertDpToPixel(dashIntervalDp),
                Utils.convertDpToPixel(dashIntervalDp)
        };
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0);
        dashedPaint.setPathEffect(dashPathEffect);

        // Only the y result of each transform is used; the lines run across the full content width
        // instead.
        float[] minPos = {0, dailyMin};
        trans.pointValuesToPixel(minPos);

        float[] maxPos = {0, dailyMax};
        trans.pointValuesToPixel(maxPos);

        float contentLeft = chart.getViewPortHandler().contentLeft();
        float contentRight = chart.getViewPortHandler().contentRight();

        // The minimum line uses the viking_blue color and the maximum line uses california_yellow.
        if (context != null) {
            dashedPaint.setColor(ContextCompat.getColor(context, R.color.viking_blue));
            c.drawLine(contentLeft, minPos[1], contentRight, minPos[1], dashedPaint);

            dashedPaint.setColor(ContextCompat.getColor(context, R.color.california_yellow));
            c.drawLine(contentLeft, maxPos[1], contentRight, maxPos[1], dashedPaint);
        }
    }

    /**
     * Takes effect on the next draw. Nothing checks that min is below max; if they are swapped,
     * the two line colors simply swap places.
     */
    public void setDailyRange(float min, float max) {
        this.dailyMin = min;
        this.dailyMax = max;
    }
}
