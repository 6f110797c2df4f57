/*
 * Binds a mixed list of recent-location entries and search-result maps into one row layout,
 * choosing each row's text, favourite heart and notification bell by the item's runtime type. The
 * set of locations with notifications enabled is read from the default shared preferences once, at
 * construction. Every bind checks lids against that snapshot. Display flags set through the
 * setters are read at bind time, except lightAspect, which the view holder reads when it is
 * created. Taps go to the host through three callback interfaces, and the bell opens the
 * notification settings screen directly unless bell clicks are disabled.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NotificationsSettingsActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.NotificationLocationsStore;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.LocationChronology;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchAndChronolgyHomeAdapter extends RecyclerView.Adapter<SearchAndChronolgyHomeAdapter.SearchAndChronolgyHomeViewHolder> {

    /**
     * Set by both constructors and called on row taps with the parsed lid and the displayed name.
     */
    private Listener listener;
    /**
     * Only the four-argument constructor sets this; while it is null no long-press handler is
     * attached to rows.
     */
    private LongClickListener longClickListener;
    /**
     * Set only through setOnFavouriteClickListener; the favourite button's click handler calls it
     * directly.
     */
    private OnFavouriteItemClick onFavouriteClickListener;

    /**
     * Raw list holding LocationChronology objects or Map entries; an element of any other type
     * binds only the favourite button.
     */
    private List lists;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Read in the view holder constructor, so changing it affects only holders created afterwards.
     */
    private boolean lightAspect = false;
    private boolean showOnlyProvince = false;
    private boolean disableBellClick = false;
    private boolean hideFavouriteButton = false;

    /**
     * Snapshot of the lids with notifications enabled, filled only by loadNotificationLids, which
     * both constructors call.
     */
    private final Set<Integer> notificationLids = new HashSet<>();

    public SearchAndChronolgyHomeAdapter(Context context, List lists, Listener listener) {
        this.lists = lists;
        this.listener = listener;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadNotificationLids();
    }

    public void setDisableBellClick(boolean disableBellClick) {
        this.disableBellClick = disableBellClick;
    }

    public void setHideFavouriteButton(boolean hideFavouriteButton) {
        this.hideFavouriteButton = hideFavouriteButton;
    }

    /**
     * Same as the three-argument constructor, plus a long-press callback that makes rows report
     * their lid string.
     */
    public SearchAndChronolgyHomeAdapter(Context context, List lists, Listener listener, LongClickListener longClickListener) {
        this.lists = lists;
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadNotificationLids();
    }

    public void setLightAspect(boolean lightAspect) {
        this.lightAspect = lightAspect;
    }

    public void setOnFavouriteClickListener(OnFavouriteItemClick onFavouriteClickListener) {
        this.onFavouriteClickListener = onFavouriteClickListener;
    }

    public void setShowOnlyProvince(boolean showOnlyProvince) {
        this.showOnlyProvince = showOnlyProvince;
    }

    @NonNull
    @Override
    public SearchAndChronolgyHomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_home__chronology_search_item, parent, false);
        return new SearchAndChronolgyHomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchAndChronolgyHomeViewHolder holder, int position) {
        Object item = lists.get(position);
        if (item == null)
            return;

        // Visibility is set on every bind because holders are recycled between rows.
        holder.favouriteButton.setVisibility(hideFavouriteButton ? View.GONE : View.VISIBLE);

        holder.favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw item, either a LocationChronology or a Map. notifyDataSetChanged
                // then rebinds every row, so each heart icon is read again from
                // DBUtils.isFavourites.
                onFavouriteClickListener.onFavouriteItemClick(lists.get(position));

                notifyDataSetChanged();
            }
        });

        if (item instanceof LocationChronology) {
            LocationChronology cronologyItem = (LocationChronology) item;

            // A lid that does not parse stays -1. For example "123" gives 123 and "abc" gives -1,
            // which hides the bell unless -1 is in the set and makes row taps do nothing.
            int itemLid = -1;
            try {
                itemLid = Integer.parseInt(cronologyItem.getLid());
            } catch (NumberFormatException ignored) {
            }
            holder.notificationBellIcon.setVisibility(notificationLids.contains(itemLid) ? View.VISIBLE : View.GONE);
            bindBellClick(holder.notificationBellIcon);

            // Recent entries show only the place name, so the country/province line is hidden.
            holder.countryProvinceContainer.setVisibility(View.GONE);
            // The name from DBUtils is preferred, and the item's stored name is used when that
            // lookup returns null.
            String name = DBUtils.getLocName(cronologyItem.getLid(), cronologyItem.getType(), context);
            if (name == null)
                name = cronologyItem.getName();
            holder.place.setText(name);

            if (DBUtils.isFavourites(context, itemLid, 0)) {
                holder.favouriteButton.setImageResource(R.drawable.baseline_favorite_24_like);
            } else {
                holder.favouriteButton.setImageResource(R.drawable.baseline_favorite_new);
            }

            // These copies exist because name and itemLid are reassigned above, and lambdas can
            // capture only effectively final locals.
            String locationName = name;
            int clickLid = itemLid;
            holder.mainContainer.setOnClickListener(v -> {
                if (clickLid != -1)
                    listener.onItemClick(clickLid, locationName);
            });
            if (longClickListener != null) {
                holder.mainContainer.setOnLongClickListener(v -> {
                    longClickListener.onItemLongClick(cronologyItem.getLid());
                    return true;
                });
            }
        } else if (item instanceof Map) {
            // Search results are maps keyed by "name", "id", "country" and "province", each read
            // as a string.
            Map searchItem = (Map) item;
            holder.countryProvinceContainer.setVisibility(View.VISIBLE);
            holder.place.setText((CharSequence) searchItem.get("name"));

            // Stays 0 when the map has no "id"; the bell then shows only if 0 is an enabled lid,
            // and the heart icon is not set on this bind.
            int searchLid = 0;
            String idStr = (String) searchItem.get("id");
            if (idStr != null) {
                searchLid = Integer.parseInt(idStr);
                if (DBUtils.isFavourites(context, searchLid, 0)) {
                    holder.favouriteButton.setImageResource(R.drawable.baseline_favorite_24_like);
                } else {
                    holder.favouriteButton.setImageResource(R.drawable.baseline_favorite_new);
                }
            }
            holder.notificationBellIcon.setVisibility(notificationLids.contains(searchLid) ? View.VISIBLE : View.GONE);
            bindBellClick(holder.notificationBellIcon);

            // With showOnlyProvince set, the country text is not written on this bind.
            if (!showOnlyProvince)
                holder.country.setText((CharSequence) searchItem.get("country"));

            // A non-empty province is shown after a dash, so "Lazio" becomes " - Lazio". Otherwise
            // the text is cleared, so a recycled row keeps no earlier province.
            if (searchItem.get("province") != null && !((String) searchItem.get("province")).isEmpty())
                holder.province.setText(" - " + (String) searchItem.get("province"));
            else
                holder.province.setText("");

            // The id string is parsed again on each tap, and rows without an id ignore taps.
            holder.mainContainer.setOnClickListener(v -> {
                if (idStr != null)
                    listener.onItemClick(Integer.parseInt(idStr), (String) searchItem.get("name"));
            });
            if (longClickListener != null) {
                holder.mainContainer.setOnLongClickListener(v -> {
                    longClickListener.onItemLongClick((String) searchItem.get("id"));
                    return true;
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return lists == null ? 0 : lists.size();
    }

    /**
     * Inner, non-static class, so it can read the adapter's lightAspect flag while the holder is
     * built.
     */
    public class SearchAndChronolgyHomeViewHolder extends RecyclerView.ViewHolder {

        public View countryProvinceContainer, mainContainer;
        public TextView place, country, province;
        public ImageView favouriteButton;
        public ImageView notificationBellIcon;

        public SearchAndChronolgyHomeViewHolder(@NonNull View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);
            countryProvinceContainer = itemView.findViewById(R.id.countryProvinceContainer);
            place = itemView.findViewById(R.id.place);
            country = itemView.findViewById(R.id.country);
            province = itemView.findViewById(R.id.province);
            favouriteButton = itemView.findViewById(R.id.favouriteButton);
            notificationBellIcon = itemView.findViewById(R.id.notificationBellIcon);

            // Only holders created while lightAspect is true get black text; the others keep the
            // layout's colours.
            if (lightAspect) {
                place.setTextColor(Color.BLACK);
                country.setTextColor(Color.BLACK);
                province.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Clears the set first, so it mirrors exactly what NotificationLocationsStore returns from the
     * preferences.
     */
    private void loadNotificationLids() {
        notificationLids.clear();
        notificationLids.addAll(NotificationLocationsStore.readEnabledLids(prefs));
    }

    /**
     * Called on every bind, so both branches set clickability explicitly and a recycled bell never
     * keeps an earlier handler.
     */
    private void bindBellClick(ImageView imageView) {
        if (disableBellClick) {
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
            return;
        }
        imageView.setClickable(true);
        imageView.setOnClickListener(v -> {
            // Tells MainActivity to skip its interstitial before leaving for the settings screen;
            // any other context just starts the activity.
            if (context instanceof MainActivity)
                ((MainActivity) context).setSkipLoadInterstitial(true);
            Intent intent = new Intent(context, NotificationsSettingsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    /**
     * lid is the integer parsed from the item, and name is the text shown in the row.
     */
    public interface Listener {
        void onItemClick(int lid, String name);
    }

    /**
     * Receives the lid as the unparsed string from the item.
     */
    public interface LongClickListener {
        void onItemLongClick(String lid);
    }

    /**
     * Receives the list element as stored, either a LocationChronology or a Map, so implementers
     * must check its type.
     */
    public interface OnFavouriteItemClick {
        void onFavouriteItemClick(Object item);
    }
}
