/*
 * Converts dp to pixels and sizes layouts by screen class. The int converters round the float
 * ones, and parseDP reads the system density instead of a context's. The small and zoomed checks
 * read the context's configuration and metrics. The width helpers write a fixed width into the
 * view's layout params, creating params when the view has none. Bitmap decoding runs twice: first
 * a bounds-only pass to learn the image size, then a sampled decode.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Density-independent pixels: conversions to pixels (the int forms round to the nearest pixel), the small-screen
 * checks of the layouts and the width caps that keep widgets and content columns readable on wide screens.
 */
public class Dips {

    /** Widgets and content columns are at most this wide, in dp. */
    private static final int MAX_CONTENT_WIDTH_DP = 600;
    /** Screens narrower than this, in dp, are small: three day columns of a widget do not fit. */
    private static final int SMALL_SCREEN_WIDTH_DP = 360;
    /** From this smallest width on, in dp, the device is a tablet (as the sw600dp resources). */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private Dips() {}

    public static float asFloatPixels(float dips, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    public static int asIntPixels(float dips, Context context) {
        // Rounds to the nearest pixel: 1.5dp at density 2.625 is 3.9375 px, which gives 4.
        return Math.round(asFloatPixels(dips, context));
    }

    public static float dipsToFloatPixels(float dips, Context context) {
        // Multiplies by density directly; applyDimension in asFloatPixels gives the same result
        // for dp units.
        return dips * context.getResources().getDisplayMetrics().density;
    }

    public static int dipsToIntPixels(float dips, Context context) {
        return Math.round(dipsToFloatPixels(dips, context));
    }

    /** Dips to pixels at the system density, for values needed before any context exists. */
    public static int parseDP(int dips) {
        // Reads the system resources, so it needs no context; the metrics are the system's, not
        // those of any one activity.
        return Math.round(dips * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True on screens narrower than 360dp, or zoomed ones (display size set above the default), where the layouts
     * drop or shorten what does not fit.
     */
    public static boolean isScreenSmallOrZoomed(Context context) {
        return isScreenSmall(context) || isScreenZoomed(context);
    }

    /**
     * True when a home widget has no room for its third day column: on screens narrower than 360dp, and also on
     * zoomed screens when includeZoomed is set.
     */
    public static boolean isScreenSmallForWidgets(Context context, boolean includeZoomed) {
        return isScreenSmall(context) || (includeZoomed && isScreenZoomed(context));
    }

    /** Caps a home widget's width at 600dp on wider screens. */
    public static void setMaxWidgetWidth(Context context, View view) {
        capWidth(context, view);
    }

    /** Caps a content view's width at 600dp on wider screens. */
    public static void setMaxViewWidth(Context context, View view) {
        capWidth(context, view);
    }

    /** On tablets, gives the view the width of the content column (600dp). */
    public static void setTabletColumnWidth(View view) {
        if (view == null) return;
        Configuration configuration = view.getContext().getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation, so a tablet keeps the column width
        // in both orientations.
        if (configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            setWidth(view, asIntPixels(MAX_CONTENT_WIDTH_DP, view.getContext()));
        }
    }

    /**
     * Decodes a drawable resource at the largest power-of-two reduction that still keeps it at least reqWidth x
     * reqHeight pixels.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight; it allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        // The second pass decodes the image for real at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Images already within the requested size keep sample size 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Worked example, 2000×1000 requested at 500×250: the halves are 1000×500, the test
            // passes at 1 and 2 and fails at 4 (125 < 250), so the result is 4 and the image
            // decodes to 500×250.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static boolean isScreenSmall(Context context) {
        // screenWidthDp is the current width, so the answer can change when the device rotates.
        return context.getResources().getConfiguration().screenWidthDp < SMALL_SCREEN_WIDTH_DP;
    }

    /** Zoomed: the display size setting puts the density above the device's own. */
    private static boolean isScreenZoomed(Context context) {
        // A larger display-size setting raises densityDpi above the stable density, so the same
        // screen holds fewer dp.
        return context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE;
    }

    private static void capWidth(Context context, View view) {
        if (view == null) return;
        // Only wider screens are capped; at exactly 600dp nothing changes.
        if (context.getResources().getConfiguration().screenWidthDp > MAX_CONTENT_WIDTH_DP) {
            setWidth(view, asIntPixels(MAX_CONTENT_WIDTH_DP, context));
        }
    }

    private static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added to a parent may have no params; WRAP_CONTENT leaves its height
        // free.
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            params.width = width;
            // Setting the params again requests a new layout with the changed width.
            view.setLayoutParams(params);
        }
    }
}
