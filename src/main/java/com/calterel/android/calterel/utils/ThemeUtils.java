/*
 * Gathers the app's user-chosen appearance settings, which are read from the default shared
 * preferences. The font scale is stored as an index into a fixed table and is applied either by
 * wrapping a context or by updating a screen's own resources. The "theme_style" preference decides
 * dark or light, and it drives the theme, colors, drawables and web view theme parameter that the
 * other methods return. shrinkTextToFitWidth separately scales down a container's text when it
 * would overflow.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

public class ThemeUtils {

    private static final String FONT_SCALE_LEVEL_KEY = "font_scale_level";
    /**
     * Font scale multipliers indexed by the stored level; level 2 is the unscaled 1.0.
     */
    public static final float[] FONT_SCALE_LEVELS = {0.85f, 0.92f, 1.0f, 1.15f, 1.3f};
    public static final int FONT_SCALE_DEFAULT_LEVEL = 2;

    /**
     * Clamps the stored level into the table's range, so a stored 7 reads as 4 (1.3) and a stored
     * -1 reads as 0 (0.85).
     */
    public static int getFontScaleLevel(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int level = sharedPreferences.getInt(FONT_SCALE_LEVEL_KEY, FONT_SCALE_DEFAULT_LEVEL);
        return Math.max(0, Math.min(level, FONT_SCALE_LEVELS.length - 1));
    }

    /**
     * Stores the level as given, without clamping; out-of-range values are corrected on read.
     * apply() writes asynchronously.
     */
    public static void setFontScaleLevel(Context context, int level) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(FONT_SCALE_LEVEL_KEY, level).apply();
    }

    /**
     * Returns a new context whose override is built from an empty Configuration carrying only
     * fontScale, so resources resolved through it pick up the chosen scale.
     */
    public static Context wrapWithAppFontScale(Context context) {
        Configuration configuration = new Configuration();
        configuration.fontScale = FONT_SCALE_LEVELS[getFontScaleLevel(context)];
        return context.createConfigurationContext(configuration);
    }

    /**
     * Applies the app font scale to a screen's own resources (screens that do not wrap their context).
     */
    public static void adjustFontScale(Context context, Configuration configuration) {
        // Changes the caller's configuration object in place before pushing it to the resources.
        configuration.fontScale = FONT_SCALE_LEVELS[getFontScaleLevel(context)];
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * A missing preference counts as dark. Any value other than "dark", compared ignoring case,
     * means light.
     */
    public static boolean isDarkModeOn(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceString = sharedPreferences.getString("theme_style", "dark");

        if (preferenceString.equalsIgnoreCase("dark"))
            return true;
        else
            return false;
    }

    /**
     * The theme only affects views inflated after this call.
     */
    public static void setCurrentTheme(Context context) {
        if (ThemeUtils.isDarkModeOn(context))
            context.setTheme(R.style.calteRel_Theme_Dark);
        else
            context.setTheme(R.style.calteRel_Theme_Light);
    }

    public static String getThemeName(Context context) {
        if (ThemeUtils.isDarkModeOn(context))
            return "dark";
        else
            return "light";
    }

    /**
     * Appends the theme as a query parameter, so "page.html" becomes "page.html?theme=dark".
     */
    public static String getThemedWebViewUrl(Context context, String url) {
        String htmlPart = "?theme=";
        String themeName = ThemeUtils.getThemeName(context);
        String finalUrl = url + htmlPart + themeName;
        return finalUrl;
    }

    public static int getTextBaseColor(Context context) {
        if (isDarkModeOn(context))
            return Color.WHITE;
        else
            return Color.BLACK;
    }

    public static Drawable getRadarButtonDrawable(Context context) {
        Drawable radarButtonDrawable;

        if (isDarkModeOn(context))
            radarButtonDrawable = context.getResources().getDrawable(R.drawable.radar_button_dark);
        else
            radarButtonDrawable = context.getResources().getDrawable(R.drawable.radar_button_light);

        return radarButtonDrawable;
    }

    public static Drawable getForecastItalyButtonDrawable(Context context) {
        Drawable forecastItalyButtonDrawable;
        if (isDarkModeOn(context))
            forecastItalyButtonDrawable = context.getResources().getDrawable(R.drawable.forecast_italy_button_dark);
        else
            forecastItalyButtonDrawable = context.getResources().getDrawable(R.drawable.forecast_italy_button_light);

        return forecastItalyButtonDrawable;
    }

    public static Drawable getRadarCloudBackgroundDrawable(Context context) {
        Drawable radarCloudBackgroundDrawable;

        if (isDarkModeOn(context))
            radarCloudBackgroundDrawable = context.getResources().getDrawable(R.drawable.radar_cloud_buttons_background_dark);
        else
            radarCloudBackgroundDrawable = context.getResources().getDrawable(R.drawable.radar_cloud_buttons_background_light);

        return radarCloudBackgroundDrawable;
    }

    /**
     * forceLightColor takes priority over the theme and returns the light bar color even in dark
     * mode.
     */
    public static int getRainChartBarColor(Context context, boolean forceLightColor) {
        int rainChartColor;
        if (forceLightColor) {
            rainChartColor = context.getResources().getColor(R.color.rain_chart_bar_color_light);
        } else {
            if (isDarkModeOn(context)) {
                rainChartColor = context.getResources().getColor(R.color.rain_chart_bar_color);
            } else {
                rainChartColor = context.getResources().getColor(R.color.rain_chart_bar_color_light);
            }
        }

        return rainChartColor;
    }

    public static int getHeaderColor(Context context) {
        if (!isDarkModeOn(context)) {
            return context.getResources().getColor(R.color.header_background);
        } else {
            return context.getResources().getColor(R.color.header_background_dark);
        }
    }

    /**
     * Depends on FragmentsManager returning a main activity whose header background view exists.
     */
    public static void setHeaderBackgroundColor(Context context) {
        if (!isDarkModeOn(context)) {
            FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(context.getResources().getColor(R.color.header_background));
        } else {
            FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(context.getResources().getColor(R.color.header_background_dark));
        }
    }

    public static Drawable getInsetListDividerDrawable(Context context) {
        if (!isDarkModeOn(context)) {
            return context.getResources().getDrawable(R.drawable.list_inset_separator_light);
        } else {
            return context.getResources().getDrawable(R.drawable.list_inset_separator_dark);
        }
    }

    /**
     * Scales every text view in the container down by one shared factor when their combined
     * measured widths exceed the container's width minus its padding.
     */
    public static void shrinkTextToFitWidth(ViewGroup container) {
        // Reads the declared layout width, not the measured one. MATCH_PARENT and WRAP_CONTENT are
        // negative constants, so they give a non-positive available width and the method returns
        // without changing anything.
        int containerWidth = container.getLayoutParams().width;
        int paddingLeft = container.getPaddingLeft();
        int paddingRight = container.getPaddingRight();
        int availableWidth = containerWidth - paddingLeft - paddingRight;

        if (availableWidth <= 0) {
            return;
        }

        float totalTextWidth = 0f;
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // GONE children are left out of the total, and each text width includes that view's
            // horizontal padding.
            if (v instanceof TextView && v.getVisibility() != View.GONE) {
                TextView tv = (TextView) v;
                float textWidth = tv.getPaint().measureText(tv.getText().toString());
                totalTextWidth += textWidth + tv.getPaddingLeft() + tv.getPaddingRight();
            }
        }

        if (totalTextWidth <= availableWidth) {
            // Non serve scala
            return;
        }

        // For example, 300 px available and 400 px of text give 0.75, which turns 20 px text into
        // 15 px. The factor applies to the current size, so repeated calls can shrink text further
        // but never enlarge it.
        float scale = (float) availableWidth / totalTextWidth;

        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // Unlike the measuring loop, this loop scales every text view, including GONE ones.
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
            }
        }
    }
}
