/*
 * Lays out a 24-hour ring clock: it inflates a layout holding a gradient ring child, sunrise,
 * sunset and current-time markers, and the text blocks for those times. It places the markers by
 * turning day minutes into an angle around the ring. Ring geometry comes from the child's size,
 * captured once by a pre-draw listener. Marker placement then reruns each time the child reports
 * that it has redrawn its gradient. Callers set the time string and today flag, then pass a day to
 * setSelectedDay, which hands the same data to the ring and registers that redraw callback;
 * setWidget hides the date label and resizes the sunrise and sunset texts for the device class.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This is the custom view that will hold a clock that is a gradient based on the
 * points of the day
 */
public class EphemeridesClockView extends FrameLayout {

    /**
     * Ring geometry in pixels of the gradient child, set by the pre-draw listener in init; until
     * that child has a non-zero size these stay zero, so any marker placed earlier is computed
     * from zeros.
     */
    private int centerX;
    private int centerY;
    private int radius;
    private Ephemerides ephemerides;
    private TextView dateTv;
    private TextView clockTimeTv;
    private TextView sunRiseLabelTvDown;
    private TextView sunriseLabelTvUp;
    private TextView sunsetLabelTvDown;
    private TextView sunsetLabelTvUp;
    private TextView sunriseTimeTvDown;
    private TextView sunsetTimeTvDown;
    private TextView sunriseTimeTvUp;
    private TextView sunsetTimeTvUp;
    /**
     * Sunset in day minutes after the morning clamp in setSunsetTimeInMinutes; it decides both
     * which sunset text block shows and the sunset marker's angle.
     */
    private int sunsetTimeInMinutes;
    private int sunriseTimeInMinutes;
    private boolean isDayLightTime = false;
    private LinearLayout sunriseValueContainerDown;
    private LinearLayout sunriseValueContainerUp;
    private LinearLayout sunsetValueContainerDown;
    private LinearLayout sunsetValueContainerUp;
    /**
     * Starts true, so init always sets the date label to the today string; changing it later only
     * decides whether the current-time marker is moved.
     */
    private boolean isToday = true;
    private View currentTimeIndicator;
    private View sunriseIndicator;
    private View sunsetIndicator;
    private EphemeridesGradientClockView ephemeridesGradientClockView;
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat hoursAndMinutesDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Current time as HH:mm text, parsed with hoursAndMinutesDateFormat at the first draw and
     * after every gradient redraw, so set it before setSelectedDay when isToday is true.
     */
    private String timeString;
    private boolean isWidget = false;

    public EphemeridesClockView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both flags false selects the branch that hides every marker and text block with GONE.
     */
    private void hideIndicatorsAndTexts() {
        hideIndicatorsAndTexts(false, false);
    }

    /**
     * Passes only the sunrise flag; the sunset flag has to stay false because
     * hideIndicatorsAndTexts checks it first.
     */
    private void hideSunriseIndicator() {
        hideIndicatorsAndTexts(false, true);
    }

    private void hideSunsetIndicator() {
        hideIndicatorsAndTexts(true, false);
    }

