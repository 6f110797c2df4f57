/*
 * Lists ski localities with snow depths, lift status and last snowfall date, and filters them by
 * name. Two lists are kept: list is what the rows show, and originalList is the base that name
 * filtering searches. setLocalityList moves the list currently shown into originalList before
 * showing the new one, so a later filter searches the list that was on screen just before.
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

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.snow.Skiinfo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;

public class SkiinfoLocalityAdapter extends RecyclerView.Adapter<SkiinfoLocalityAdapter.SkiinfoLocalityViewHolder> {

    /**
     * Base for filterLocalityByName. It starts as the constructor's list and later holds whatever
     * list was shown before the last setLocalityList call.
     */
    private ArrayList<Skiinfo> originalList;
    /**
     * Rows currently displayed, either a list passed in or a filter result.
     */
    private ArrayList<Skiinfo> list;
    private SkiinfoLocalityAdapterListener listener;

    public SkiinfoLocalityAdapter(ArrayList<Skiinfo> list, SkiinfoLocalityAdapterListener listener) {
        this.list = list;
        this.originalList = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SkiinfoLocalityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_skiinfo_locality, parent, false);
        return new SkiinfoLocalityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SkiinfoLocalityViewHolder holder, int position) {
        Skiinfo item = this.list.get(position);
        if (item == null)
            return;

        holder.container.setOnClickListener(v -> this.listener.onLocalityClick(item));

        // Shows the name alone when the province is empty; otherwise it gives "Name (Prov)".
        if (item.getSkiinfoMap().getProvince().isEmpty())
            holder.locality.setText(String.format("%s", item.getSkiinfoMap().getName()));
        else
            holder.locality.setText(String.format("%s (%s)", item.getSkiinfoMap().getName(), item.getSkiinfoMap().getProvince()));

        // Shows the top/base depths. The int casts drop any fraction, so a top of 120 and a base
        // of 35 give "120/35".
        holder.snow.setText(String.format("%s/%s", (int) item.getSkiinfoMap().getSnowOnTop(), (int) item.getSkiinfoMap().getSnowOnBase()));

        Context context = holder.lifts.getContext();
        // Any nonzero open-lift count picks the open icon, and zero picks the closed one.
        int elevatorDrawable = item.getSkiinfoMap().getOpenLifts() != 0 ? R.drawable.skiinfo_localities_lifts_open : R.drawable.skiinfo_localities_lifts_closed;
        Glide.with(context).load(elevatorDrawable).into(holder.lifts);

        // The string resource is formatted with the open and total lift counts, for example 4 and
        // 12.
        holder.opens.setText(MeteoResourceUtil.getStringFromResource(context, R.string.SKI_INFO_NUMBER_OF_NUMBER, item.getSkiinfoMap().getOpenLifts(), item.getSkiinfoMap().getTotalLifts()));
        holder.lastSnowfall.setText(item.getSkiinfoMap().getLatestSnowDate());
    }

    @Override
    public int getItemCount() {
        return this.list != null ? this.list.size() : 0;
    }

    /**
     * The list shown until now becomes originalList, so filterLocalityByName searches that list
     * rather than the new one.
     */
    public void setLocalityList(ArrayList<Skiinfo> skiinfoFilteredList) {
        this.originalList = this.list;
        this.list = skiinfoFilteredList;
        notifyDataSetChanged();
    }

    /**
     * Keeps the originalList entries whose lower-cased name contains the lower-cased filter, so
     * "NI" keeps "Cervinia", and an empty filter keeps every entry. The result replaces list while
     * originalList is unchanged, so successive filters all start from the same base.
     */
    public void filterLocalityByName(String filter) {
        // Returns early when no list is displayed.
        if (this.list == null)
            return;

        ArrayList<Skiinfo> skiinfoArr = new ArrayList<>();
        for (Skiinfo skiinfo : this.originalList) {
            if (skiinfo.getSkiinfoMap().getName().toLowerCase().contains(filter.toLowerCase())) {
                skiinfoArr.add(skiinfo);
            }
        }
        this.list = skiinfoArr;
        notifyDataSetChanged();
    }

    public class SkiinfoLocalityViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public TextView locality, snow, opens, lastSnowfall;
        public ImageView lifts;

        public SkiinfoLocalityViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            this.locality = itemView.findViewById(R.id.locality);
            this.snow = itemView.findViewById(R.id.snow);
            this.lifts = itemView.findViewById(R.id.liftsImage);
            this.opens = itemView.findViewById(R.id.opens);
            this.lastSnowfall = itemView.findViewById(R.id.lastSnowFall);
        }
    }

    public interface SkiinfoLocalityAdapterListener {
        void onLocalityClick(Skiinfo skiinfo);
    }
}
