/*
 * Turns a list of MeteoGraphData into RecyclerView rows, each a title above a chart 160 dp tall.
 * getItemViewType picks bar or line by comparing the item's id with MeteoGraphData.RAIN_CHART_ID.
 * onCreateViewHolder builds the matching chart in code, and onBindViewHolder fills it from the
 * item's string maps. Map values are parsed to floats, and x positions follow the maps' iteration
 * order starting at 0, so the map keys never reach the chart.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.model.MeteoGraphData;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The compact charts of the forecast: the daily maximum and minimum temperatures as two lines, and
 * the daily rain as bars; each under its title (name and description of the chart).
 */
public class ChartsAdapter extends RecyclerView.Adapter<ChartsAdapter.ChartViewHolder> {

    /**
     * View types: only an id equal to RAIN_CHART_ID gets the bar chart; every other id gets the
     * temperature lines.
     */
    private static final int VIEW_TYPE_TEMPERATURE = 0;
    private static final int VIEW_TYPE_RAIN = 1;
    private static final int MAX_TEMPERATURE_COLOR = Color.rgb(244, 67, 54);
    private static final int MIN_TEMPERATURE_COLOR = Color.rgb(33, 150, 243);
    private static final int RAIN_COLOR = Color.rgb(3, 169, 244);

    /**
     * May be null, in which case the list shows no rows.
     */
    private final ArrayList<MeteoGraphData> items;

    public ChartsAdapter(ArrayList<MeteoGraphData> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // equals is called on the constant, so an item with a null id gets the temperature chart
        // instead of failing.
        return MeteoGraphData.RAIN_CHART_ID.equals(items.get(position).getId()) ? VIEW_TYPE_RAIN : VIEW_TYPE_TEMPERATURE;
    }

    @NonNull
    @Override
    public ChartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        layout.addView(title);
        // 160 dp converted to pixels with the screen density; at density 2.0 the chart is 320 px
        // tall.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, context.getResources().getDisplayMetrics());
        // The holder keeps the chart only as a ViewGroup; onBindViewHolder tells the two kinds
        // apart with instanceof.
        ViewGroup chart = viewType == VIEW_TYPE_RAIN ? new BarChart(context) : new LineChart(context);
        layout.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return new ChartViewHolder(layout, title, chart);
    }

    @Override
    public void onBindViewHolder(@NonNull ChartViewHolder holder, int position) {
        MeteoGraphData data = items.get(position);
        // A name "Rain" with description "(mm)" gives the title "Rain (mm)"; with no description
        // the title is the name alone.
        String description = data.getDescrizione() != null ? " " + data.getDescrizione() : "";
        holder.title.setText(data.getNome() + description);
        // Recycled holders come back only for the same view type, so the chart kind built for the
        // holder matches the item's.
        if (holder.chart instanceof BarChart) {
            List<BarEntry> rain = new ArrayList<>();
            if (data.getDaysRainData() != null) {
                int x = 0;
                // Bars sit at x 0, 1, 2 … in the map's iteration order.
                for (Map.Entry<String, String> day : data.getDaysRainData().entrySet()) {
                    rain.add(new BarEntry(x++, parse(day.getValue())));
                }
            }
            BarDataSet rainSet = new BarDataSet(rain, data.getNome());
            rainSet.setColor(RAIN_COLOR);
            ((BarChart) holder.chart).setData(new BarData(rainSet));
            ((BarChart) holder.chart).notifyDataSetChanged();
        } else {
            // The two lines line up day by day only as far as both maps iterate in the same order
            // and have the same size.
            LineDataSet maxSet = new LineDataSet(entries(data.getTempMaxMap()), "max");
            maxSet.setColor(MAX_TEMPERATURE_COLOR);
            LineDataSet minSet = new LineDataSet(entries(data.getTempMinMap()), "min");
            minSet.setColor(MIN_TEMPERATURE_COLOR);
            ((LineChart) holder.chart).setData(new LineData(maxSet, minSet));
            ((LineChart) holder.chart).notifyDataSetChanged();
        }
    }

    /**
     * Converts a map's values into line entries at x 0, 1, 2 …; a null map gives an empty list,
     * and so an empty line.
     */
    private static List<Entry> entries(Map<String, String> values) {
        List<Entry> entries = new ArrayList<>();
        if (values != null) {
            int x = 0;
            for (Map.Entry<String, String> value : values.entrySet()) {
                entries.add(new Entry(x++, parse(value.getValue())));
            }
        }
        return entries;
    }

    /**
     * Accepts a comma as decimal separator: "12,5" becomes 12.5. A null value or text that is not
     * a number becomes 0, so a bad value is drawn as zero and the bind carries on.
     */
    private static float parse(String value) {
        try {
            return Float.parseFloat(value.replace(",", "."));
        } catch (NumberFormatException | NullPointerException e) {
            return 0f;
        }
    }

    /**
     * Keeps the title and the chart built for this row, so binding needs no view lookups.
     */
    static class ChartViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ViewGroup chart;

        ChartViewHolder(LinearLayout itemView, TextView title, ViewGroup chart) {
            super(itemView);
            this.title = title;
            this.chart = chart;
        }
    }
}