    /**
     * Inflates the layout and looks up the child views.
     *
     * @param context This is the context in which this view is used
     */
    private void init(@NonNull Context context) {
        // Children are attached to this FrameLayout; the casts in updateIndicatorsPosition need
        // the sunrise and sunset markers to sit inside a ConstraintLayout in this layout.
        View root = LayoutInflater.from(context).inflate(R.layout.ephemerides_clock_view, this, true);
        sunriseIndicator = root.findViewById(R.id.sunriseIndicator);
        sunsetIndicator = root.findViewById(R.id.sunsetIndicator);
        currentTimeIndicator = root.findViewById(R.id.currentTimeIndicator);

        ephemeridesGradientClockView = root.findViewById(R.id.clock);
        clockTimeTv = root.findViewById(R.id.timeTv);
        dateTv = root.findViewById(R.id.dateTv);
        sunriseTimeTvUp = root.findViewById(R.id.sunriseTimeTv);
        sunsetTimeTvUp = root.findViewById(R.id.sunsetTimeTv);
        sunriseTimeTvDown = root.findViewById(R.id.sunriseTimeTvDown);
        sunsetTimeTvDown = root.findViewById(R.id.sunsetTimeTvDown);
        sunriseValueContainerDown = root.findViewById(R.id.sunriseValueContainerDown);
        sunriseValueContainerUp = root.findViewById(R.id.sunriseValueContainerUp);
        sunsetValueContainerDown = root.findViewById(R.id.sunsetValueContainerDown);
        sunsetValueContainerUp = root.findViewById(R.id.sunsetValueContainerUp);
        sunriseLabelTvUp = root.findViewById(R.id.sunriseTitleTv);
        sunsetLabelTvUp = root.findViewById(R.id.sunsetTitleTv);
        sunRiseLabelTvDown = root.findViewById(R.id.sunriseTitleTvDown);
        sunsetLabelTvDown = root.findViewById(R.id.sunsetTitleTvDown);

        // The ring child has no size while the constructor runs, so the geometry is read just
        // before the first frame in which it has a non-zero size.
        ephemeridesGradientClockView.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        int width = ephemeridesGradientClockView.getWidth();
                        int height = ephemeridesGradientClockView.getHeight();
                        if(width > 0 && height > 0) {
                            centerX = width / 2;
                            centerY = height / 2;
                            // The 20 px inset keeps markers inside the edge; for example a 400 x
                            // 300 child gives center (200, 150) and radius 130.
                            radius = Math.min(width, height) / 2 - 20;

                            // Removed once the geometry is known so later frames don't recompute
                            // it; a frame with zero size leaves the listener in place for the next
                            // one.
                            ephemeridesGradientClockView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);

                            if (isToday) {
                                updateCurrentTimeIndicator(TimeUtils.getDayMinutesFromDate(timeString, hoursAndMinutesDateFormat));
                            }
                        }

