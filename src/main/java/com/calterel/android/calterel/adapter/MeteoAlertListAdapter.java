/*
 * Renders each MeteoAlert as a list row with its name, location, an on/off state button, a type
 * icon, a settings summary and, when its next value is not "0", a tappable indicator. The type
 * string is compared case-insensitively with the localized alert type resources to pick both the
 * summary text and the icon, and automatic alerts then replace that icon and prefix the summary.
 * Taps on the state button and on the type container go to the StateButtonListener given at
 * construction, together with the row's alert. Rows are recycled through a ViewHolder stored in
 * the view tag.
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
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.MeteoAlert;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;

public class MeteoAlertListAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views so a recycled row is bound without repeating findViewById.
	 */
	static class ViewHolder {
		public ImageView stateIMG;
		public ImageView typeIMG;
		public TextView nameTV;
		public TextView locationTV;
		public TextView settingsTV;
		public TextView alertIMG;
		public View typeContainer;
	}

	private ArrayList<MeteoAlert> meteoAlertList;

	private Context context;

	private StateButtonListener listener;

	public MeteoAlertListAdapter(Context context, ArrayList<MeteoAlert> meteoAlertList, StateButtonListener listener) {
		this.context = context;
		this.meteoAlertList = meteoAlertList;
		this.listener = listener;

	}

	@Override
	public int getCount() {
		return meteoAlertList.size();
	}

	@Override
	public MeteoAlert getItem(int pos) {
		return meteoAlertList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final MeteoAlert alert = getItem(position);

		View rowView = convertView;
		// A new row stores its holder as the tag and a recycled row gives it back from the tag, so
		// both paths end with a filled holder.
		ViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_list_item_meteo_alert, null);

			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.typeIMG = (ImageView) rowView.findViewById(R.id.type_img);
			viewHolder.stateIMG = (ImageView) rowView.findViewById(R.id.state_img);
			viewHolder.nameTV = (TextView) rowView.findViewById(R.id.name_tv);
			viewHolder.locationTV = (TextView) rowView.findViewById(R.id.location_tv);
			viewHolder.settingsTV = (TextView) rowView.findViewById(R.id.settings_tv);
			viewHolder.alertIMG = (TextView) rowView.findViewById(R.id.alert_img);
			viewHolder.typeContainer = rowView.findViewById(R.id.type_container);
			rowView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		}

		viewHolder.nameTV.setText(alert.getName());


		// DBUtils turns the stored location and its location type into a display name; a null or
		// empty name leaves the text view unchanged.
		String location = DBUtils.getLocName(alert.getLocation(), alert.getLocationType(), context);
		if (location != null && !location.isEmpty()) {
			viewHolder.locationTV.setText(location);
		}

		// State "1" draws the green button; any other value draws the red one.
		if (alert.getState().equals("1")) {
			viewHolder.stateIMG.setImageResource(R.drawable.meteoalert_activation_green_button);
		}
		else {
			viewHolder.stateIMG.setImageResource(R.drawable.meteoalert_activation_red_button);
		}

		// The listener is replaced on every bind so that a recycled button reports the alert
		// captured for its current position.
		viewHolder.stateIMG.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onStateButtonClicked((ImageView) v, alert);
			}
		});

		// setting string

		String type = alert.getType();

		// Stays empty for a type that matches no branch, so the settings line then shows nothing.
		String settingsStr = "";

		// For the first two types the summary is the type name plus a lowercased level label
		// picked from getQ: "1" gives the first label, "2" the second and any other non-empty
		// value the third, as in "(" + type + " " + first label + ")".
		if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_0))) {
			String param = alert.getQ();
			settingsStr = "(" + type;
			if (param != null && !param.isEmpty()) {
				if (param.equals("1")) {
					settingsStr = settingsStr + " " + context.getString(R.string.meteo_alert_type_settings_0_param_0_alert).toLowerCase();
				}
				else if (param.equals("2")) {
					settingsStr = settingsStr + " " + context.getString(R.string.meteo_alert_type_settings_0_param_1_alert).toLowerCase();
				}
				else {
					settingsStr = settingsStr + " " + context.getString(R.string.meteo_alert_type_settings_0_param_2_alert).toLowerCase();
				}
				settingsStr = settingsStr + ")";
			}
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_1))) {
			String param = alert.getQ();
			settingsStr = "(" + type;
			if (param != null && !param.isEmpty()) {
				if (param.equals("1")) {
					settingsStr = settingsStr + " " + context.getString(R.string.meteo_alert_type_settings_0_param_0_alert).toLowerCase();
				}
				else if (param.equals("2")) {
					settingsStr = settingsStr + " " + context.getString(R.string.meteo_alert_type_settings_0_param_1_alert).toLowerCase();
				}
				else {
					settingsStr = settingsStr + " " + context.getString(R.string.meteo_alert_type_settings_0_param_2_alert).toLowerCase();
				}
				settingsStr = settingsStr + ")";
			}
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_2))
				|| type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_3))
				|| type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_4))) {
			// These three types carry no parameters; their summary is only the resource name in
			// parentheses, in the resource's own letter case.
			if (type.equals(context.getString(R.string.meteo_alert_type_2))) {
				viewHolder.typeIMG.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "13"));
			}
			if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_2))) {
				settingsStr = "(" + context.getString(R.string.meteo_alert_type_2) + ")";
			}
			else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_3))){
				settingsStr = "(" + context.getString(R.string.meteo_alert_type_3) + ")";
			}
			else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_4))){
				settingsStr = "(" + context.getString(R.string.meteo_alert_type_4) + ")";
			}
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_5))) {
			// When getT gives "20" and getZ gives "m" the summary is "(T < 20ºC)"; any other getZ
			// value gives ">" instead, and a null or empty value from either leaves the summary
			// empty.
			String temp = alert.getT();
			String cond = alert.getZ();

			if (temp != null && !temp.isEmpty() && cond != null && !cond.isEmpty()) {
				settingsStr = settingsStr + "(";
				if (cond.equals("m")) {
					settingsStr = settingsStr + "T" + " " + "<";
				}
				else {
					settingsStr = settingsStr + "T" + " " + ">";
				}
				settingsStr = settingsStr + " " + temp + "º" + "C)";
			}
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_6))) {
			// With getV giving "40" the summary becomes "(" + wind label + " " + lowercased more
			// label + " 40" + km/h unit + ")"; the sea branch below builds the same shape from
			// getM with the cm unit.
			String wind = alert.getV();
			if (wind != null && !wind.isEmpty()) {
				settingsStr = settingsStr + "(" + context.getString(R.string.wind_label) + " " + 
						context.getString(R.string.windsea_more).toLowerCase() + " " + wind + context.getString(R.string.windsea_kmh) + ")";
			}
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_7))) {
			String sea_height = alert.getM();

			if (sea_height != null && !sea_height.isEmpty()) {
				settingsStr = settingsStr + "(" + context.getString(R.string.sea_label) + " " + 
						context.getString(R.string.windsea_more).toLowerCase() + " " + sea_height + context.getString(R.string.windsea_cm)+ ")";
			}
		}
		viewHolder.settingsTV.setText(settingsStr);

		// Repeats the type tests above to choose the icon: the first five types take weather icons
		// from MeteoResourceUtil by code, the last three take fixed drawables.
		if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_0))) {
			viewHolder.typeIMG.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "11"));
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_1))) {
			viewHolder.typeIMG.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "10"));
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_2))) {
			viewHolder.typeIMG.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "13"));
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_3))) {
			viewHolder.typeIMG.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "17"));
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_4))) {
			viewHolder.typeIMG.setImageResource(MeteoResourceUtil.getWeatherIcon(context, "14"));
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_5))) {
			viewHolder.typeIMG.setImageResource(R.drawable.meteo_alert_thermometer);
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_6))) {
			viewHolder.typeIMG.setImageResource(R.drawable.meteo_alert_wind);
		}
		else if (type.equalsIgnoreCase(context.getString(R.string.meteo_alert_type_7))) {
			viewHolder.typeIMG.setImageResource(R.drawable.mare);
		}

		// Runs after the icon and summary are set, so an automatic alert ends up with the
		// automatic icon and its description placed before the summary already built.
		if (alert.getAuto().equals("1")) {
			viewHolder.settingsTV.setText(context.getString(R.string.meteo_alert_auto_desc) + " " + viewHolder.settingsTV.getText().toString());
			viewHolder.typeIMG.setImageResource(R.drawable.meteoalert_automatic);
		}

		// The mode passed on tap is the localized edit string for alerts whose auto value is "0"
		// and "info" for all others.
		if (!alert.getNext().equals("0")) {
			viewHolder.alertIMG.setVisibility(View.VISIBLE);

			viewHolder.typeContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (alert.getAuto().equals("0")) {
						listener.onAlertButtonClicked(alert, context.getString(R.string.meteo_alert_edit));	
					}
					else {
						listener.onAlertButtonClicked(alert, "info");
					}
				}
			});
		}
		else {
			viewHolder.alertIMG.setVisibility(View.GONE);
			// Clearing the listener keeps a recycled row from reporting the alert it showed
			// before.
			viewHolder.typeContainer.setOnClickListener(null);
		}

		return rowView;
	}
	
	/**
	 * Both callbacks fire straight from the taps; this adapter itself changes nothing on the
	 * alert, so any state change is up to the implementation.
	 */
	public interface StateButtonListener {
		public void onStateButtonClicked(ImageView stateImageView, MeteoAlert alert);
		public void onAlertButtonClicked(MeteoAlert alert, String mode);
	}
}
