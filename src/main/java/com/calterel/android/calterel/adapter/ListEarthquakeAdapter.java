/*
 * Binds a list of earthquake entries, each read as text by key, to RecyclerView rows. The title is
 * the place, and the subtitle joins the magnitude, the formatted time and the depth with dashes. A
 * tap on a row whose entry has a url sets the skip-interstitial flag on the MainActivity and then
 * opens NewsDetailActivity with that url. setTerremoti swaps the whole list and redraws every row.
 */
package com.calterel.android.calterel.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.model.MeteoEarthquake;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Rows of the earthquake list: place, magnitude, time and depth. A row with a link opens it in
 * NewsDetailActivity.
 */
public class ListEarthquakeAdapter extends RecyclerView.Adapter<ListEarthquakeAdapter.EarthquakeViewHolder> {

    /**
     * Used both to start the detail screen and to set its skip-interstitial flag, so the host must
     * be a MainActivity.
     */
    private final MainActivity activity;
    /**
     * May be null; the count is then zero and no row is bound.
     */
    private ArrayList<MeteoEarthquake.Terremoto> terremoti;

    public ListEarthquakeAdapter(MainActivity activity, ArrayList<MeteoEarthquake.Terremoto> terremoti) {
        this.activity = activity;
        this.terremoti = terremoti;
    }

    public void setTerremoti(ArrayList<MeteoEarthquake.Terremoto> terremoti) {
        this.terremoti = terremoti;
        // Redraws every row, since no finer change information is kept.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return terremoti != null ? terremoti.size() : 0;
    }

    @NonNull
    @Override
    public EarthquakeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(com.calterel.android.calterel.R.layout.location_item_row, parent, false);
        return new EarthquakeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull EarthquakeViewHolder holder, int position) {
        MeteoEarthquake.Terremoto terremoto = terremoti.get(position);
        holder.title.setText(terremoto.get("localita"));
        // Missing parts are left out, and a separator is added only after something already
        // written; magnitude 2.3, no time and depth 10 give "M 2.3 - 10 km".
        StringBuilder subtitle = new StringBuilder();
        if (terremoto.get("magnitudo") != null) {
            subtitle.append("M ").append(terremoto.get("magnitudo"));
        }
        String date = formatDate(terremoto.get("data"));
        if (date != null) {
            subtitle.append(subtitle.length() > 0 ? " - " : "").append(date);
        }
        if (terremoto.get("profondita") != null) {
            subtitle.append(subtitle.length() > 0 ? " - " : "").append(terremoto.get("profondita")).append(" km");
        }
        holder.subtitle.setText(subtitle.toString());
        // Captured as a final local so the click lambda keeps this entry's url even after the
        // holder is rebound to another entry.
        final String url = terremoto.get("url");
        // A null listener clears one left by an earlier entry on this recycled row, so a row
        // without a url opens nothing.
        holder.itemView.setOnClickListener(url == null ? null : v -> {
            activity.setSkipLoadInterstitial(true);
            Intent intent = new Intent(activity, NewsDetailActivity.class);
            intent.putExtra(NewsDetailActivity.TERREMOTO_URL, url);
            activity.startActivity(intent);
        });
    }

    /**
     * The time comes as epoch seconds; any other text is shown as it is.
     */
    private static String formatDate(String value) {
        // No time gives null, so the subtitle skips the date part.
        if (value == null) {
            return null;
        }
        try {
            // A new formatter on each call, using the device's default locale and time zone.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // Seconds are multiplied by 1000 into the milliseconds Date expects, so 1600000000
            // becomes 1600000000000; the product is a long and does not overflow.
            return df.format(new java.util.Date(Long.parseLong(value) * 1000));
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as an already formatted date, is shown
            // unchanged.
            return value;
        }
    }

    /**
     * Looks up the row's views once per inflated row instead of at every bind.
     */
    static class EarthquakeViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        EarthquakeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(com.calterel.android.calterel.R.id.location_item_icon);
            title = itemView.findViewById(com.calterel.android.calterel.R.id.location_item_title);
            subtitle = itemView.findViewById(com.calterel.android.calterel.R.id.location_item_subtitle);
        }
    }
}
