// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.renderer.BarChartRenderer: draws each bar (and its
// shadow) as a plain rectangle, the values above the bars and the highlighted bars.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class BarChartRenderer extends DataRenderer {

    protected BarDataProvider mChart;
    protected Paint mShadowPaint;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = chart;
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void initBuffers() {
    }

    /** The bar of entry e in pixels: x +- half the bar width, from 0 to y (scaled by the y phase). */
    private RectF barRect(IBarDataSet set, BarEntry e, float barWidth) {
        float[] pts = {e.getX() - barWidth / 2f, e.getY() * mAnimator.getPhaseY(), e.getX() + barWidth / 2f, 0f};
        Transformer trans = mChart.getTransformer(set.getAxisDependency());
        trans.pointValuesToPixel(pts);
        return new RectF(pts[0], Math.min(pts[1], pts[3]), pts[2], Math.max(pts[1], pts[3]));
    }

    @Override
    public void drawData(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        float barWidth = barData.getBarWidth();
        for (IBarDataSet set : barData.getDataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            // Draws every entry, whatever the animator's x phase and wherever the bar falls; the
            // library stops at entry count times the x phase and skips bars outside the content
            // area.
            for (int j = 0; j < set.getEntryCount(); j++) {
                RectF bar = barRect(set, set.getEntryForIndex(j), barWidth);
                if (mChart.isDrawBarShadowEnabled()) {
                    mShadowPaint.setColor(set.getBarShadowColor());
                    c.drawRect(bar.left, mViewPortHandler.contentTop(), bar.right, mViewPortHandler.contentBottom(), mShadowPaint);
                }
                mRenderPaint.setColor(set.getColor(j));
                c.drawRect(bar, mRenderPaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        float valueOffsetPlus = Utils.convertDpToPixel(4.5f);
        List<IBarDataSet> dataSets = barData.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            IBarDataSet set = dataSets.get(i);
            if (!set.isDrawValuesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            applyValueTextStyle(set);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                RectF bar = barRect(set, e, barData.getBarWidth());
                String text = valueFormatterOf(set).getFormattedValue(e.getY(), e, i, mViewPortHandler);
                // Always measures from the bar's top and takes the text size as the text height;
                // the library places the values of negative bars under the bar with the offsets
                // flipped, and measures the height of the glyph 8.
                float y = mChart.isDrawValueAboveBarEnabled() ? bar.top - valueOffsetPlus : bar.top + valueOffsetPlus + mValuePaint.getTextSize();
                c.drawText(text, bar.centerX(), y, mValuePaint);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        for (Highlight high : indices) {
            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            BarEntry e = set.getEntryForXValue(high.getX(), high.getY());
            if (e == null) {
                continue;
            }
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            RectF bar = barRect(set, e, barData.getBarWidth());
            high.setDraw(bar.centerX(), bar.top);
            c.drawRect(bar, mHighlightPaint);
        }
    }
}
