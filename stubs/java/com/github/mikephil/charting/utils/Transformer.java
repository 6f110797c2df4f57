// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.utils.Transformer: maps chart values to pixels of
// the content rectangle and back (linear, no zoom).
package com.github.mikephil.charting.utils;

public class Transformer {

    protected ViewPortHandler mViewPortHandler;

    private float mXChartMin = 0f;
    private float mDeltaX = 1f;
    private float mYChartMin = 0f;
    private float mDeltaY = 1f;
    private boolean mInverted = false;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    /**
     * Only the range is stored here, and scaleX and scaleY divide the content size by the deltas
     * at each conversion, so a later change of the content rectangle still takes effect; the
     * library instead builds its value-to-pixel matrix from the content size at the time of this
     * call.
     */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXChartMin = xChartMin;
        mDeltaX = deltaX;
        mYChartMin = yChartMin;
        mDeltaY = deltaY;
    }

    public void prepareMatrixOffset(boolean inverted) {
        mInverted = inverted;
    }

    private float scaleX() {
        float s = mViewPortHandler.contentWidth() / mDeltaX;
        return Float.isInfinite(s) || Float.isNaN(s) ? 0 : s;
    }

    private float scaleY() {
        float s = mViewPortHandler.contentHeight() / mDeltaY;
        return Float.isInfinite(s) || Float.isNaN(s) ? 0 : s;
    }

    public void pointValuesToPixel(float[] pts) {
        float sx = scaleX();
        float sy = scaleY();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - mXChartMin) * sx;
            if (mInverted) {
                pts[i + 1] = mViewPortHandler.contentTop() + (pts[i + 1] - mYChartMin) * sy;
            } else {
                pts[i + 1] = mViewPortHandler.contentBottom() - (pts[i + 1] - mYChartMin) * sy;
            }
        }
    }

    public void pixelsToValue(float[] pixels) {
        float sx = scaleX();
        float sy = scaleY();
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            pixels[i] = sx == 0 ? mXChartMin : mXChartMin + (pixels[i] - mViewPortHandler.contentLeft()) / sx;
            if (sy == 0) {
                pixels[i + 1] = mYChartMin;
            } else if (mInverted) {
                pixels[i + 1] = mYChartMin + (pixels[i + 1] - mViewPortHandler.contentTop()) / sy;
            } else {
                pixels[i + 1] = mYChartMin + (mViewPortHandler.contentBottom() - pixels[i + 1]) / sy;
            }
        }
    }
}
