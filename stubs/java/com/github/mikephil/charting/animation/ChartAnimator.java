// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.animation.ChartAnimator: animates the x / y
// drawing phase from 0 to 1 and asks the chart to redraw on each step.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

public class ChartAnimator {

    private ValueAnimator.AnimatorUpdateListener mListener;

    protected float mPhaseY = 1f;
    protected float mPhaseX = 1f;

    public ChartAnimator() {
    }

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    private ValueAnimator phaseAnimator(int durationMillis, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            if (x) {
                mPhaseX = (Float) animation.getAnimatedValue();
            } else {
                mPhaseY = (Float) animation.getAnimatedValue();
            }
            if (mListener != null) {
                mListener.onAnimationUpdate(animation);
            }
        });
        return animator;
    }

    /**
     * The easing is ignored and the phase always runs linearly, where MPAndroidChart applies the
     * chosen easing function.
     */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        mPhaseX = 0f;
        phaseAnimator(durationMillis, true).start();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        mPhaseY = 0f;
        phaseAnimator(durationMillis, false).start();
    }

    public float getPhaseY() {
        return mPhaseY;
    }

    public void setPhaseY(float phase) {
        mPhaseY = phase;
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phase) {
        mPhaseX = phase;
    }
}
