/*
 * Shows favourite locations as rows with a weather icon and a place name, and reports a tapped row
 * with its Meteo object. The icon comes from the "simbolo" entry of the Meteo situazione map,
 * resolved to a drawable by MeteoResourceUtil and loaded with Glide. A one-way flag, set by
 * hideLastItemDivider, hides the divider on the last row.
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
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.List;

public class SearchHomeFavouritesAdapter extends RecyclerView.Adapter<SearchHomeFavouritesAdapter.SearchHomeFavouritesViewHolder> {

    private List<Meteo> favourites;
    private SearchHomeFavouritesListener listener;
    private boolean isHideDivider = false;

    public SearchHomeFavouritesAdapter(List<Meteo> favourites, SearchHomeFavouritesListener listener) {
        this.favourites = favourites;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchHomeFavouritesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_home__favourites_item, parent, false);
        return new SearchHomeFavouritesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHomeFavouritesViewHolder holder, int position) {
        Meteo meteo = favourites.get(position);
        if (meteo == null)
            return;

        // Without situazione data no icon is loaded on this bind.
        if (meteo.getSituazione() != null) {
            Context context = holder.weatherIcon.getContext();
            int drawableFromName = MeteoResourceUtil.getWeatherIcon(context, (String) meteo.getSituazione().get("simbolo"));
            Glide.with(context).load(drawableFromName).into(holder.weatherIcon);
        }
        // The place name is the "nome" entry of the location map.
        holder.place.setText((CharSequence) meteo.getLocalita().get("nome"));

        holder.container.setOnClickListener(v -> listener.onItemClick(meteo));

        // Only the row at the last index hides its divider, and only once the flag is on.
        if (position == favourites.size() - 1 && isHideDivider)
            holder.divider.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return favourites != null ? favourites.size() : 0;
    }

    /**
     * After the first call the flag stays true and later calls return early. The first call
     * rebinds just the last row so its divider hides; with three favourites, index 2 is rebound.
     */
    public void hideLastItemDivider() {
        if (isHideDivider)
            return;

        this.isHideDivider = true;
        notifyItemChanged(favourites.size() - 1);
    }

    /**
     * Replaces the list without any notify call, so the RecyclerView shows the change only at the
     * next rebind or notify.
     */
    public void setFavourites(List<Meteo> favourites) {
        this.favourites = favourites;
    }

    public class SearchHomeFavouritesViewHolder extends RecyclerView.ViewHolder {

        public ImageView weatherIcon;
        public TextView place;
        public View container, divider;

        public SearchHomeFavouritesViewHolder(@NonNull View itemView) {
            super(itemView);
            this.weatherIcon = itemView.findViewById(R.id.weatherIcon);
            this.place = itemView.findViewById(R.id.place);
            this.container = itemView.findViewById(R.id.container);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }

    public interface SearchHomeFavouritesListener {
        void onItemClick(Meteo meteo);
    }
}
