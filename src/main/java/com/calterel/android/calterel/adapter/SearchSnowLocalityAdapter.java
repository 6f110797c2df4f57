/*
 * Lists ski localities by name and hands the tapped Skiinfo to a listener. setList swaps in a new
 * list and refreshes every row, and a null list shows as empty.
 */
package com.calterel.android.calterel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.snow.Skiinfo;

import java.util.ArrayList;

public class SearchSnowLocalityAdapter extends RecyclerView.Adapter<SearchSnowLocalityAdapter.SearchSnowLocalityViewHolder> {

    private ArrayList<Skiinfo> localityList;
    private SearchSnowLocalityListener listener;

    public SearchSnowLocalityAdapter(ArrayList<Skiinfo> localityList, SearchSnowLocalityListener listener) {
        this.localityList = localityList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchSnowLocalityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_locality_snow, parent, false);
        return new SearchSnowLocalityViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return localityList == null ? 0 : localityList.size();
    }

    /**
     * Keeps a reference to the caller's list. notifyDataSetChanged rebinds all rows because no
     * per-item change is computed.
     */
    public void setList(ArrayList<Skiinfo> list) {
        this.localityList = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull SearchSnowLocalityViewHolder holder, int position) {
        Skiinfo localityItem = localityList.get(position);
        // A null element binds nothing.
        if (localityItem == null)
            return;

        holder.localityName.setText(localityItem.getSkiinfoMap().getName());

        // The lambda captures this row's Skiinfo, so the listener gets the item bound at this
        // position.
        holder.container.setOnClickListener(v -> listener.onLocalityClick(localityItem));
    }

    public class SearchSnowLocalityViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public TextView localityName;

        public SearchSnowLocalityViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            localityName = itemView.findViewById(R.id.localityName);
        }
    }

    /**
     * Callback for a tapped locality, given its Skiinfo.
     */
    public interface SearchSnowLocalityListener {
        void onLocalityClick(Skiinfo locality);
    }
}
