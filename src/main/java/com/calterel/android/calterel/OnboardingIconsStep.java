/*
 * Lets the user pick one of four weather icon styles during onboarding and stores the choice in
 * the default shared preferences. The constructor registers the cards, captures their border
 * width, preselects the default and wires the buttons. select keeps selectedStyle and the borders
 * in step, and only the continue button writes preferences, just before it runs next.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.LinkedHashMap;
import java.util.Map;

public class OnboardingIconsStep {

    private static final String PREF_ICON_STYLE = "weather_icon_style";
    private static final String PREF_ICON_STYLE_USER_MODIFIED = "weather_icon_style_is_user_modified";
    private static final String DEFAULT_ICON_STYLE = "modern";

    /**
     * Keyed by the exact strings that get written to the icon style preference.
     */
    private final Map<String, ShapeableImageView> cards = new LinkedHashMap<>();
    private final float borderWidth;
    private String selectedStyle;

    public OnboardingIconsStep(Context context, View root, Runnable back, Runnable skip, Runnable next) {
        cards.put("modern", root.findViewById(R.id.onboarding_icons_modern));
        cards.put("cartoon", root.findViewById(R.id.onboarding_icons_cartoon));
        cards.put("real", root.findViewById(R.id.onboarding_icons_real));
        cards.put("simple", root.findViewById(R.id.onboarding_icons_simple));

        // Must run before the first select call, which zeroes the stroke on unselected cards; the
        // width set on the modern card becomes the highlight width for every card.
        borderWidth = cards.get("modern").getStrokeWidth();

        for (Map.Entry<String, ShapeableImageView> entry : cards.entrySet()) {
            entry.getValue().setOnClickListener(v -> select(entry.getKey()));
        }
        // Preselecting means continuing without a tap still saves a real style.
        select(DEFAULT_ICON_STYLE);

        root.findViewById(R.id.btn_onboarding_icons_continue).setOnClickListener(v -> {
            // The user-modified flag is stored as true even when the default is kept unchanged.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_ICON_STYLE, selectedStyle)
                    .putBoolean(PREF_ICON_STYLE_USER_MODIFIED, true)
                    .apply();
            next.run();
        });

        View skipButton = root.findViewById(R.id.btn_onboarding_icons_skip);
        if (skip != null) {
            skipButton.setOnClickListener(v -> skip.run());
        } else {
            skipButton.setVisibility(View.GONE);
        }
        View backButton = root.findViewById(R.id.btn_onboarding_icons_back);
        if (back != null) {
            backButton.setOnClickListener(v -> back.run());
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * For example select("real") gives the real card the captured width and the other three a zero
     * stroke.
     */
    private void select(String style) {
        selectedStyle = style;
        for (Map.Entry<String, ShapeableImageView> entry : cards.entrySet()) {
            entry.getValue().setStrokeWidth(entry.getKey().equals(style) ? borderWidth : 0f);
        }
    }
}
