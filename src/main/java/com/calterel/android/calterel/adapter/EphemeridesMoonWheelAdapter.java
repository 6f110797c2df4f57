/*
 * Binds a list of Ephemerides to wheel rows that show each day as an upper-cased short weekday and
 * day number. The row at centeredPosition is drawn in custom_blue and all others in white.
 * setCenteredPosition moves the highlight with payload notifications, which the three-argument
 * onBindViewHolder turns into a color-only update instead of a full rebind.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EphemeridesMoonWheelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Ephemerides> ephemeridesList;
    private Context context;
    /**
     * Index of the highlighted row; starts at 2 and changes only through setCenteredPosition.
     */
    private int centeredPosition = 2;

    public EphemeridesMoonWheelAdapter(Context context, List<Ephemerides> ephemeridesList) {
        this.ephemeridesList = ephemeridesList;
        this.context = context;
    }

    private void updateTextColor(ItemViewHolder holder, int position){
        int textColor = position == centeredPosition ? context.getResources().getColor(R.color.custom_blue) : Color.WHITE;
        holder.dayTextView.setTextColor(textColor);
    }

    @Override
    public int getItemCount() {
        return ephemeridesList != null ? ephemeridesList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Non-empty payloads come from setCenteredPosition and only recolor the day text; an empty
        // list goes to super, which runs the full two-argument bind.
        if (!payloads.isEmpty()) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            updateTextColor(itemViewHolder, position);

        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_ephemerides_moon_wheel, parent, false);
        return new ItemViewHolder(view);
    }

    public void setCenteredPosition(int position) {
        // An unchanged position sends no notification; otherwise both the old and new rows get the
        // "color" payload, so only those two are recolored.
        if(position == centeredPosition) {
            return;
        }
        int previousPosition = centeredPosition;
        centeredPosition = position;
        notifyItemChanged(previousPosition, "color");
        notifyItemChanged(centeredPosition, "color");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        Ephemerides ephemerides = ephemeridesList.get(position);

        // The day string is parsed as yyyy-MM-dd and reformatted as short weekday plus day of
        // month in the default locale.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat parsedDateFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
        String date = DateUtils.formatStringDate(ephemerides.getDay(), isoDateFormat, parsedDateFormat);

        itemViewHolder.dayTextView.setText(date.toUpperCase());
        itemViewHolder.dayTextView.setTextColor(Color.WHITE);
        updateTextColor(itemViewHolder, position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dayTextView;
        View divider;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            dayTextView = itemView.findViewById(R.id.dayTv);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
