/*
 * Drives a ListView of sea conditions for one location: a few fixed detail rows come first (wind,
 * sea state, water temperature, plus a surf row when locationType is 3), followed by one title row
 * per forecast day. getCount, getItemViewType and the day-row branch of getView all use the same
 * locationType offset of 3 or 4 detail rows, so they must stay in step or day rows would index the
 * wrong forecast entry. Only day rows are enabled for taps.
 */
package com.calterel.android.calterel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeaAdapter extends BaseAdapter {

	private static final int ROW_DETAIL = 0;
	private static final int ROW_DAY = 1;

	private Context context;
	private Meteo meteoInfo;
	private int locationType;

	public SeaAdapter(Context context, Meteo meteoInfo, int locationType){
		super();
		this.context = context;
		this.meteoInfo = meteoInfo;
		this.locationType = locationType;
	}

	/**
	 * Uses a zero-duration RotateAnimation pivoting on the view centre with fillAfter, so the icon
	 * is drawn at the given angle as if statically rotated; for example, 90 turns it a quarter
	 * turn clockwise.
	 */
	private void applyRotation(ImageView iv, int degree) {

		// Rotate the view of degree
		final Animation a = new RotateAnimation(0.0f, degree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(0);
		a.setRepeatCount(0);
		a.setFillAfter(true);
		iv.startAnimation(a);
	}

	@Override
	public int getViewTypeCount() {
		// Detail and day rows inflate different layouts, so declaring two types keeps ListView
		// from handing a day-row convertView to a detail position.
		return 2;
	}

	@Override
	public int getCount() {
		// With 5 forecast days, locationType 3 gives 5+4 = 9 rows and any other type gives 5+3 =
		// 8.
		if(locationType==3)
			return meteoInfo.getForecast().size()+4;
		else
			return meteoInfo.getForecast().size()+3;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// For locationType 3, position 3 is the extra surf row, so day rows begin at position 4.
		if(locationType==3){
			if (position<4)
				return ROW_DETAIL;
			else
				return ROW_DAY;
		}
		if (position<3)
			return ROW_DETAIL;
		else
			return ROW_DAY;
	}

	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type==ROW_DETAIL){
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (View) inflater.inflate(R.layout.home_detail_row, null);
			}
			ImageView row_icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			TextView row_title = (TextView) convertView
					.findViewById(R.id.row_title);
			TextView row_subtitle = (TextView) convertView
					.findViewById(R.id.row_subtitle);
			TextView row_detail = (TextView) convertView
					.findViewById(R.id.row_detail);

			if (position == 0) {
				// detail vento
				HashMap<String, String> vento = meteoInfo.getVento();
				if (vento != null) {
					// imageIcon
					if (vento.get("icona") != null) {
						// The icon name has "vento" removed and is rebuilt as "wind<rest>_n";
						// getIdentifier returns 0 when no such drawable exists.
						String row_image = vento.get("icona").replaceAll(
								"vento", "");
						int idResource = context.getResources()
								.getIdentifier("wind" + row_image + "_n",
										"drawable", context.getPackageName());
						row_icon.setImageResource(idResource);
						row_icon.setBackgroundResource(R.drawable.circular_background_colored);
					} else
						row_icon.setImageDrawable(null);
					// Applied after the icon is set so the wind icon is shown turned by the
					// "rotazione" value.
					int degree = Integer.parseInt(vento.get("rotazione"));
					applyRotation(row_icon, degree);
					// titolo
					row_title.setText(context.getString(R.string.sea_wind));
					// sottotitolo
					row_subtitle.setText(vento.get("descrizione"));
					// testo
					String wind = vento.get("direzione") + " "
							+ MeteoResourceUtil.getPrefferedSeaWind(context, vento, "velocita");
					row_detail.setText(wind);
				}
			} else if (position == 1) {
				// detail mare
				HashMap<String, String> mare = meteoInfo.getMare();
				if (mare != null) {
					// imageIcon
					String row_image = mare.get("icona").replaceAll("mare", "");
					int idResource = context.getResources().getIdentifier(
							"wave" + row_image, "drawable",
							context.getPackageName());
					row_icon.setImageResource(idResource);
					// Detail convertViews are shared between detail positions, so a recycled wind
					// row could still carry its rotation; resetting to 0 clears it.
					applyRotation(row_icon, 0);
					// titolo
					row_title.setText(context.getString(R.string.sea_sea));
					// sottotitolo
					row_subtitle.setText("");
					// testo
					String wind = mare.get("altezzaOnda");
					row_detail.setText(wind);
				}
			} else if (position == 2) {
				// detail acqua
				HashMap<String, String> acqua = meteoInfo.getAcqua();
				// imageIcon
				row_icon.setImageResource(R.drawable.seas_temp);
				applyRotation(row_icon, 0);
				// titolo
				row_title.setText(context.getString(R.string.sea_temp_water));
				// sottotitolo
				row_subtitle.setText("");
				// testo
				row_detail.setText(MeteoResourceUtil.getPrefferedTemp(context, acqua,
						"temperatura"));
			} else if (position == 3) {
				// dettaglio onda surf
				HashMap<String, String> mare = meteoInfo.getMare();
				if (mare != null) {
					// imageIcon
					row_icon.setImageResource(R.drawable.surfer);
					applyRotation(row_icon, 0);
					// titolo
					row_title.setText(context.getString(R.string.sea_surf));
					// sottotitolo
					row_subtitle.setText("");
					// testo
					String wind = mare.get("periodo_onda");
					row_detail.setText(wind);
				}
			}
		} else {
			// day row
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (View) inflater.inflate(R.layout.home_day_row, null);
			}
			TextView row_title = (TextView) convertView
					.findViewById(R.id.row_title);
			// Removes the detail-row offset; with locationType 3, position 4 maps to forecast
			// entry 0.
			int p = (locationType==3) ? position-4 : position-3;
			// Each forecast entry is a list of maps, and the first map's "giorno" supplies the
			// date for the row title.
			List<Map<String, String>> dayForecast = (List) meteoInfo.getForecast()
					.get(p);
			// titolo
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Date now;
			String showDate = "";
			try {
				// Parses as dd/MM/yyyy, then reuses the same formatter with a full month-name
				// pattern; on a parse failure the title stays empty.
				now = formatter.parse(dayForecast.get(0).get("giorno"));
				formatter.applyPattern("dd MMMM yyyy");
				showDate = formatter.format(now);
			} catch (ParseException e) {}
			row_title.setText(showDate);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == ROW_DAY;
	}

}
