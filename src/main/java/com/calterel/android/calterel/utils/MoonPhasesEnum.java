/*
 * Eight phases listed from NEW_MOON round to WANING_MOON, each holding the string resource of its
 * display name, read with getResId; MoonUtils compares against FULL_MOON to find full-moon days.
 */
package com.calterel.android.calterel.utils;

import com.calterel.android.calterel.R;

/**
 * The eight moon phases, each with the string that names it.
 */
public enum MoonPhasesEnum {
    NEW_MOON(R.string.moon_phase_new_moon),
    GROWING_MOON(R.string.moon_phase_growing_moon),
    FIRST_QUARTER(R.string.moon_phase_first_quarter),
    GROWING_GIBBOUS(R.string.moon_phase_growing_gibbous),
    FULL_MOON(R.string.moon_phase_full_moon),
    WANING_GIBBOUS(R.string.moon_phase_waning_gibbous),
    LAST_QUARTER(R.string.moon_phase_last_quarter),
    WANING_MOON(R.string.moon_phase_waning_moon);

    private final int resId;

    MoonPhasesEnum(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
