/*
 * Binds a list of string maps, one per forecast time, to RecyclerView rows built from the shared
 * location row layout. Each bind writes the time, a rain text and a weather symbol into the
 * holder's views. It also attaches a click handler that passes the same map to the listener set
 * with setOnItemRadarClickListener. The handler reads the listener field when tapped, so the
 * listener may be set or replaced after binding.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the radar (nowcast) forecast of the next hours: time and rain of each row. A tap hands
 * the row's data to the OnItemRadarClick listener.
 */
public class HourForecastAdapter extends RecyclerView.Adapter<HourForecastAdapter.HourViewHolder> {

    public interface OnItemRadarClick {
        void onItemRadarClick(Map<String, String> weatherData);
    }

    private final Context context;
    private final List<Map<String, String>> radarForecast;
    /**
     * Optional; taps do nothing while it is null.
     */
    private OnItemRadarClick onItemRadarClickListener;

    public HourForecastAdapter(Context context, List<Map<String, String>> radarForecast) {
        this.context = context;
        this.radarForecast = radarForecast;
    }

    public void setOnItemRadarClickListener(OnItemRadarClick listener) {
        this.onItemRadarClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return radarForecast != null ? radarForecast.size() : 0;
    }

    @NonNull
    @Override
    public HourViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HourViewHolder(LayoutInflater.from(context).inflate(R.layout.location_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HourViewHolder holder, int position) {
        final Map<String, String> row = radarForecast.get(position);
        holder.title.setText(row.get("ora"));
        // Prefers the descriptive rain text and falls back to the raw precipitazioni value; if
        // both are missing the subtitle is cleared.
        String rain = row.get("precipitazioni_descri") != null ? row.get("precipitazioni_descri") : row.get("precipitazioni");
        holder.subtitle.setText(rain != null ? rain : "");
        // simbolo "12" looks up the drawable named "sfondow12"; a missing simbolo, or no drawable
        // by that name, gives 0.
        int symbolId = row.get("simbolo") != null
                ? context.getResources().getIdentifier("sfondow" + row.get("simbolo"), "drawable", context.getPackageName()) : 0;
        // With 0 the icon is cleared, so a recycled row never keeps an older symbol.
        holder.icon.setImageDrawable(symbolId != 0 ? context.getResources().getDrawable(symbolId) : null);
        // A new listener per bind captures this row's map, so a recycled holder reports the data
        // it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (onItemRadarClickListener != null) {
                onItemRadarClickListener.onItemRadarClick(row);
            }
        });
    }

    /**
     * Looks the three views up once per inflated row instead of on every bind.
     */
    static class HourViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        HourViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.location_item_icon);
            title = itemView.findViewById(R.id.location_item_title);
            subtitle = itemView.findViewById(R.id.location_item_subtitle);
        }
    }
}
