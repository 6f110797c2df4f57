/*
 * Recomputes the font size of every fixed-size, addressable TextView in a widget layout under the
 * app's font scale and replays those sizes onto RemoteViews in pixels. getTextSizes inflates the
 * layout once per layout, font-scale level and screen density, walks it with collectTextViews, and
 * caches the view ids with their sizes. apply looks up the entry for the RemoteViews' layout and
 * issues one setTextViewTextSize per view.
 */
package com.calterel.android.calterel.widget;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calterel.android.calterel.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scales the programmatic font size of static RemoteViews labels from the app
 * preference while preserving each label's size in the widget layout.
 */
final class WidgetTextScale {

    /**
     * Only touched inside synchronized getTextSizes; entries are never evicted, one per key
     * combination.
     */
    private static final Map<String, TextSizes> cache = new HashMap<>();

    private WidgetTextScale() {
    }

    static void apply(Context context, RemoteViews views) {
        try {
            // getLayoutId names the layout the RemoteViews were built from, which is the one
            // inflated to measure sizes.
            TextSizes textSizes = getTextSizes(context, views.getLayoutId());
            for (int i = 0; i < textSizes.viewIds.length; i++) {
                // Pixel units are used because getTextSize already returns pixels with the font
                // scale applied.
                views.setTextViewTextSize(textSizes.viewIds[i],
                        TypedValue.COMPLEX_UNIT_PX, textSizes.sizesPx[i]);
            }
        } catch (Exception e) {
            // Keep the already generated widget visible if scaling cannot be
            // computed.
        }
    }

    private static void collectTextViews(View view, List<TextView> textViews) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean autoSized = false;
            // Autosize type exists from API 26; autosized views are left out so their own sizing
            // stays in charge.
            if (Build.VERSION.SDK_INT >= 26) {
                autoSized = textView.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE;
            }
            // A view with no id cannot be addressed through RemoteViews, so it is skipped.
            if (textView.getId() != View.NO_ID && !autoSized) {
                textViews.add(textView);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTextViews(group.getChildAt(i), textViews);
            }
        }
    }

    private static synchronized TextSizes getTextSizes(Context context, int layoutId) {
        // The key changes when the scale level or density changes, e.g. level 2 at 440 dpi gives
        // "<layoutId>_2_440", so a setting change inflates afresh.
        String key = layoutId + "_" + ThemeUtils.getFontScaleLevel(context)
                + "_" + context.getResources().getConfiguration().densityDpi;
        TextSizes textSizes = cache.get(key);
        if (textSizes != null) {
            return textSizes;
        }

        Context widgetContext = ThemeUtils.wrapWithAppFontScale(context.getApplicationContext());
        // The device theme lets the widget layout resolve theme attributes during inflation.
        Context themedContext = new ContextThemeWrapper(widgetContext, android.R.style.Theme_DeviceDefault);
        // No parent is passed because only text sizes are read, not layout parameters.
        View root = LayoutInflater.from(themedContext).inflate(layoutId, null, false);
        List<TextView> textViews = new ArrayList<>();
        collectTextViews(root, textViews);

        int[] ids = new int[textViews.size()];
        float[] sizes = new float[textViews.size()];
        for (int i = 0; i < textViews.size(); i++) {
            ids[i] = textViews.get(i).getId();
            sizes[i] = textViews.get(i).getTextSize();
        }

        textSizes = new TextSizes(ids, sizes);
        cache.put(key, textSizes);
        return textSizes;
    }

    private static final class TextSizes {
        final int[] viewIds;
        final float[] sizesPx;

        TextSizes(int[] viewIds, float[] sizesPx) {
            this.viewIds = viewIds;
            this.sizesPx = sizesPx;
        }
    }
}
