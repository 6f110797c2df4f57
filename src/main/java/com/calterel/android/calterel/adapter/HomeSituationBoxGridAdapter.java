/*
 * Fills a grid with one hourly box per radar forecast map, showing the hour, the minutes, a
 * weather icon and an optional flag. Views are recycled through a ViewHolder kept in the view tag,
 * so every field is reset on each getView call. The form of "ora" decides what is shown: "H:mm"
 * shows the minutes and hides the flag, while a bare hour shows "00" and the flag from "flag" when
 * present. Taps on a box go to the listener set through setOnItemHourBoxClickListener.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.List;
import java.util.Map;

public class HomeSituationBoxGridAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> radarForecasts;
    private OnItemHourBoxClick onItemHourBoxClickListener;

    public HomeSituationBoxGridAdapter(Context context, List<Map<String, String>> radarForecasts) {
        this.context = context;
        this.radarForecasts = radarForecasts;
    }

    @Override
    public int getCount() {
        return this.radarForecasts.size();
    }

    @Override
    public Object getItem(int i) {
        return this.radarForecasts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View rowView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.home_item_situation_hourly, null);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
            viewHolder.flag = (ImageView) rowView.findViewById(R.id.flag);
            viewHolder.hour = (TextView) rowView.findViewById(R.id.hour);
            viewHolder.minutes = (TextView) rowView.findViewById(R.id.minutes);
            viewHolder.divider = (TextView) rowView.findViewById(R.id.divider);
            viewHolder.boxContainer = (LinearLayout) rowView.findViewById(R.id.boxContainer);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        Map<String, String> rForecast = this.radarForecasts.get(i);

        // "ora" must be present. For example, "9:30" splits into hour "09" and minutes "30", while
        // "14" gives hour "14" and minutes "00".
        String[] hoursAndMins = rForecast.get("ora").split(":");
        String hour = hoursAndMins[0];
        // Se l'ora è di una sola cifra, deve essere preceduta da uno zero (ad es. 9 -> 09)
        if (hour.length() == 1) hour = "0" + hour;
        viewHolder.hour.setText(hour);

        String minutes = "00";
        if (hoursAndMins.length == 2) {
            minutes = hoursAndMins[1];
            // Hidden explicitly because a recycled view may still show the flag from an earlier
            // hour-only entry.
            viewHolder.flag.setVisibility(View.INVISIBLE);
        } else {
            // The flag is looked up only for entries without minutes.
            String flag = rForecast.get("flag");
            if (flag != null && !flag.isEmpty()) {
                viewHolder.flag.setImageResource(MeteoResourceUtil.getFlagIcon(context, flag));
                viewHolder.flag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.flag.setVisibility(View.INVISIBLE);
            }
        }

        viewHolder.minutes.setText(minutes);
        viewHolder.icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, rForecast.get("simbolo")));
        // The lambda reads the listener field at click time, so the listener can be set after
        // binding but must be set before any box is tapped.
        viewHolder.boxContainer.setOnClickListener(v -> {
            onItemHourBoxClickListener.onItemHourBoxClick();
        });

        return rowView;
    }

    public void setOnItemHourBoxClickListener(OnItemHourBoxClick onItemHourBoxClickListener) {
        this.onItemHourBoxClickListener = onItemHourBoxClickListener;
    }

    private static class ViewHolder {

        ImageView icon;
        ImageView flag;
        TextView hour;
        TextView minutes;
        TextView divider;
        LinearLayout boxContainer;
    }

    public interface OnItemHourBoxClick {
        void onItemHourBoxClick();
    }
}
