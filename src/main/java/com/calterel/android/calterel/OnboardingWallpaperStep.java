/*
 * Runs the onboarding page that chooses between an animated and a neutral weather background and
 * saves the choice to the default shared preferences. Tapping either option calls select, which
 * records the choice and moves the border to its preview. Continue writes the preferences and then
 * runs next, while back and skip are hidden when their callbacks are null.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.material.imageview.ShapeableImageView;

public class OnboardingWallpaperStep {

    private static final String PREF_SHOW_BG = "show_weather_bg";
    private static final String PREF_SHOW_VIDEO_BG = "show_weather_video_bg";
    private static final String PREF_BG_USER_MODIFIED = "show_weather_video_bg_is_user_modified";

    private final ShapeableImageView animatedPreview;
    private final ShapeableImageView neutralPreview;
    private final float borderWidth;
    private boolean animatedSelected;

    public OnboardingWallpaperStep(Context context, View root, Runnable back, Runnable skip, Runnable next) {
        animatedPreview = root.findViewById(R.id.onboarding_wallpaper_animated_preview);
        neutralPreview = root.findViewById(R.id.onboarding_wallpaper_neutral_preview);

        // Captured before select(true) changes any stroke, so the original width can be given to
        // whichever preview is selected.
        borderWidth = animatedPreview.getStrokeWidth();

        root.findViewById(R.id.onboarding_wallpaper_animated).setOnClickListener(v -> select(true));
        root.findViewById(R.id.onboarding_wallpaper_neutral).setOnClickListener(v -> select(false));
        // Animated is preselected, so continuing without a tap saves true.
        select(true);

        root.findViewById(R.id.btn_onboarding_wallpaper_continue).setOnClickListener(v -> {
            // Both background flags get the same value, so choosing neutral turns off the static
            // background as well as the video one.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PREF_SHOW_VIDEO_BG, animatedSelected)
                    .putBoolean(PREF_SHOW_BG, animatedSelected)
                    .putBoolean(PREF_BG_USER_MODIFIED, true)
                    .apply();
            next.run();
        });

        View skipButton = root.findViewById(R.id.btn_onboarding_wallpaper_skip);
        if (skip != null) {
            skipButton.setOnClickListener(v -> skip.run());
        } else {
            skipButton.setVisibility(View.GONE);
        }
        View backButton = root.findViewById(R.id.btn_onboarding_wallpaper_back);
        if (back != null) {
            backButton.setOnClickListener(v -> back.run());
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    private void select(boolean animated) {
        animatedSelected = animated;
        animatedPreview.setStrokeWidth(animated ? borderWidth : 0f);
        neutralPreview.setStrokeWidth(animated ? 0f : borderWidth);
    }
}
