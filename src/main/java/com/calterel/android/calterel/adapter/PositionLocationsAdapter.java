package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.NotificationsSettingsActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.NotificationLocationsStore;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows one row per location map. A row's id is read from the "id" key, and a row without a usable
 * id cannot be clicked or long-pressed.
 */
public class PositionLocationsAdapter extends RecyclerView.Adapter<PositionLocationsAdapter.ViewHolder> {

    private final Context context;
    private final SearchAndChronolgyHomeAdapter.Listener itemClickListener;
    private final SearchAndChronolgyHomeAdapter.OnFavouriteItemClick favouriteListener;

    private final List<Map<String, String>> locations = new ArrayList<>();
    private final Map<Integer, String> symbols = new HashMap<>();
    private boolean showSituationIcon = true;
    /** LIDs that have at least one enabled notification, backing the bell
     * indicator. Updated alongside {@link #favouriteLids} via
     * {@link #reloadNotificationLids()}. */
    private final Set<Integer> notificationLids = new HashSet<>();

    /** Optional long-press handler. Listener receives the row's underlying
     * location map. */
    public interface OnLocationLongClick {
        /** @return true when the event was consumed. */
        boolean onLocationLongClick(Map<String, String> location);
    }
    private OnLocationLongClick longClickListener;

    /**
     * LIDs that the user has marked as favourite. Refreshed from
     * {@link DBUtils#getFavourites(Context, boolean)} in {@link #setLocations(List)}
     * so the heart icon mirrors the DB state without relying on the caller to
     * push it in.
     */
    private final Set<Integer> favouriteLids = new HashSet<>();

    public PositionLocationsAdapter(Context context, SearchAndChronolgyHomeAdapter.Listener itemClickListener, SearchAndChronolgyHomeAdapter.OnFavouriteItemClick favouriteListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.favouriteListener = favouriteListener;
    }

