/*
 * Adapts a list of LocationChronology entries to ListView rows. The searchViewRows flag, fixed at
 * construction, chooses both the row layout and the view ids looked up in it, so the two row kinds
 * never mix within one adapter. getView reuses convertView when it is given, sets the name and the
 * type's icon, and blanks the subtitle on every call.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.LocationChronology;

import java.util.ArrayList;

/**
 * Rows of the recently viewed places: the place type's icon and the place name. The search overlay
 * uses its own row layout (searchViewRows).
 */
public class ChronologyAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<LocationChronology> locations;
    /**
     * Fixed once, so a recycled row always has the layout whose ids getView looks up.
     */
    private final boolean searchViewRows;

    public ChronologyAdapter(Context context, ArrayList<LocationChronology> locations) {
        this(context, locations, false);
    }

    public ChronologyAdapter(Context context, ArrayList<LocationChronology> locations, boolean searchViewRows) {
        this.inflater = LayoutInflater.from(context);
        this.locations = locations;
        this.searchViewRows = searchViewRows;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return locations != null ? locations.size() : 0;
    }

    @Override
    public LocationChronology getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row slot and not a place.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(searchViewRows ? R.layout.menu_search_widget_filter_row : R.layout.location_item_row, parent, false);
        }
        LocationChronology location = getItem(position);
        ImageView icon = row.findViewById(searchViewRows ? R.id.menu_item_icon : R.id.location_item_icon);
        TextView title = row.findViewById(searchViewRows ? R.id.menu_item_title : R.id.location_item_title);
        TextView subtitle = row.findViewById(searchViewRows ? R.id.menu_item_subtitle : R.id.location_item_subtitle);
        title.setText(location.getName());
        // The layout's subtitle view is always blanked, so only the name shows.
        subtitle.setText("");
        icon.setImageResource(iconForType(location.getType()));
        return row;
    }

    /**
     * Place types: 0 city, 1 beach, 2 sea, 3 surf spot, 4 snow, 5 and above highway.
     */
    private static int iconForType(String type) {
        // Types are compared as strings: "1" to "4" get their own icons. Any other non-null value
        // except "0" gets the highway icon, so "7" shows the highway. Null or "0" gets the city
        // icon.
        if ("1".equals(type)) return R.drawable.ombrellone_dark;
        if ("2".equals(type)) return R.drawable.mare_dark;
        if ("3".equals(type)) return R.drawable.surfer_dark;
        if ("4".equals(type)) return R.drawable.snow_dark;
        if (type != null && !"0".equals(type)) return R.drawable.autostrada_dark;
        return R.drawable.citta_dark;
    }
}
