/*
 * A seek bar that draws a time label above the position a given progress value maps to. The
 * constructors add one line of text height to the top padding. setTimestampTxt stores the text,
 * its progress and whether it is a forecast, then triggers a redraw. onDraw centres the label on
 * getThumbXPosition, clamped to the view's edges.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The radar timeline: a seek bar that writes the time of a frame above that frame's thumb
 * position, in a second colour when the frame is a forecast.
 */
public class InteractiveRadarMapSeekBarView extends AppCompatSeekBar {

    /**
     * Colour of forecast labels; other labels are dark grey.
     */
    private static final int FORECAST_TEXT_COLOR = Color.rgb(0x1E, 0x88, 0xE5);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String timestampTxt;
    private int timestampProgress;
    private boolean isForecast;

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
        // 12 sp converted to pixels, so the label follows the user's font scale.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Room above the track for the time label.
        setPadding(getPaddingLeft(), getPaddingTop() + (int) Math.ceil(textPaint.getFontSpacing()), getPaddingRight(), getPaddingBottom());
    }

    /**
     * Without the flag, the label is drawn in the non-forecast colour.
     */
    public void setTimestampTxt(String text, int progress) {
        setTimestampTxt(text, progress, false);
    }

    public void setTimestampTxt(String text, int progress, boolean isForecast) {
        this.timestampTxt = text;
        this.timestampProgress = progress;
        this.isForecast = isForecast;
        invalidate();
    }

    /** The x of the thumb's centre at progress, from the view's left edge. */
    public float getThumbXPosition(int progress) {
        // Example: width 300, padding 20 on each side, max 10 and progress 5 give 20 + 260 × 5 /
        // 10 = 150. A max of 0 puts every progress at the left padding.
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        int max = getMax();
        return getPaddingLeft() + (max > 0 ? available * (float) progress / max : 0f);
    }

    @Override
    protected synchronized void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setTimestampTxt has supplied a text; passing null hides the label
        // again.
        if (timestampTxt == null) return;
        textPaint.setColor(isForecast ? FORECAST_TEXT_COLOR : Color.DKGRAY);
        // Half the text width, e.g. 40 px for an 80 px label, is the closest the label's centre
        // may come to either edge.
        float half = textPaint.measureText(timestampTxt) / 2f;
        // The label stays inside the view at both ends of the track.
        float x = Math.max(half, Math.min(getWidth() - half, getThumbXPosition(timestampProgress)));
        // A baseline at -ascent puts the top of the text at y = 0, inside the padding added in
        // init.
        canvas.drawText(timestampTxt, x, -textPaint.ascent(), textPaint);
    }
}
