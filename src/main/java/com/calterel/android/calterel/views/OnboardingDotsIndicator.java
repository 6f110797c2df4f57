/*
 * Draws one fixed-size dot per onboarding step in a horizontally centred row and shows the current
 * step with the active drawable. setStepCount rebuilds all dots and resets the current step to 0.
 * setCurrentStep only swaps drawables, so it has an effect only after the dots exist. A step
 * outside 0..count-1 leaves every dot inactive.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calterel.android.calterel.R;

public class OnboardingDotsIndicator extends LinearLayout {

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;

    private int stepCount = 0;
    private int currentStep = 0;

    public OnboardingDotsIndicator(Context context) {
        super(context);
        init();
    }

    public OnboardingDotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Rounds to whole pixels, so at density 2.625 the 8 dp dot becomes 21 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Updates the currently active dot.
     * @param step The index of the active step.
     */
    public void setCurrentStep(int step) {
        this.currentStep = step;
        updateDots();
    }

    /**
     * Sets the number of steps and constructs the dots.
     * @param count The total number of steps.
     */
    public void setStepCount(int count) {
        this.stepCount = count;
        this.currentStep = 0;
        removeAllViews();

        int dotSizePx = dpToPx(DOT_SIZE_DP);
        int marginPx = dpToPx(DOT_MARGIN_DP);

        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(dotSizePx, dotSizePx);
            // Equal left and right margins put 8 dp between neighbouring dots and keep the row
            // centred.
            params.leftMargin = marginPx;
            params.rightMargin = marginPx;
            dot.setLayoutParams(params);
            addView(dot);
        }
        updateDots();
    }

    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            // Exactly one child can match the index, so at most one dot is active.
            if (i == currentStep) {
                dot.setImageResource(R.drawable.onboarding_dot_active);
            } else {
                dot.setImageResource(R.drawable.onboarding_dot_inactive);
            }
        }
    }
}
