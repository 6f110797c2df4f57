/*
 * Gives the day detail list adapters a shared row model. data mixes maps, model objects and ad
 * views, and getItemViewType sorts them into the recycled types by their class on every call.
 * Subclasses build the rows and use createBannerRow for ad entries, which reuses a recycled banner
 * row when one is passed in. bannerId is only stored here, for subclasses.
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
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.DayForecastBottomItem;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineForecast;
import com.calterel.android.calterel.model.MarineForecastButton;
import com.calterel.android.calterel.model.MarineForecastHeader;
import com.calterel.android.calterel.model.MarineWaterTemperature;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of the day detail lists. The rows are the objects of data, and the view type follows each
 * object's class: 0 hour (Map), 1 bottom item, 2 banner (the ad view the screen puts in the list),
 * 3 marine header, 4 marine hour, 5 water temperature, 6 radar widget, 7 marine button,
 * 8 ephemerides widget, 9 climatic averages widget. Anything else is not recycled.
 */
public abstract class FooterBannerAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Untyped list; entries may be of any class and are classified anew on each getItemViewType
     * call.
     */
    protected ArrayList data;
    protected String bannerId;

    public FooterBannerAdapter(Context context, ArrayList data) {
        this.context = context;
        this.data = data;
    }

    public FooterBannerAdapter(Context context, ArrayList data, String bannerId) {
        this(context, data);
        this.bannerId = bannerId;
    }

    @Override
    public int getCount() {
        // A null list counts as no rows.
        return data == null ? 0 : data.size();
    }

    public Object getObject(int position) {
        return data.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Types 0 to 9 are returned below; every returned type must stay under this count for the
        // list's recycler.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = data.get(position);
        // Checks run in order and the first match wins, so an object fitting several checks gets
        // the earliest type.
        if (item instanceof Map) return 0;
        if (item instanceof DayForecastBottomItem) return 1;
        // Any View in data is treated as a banner.
        if (item instanceof View) return 2;
        if (item instanceof MarineForecastHeader) return 3;
        if (item instanceof MarineForecast) return 4;
        if (item instanceof MarineWaterTemperature) return 5;
        if (item instanceof InteractiveRadarMapWidget) return 6;
        if (item instanceof MarineForecastButton) return 7;
        if (item instanceof EphemeridesWidgetData) return 8;
        if (item instanceof ClimaticAveragesWidgetData) return 9;
        // Rows of this type are not recycled; their views are built fresh each time.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * The banner row holds the ad view found at position. A view has one parent only, so the ad
     * view leaves the row it was shown in before.
     */
    protected View createBannerRow(View convertView, int position) {
        // The entry at position must be a View, which holds when this is called only for type 2
        // rows.
        View adView = (View) data.get(position);
        // Only banner rows come back as convertView for this view type.
        LinearLayout row = convertView instanceof LinearLayout
                ? (LinearLayout) convertView
                : (LinearLayout) LayoutInflater.from(context).inflate(R.layout.forecast_banner_footer, null);
        // The ad view is already in this row, so nothing is moved or re-attached.
        if (adView.getParent() == row) {
            return row;
        }
        // Clears anything the recycled row still holds before the ad view goes in.
        row.removeAllViews();
        ViewParent parent = adView.getParent();
        // A view with a parent cannot be added to another, so it is detached from its old row
        // first.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        row.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
