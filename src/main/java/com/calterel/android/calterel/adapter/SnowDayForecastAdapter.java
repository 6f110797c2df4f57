/*
 * Fills the rows of an hourly snow forecast on top of FooterBannerAdapter, using its context, data
 * and getItemViewType. Type 0 positions cast the data entry at the same index to a string map and
 * show its hour, icons, temperature, precipitation, "quotazero", "quotaneve" and windchill. Type 2
 * positions are built by createBannerRow, and other types return null.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("ALL") public class SnowDayForecastAdapter extends FooterBannerAdapter
{
    public SnowDayForecastAdapter(Context context, ArrayList data)
    {
        super(context, data);
    }

    @Override public Object getItem(int i)
    {
        return null;
    }

    @Override public long getItemId(int i)
    {
        return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        // 0: hourly data row
        if (getItemViewType(position) == 0)
        {
            View row;

            // Recycle view if possible
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.snow_forecast_hour_item, null);
            }
            else
                row = convertView;

            // Hour rows and banner rows share one index into data, so position is used directly.
            Map<String, String> ora = (Map<String, String>) data.get(position);

            TextView hourLabel = (TextView) row.findViewById(R.id.hour_label);
            hourLabel.setText(ora.get("ora"));

            ImageView hourWIcon = (ImageView) row.findViewById(R.id.hour_w_icon);
            // Both icons are resolved from the hour's codes through MeteoResourceUtil.
            hourWIcon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, ora.get("simbolo")));

            ImageView hourFIcon = (ImageView) row.findViewById(R.id.hour_f_icon);
            hourFIcon.setImageResource(MeteoResourceUtil.getFlagIcon(context, ora.get("flag")));

            TextView hourTempLabel = (TextView) row.findViewById(R.id.hour_temp_label);
            hourTempLabel.setText(MeteoResourceUtil.getPrefferedTemp(context, ora, "temperatura"));

            TextView hourPrecLabel = (TextView) row.findViewById(R.id.hour_prec_label);
            String prec = ora.get("precipitazioni");
            hourPrecLabel.setText(prec);

            TextView hourZeroLabel = (TextView) row.findViewById(R.id.hour_zero_label);
            String zero = ora.get("quotazero");
            // Removes every "m" and trims, so "1500 m" shows "1500". The value must be present,
            // because replace on null throws.
            zero = zero.replace("m", "").trim();
            hourZeroLabel.setText(zero);

            TextView hourSnowLabel = (TextView) row.findViewById(R.id.hour_snow_label);
            String snow = ora.get("quotaneve");
            snow = snow.replace("m", "").trim();
            hourSnowLabel.setText(snow);

            TextView hourWindchillLabel = (TextView) row.findViewById(R.id.hour_windchill_label);
            // Windchill is tried first, then "indicecalore". If both come back null the label
            // turns INVISIBLE, which keeps its space in the row.
            String windchill = MeteoResourceUtil.getPrefferedTemp(context, ora, "windchill");

            if (windchill == null)
                windchill = MeteoResourceUtil.getPrefferedTemp(context, ora, "indicecalore");

            if (windchill == null)
                hourWindchillLabel.setVisibility(View.INVISIBLE);
            else
            {
                // Set explicitly because a recycled row may still be invisible from an earlier
                // hour.
                hourWindchillLabel.setVisibility(View.VISIBLE);

                // The patterns match the literal "°C" and "°F" and leave only the number, so
                // "-3°C" shows "-3".
                String traits = windchill.replaceAll("\\°C", "");
                traits = traits.replaceAll("\\°F", "");
                hourWindchillLabel.setText(traits);
            }

            return row;
        }

        // 2: banner row
        if (getItemViewType(position) == 2)
        {
            return createBannerRow(convertView, position);
        }

        return null;
    }
}
