/*
 * Shows one ListView row per highway section map, reading the keys nome, descrizione and simbolo.
 * The icon is looked up at runtime as a drawable resource whose name is built from the simbolo
 * value. When no such drawable exists, the highway sign is shown instead.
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

import java.util.List;
import java.util.Map;

/**
 * Rows of a highway's sections, in the order of the forecast's tratto list: the section name and
 * its weather symbol.
 */
public class HighwayTrattiAdapter extends BaseAdapter {

    private final Context context;
    private final List<Map<String, String>> tratti;

    public HighwayTrattiAdapter(Context context, List<Map<String, String>> tratti) {
        this.context = context;
        this.tratti = tratti;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return tratti != null ? tratti.size() : 0;
    }

    @Override
    public Map<String, String> getItem(int position) {
        return tratti.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.location_item_row, parent, false);
        }
        Map<String, String> tratto = getItem(position);
        ((TextView) row.findViewById(R.id.location_item_title)).setText(tratto.get("nome"));
        String description = tratto.get("descrizione");
        ((TextView) row.findViewById(R.id.location_item_subtitle)).setText(description != null ? description : "");
        ImageView icon = row.findViewById(R.id.location_item_icon);
        // simbolo "3" looks up the drawable named "sfondow3"; a missing simbolo gives the name
        // "sfondownull".
        int symbolId = context.getResources().getIdentifier("sfondow" + tratto.get("simbolo"), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        if (symbolId != 0) {
            icon.setImageResource(symbolId);
        } else {
            icon.setImageResource(R.drawable.cartelloautostrada);
        }
        return row;
    }
}
