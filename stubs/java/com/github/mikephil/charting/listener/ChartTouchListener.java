// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.listener.ChartTouchListener: holds the gesture
// kinds (the stand-in charts handle their touches themselves).
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
