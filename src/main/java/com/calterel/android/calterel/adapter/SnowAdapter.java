/*
 * Feeds a list with a snow report built from one Meteo object: two detail rows for the snow map's
 * "neveAlSuolo" value and the open lifts, one row with its "update" text, then one row per
 * forecast day. getCount adds those three fixed rows to the forecast size. getItemViewType sends
 * positions 0 and 1 to the detail layout and the rest to the day layout. getView inflates or
 * reuses the matching layout and fills it by position. Only forecast day rows, from position 3 on,
 * are enabled.
 */
package com.calterel.android.calterel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.Meteo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SnowAdapter extends BaseAdapter
{
    private Context context;
    private Meteo   meteoInfo;

    private static final int ROW_DETAIL = 0;
    private static final int ROW_DAY    = 1;

    public SnowAdapter(Context context, Meteo meteo)
    {
        this.context = context;
        meteoInfo = meteo;
    }

    @Override public int getCount()
    {
        // Three fixed rows come before the days, so a forecast of 5 days gives 8 rows.
        int baseCount = 3;
        baseCount += meteoInfo.getForecast().size();

        return baseCount;
    }

    @Override public Object getItem(int i)
    {
        // Rows carry no item object; getView reads meteoInfo by position instead.
        return null;
    }

    @Override public long getItemId(int i)
    {
        return 0;
    }

    @Override public int getItemViewType(int i)
    {
        // Position 2, the update row, uses the day layout along with the forecast rows.
        if (i < 2)
            return ROW_DETAIL;

        return ROW_DAY;
    }

    @Override public int getViewTypeCount()
    {
        // The list only hands back a recycled view of the same type, which lets getView reuse it
        // without checking its layout.
        return 2;
    }

    @SuppressLint("SimpleDateFormat") @Override public View getView(int i, View reuse, ViewGroup viewGroup)
    {
        View        row;
        int         rowType = getItemViewType(i);
        LayoutInflater inflater;

        if (rowType == ROW_DETAIL)
        {
            // Get or create row
            if (reuse == null)
            {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.home_detail_row, null);
            }
            else
            {
                row = reuse;
            }

            ImageView rowIcon = (ImageView) row.findViewById(R.id.row_icon);
            TextView rowTitle = (TextView) row.findViewById(R.id.row_title);
            TextView rowSubTitle = (TextView) row.findViewById(R.id.row_subtitle);
            TextView rowDetail   = (TextView) row.findViewById(R.id.row_detail);

            if (i == 0)
            {
                HashMap<String, String> meteoSnow = meteoInfo.getNeve();

                rowIcon.setImageResource(R.drawable.snow);
                rowTitle.setText(context.getString(R.string.snow_snow)); // Snow summary
                rowSubTitle.setText("");
                rowDetail.setText(meteoSnow.get("neveAlSuolo"));
            }
            else if (i == 1)
            {
                HashMap<String, String> meteoSnow = meteoInfo.getNeve();

                rowIcon.setImageResource(R.drawable.snow_impianti);
                rowTitle.setText(context.getString(R.string.snow_impianti)); // Open lifts

                rowSubTitle.setText("");

                // Both counts default to 0. If "impianti_tot" fails after "impianti_aperti"
                // parsed, e.g. "3" and "x", the result is open 3, tot 0. A missing key also lands
                // in the catch, since parseInt throws NumberFormatException on null.
                int open = 0;
                int tot = 0;

                try
                {
                    open = Integer.parseInt(meteoSnow.get("impianti_aperti"));
                    tot  = Integer.parseInt(meteoSnow.get("impianti_tot"));
                }
                catch (NumberFormatException ignored)
                {}

                // open picks the plural form and then fills the first format argument; tot fills
                // the second.
                String impianti = context.getResources().getQuantityString(R.plurals.snow_impianti_aperti, open, open, tot);
                rowDetail.setText(impianti);
            }
        }
        else
        {
            // Get or create row
            if (reuse == null)
            {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.home_day_row, null);
            }
            else
            {
                row = reuse;
            }

            TextView rowTitle = (TextView) row.findViewById(R.id.row_title);

            if (i == 2)
            {
                HashMap<String, String> meteoSnow = meteoInfo.getNeve();
                rowTitle.setText(meteoSnow.get("update"));
            }
            else
            {
                // Position i maps to forecast index i - 3, so position 3 is the first day; each
                // day is read as a list of hourly maps.
                List<Map<String, String>> forecast = (List) meteoInfo.getForecast().get(i - 3);
                String dateStr = "";

                try
                {
                    String formatIn = "dd/MM/yyyy";
                    SimpleDateFormat fIn = new SimpleDateFormat(formatIn);

                    // The day's date comes from its first hour, so each day needs at least one
                    // entry.
                    Map<String, String> firstHour = forecast.get(0);

                    // Parses day/month/year and reformats it as day, full month name and year in
                    // the default locale; on a ParseException the title stays empty.
                    Date date = fIn.parse((String) firstHour.get("giorno"));

                    String formatOut = "dd MMMM yyyy";
                    SimpleDateFormat fOut = new SimpleDateFormat(formatOut);

                    dateStr = fOut.format(date);
                }
                catch (ParseException e)
                {
                }

                rowTitle.setText(dateStr);
            }
        }


        return row;
    }

    @Override public boolean isEnabled(int position)
    {
        int type = getItemViewType(position);

        // Excludes position 2, which shares the day type but is only a label, so only forecast
        // days react to taps.
        return (type == ROW_DAY && position > 2);
    }
}
