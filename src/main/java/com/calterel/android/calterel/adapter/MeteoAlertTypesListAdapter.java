/*
 * Shows a list of strings, each an alert type name or one of three level labels, with an icon
 * picked by comparing the string to the localized resources. Weather-code icons for the first five
 * types are drawn untinted, the thermometer, wind and sea drawables are tinted with the theme's
 * base text color, and the three level labels get yellow, orange or red flag drawables. Rows are
 * recycled through a ViewHolder kept in the view tag.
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
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.ThemeUtils;

import java.util.ArrayList;

public class MeteoAlertTypesListAdapter extends BaseAdapter {

	/**
	 * Holds the two child views of a row so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		public TextView typeTV;
		public ImageView icon;
	}

	private ArrayList<String> typesList;
	private Context context;

	public MeteoAlertTypesListAdapter(Context context, ArrayList<String> typesList) {
		this.context = context;
		this.typesList = typesList;
	}
	
	@Override
	public int getCount() {
		return typesList.size();
	}

	@Override
	public String getItem(int pos) {
		return typesList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder viewHolder = null;

		// First use inflates the row and stores a new holder as its tag; later uses take the
		// holder back from the recycled view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_list_item_meteo_alert_type, null);
			
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.typeTV = (TextView) rowView.findViewById(R.id.type_tv);
			rowView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		viewHolder.typeTV.setText(getItem(position));

		// Matching uses equals, so only strings identical to the resources, letter case included,
		// get an icon; a string matching no branch only has its text set.
		if(getItem(position).equals(context.getString(R.string.meteo_alert_type_0))) {
			viewHolder.icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "11"));
			// The filter is cleared because a recycled view may still carry the tint set by the
			// fixed-drawable branches below.
			viewHolder.icon.setColorFilter(null);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_1))) {
			viewHolder.icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "10"));
			viewHolder.icon.setColorFilter(null);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_2))) {
			viewHolder.icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "13"));
			viewHolder.icon.setColorFilter(null);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_3))) {
			viewHolder.icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "17"));
			viewHolder.icon.setColorFilter(null);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_4))) {
			viewHolder.icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "14"));
			viewHolder.icon.setColorFilter(null);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_5))) {
			viewHolder.icon.setImageResource(R.drawable.meteo_alert_thermometer);
			// ThemeUtils supplies the base text color so these drawables take the color of the
			// current theme's text.
			viewHolder.icon.setColorFilter(ThemeUtils.getTextBaseColor(context));
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_6))) {
			viewHolder.icon.setImageResource(R.drawable.meteo_alert_wind);
			viewHolder.icon.setColorFilter(ThemeUtils.getTextBaseColor(context));
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_7))) {
			viewHolder.icon.setImageResource(R.drawable.mare);
			viewHolder.icon.setColorFilter(ThemeUtils.getTextBaseColor(context));
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_settings_0_param_0))) {
			viewHolder.icon.setImageResource(R.drawable.meteo_alert_precipitations_yellow_flag);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_settings_0_param_1))) {
			viewHolder.icon.setImageResource(R.drawable.meteo_alert_precipitations_orange_flag);
		}
		else if(getItem(position).equals(context.getString(R.string.meteo_alert_type_settings_0_param_2))) {
			viewHolder.icon.setImageResource(R.drawable.meteo_alert_precipitations_red_flag);
		}
		return rowView;
	}
}