                        // Returning true lets the frame draw normally.
                        return true;
                    }
                });

        // During construction isToday is true and isWidget false, so this label is always set
        // here; setWidget hides it later.
        if (this.isToday && !isWidget) {
            dateTv.setText(context.getResources().getString(R.string.today).toUpperCase(Locale.ROOT));
        }
    }

    private void setSunriseTime(String sunriseTime) {
        setSunriseTimeInMinutes(sunriseTime);
        sunriseTimeTvUp.setText(sunriseTime);
        sunriseTimeTvDown.setText(sunriseTime);

        // 08:30 is the cut-off: a sunrise strictly later, such as 09:10 (550 against 510 minutes),
        // shows the lower text block, while 08:30 or earlier shows the upper one.
        if (TimeUtils.getDayMinutesFromDate("08:30", hoursAndMinutesDateFormat) < sunriseTimeInMinutes) {
            sunriseValueContainerUp.setVisibility(View.GONE);
            sunriseValueContainerDown.setVisibility(View.VISIBLE);
        } else {
            sunriseValueContainerUp.setVisibility(View.VISIBLE);
            sunriseValueContainerDown.setVisibility(View.GONE);
        }
    }

    private void setSunriseTimeInMinutes(String sunriseTime) {
        sunriseTimeInMinutes = TimeUtils.getDayMinutesFromDate(sunriseTime, hoursAndMinutesDateFormat);
    }

    private void setSunsetTime(String sunsetTime) {
        setSunsetTimeInMinutes(sunsetTime);
        sunsetTimeTvUp.setText(sunsetTime);
        sunsetTimeTvDown.setText(sunsetTime);

        // After the clamp, values below 720 can only be 360 or less, so early-morning sunsets and
        // any sunset from 15:30 (930) on use the upper block; for example 17:45 (1065) is upper,
        // while 14:00 (840) or a clamped 10:00 (720) is lower.
        if (sunsetTimeInMinutes < 720 || sunsetTimeInMinutes >= TimeUtils.getDayMinutesFromDate("15:30", hoursAndMinutesDateFormat)) {
            sunsetValueContainerUp.setVisibility(View.VISIBLE);
            sunsetValueContainerDown.setVisibility(View.GONE);
        } else {
            sunsetValueContainerUp.setVisibility(View.GONE);
            sunsetValueContainerDown.setVisibility(View.VISIBLE);
        }
    }

    private void setSunsetTimeInMinutes(String sunsetTime) {
        int time = TimeUtils.getDayMinutesFromDate(sunsetTime, hoursAndMinutesDateFormat);
        // Both bounds are exclusive, so exactly 06:00 (360) is kept, and 12:00 is already 720.
        if (time < 720 && time > 360) {
            // Sunset times between 06:00 and 12:00 are placed at noon
            time = 720;
        }

        sunsetTimeInMinutes = time;
    }

    /**
     * Maps day minutes to degrees at 15 per hour plus 180, so with sine for x and minus cosine for
     * y, midnight sits at the bottom, 06:00 (270) on the left, noon (360) at the top and 18:00
     * (450) on the right.
     */
    private float getAngleForTime(int dayMinutes) {
        return dayMinutes / 60f * 360f / 24f + 180f;
    }

    /**
     * Moves the current-time marker by translation to a point 5 px inside the ring radius, taking
     * off half the marker's size so its center lands on that point; it relies on the geometry
     * captured in init.
     */
    private void updateCurrentTimeIndicator(int dayMinutes) {
        float angle = getAngleForTime(dayMinutes);
        float indicatorX = centerX + ((radius - 5) * (float) Math.sin(Math.toRadians(angle)));
        float indicatorY = centerY - ((radius - 5) * (float) Math.cos(Math.toRadians(angle)));

        currentTimeIndicator.setTranslationX(indicatorX - (currentTimeIndicator.getWidth() / 2f));
        currentTimeIndicator.setTranslationY(indicatorY - (currentTimeIndicator.getHeight() / 2f));
        currentTimeIndicator.invalidate();
    }

    /**
     * INVISIBLE keeps the marker's space in the layout.
     */
    public void hideSunIndicator() {
        currentTimeIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs setSelectedDay to have run. Only the vertical place of the sunrise and sunset markers
     * is set, through topMargin, so their horizontal place comes from the layout. A missing
     * sunrise or sunset hides just that side; with both missing, every marker and text block goes
     * GONE and no new layout is requested.
     */
    private void updateIndicatorsPosition() {
        if (ephemerides.getSunRise() == null &&
                ephemerides.getSunSet() == null) {
            hideIndicatorsAndTexts();
        } else {
            if (ephemerides.getSunSet() != null) {
                // setSunsetTime runs first because it fills sunsetTimeInMinutes, which the angle
                // below reads.
                setSunsetTime(TimeUtils.formatFromIsoDateToOtherDateFormat(ephemerides.getSunSet(), hoursAndMinutesDateFormat));
                float angle = getAngleForTime(sunsetTimeInMinutes);
                // For example an 18:00 sunset gives angle 450 and cosine 0, so the top margin
                // equals centerY; a 20:00 sunset (480 degrees, cosine -0.5) sits half a radius
                // below that.
                float indicatorY = centerY - (radius * (float) Math.cos(Math.toRadians(angle)));

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) sunsetIndicator.getLayoutParams();
                layoutParams.topMargin = (int) indicatorY;
                sunsetIndicator.setLayoutParams(layoutParams);
                sunsetIndicator.setVisibility(View.VISIBLE);
            } else {
                hideSunsetIndicator();
            }

            if (ephemerides.getSunRise() != null) {
                setSunriseTime(TimeUtils.formatFromIsoDateToOtherDateFormat(ephemerides.getSunRise(), hoursAndMinutesDateFormat));
                float angle = getAngleForTime(sunriseTimeInMinutes);
                float indicatorY = centerY - (radius * (float) Math.cos(Math.toRadians(angle)));

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) sunriseIndicator.getLayoutParams();
                layoutParams.topMargin = (int) indicatorY;
                sunriseIndicator.setLayoutParams(layoutParams);
                sunriseIndicator.setVisibility(View.VISIBLE);
            } else {
                hideSunriseIndicator();
            }

            // Redraws and lays out this view again so the new margins and visibility take effect.
            invalidate();
            requestLayout();
        }
    }

    public boolean isToday() {
        return isToday;
    }

    public boolean isWidget() {
        return isWidget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDayLightTime(boolean isDayLightTime) {
        this.isDayLightTime = isDayLightTime;

        if (this.isDayLightTime) {
            clockTimeTv.setTextColor(Color.YELLOW);
        } else {
            clockTimeTv.setTextColor(Color.WHITE);
        }
    }

    /**
     * Does not change the date label set in init; it only decides whether later gradient redraws
     * move the current-time marker.
     */
    public void setIsToday(boolean isToday) {
        this.isToday = isToday;
    }

    /**
     * Shows a day: the ring redraws with the data, and after each redraw the callback below
     * repositions the markers, so they use ring geometry that has already been captured. Each call
     * replaces the previous callback.
     */
    public void setSelectedDay(Ephemerides ephemerides) {
        this.ephemerides = ephemerides;
        ephemeridesGradientClockView.setEphemerides(ephemerides);
        ephemeridesGradientClockView.setOnGradientRedrawnListener(new EphemeridesGradientClockView.OnGradientRedrawnListener() {
            @Override
            public void onGradientRedrawn() {
                updateIndicatorsPosition();

                if (isToday) {
                    updateCurrentTimeIndicator(TimeUtils.getDayMinutesFromDate(timeString, hoursAndMinutesDateFormat));
                }
            }
        });
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    /**
     * Hides the date label even when called with false. With true, text sizes depend on the device
     * class; the two posted branches run later on the UI thread and each adds to the current
     * width, so calling this again widens the view again.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
        dateTv.setVisibility(View.GONE);
        // A one-slot array lets the posted lambdas write the scale, which a plain captured local
        // could not take.
        float[] scale = {0f};
        if(isWidget) {
            if (ScreenUtils.isHighDensity(getContext()) && ScreenUtils.isBigDevice(getContext()) &&
                    !getResources().getBoolean(R.bool.isTablet)) {
                post(() -> {
                    ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
                    if (layoutParams != null) {
                        // Adds 60 dp in pixels to the existing width; when the params are null the
                        // width stays as it is, but the text sizes below still change.
                        layoutParams.width += (int) Dips.dipsToFloatPixels(60f, this.getContext());
                        this.setLayoutParams(layoutParams);
                    }

                    // Scale 3 gives 8 for the labels and 12 for the times before conversion by
                    // Dips.dipsToFloatPixels.
                    scale[0] = 3;
                    sunsetLabelTvUp.setTextSize(Dips.dipsToFloatPixels(8f, this.getContext()));
                    sunsetTimeTvUp.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                    sunsetLabelTvDown.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                    sunsetTimeTvDown.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                    sunriseLabelTvUp.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                    sunriseTimeTvUp.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                    sunRiseLabelTvDown.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                    sunriseTimeTvDown.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                });
            } else if(getResources().getBoolean(R.bool.isTablet)) {
                post(() -> {
                    ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.width += (int) Dips.dipsToFloatPixels(100f, this.getContext());
                        this.setLayoutParams(layoutParams);
                    }

                    // Scale 7 gives 12 for the labels and 16 for the times before conversion.
                    scale[0] = 7;
                    sunsetLabelTvUp.setTextSize(Dips.dipsToFloatPixels(12f, this.getContext()));
                    sunsetTimeTvUp.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                    sunsetLabelTvDown.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                    sunsetTimeTvDown.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                    sunriseLabelTvUp.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                    sunriseTimeTvUp.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                    sunRiseLabelTvDown.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                    sunriseTimeTvDown.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                });
            } else {
                // Scale is still 0 here, so labels get 5 and times 9 before conversion, and these
                // are applied at once rather than posted.
                sunsetLabelTvUp.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                sunsetTimeTvUp.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                sunsetLabelTvDown.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                sunsetTimeTvDown.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                sunriseLabelTvUp.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                sunriseTimeTvUp.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
                sunRiseLabelTvDown.setTextSize(Dips.dipsToFloatPixels(5f + scale[0], this.getContext()));
                sunriseTimeTvDown.setTextSize(Dips.dipsToFloatPixels(9 + scale[0], this.getContext()));
            }
        }
    }

    public void showSunIndicator() {
        currentTimeIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * The sunset flag wins, so passing both as true hides only the sunset side. Hiding one side
     * uses INVISIBLE for its marker, which keeps its layout space, while hiding both sides uses
     * GONE.
     */
    private void hideIndicatorsAndTexts(boolean isHideSunsetIndicator, boolean isHideSunriseIndicator) {
        if (isHideSunsetIndicator) {
            sunsetIndicator.setVisibility(View.INVISIBLE);
            sunsetValueContainerUp.setVisibility(View.GONE);
            sunsetValueContainerDown.setVisibility(View.GONE);
        } else if (isHideSunriseIndicator) {
            sunriseIndicator.setVisibility(View.INVISIBLE);
            sunriseValueContainerUp.setVisibility(View.GONE);
            sunriseValueContainerDown.setVisibility(View.GONE);
        } else {
            sunriseIndicator.setVisibility(View.GONE);
            sunsetIndicator.setVisibility(View.GONE);
            sunriseValueContainerUp.setVisibility(View.GONE);
            sunsetValueContainerUp.setVisibility(View.GONE);
            sunriseValueContainerDown.setVisibility(View.GONE);
            sunsetValueContainerDown.setVisibility(View.GONE);
        }
    }

    public EphemeridesClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EphemeridesClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
