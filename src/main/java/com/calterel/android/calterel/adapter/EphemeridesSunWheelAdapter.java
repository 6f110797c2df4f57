/*
 * Binds a mixed list of Ephemerides days and Loader placeholders to wheel rows, giving loaders
 * their own view type and layout. Each day row shows weekday and date, sunrise and sunset times,
 * the length of daylight and how that length compares with the Ephemerides passed to setToday. The
 * row at centeredPosition is drawn in yellow bold, and setCenteredPosition moves it by rebinding
 * the whole list. setToday must be called before any day row is bound, since the comparison reads
 * today's duration unconditionally.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.Loader;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EphemeridesSunWheelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final int ITEM_TYPE_DATA = 0;
    private static final int ITEM_TYPE_LOADER = 1;
    public static class ScrollDirections {
        public static final String UP = "up";
        public static final String DOWN = "down";
    }

    /**
     * Holds Ephemerides and Loader objects; any element that is not a Loader gets the data view
     * type.
     */
    private List<Object> ephemeridesList;
    private Context context;
    /**
     * Highlighted row index, 2 until setCenteredPosition changes it.
     */
    private int centeredPosition = 2;
    /**
     * Reference day for the daylight comparison; null until setToday is called.
     */
    private Ephemerides today;

    public EphemeridesSunWheelAdapter(Context context, List<Object> ephemeridesList) {
        this.ephemeridesList = ephemeridesList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return ephemeridesList != null ?  ephemeridesList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if(ephemeridesList.get(position) instanceof Loader){
            return ITEM_TYPE_LOADER;
        }
        return ITEM_TYPE_DATA;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Loader holders, and data items that are not Ephemerides, are left unbound.
        if(holder instanceof  ItemViewHolder){
            Object dataItem = ephemeridesList.get(position);
            if(dataItem instanceof Ephemerides) {

                // All formatters use the default locale, so weekday and month names follow the
                // device language.
                SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat parsedDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                SimpleDateFormat partialDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                Ephemerides ephemerides = (Ephemerides) dataItem;

                String dayName = DateUtils.formatStringDate(ephemerides.getDay(), isoDateFormat, parsedDateFormat);
                String partialDate = DateUtils.formatStringDate(ephemerides.getDay(), isoDateFormat, partialDateFormat);

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                // Every text view is first reset to white regular because a recycled holder may
                // still carry the highlighted style.
                itemViewHolder.dateTextView.setTextColor(Color.WHITE);
                itemViewHolder.dateTextView.setTypeface(Typeface.DEFAULT);
                itemViewHolder.sunriseTextView.setTextColor(Color.WHITE);
                itemViewHolder.sunriseTextView.setTypeface(Typeface.DEFAULT);
                itemViewHolder.sunsetTextView.setTextColor(Color.WHITE);
                itemViewHolder.sunsetTextView.setTypeface(Typeface.DEFAULT);
                itemViewHolder.lightTimeTextView.setTextColor(Color.WHITE);
                itemViewHolder.lightTimeTextView.setTypeface(Typeface.DEFAULT);
                itemViewHolder.lightTimeDifferenceTextView.setTextColor(Color.WHITE);
                itemViewHolder.lightTimeDifferenceTextView.setTypeface(Typeface.DEFAULT);

                if(position == centeredPosition){
                    itemViewHolder.dateTextView.setTextColor(Color.YELLOW);
                    itemViewHolder.dateTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    itemViewHolder.sunriseTextView.setTextColor(Color.YELLOW);
                    itemViewHolder.sunriseTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    itemViewHolder.sunsetTextView.setTextColor(Color.YELLOW);
                    itemViewHolder.sunsetTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    itemViewHolder.lightTimeTextView.setTextColor(Color.YELLOW);
                    itemViewHolder.lightTimeTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    itemViewHolder.lightTimeDifferenceTextView.setTextColor(Color.YELLOW);
                    itemViewHolder.lightTimeDifferenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
                }

                itemViewHolder.dateTextView.setText(dayName + " " + partialDate);

                // Durations are in minutes; today is dereferenced here, so binding throws if
                // setToday has not been called.
                int minutesOfLight = ephemerides.getDayDuration();
                int minutesOfLightToday = today.getDayDuration();
                String minutesOfLightString = TimeUtils.minutesToTimeString(minutesOfLight);

                itemViewHolder.sunriseTextView.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(ephemerides.getSunRise(), timeFormat));
                itemViewHolder.sunsetTextView.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(ephemerides.getSunSet(), timeFormat));


                // A duration of zero or less is shown as "-" instead of a formatted time.
                if (minutesOfLight > 0) {
                    itemViewHolder.lightTimeTextView.setText(minutesOfLightString);
                } else {
                    itemViewHolder.lightTimeTextView.setText("-");
                }

                // The first row gets no comparison text here, so a recycled holder at position 0
                // keeps whatever text it last had.
                if(position > 0) {
                    // Positive means this day has less light than today: with today at 600 minutes
                    // and this day at 570 the difference is 30 and the shorter string is used; at
                    // 630 it is -30, and that negative value goes to the longer string.
                    int difference = minutesOfLightToday - minutesOfLight;

                    if (difference == 0) {
                        itemViewHolder.lightTimeDifferenceTextView.setText(context.getResources().getString(R.string.date_picker_light_time_same_as_today));
                    } else if (difference > 0) {
                        String toSet = context.getResources().getString(R.string.date_picker_light_time_shorter_than_today, TimeUtils.minutesToTimeString(difference));
                        itemViewHolder.lightTimeDifferenceTextView.setText(toSet);
                    } else {
                        String toSet = context.getResources().getString(R.string.date_picker_light_time_longer_than_today, TimeUtils.minutesToTimeString(difference));
                        itemViewHolder.lightTimeDifferenceTextView.setText(toSet);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_effemeridi_day_wheel, parent, false);
        // Both layouts are inflated on every call, and only the one matching viewType is returned.
        View loaderView = inflater.inflate(R.layout.item_ephemerides_loader, parent, false);
        if (viewType == ITEM_TYPE_LOADER) {
            return new LoaderViewHolder(loaderView);
        }
        return new ItemViewHolder(view);
    }

    public void setCenteredPosition(int position) {
        // Unlike the moon wheel's payload update, this rebinds every row so the yellow style moves
        // to the new position.
        centeredPosition = position;
        notifyDataSetChanged();
    }

    public void setToday(Ephemerides today) {
        this.today = today;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dateTextView;
        TextView sunriseTextView;
        TextView sunsetTextView;
        TextView lightTimeTextView;
        TextView lightTimeDifferenceTextView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            dateTextView = itemView.findViewById(R.id.dayTv);
            sunriseTextView = itemView.findViewById(R.id.sunriseTv);
            sunsetTextView = itemView.findViewById(R.id.sunsetTv);
            lightTimeTextView = itemView.findViewById(R.id.lightTimeTv);
            lightTimeDifferenceTextView = itemView.findViewById(R.id.lightTimeDifferenceTv);
        }
    }

    public static class LoaderViewHolder extends RecyclerView.ViewHolder {
        public LoaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
