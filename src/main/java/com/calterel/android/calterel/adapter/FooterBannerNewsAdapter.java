/*
 * Shared base for the home list adapters. homeArray mixes maps, model objects, marker strings and
 * the two ad views, and getItemViewType classifies each entry on every call. The ad views are
 * recognised by identity, so setAdView and setNestedAdView must receive the same View objects
 * placed in homeArray for those rows to get type 1. createBannerRow builds a fresh row around an
 * ad view on each call.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.CustomizeHomeButton;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineWidgetForecast;
import com.calterel.android.calterel.model.MeteoNewsHomeList;
import com.calterel.android.calterel.model.WebcamWidgetData;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.views.HomeChartsWidget;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of the home list. The rows are the objects of homeArray and the view type follows each
 * object: 0 day (Map), 1 banner (the ad views given by setAdView / setNestedAdView), 4 custom
 * background campaign, 5 ski report, 6 "next_days_button", 7 "less_days_button", 8 customize
 * button, 9 air quality, 10 charts, 11 marine, 12 radar widget (19 in the header), 13 webcams,
 * 14 "native_ad_widget", 15 news widget (18 in the header), 16 ephemerides, 17 climatic averages,
 * 20 "notifications_widget". Anything else is not recycled.
 */
public abstract class FooterBannerNewsAdapter extends BaseAdapter {

    protected Context context;
    protected ArrayList<Object> homeArray;

    /**
     * Compared by reference in getItemViewType, never by content.
     */
    private View adView;
    private View nestedAdView;

    public FooterBannerNewsAdapter(Context context, ArrayList<Object> homeArray) {
        this.context = context;
        this.homeArray = homeArray;
    }

    /**
     * Replaces the list reference; the old list is not kept.
     */
    public void setHomeArray(ArrayList<Object> homeArray) {
        this.homeArray = homeArray;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    public void setNestedAdView(View nestedAdView) {
        this.nestedAdView = nestedAdView;
    }

    @Override
    public int getCount() {
        // homeArray must be a non-null list before the list asks for rows.
        return homeArray.size();
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to 20 with 2 and 3 unused; every returned type must stay below this
        // count.
        return 21;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = homeArray.get(position);
        if (item instanceof Map) return 0;
        // The null check keeps a null entry from matching while an ad view is still unset, since
        // null == null would otherwise give type 1.
        if (item != null && (item == adView || item == nestedAdView)) return 1;
        if (item instanceof AdvCustomBackgroundManager) return 4;
        if (item instanceof SkiinfoReport) return 5;
        // Marker strings are matched with equals on the constant, so a null entry simply fails
        // these checks.
        if ("next_days_button".equals(item)) return 6;
        if ("less_days_button".equals(item)) return 7;
        if (item instanceof CustomizeHomeButton) return 8;
        if (item instanceof AirQuality) return 9;
        if (item instanceof HomeChartsWidget.HomeChartsData) return 10;
        if (item instanceof MarineWidgetForecast) return 11;
        // The same widget class gets its own type when shown in the header, so header rows and
        // in-list rows never recycle each other's views.
        if (item instanceof InteractiveRadarMapWidget) return ((InteractiveRadarMapWidget) item).isInHeader() ? 19 : 12;
        if (item instanceof WebcamWidgetData) return 13;
        if ("native_ad_widget".equals(item)) return 14;
        if (item instanceof MeteoNewsHomeList) return ((MeteoNewsHomeList) item).isInHeader() ? 18 : 15;
        if (item instanceof EphemeridesWidgetData) return 16;
        if (item instanceof ClimaticAveragesWidgetData) return 17;
        if ("notifications_widget".equals(item)) return 20;
        // Entries matching no check, null included, get views built fresh every time.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * A new row holding the ad view found at position. A view has one parent only, so the ad view
     * leaves the row it was shown in before.
     */
    protected View createBannerRow(int position) {
        // The entry at position must be a View, as it is for type 1 rows.
        View banner = (View) homeArray.get(position);
        // Always inflates a new row, so the banner moves here and the row it sat in before is left
        // without it.
        LinearLayout row = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.forecast_banner_footer, null);
        ViewParent parent = banner.getParent();
        // Detaching first is needed, because adding a view that still has a parent fails.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(banner);
        }
        row.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