    /**
     * A missing or non-numeric "id" yields -1. Rows with -1 get no click or long-press handler,
     * and -1 is never added to favouriteLids.
     */
    private static int lidOf(Map<String, String> location) {
        try {
            return Integer.parseInt(location.get("id"));
        } catch (NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    private void reloadFavouriteLids() {
        favouriteLids.clear();
        for (Map<String, String> favRow : DBUtils.getFavourites(context, false)) {
            int lid = lidOf(favRow);
            if (lid >= 0) favouriteLids.add(lid);
        }
    }

    /** Snapshot the SharedPreferences-backed set of LIDs that currently have
     * an enabled notification, so the per-row bell visibility lookups stay
     * O(1) during scroll/bind. */
    private void reloadNotificationLids() {
        notificationLids.clear();
        notificationLids.addAll(NotificationLocationsStore.readEnabledLids(
                PreferenceManager.getDefaultSharedPreferences(context)));
    }

    /**
     * Passing null empties the list. Both id sets are re-read before the single full refresh, so
     * the hearts and bells match the database and preferences at the time of the call.
     */
    public void setLocations(List<Map<String, String>> newLocations) {
        this.locations.clear();
        if (newLocations != null) {
            this.locations.addAll(newLocations);
        }
        reloadFavouriteLids();
        reloadNotificationLids();
        notifyDataSetChanged();
    }

    public void setOnLocationLongClickListener(OnLocationLongClick listener) {
        this.longClickListener = listener;
        // Rebinds every row so rows already on screen pick up or drop the long-press handler.
        notifyDataSetChanged();
    }

    /**
     * Control whether each row displays the small weather icon next to the
     * city name. When {@code false}, no icon is rendered and the layout
     * collapses the reserved spot.
     */
    public void setShowSituationIcon(boolean show) {
        this.showSituationIcon = show;
        notifyDataSetChanged();
    }

    /**
     * Provide a map of location-id -> meteo symbol used to draw the
     * weather icon. Entries missing from the map keep the icon hidden.
     */
    public void setSymbols(Map<Integer, String> newSymbols) {
        this.symbols.clear();
        if (newSymbols != null) {
            this.symbols.putAll(newSymbols);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.position_item_nearby, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, String> location = locations.get(position);
        final String city = location.get("nome");
        final String safeCity = city == null ? "" : city;
        final int lid = lidOf(location);

        holder.name.setText(safeCity);

        // The divider is only recomputed on bind. Adding or removing rows therefore needs a full
        // refresh, or the old last row keeps no divider.
        boolean notLastItem = position != (locations.size() - 1);
        int divider_visibility = notLastItem ? View.VISIBLE : View.GONE;
        holder.divider.setVisibility(divider_visibility);

        // Holders are recycled, so the handler and the clickable flag are both reset on every
        // bind. Otherwise a row could keep the previous row's handler.
        holder.itemView.setOnClickListener(lid < 0 ? null : v -> itemClickListener.onItemClick(lid, safeCity));
        holder.itemView.setClickable(lid >= 0);

        // Long-press is only enabled when the caller registered a listener
        // via setOnLocationLongClickListener.
        if (longClickListener != null && lid >= 0) {
            final Map<String, String> locationForClick = location;
            holder.itemView.setOnLongClickListener(v -> longClickListener.onLocationLongClick(locationForClick));
        } else {
            // Both calls are needed. Setting a non-null long-click listener makes the view
            // long-clickable, and a recycled view would otherwise stay long-clickable.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setLongClickable(false);
        }

        // Bell indicator: shown only when the user has at least one enabled
        // notification for this LID. Clicking it navigates to the global
        // notifications settings page.
        boolean hasNotifications = notificationLids.contains(lid);
        holder.notificationBell.setVisibility(hasNotifications ? View.VISIBLE : View.GONE);
        // The handler is set even when the bell is GONE. A GONE view gets no touches, so it only
        // fires when the bell is shown.
        holder.notificationBell.setClickable(true);
        holder.notificationBell.setOnClickListener(v -> {
            Intent intent = new Intent(context, NotificationsSettingsActivity.class);
            // Context may not be an Activity. Starting an activity from a non-Activity context
            // without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });

        String symbol = symbols.get(lid);
        // GONE removes the icon's space. INVISIBLE keeps it when only this row lacks a symbol, so
        // names stay aligned with rows that show an icon.
        if (!showSituationIcon) {
            holder.situationIcon.setVisibility(View.GONE);
        } else if (symbol == null) {
            holder.situationIcon.setVisibility(View.INVISIBLE);
        } else {
            int iconRes = MeteoResourceUtil.getWeatherIcon(context, symbol);
            holder.situationIcon.setImageResource(iconRes);
            holder.situationIcon.setVisibility(View.VISIBLE);
        }

        boolean isFavorite = favouriteLids.contains(lid);
        holder.favouriteButton.setImageResource(isFavorite
                ? R.drawable.baseline_favorite_24_like
                : R.drawable.baseline_favorite_new);
        holder.favouriteButton.setOnClickListener(v -> {
            favouriteListener.onFavouriteItemClick(location);
            // Refresh our in-memory set so the just-toggled row updates.
            reloadFavouriteLids();
            // Only the bound row needs a redraw; the rest of the list is
            // unaffected by this favourite change.
            int adapterPosition = holder.getBindingAdapterPosition();
            // NO_POSITION means the holder is no longer bound to a position, so the whole list is
            // refreshed instead.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(adapterPosition);
            } else {
                notifyDataSetChanged();
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View divider;
        final ImageView favouriteButton;
        final ImageView situationIcon;
        final ImageView notificationBell;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.position_nearby_name);
            divider = itemView.findViewById(R.id.position_nearby_divider);
            favouriteButton = itemView.findViewById(R.id.favourite_button);
            situationIcon = itemView.findViewById(R.id.situation_icon);
            notificationBell = itemView.findViewById(R.id.notification_bell_icon);
        }
    }
}
