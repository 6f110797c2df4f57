/*
 * Builds list rows for favourite locations, each a string map read through keys such as "citta",
 * "type" and "predefined". The row layout is full or compact, chosen by the
 * "favourite_extended_view" preference (default true), which the constructor reads once. Weather
 * data arrives separately through setMeteoArrayList and is matched to favourites by list position,
 * then applied by setContentForRowView. A row is cached per position once its weather content is
 * set, so later getView calls return it as is. updateMeteoArrayList swaps in fresh Meteo entries
 * matched on "lid" and "type", clears the cache and notifies the list.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouritesAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> favourites;
    private ArrayList<Meteo> meteoArrayList;
    private boolean extendedView;
    /**
     * One cached row per favourite position; a slot stays null until that row has been filled with
     * weather data, so rows without data are inflated again on every getView call.
     */
    private View[] rowViews;
    private boolean usePredefined;


    public FavouritesAdapter(Context context, List<Map<String, String>> favourites, boolean usePredefined) {
        this.context = context;
        this.favourites = favourites;
        this.usePredefined = usePredefined;
        // Read only here, so a changed preference affects only adapters created afterwards.
        extendedView = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("favourite_extended_view", true);

        // initialise the rowViews array
        rowViews = new View[favourites.size()];
        // The array length is fixed to the favourites count at construction, and
        // updateMeteoArrayList keeps that same length.
        for(int i = 0; i< rowViews.length; i++) {
            rowViews[i] = null;
        }
    }

    @Override
    public int getCount() {
        return favourites.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view argument is ignored; reuse comes only from the per-position cache, so
        // each position keeps its own view.
        View rowView = rowViews[i];
        if(rowView == null) {
            if (extendedView) {
                rowView = inflater.inflate(R.layout.favourite_list_item, null);
                Map<String, String> fav = this.favourites.get(i);
                // set value into textview
                TextView titleView = (TextView) rowView.findViewById(R.id.fav_location_label);
                titleView.setText(fav.get("citta"));
                ImageView iconView = (ImageView) rowView.findViewById(R.id.fav_type_icon);
                // "type" must hold an integer string, and it also indexes DBUtils.symbolType, so
                // for example type "3" shows symbolType[3].
                int typeIndex = Integer.parseInt(fav.get("type"));
                if (typeIndex != 0) // there is an icon associated to only types other than 0
                    iconView.setImageResource(DBUtils.symbolType[Integer.parseInt(fav.get("type"))]);

                // check if this is a predefined favourite
                int predefIndex = Integer.parseInt(fav.get("predefined"));
                ImageView checkMark = rowView.findViewById(R.id.fav_checkmark);
                // The check mark is only ever made visible here, never hidden, which works because
                // each uncached row is freshly inflated.
                if (predefIndex == 1 && usePredefined) {
                    checkMark.setVisibility(View.VISIBLE);
                }

                // meteoArrayList is indexed by the same position as favourites, so it must hold at
                // least as many entries; the row is cached only after weather content is applied.
                if (meteoArrayList != null && meteoArrayList.get(i).getSituazione() != null) {
                    setContentForRowView(rowView, meteoArrayList.get(i), i);
                    rowViews[i] = rowView;
                }
                return rowView;
            } else {
                rowView = inflater.inflate(R.layout.favourite_list_mini_item, null);
                Map<String, String> fav = this.favourites.get(i);
                // set value into textview
                TextView titleView = (TextView) rowView.findViewById(R.id.fav_location_label);
                titleView.setText(fav.get("citta"));
                ImageView iconView = (ImageView) rowView.findViewById(R.id.fav_type_icon);
                int typeIndex = Integer.parseInt(fav.get("type"));
                if (typeIndex != 0) // there is an icon associated to only types other than 0
                    iconView.setImageResource(DBUtils.symbolType[Integer.parseInt(fav.get("type"))]);

                // Same position matching as the extended layout; setContentForRowView skips its
                // extended-only fields for this compact row.
                if (meteoArrayList != null && meteoArrayList.get(i).getSituazione() != null) {
                    setContentForRowView(rowView, meteoArrayList.get(i), i);
                    rowViews[i] = rowView;
                }
                return rowView;
            }
        } else {
            return rowView;
        }
    }

    public void setMeteoArrayList(ArrayList<Meteo> meteoArrayList) {
        this.meteoArrayList = meteoArrayList;
    }

    private void setContentForRowView(View rowView, Meteo meteo, int position) {
        HashMap<String, String> situazione = meteo.getSituazione();
        ImageView weatherIcon = (ImageView) rowView.findViewById(R.id.fav_weather_icon);
        // Locations of type "5" show a fixed highway sign and their "sigla" code in place of a
        // weather symbol; the location map must then contain "type".
        if (meteo.getLocalita() != null && meteo.getLocalita().get("type").equalsIgnoreCase("5")) {
            weatherIcon.setImageResource(R.drawable.cartelloautostrada);
            TextView tvCode = rowView.findViewById(R.id.fav_highway_header_code);
            tvCode.setText((String) meteo.getLocalita().get("sigla"));
            tvCode.setVisibility(View.VISIBLE);
        } else {
            if (situazione != null) {
                weatherIcon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, situazione.get("simbolo")));
            } else {
                weatherIcon.setImageDrawable(null);
            }
        }

        TextView temp = (TextView) rowView.findViewById(R.id.fav_temp_label);
        // The temperature text is set even when situazione is null, but the label is made visible
        // only when it is non-null; otherwise it keeps its initial visibility from the layout.
        temp.setText(MeteoResourceUtil.getPrefferedTemp(context, meteo.getSituazione(), "temperatura"));
        if (situazione != null) temp.setVisibility(View.VISIBLE);

        if (this.extendedView) {
            if (situazione != null) {
                rowView.setBackgroundResource(MeteoResourceUtil.getWeatherBackgroundStrip(context, meteo
                        .getSituazioneBackgroundSymbol()));
            } else {
                // Resource id 0 removes any background strip left from earlier data.
                rowView.setBackgroundResource(0);
            }

            TextView updateTime = (TextView) rowView.findViewById(R.id.fav_time_label);
            updateTime.setText(meteo.getLastUpdate());
            TextView weather = (TextView) rowView.findViewById(R.id.fav_weather_label);
            weather.setText(meteo.getDescrizione() == null ? "" : meteo.getDescrizione());
        }
    }

    public void updateMeteoArrayList(ArrayList<Meteo> updatedMeteoArrayList) {

        // Each current entry is compared with every updated entry, and a match on both "lid" and
        // "type" replaces it. Entries without a match keep their old data, and updated entries
        // that match nothing are not added.
        for (int i = 0; i < meteoArrayList.size(); i++) {
            Meteo m = meteoArrayList.get(i);

            for (int j = 0; j < updatedMeteoArrayList.size(); j++) {

                Meteo nM = updatedMeteoArrayList.get(j);

                if (m.getLocalita().get("lid").equals(nM.getLocalita().get("lid")) &&
                        m.getLocalita().get("type").equals(nM.getLocalita().get("type"))) {
                    // Removing and then inserting at i keeps the list size and puts the new entry
                    // at the old entry's position.
                    this.meteoArrayList.remove(m);
                    this.meteoArrayList.add(i, nM);
                }
            }
        }
        // A fresh array of the same length drops every cached row, so getView rebuilds each one
        // from the new data.
        rowViews = new View[rowViews.length];
        this.notifyDataSetChanged();
    }
}
