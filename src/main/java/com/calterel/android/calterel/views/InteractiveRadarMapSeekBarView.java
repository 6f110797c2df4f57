package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar of the radar animation: the time of the frame under the thumb is written above the
 * thumb (in another colour for forecast frames).
 */
public class InteractiveRadarMapSeekBarView extends AppCompatSeekBar {

    private static final int FORECAST_TEXT_COLOR = Color.rgb(255, 193, 7);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String timestampTxt = "";
    private int timestampIndex = 0;
    private boolean forecast = false;

    public InteractiveRadarMapSeekBarView(Context context) {
        super(context);
        init();
    }

    public InteractiveRadarMapSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InteractiveRadarMapSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setColor(Color.WHITE);
    }

    public void setTimestampTxt(String timestampTxt, int index) {
        setTimestampTxt(timestampTxt, index, false);
    }

    public void setTimestampTxt(String timestampTxt, int index, boolean forecast) {
        this.timestampTxt = timestampTxt != null ? timestampTxt : "";
        this.timestampIndex = index;
        this.forecast = forecast;
        invalidate();
    }

    /**
     * The x of the thumb's centre when the bar is at the given step, in this view's coordinates.
     */
    public float getThumbXPosition(int index) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        float fraction = getMax() > 0 ? (float) index / getMax() : 0f;
        return getPaddingLeft() + available * fraction;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (timestampTxt.isEmpty()) {
            return;
        }
        textPaint.setColor(forecast ? FORECAST_TEXT_COLOR : Color.WHITE);
        float x = getThumbXPosition(timestampIndex);
        float half = textPaint.measureText(timestampTxt) / 2f;
        x = Math.max(half, Math.min(getWidth() - half, x));
        canvas.drawText(timestampTxt, x, -textPaint.ascent(), textPaint);
    }
}
