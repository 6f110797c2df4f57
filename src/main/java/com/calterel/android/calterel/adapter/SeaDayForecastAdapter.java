/*
 * Renders a list of hourly sea-forecast rows with banner rows, building on FooterBannerAdapter,
 * which supplies context, data and the item view types. Rows of type 0 read one hourly map from
 * data and fill the hour, sea icon, wave height, temperature, wind text, a wind icon and a weather
 * icon. The wind icon's circular background is tinted from "wind_color" and the arrow is rotated
 * by "wind_rotation". Rows of type 2 are built by createBannerRow.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;
import java.util.Map;

public class SeaDayForecastAdapter extends FooterBannerAdapter {

	public SeaDayForecastAdapter(Context context,ArrayList data){
		super(context, data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position) == 0){
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (View) inflater.inflate(R.layout.sea_forecast_hour_item, null);
			}
			// get data
			Map<String,String> hourItem = (Map<String, String>) data.get(position);
			// ORA
			TextView hour_label = convertView.findViewById(R.id.hour_label);
			hour_label.setText(hourItem.get("ora"));
			// ICONA MARE
			String row_image = hourItem.get("sea_ico").replaceAll("mareDet","");
			int idResource = context.getResources().getIdentifier("wave"+row_image, "drawable", context.getPackageName());
			ImageView hour_sea_icon = convertView.findViewById(R.id.hour_sea_icon);
			hour_sea_icon.setImageResource(idResource);
			// ALTEZZA ONDA
			TextView hour_wave_label = convertView.findViewById(R.id.hour_wave_label);
			String s_altezza = hourItem.get("altezza_onda");
			// Drops the unit so only the number shows, for example "120 cm" becomes "120".
			s_altezza = s_altezza.replace("cm", "").trim();

			hour_wave_label.setText(s_altezza);
			// TEMPERATURA
			TextView hour_temp_label = convertView.findViewById(R.id.hour_temp_label);
			hour_temp_label.setText(MeteoResourceUtil.getPrefferedTemp(context, hourItem,"temperatura"));
			// VENTO
			TextView hour_wind_label = convertView.findViewById(R.id.hour_wind_label);
			String windText = MeteoResourceUtil.getPrefferedSeaWind(context, hourItem,"wind");
			hour_wind_label.setText(windText);
			// The wind label is hidden when the text is null, empty or just "-".
			hour_wind_label.setVisibility((windText != null &&
					!windText.isEmpty() && !windText.trim().equalsIgnoreCase("-")) ? View.VISIBLE : View.GONE);
			// VENTO ICONA - visualizzazione con sfondo circolare
			ImageView hour_wind_ico = convertView.findViewById(R.id.hour_wind_ico);
			
			hour_wind_ico.setVisibility(View.VISIBLE);
			// Applica sfondo circolare
			hour_wind_ico.setBackgroundResource(R.drawable.circular_background_colored);
			hour_wind_ico.setPadding(0, 0, 0, 0);
			
			// Colora in base al tipo di vento
			if (hour_wind_ico.getBackground() instanceof GradientDrawable) {
				// mutate() gives this view its own drawable state, so setting the colour does not
				// tint other views that share the same background resource.
				GradientDrawable background = (GradientDrawable) hour_wind_ico.getBackground().mutate();
				if (hourItem.get("wind_color") != null && !hourItem.get("wind_color").isEmpty()) {
					try {
						// A value Color.parseColor cannot read throws, and the catch falls back to
						// the primary colour.
						int color = Color.parseColor(hourItem.get("wind_color"));
						background.setColor(color);
					} catch (Exception e) {
						background.setColor(context.getColor(R.color.primary_color));
					}
				} else {
					background.setColor(context.getColor(R.color.primary_color));
				}
			}
			
			// Imposta icona freccia se c'è vento, altrimenti icona specifica
			hour_wind_ico.clearAnimation();
			// The animation is cleared first because a recycled row may still hold an earlier
			// arrow rotation; an empty or missing rotation selects the no-wind icon instead.
			if (hourItem.get("wind_rotation") != null && !hourItem.get("wind_rotation").isEmpty()) {
				// C'è vento: usa freccia e ruotala
				hour_wind_ico.setImageResource(R.drawable.wind_arrow_icon);
				int rotationAngle = 0;
				try {
					// A non-numeric rotation leaves the angle at 0, so the arrow points in its
					// default direction.
					rotationAngle = Integer.parseInt(hourItem.get("wind_rotation"));
				} catch (NumberFormatException e) {
					// ignora errore
				}
				// Zero duration with fillAfter keeps the arrow held at the angle rather than
				// animating it.
				Animation rotateAnimation = new RotateAnimation(0f,rotationAngle,Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setDuration(0);
				rotateAnimation.setRepeatCount(0);
				rotateAnimation.setFillAfter(true);
				hour_wind_ico.startAnimation(rotateAnimation);
			} else {
				// Nessun vento: usa icona no_wind
				hour_wind_ico.setImageResource(R.drawable.no_wind_icon);
				// Resets the view's own rotation property as well, so the no-wind icon is drawn
				// upright.
				hour_wind_ico.setRotation(0f);
			}
			// ICONA METEO
			ImageView hour_w_icon = convertView.findViewById(R.id.hour_w_icon);
			int weathIcon = MeteoResourceUtil.getWeatherIcon(context, hourItem.get("simbolo"));
			hour_w_icon.setImageResource(weathIcon);
			return convertView;
		}
		else if (getItemViewType(position) == 2){
			return createBannerRow(convertView, position);
		}
		return null;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
