// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.renderer.LineChartRenderer: draws each line set as
// a polyline (or a cubic curve in CUBIC_BEZIER mode), its circles, values and highlight lines, plainly.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChartRenderer extends DataRenderer {

    protected LineDataProvider mChart;

    private Canvas mCanvas;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        // Draws straight onto c; the library draws the lines into an offscreen bitmap the chart's
        // size and then copies that bitmap onto c.
        mCanvas = c;
        for (ILineDataSet set : lineData.getDataSets()) {
            if (set.isVisible()) {
                drawDataSet(c, set);
            }
        }
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        if (dataSet.getEntryCount() < 1) {
            return;
        }
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        // No dash is ever applied, while the library sets the data set's dash path effect here, so
        // dashed lines come out solid.
        mRenderPaint.setPathEffect(null);
        if (dataSet.getMode() == LineDataSet.Mode.CUBIC_BEZIER || dataSet.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
            drawCubicBezier(dataSet);
        } else {
            drawLinear(c, dataSet);
        }
        mRenderPaint.setPathEffect(null);
    }

    /** The points of the set's entries shown by the animation's x phase, in pixels. */
    private float[] pixelPoints(ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        int count = (int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX());
        count = Math.max(0, Math.min(count, dataSet.getEntryCount()));
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            pts[i * 2] = e.getX();
            pts[i * 2 + 1] = e.getY() * mAnimator.getPhaseY();
        }
        trans.pointValuesToPixel(pts);
        return pts;
    }

    protected void drawCubicBezier(ILineDataSet dataSet) {
        float[] pts = pixelPoints(dataSet);
        int count = pts.length / 2;
        if (count < 2 || mCanvas == null) {
            return;
        }
        float intensity = dataSet.getCubicIntensity();
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int j = 1; j < count; j++) {
            int prevPrev = Math.max(j - 2, 0);
            int prev = j - 1;
            int next = Math.min(j + 1, count - 1);
            float prevDx = (pts[j * 2] - pts[prevPrev * 2]) * intensity;
            float prevDy = (pts[j * 2 + 1] - pts[prevPrev * 2 + 1]) * intensity;
            float curDx = (pts[next * 2] - pts[prev * 2]) * intensity;
            float curDy = (pts[next * 2 + 1] - pts[prev * 2 + 1]) * intensity;
            path.cubicTo(pts[prev * 2] + prevDx, pts[prev * 2 + 1] + prevDy,
                    pts[j * 2] - curDx, pts[j * 2 + 1] - curDy, pts[j * 2], pts[j * 2 + 1]);
        }
        mRenderPaint.setColor(dataSet.getColor());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mCanvas.drawPath(path, mRenderPaint);
    }

    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        float[] pts = pixelPoints(dataSet);
        int count = pts.length / 2;
        if (count < 2) {
            return;
        }
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int j = 1; j < count; j++) {
            path.lineTo(pts[j * 2], pts[j * 2 + 1]);
        }
        // Uses one color for the whole line and fills nothing; the library colors each segment by
        // entry when the set has several colors and fills below the line when filling is enabled.
        mRenderPaint.setColor(dataSet.getColor());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        c.drawPath(path, mRenderPaint);
    }

    @Override
    public void drawValues(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        List<ILineDataSet> dataSets = lineData.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            ILineDataSet dataSet = dataSets.get(i);
            if (!dataSet.isDrawValuesEnabled() || dataSet.getEntryCount() == 0) {
                continue;
            }
            applyValueTextStyle(dataSet);
            float[] pts = pixelPoints(dataSet);
            int valOffset = (int) (dataSet.getCircleRadius() * 1.75f);
            if (!dataSet.isDrawCirclesEnabled()) {
                valOffset = valOffset / 2;
            }
            for (int j = 0; j < pts.length / 2; j++) {
                float x = pts[j * 2];
                float y = pts[j * 2 + 1];
                if (!mViewPortHandler.isInBoundsX(x)) {
                    continue;
                }
                Entry e = dataSet.getEntryForIndex(j);
                String text = valueFormatterOf(dataSet).getFormattedValue(e.getY(), e, i, mViewPortHandler);
                c.drawText(text, x, y - valOffset, mValuePaint);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet dataSet : lineData.getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled() || dataSet.getEntryCount() == 0) {
                continue;
            }
            // Circles take the line color and get no hole, unlike the library, which uses the
            // set's circle colors and hole.
            circlePaint.setColor(dataSet.getColor());
            float[] pts = pixelPoints(dataSet);
            for (int j = 0; j < pts.length / 2; j++) {
                c.drawCircle(pts[j * 2], pts[j * 2 + 1], dataSet.getCircleRadius(), circlePaint);
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        for (Highlight high : indices) {
            ILineDataSet set = lineData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Entry e = set.getEntryForXValue(high.getX(), high.getY());
            if (e == null) {
                continue;
            }
            float[] pos = {e.getX(), e.getY() * mAnimator.getPhaseY()};
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pos);
            high.setDraw(pos[0], pos[1]);
            mHighlightPaint.setColor(set.getHighLightColor());
            // The width is fixed at 0.5 dp and both lines are always drawn; the library uses the
            // set's highlight line width and dash and its vertical and horizontal indicator
            // switches.
            mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
            c.drawLine(pos[0], mViewPortHandler.contentTop(), pos[0], mViewPortHandler.contentBottom(), mHighlightPaint);
            c.drawLine(mViewPortHandler.contentLeft(), pos[1], mViewPortHandler.contentRight(), pos[1], mHighlightPaint);
        }
    }
}
