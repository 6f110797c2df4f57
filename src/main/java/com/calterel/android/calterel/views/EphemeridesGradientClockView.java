/*
 * Draws a 20 px stroked ring whose colors sweep around the center, following the day gradient that
 * the ephemerides model computes, and notifies one listener after each such draw. Nothing is drawn
 * until setEphemerides supplies data, which also starts a redraw. Each draw rebuilds the gradient
 * from the model, then posts the callback so the owning view can place its markers against the
 * finished ring.
 */
package com.calterel.android.calterel.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;

/**
 * This is the custom view that draws the gradient
 */
public class EphemeridesGradientClockView extends View {

    private int nightColor;
    private int dayColor;
    private int duskColor;
    private int sunsetColor;
    private int[] timeStamps;
    private Ephemerides ephemerides;

    public interface OnGradientRedrawnListener {
        void onGradientRedrawn();
    }
    private OnGradientRedrawnListener gradientListener;

    public EphemeridesGradientClockView(Context context) {
        super(context);
        init(context);
    }

    @NonNull
    private Paint getPaint(float centerX, float centerY) {
        // The model's gradient lists are recomputed on every draw. gradientTimestamps and
        // gradientColors must have equal length, because SweepGradient rejects arrays of different
        // lengths and a shorter colors list fails inside this loop. Positions are fractions of a
        // full turn, expected to rise from 0 to 1.
        ephemerides.calculateDayLightGradient(getContext());

        float[] positions = new float[ephemerides.gradientTimestamps.size()];
        int[] colors = new int[ephemerides.gradientColors.size()];
        for (int i = 0; i < ephemerides.gradientTimestamps.size(); i++) {
            positions[i] = ephemerides.gradientTimestamps.get(i).floatValue();
            colors[i] = ephemerides.gradientColors.get(i).intValue();
        }

        SweepGradient sweepGradient = new SweepGradient(
                centerX,
                centerY,
                colors,
                positions);

        Paint paint = new Paint();
        paint.setShader(sweepGradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        return paint;
    }

    /**
     * Loads the gradient colors from resources.
     *
     * @param context This is the context in which this view is used
     */
    private void init(@NonNull Context context) {
        nightColor = ContextCompat.getColor(context, R.color.ephemerides_gradient_night);
        duskColor = ContextCompat.getColor(context, R.color.ephemerides_gradient_task);
        dayColor = ContextCompat.getColor(context, R.color.ephemerides_gradient_day);
        sunsetColor = ContextCompat.getColor(context, R.color.ephemerides_gradient_sunset);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX;
        float centerY;
        float radius;

        if (ephemerides != null) {
            centerX = getWidth() / 2f;
            centerY = getHeight() / 2f;
            // The radius uses only the width; for example a 300 px wide view gives 135.
            radius = getWidth() / 2f * 0.9f;

            float angle = 90;

            canvas.save();
            // SweepGradient position 0 starts on the positive x axis; turning the canvas 90
            // degrees clockwise moves it to the bottom, where EphemeridesClockView places day
            // minute 0.
            canvas.rotate(angle, centerX, centerY);
            canvas.drawCircle(centerX, centerY, radius, getPaint(centerX, centerY));
            canvas.restore();

            if (gradientListener != null) {
                // Posted so the callback runs after this draw finishes; the field is read again at
                // run time, so a listener cleared in the meantime is skipped.
                post(() -> {
                    OnGradientRedrawnListener listener = gradientListener;
                    if (listener != null) {
                        listener.onGradientRedrawn();
                    }
                });
            }
        }
    }

    public void setEphemerides(Ephemerides ephemerides) {
        this.ephemerides = ephemerides;
        // Invalidating makes onDraw run again, which rebuilds the gradient and fires the redraw
        // callback.
        invalidate();
        requestLayout();
    }

    /**
     * Only one listener is kept: a new call replaces it, and passing null stops the callbacks.
     */
    public void setOnGradientRedrawnListener(OnGradientRedrawnListener listener) {
        this.gradientListener = listener;
    }

    private void setTimeStamps(@NonNull int[] timeStamps) {
        this.timeStamps = timeStamps;
    }

    public EphemeridesGradientClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EphemeridesGradientClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
