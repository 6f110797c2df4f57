/*
 * Feeds a ListView menu with two kinds of rows built from MenuItem objects: section headers, which
 * are drawn from their layout alone and cannot be selected, and selectable rows, which show an
 * icon, a title and three optional markers. getItemViewType decides the kind of each item, and
 * getView, isEnabled and view recycling all follow that choice. Each marker depends on the item's
 * type value: type 15 plus cluster membership shows the indicator, type 13 plus showAlertIcon
 * shows the alert badge, and an active remote-config highlight tag shows the news container.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.InterstitialClusterEventManager;
import com.calterel.android.calterel.model.HighlightMenuTag;
import com.calterel.android.calterel.model.MenuItem;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	/**
	 * View type values must lie between 0 and getViewTypeCount() minus one, so these must stay 0
	 * and 1 while that count is 2.
	 */
	private static final int SECTION_ROW = 1;
	private static final int SELECTABLE_ROW = 0;

	private Context context;
	private ArrayList<MenuItem> menuItems;

	/**
	 * Read only while binding, so changing it through the setter leaves rows already on screen as
	 * they are until the adapter is notified.
	 */
	private boolean showAlertIcon = false;

	private int selectedItemPosition = 0;

	public MenuAdapter(Context c, ArrayList<MenuItem> menuItems) {
		this.context = c;
		this.menuItems = menuItems;
	}
	
	/**
	 * Looks up the remote-config highlight tag for the given id; no tag counts as not highlighted.
	 * getView passes the item's type here, not its position.
	 */
	private boolean checkHighlightTagsMenuItem(int itemId) {
		HighlightMenuTag hmt = FirebaseRemoteConfigManager.getInstance().getHighlightMenuTagByMenuId(itemId);
		return hmt != null ? hmt.isHighlightedActive(context) : false;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		int type = SELECTABLE_ROW;
		if (menuItems.get(position).isSection()) {
			type = SECTION_ROW;
		}
		return type;
	}

	public int getSelectedItemPosition() {
		return selectedItemPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;

		// The ListView hands back only a convertView inflated for the same view type, so a reused
		// view already has the layout this branch expects.
		int type = getItemViewType(position);
		switch (type) {
		case SECTION_ROW:
			if (v == null) {
				v = inflater.inflate(R.layout.menu_section_row, parent, false);
			}
			break;
		case SELECTABLE_ROW:
			if (v == null) {
				v = inflater.inflate(R.layout.menu_selectable_row, null);
			}
			MenuItem m = menuItems.get(position);

			((ImageView) v.findViewById(R.id.menu_item_icon)).setImageResource(m.getIconID());
			((ImageView) v.findViewById(R.id.detail_disclosure)).setImageDrawable(null);
			((TextView) v.findViewById(R.id.menu_item_title)).setText(m.getTitle());
			
			// Each marker's visibility is set both ways because a recycled row may still show the
			// marker of the item it held before.
			ImageView parasiteIndicator = (ImageView) v.findViewById(R.id.parasite_user_indicator);

			if (m.getType() == 15 && InterstitialClusterEventManager.isUserInCluster(context)) {
				parasiteIndicator.setVisibility(View.VISIBLE);
			}
			else {
				parasiteIndicator.setVisibility(View.GONE);
			}

			TextView menuAlerts = (TextView) v.findViewById(R.id.alert_on_img);
			
			menuAlerts.setVisibility(showAlertIcon &&
					m.getType() == 13
					? View.VISIBLE
					:	View.GONE);
			
			ViewGroup menuNews = (ViewGroup) v.findViewById(R.id.menuNewsContainer);
			menuNews.setVisibility(checkHighlightTagsMenuItem(m.getType()) ? View.VISIBLE : View.GONE);

			break;
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Section rows report disabled so the ListView ignores taps on them; the list asks this only
	 * because areAllItemsEnabled returns false.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == SELECTABLE_ROW;
	}

	public boolean isShowAlertIcon() {
		return showAlertIcon;
	}

	public void setSelectedItemPosition(int selectedItem) {
		this.selectedItemPosition = selectedItem;
	}

	public void setShowAlertIcon(boolean showAlertIcon) {
		this.showAlertIcon = showAlertIcon;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

}
