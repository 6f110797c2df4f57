/*
 * Builds the scrollable detail list for one forecast day from a serialized Meteo object passed in
 * the fragment arguments, and picks the list adapter from the "type" argument. onCreateView fills
 * dayForecastArray with the day's hourly rows and, for type 0, a bottom caption item, marine rows
 * and optional widget cards; for type 0 on day 0 it also adds a live-conditions header with a
 * radar map, wind, temperature and precipitation display. The adapter and the banner and radar-map
 * methods share dayForecastArray, so they change it in place and then call notifyDataSetChanged. A
 * DayDetailPagerFragment, if set before onCreateView, is told when the list is ready and has its
 * subtitles switched while the list scrolls. The header's native ad is loaded in onResume and
 * destroyed in onStop.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.SendActivity;
import com.calterel.android.calterel.adapter.DayForecastAdapter;
import com.calterel.android.calterel.adapter.DayForecastLongTermAdapter;
import com.calterel.android.calterel.adapter.FooterBannerAdapter;
import com.calterel.android.calterel.adapter.HourForecastAdapter;
import com.calterel.android.calterel.adapter.SeaDayForecastAdapter;
import com.calterel.android.calterel.adapter.SnowDayForecastAdapter;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.adv.NativeAdDayDetailWidget;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.DayDetailWidget;
import com.calterel.android.calterel.model.DayForecastBottomItem;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineForecast;
import com.calterel.android.calterel.model.MarineForecastHeader;
import com.calterel.android.calterel.model.MarineWaterTemperature;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AdUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.views.RadarMapContainerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DayDetailFragment extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, DayForecastAdapter.DayForecastListener, HourForecastAdapter.OnItemRadarClick {

	/**
	 * List that shows dayForecastArray through listAdapter; for type 0 on day 0 it also carries
	 * headerView at position 0.
	 */
	private ListView hoursList;
	/**
	 * Set in onCreateView to one of five adapters chosen by type; it stays null when type is
	 * outside 0 to 4, because the switch has no default.
	 */
	private FooterBannerAdapter listAdapter;
	private String city = "";
	private Meteo meteoInfo;
	private int dayIndex;
	/**
	 * Read from the "type" argument: 0 builds the full day list, 1 to 3 use SeaDayForecastAdapter
	 * and 4 uses SnowDayForecastAdapter.
	 */
	private int type;
	/**
	 * When true, addFooter appends the footer banner at the end of the list instead of placing it
	 * after the bottom item or before the widget cards.
	 */
	private boolean isThreeHourFooter = false;
	private View headerView = null;
	/**
	 * Footer banner currently held in dayForecastArray; addFooterBanner replaces it and
	 * removeFooter sets it to null.
	 */
	private MeteoRectangleAdView adView = null;
	private MeteoRectangleAdView internalAdView = null;
	private MeteoRectangleAdView bottomAdView = null;
	/**
	 * Last visible index recorded by onScroll after clamping; it starts at -1, so the first scroll
	 * event always stores a value.
	 */
	private int previousVisibleItemIndex = -1;

	/**
	 * List index at which the internal banner is inserted; -1 means there is none, and onItemClick
	 * uses it to map list positions back to forecast rows.
	 */
	private int internalAdvPos = -1;

	/**
	 * Raw list that holds mixed item types: hourly Map rows, DayForecastBottomItem, marine items,
	 * widget data objects and ad views. The adapter reads it directly, so every change must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList dayForecastArray = null;
	private SharedPreferences sharedPreferences;

	/**
	 * Parent pager, set through setDayDetailPagerFragment; onCreateView calls its onListReady, and
	 * onScroll toggles its subtitles.
	 */
	private DayDetailPagerFragment dayDetailPagerFragment = null;

	/**
	 * Native ad shown in the header; it is created in onResume and destroyed in both onResume and
	 * onStop, so at most one instance is alive at a time.
	 */
	private NativeAdDayDetailWidget nativeAdDayDetailWidget = null;

	/**
	 * Callback for resolveVisibleWidgets; it receives the number of widget cards that reported
	 * themselves visible.
	 */
	public interface VisibleWidgetsListener {
		void onVisibleWidgetsResolved(int visibleCount);
	}

	/**
	 * No-argument constructor that Fragment needs for recreation; all inputs arrive through the
	 * arguments Bundle.
	 */
	public DayDetailFragment() {

	}

	/**
	 * Needs the arguments "meteo_info", "selected_day_index" and "type"; getArguments() returning
	 * null would throw here. The list items are built first, then the header, then the hourly
	 * radar section, and the adapter is attached last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_day_forecast, container,
				false);

		meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
		dayIndex = getArguments().getInt("selected_day_index");
		type = getArguments().getInt("type");

		hoursList = (ListView) view.findViewById(R.id.day_hours_list);
		hoursList.setOnItemClickListener(this);
		// Taken from the "nome" entry of getLocalita(); onScroll reuses it for the marine subtitle
		// text.
		city = (String) meteoInfo.getLocalita().get("nome");

		dayForecastArray = new ArrayList();
		switch (type) {
			case 0:
				List<Map<String, String>> dayForecasts = meteoInfo.getForecast().get(dayIndex);
				// The reference is kept so that the "last_row" flag can be set further down, once
				// the bottom item's content is known. get(size - 1) assumes the day has at least
				// one row.
				Map<String, String> lastForecastsRow = dayForecasts.get(dayForecasts.size() - 1);
				for (int i = 0; i < dayForecasts.size(); i++) {
					dayForecastArray.add(dayForecasts.get(i));
				}

				// add Caption al giorno successivo
				DayForecastBottomItem dayForecastBottomItem = new DayForecastBottomItem();
				// The caption item is listed only for short-term days or trihoral long-term days.
				// It is still configured below in every type 0 case, and its flags also decide the
				// "last_row" marking.
				if (!meteoInfo.isLongTerm(dayIndex) || meteoInfo.isLongTermTrihoral(dayIndex)) {
					dayForecastArray.add(dayForecastBottomItem);
				}

				boolean isCompareForecastSection = MeteoResourceUtil.isLocationEuropean(getContext(), meteoInfo) &&
						FirebaseRemoteConfigManager.getInstance().isCompareForecastsEnabled();

				// Day indexes from 6 onward never offer the forecast comparison, whatever the
				// remote config says.
				if (dayIndex >= 6) {
					isCompareForecastSection = false;
				}

				GregorianCalendar calendar = null;
				boolean canShowCompareForecast = false;

				// For today, comparison is allowed only before 23:00 on the device clock. For
				// example, at 22:59 HOUR_OF_DAY is 22, so the button is allowed; at 23:10 it is
				// 23, so it is not.
				if (dayIndex == 0) {
					calendar = new GregorianCalendar();
					if (calendar.get(Calendar.HOUR_OF_DAY) < 23) {
						canShowCompareForecast = true;
					}
				} else {
					canShowCompareForecast = true;
				}

				dayForecastBottomItem.setCanShowCompareForecasts(isCompareForecastSection && canShowCompareForecast);

				// Solar figures are attached only when the day's daily entry exists and holds both
				// "watt_totali" and "impianto_3kw".
				if(dayIndex < meteoInfo.getDaily().size() &&
						meteoInfo.getDaily().get(dayIndex).containsKey("watt_totali") &&
						meteoInfo.getDaily().get(dayIndex).containsKey("impianto_3kw")) {
					dayForecastBottomItem.setSolarWattData(meteoInfo.getDaily().get(dayIndex).get("watt_totali"), meteoInfo.getDaily().get(dayIndex).get("impianto_3kw"));
				}

				// The marine section is added only when getMarine() has a non-empty list for this
				// day: one header item, then one MarineForecast per entry.
				if(meteoInfo.getMarine() != null && !meteoInfo.getMarine().isEmpty() && dayIndex < meteoInfo.getMarine().size() && meteoInfo.getMarine().get(dayIndex) != null && !meteoInfo.getMarine().get(dayIndex).isEmpty()) {
					dayForecastArray.add(new MarineForecastHeader());
					for (int i = 0; i < meteoInfo.getMarine().get(dayIndex).size(); i++) {
						dayForecastArray.add(new MarineForecast(meteoInfo.getMarine().get(dayIndex).get(i)));
					}
					// add marine water temperature
					if(dayIndex == 0 && meteoInfo.getAcqua() != null) {
						dayForecastArray.add(new MarineWaterTemperature(meteoInfo.getAcqua()));
					} else {
						MarineForecast marineForecast = (MarineForecast) dayForecastArray.get(dayForecastArray.size() - 1);
						marineForecast.setLastRow(true);
					}

					dayForecastBottomItem.setCanShowScrollForMarine(true);
				}

				// last row
				if(!dayForecastBottomItem.canShowButton() && !dayForecastBottomItem.canShowSolarData()) {
					lastForecastsRow.put("last_row", "1");
				}

				// True only when the "lid" entry equals "7729"; the value is passed on to
				// DayForecastAdapter.
				boolean isRestenhoff = meteoInfo.getLocalita().get("lid") != null
						&& meteoInfo.getLocalita().get("lid").equals("7729");

				// The radar card is added only on day 0 in the non-light variant, with both remote
				// flags on, home widget 4 enabled and coordinates that parse. Commas become dots
				// before parsing, so "45,07" reads as 45.07; a NumberFormatException skips the
				// card.
				if (dayIndex == 0 && !VariantUtils.isLightVersion() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarWidgetMap()) {
					if(HomeWidget.isWidgetEnabled(getContext(), 4)) {
						try {
							if(meteoInfo.getLocalita() != null && meteoInfo.getLocalita().get("lat") != null && meteoInfo.getLocalita().get("lon") != null) {
								float latitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
								float longitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));

								dayForecastArray.add(new InteractiveRadarMapWidget(latitude, longitude, meteoInfo.getLocalita().get("nome")));
							}
						} catch (NumberFormatException exception){
							exception.printStackTrace();
						}
					}

				}

				// Row dividers are removed only for the type 0 list.
				hoursList.setDivider(null);
				hoursList.setDividerHeight(0);

				if (!VariantUtils.isLightVersion()) {

					// Add Ephemerides widget
					if (HomeWidget.isWidgetEnabled(getContext(), 8) && FirebaseRemoteConfigManager.getInstance().isEphemeridesWidgetEnabled()) {
						dayForecastArray.add(new EphemeridesWidgetData(meteoInfo, dayIndex));
					}

					// Add Climate averages widget
					if ((!meteoInfo.isLongTerm(dayIndex) || meteoInfo.isLongTermTrihoral(dayIndex)) && HomeWidget.isWidgetEnabled(getContext(), 9)) {
						if(MeteoResourceUtil.isLocationItalian(meteoInfo) && FirebaseRemoteConfigManager.getInstance().isClimaticAveragesWidgetEnabled()) {
							dayForecastArray.add(new ClimaticAveragesWidgetData(meteoInfo, dayIndex));
						}
					}
				}

				// All data collected - prepare adapter

				if (meteoInfo.isLongTerm(dayIndex) && !meteoInfo.isLongTermTrihoral(dayIndex)) {
					listAdapter = new DayForecastLongTermAdapter(getActivity(), dayForecastArray, city, getChildFragmentManager(), meteoInfo, dayIndex);
				} else {
					DayForecastAdapter dayForecastAdapter = new DayForecastAdapter(getActivity(), dayForecastArray, city,
							isRestenhoff,
							getChildFragmentManager(), meteoInfo, dayIndex);
					listAdapter = dayForecastAdapter;

					dayForecastAdapter.setDayForecastListener(this);
				}

				break;
			// Types 1 to 3 show only the raw hourly rows: no caption, marine section or widget
			// cards.
			case 1:
			case 2:
			case 3:
				List<Map<String, String>> allforecast = meteoInfo.getForecast()
						.get(dayIndex);
				for (int i = 0; i < allforecast.size(); i++) {
					dayForecastArray.add(allforecast.get(i));
				}
				SeaDayForecastAdapter seaDayForecastAdapter = new SeaDayForecastAdapter(
						getActivity(), dayForecastArray);
				listAdapter = seaDayForecastAdapter;
				break;
			case 4:

				allforecast = meteoInfo.getForecast().get(dayIndex);
				for (int i = 0; i < allforecast.size(); i++) {
					dayForecastArray.add(allforecast.get(i));
				}
				SnowDayForecastAdapter snowDayForecastAdapter = new SnowDayForecastAdapter(
						getActivity(), dayForecastArray);
				listAdapter = snowDayForecastAdapter;
				break;

		}

		// Inflated for every type, but added to the list only for type 0 on day 0. The hourly
		// radar section, openCloseHeaderRadarMap and the ad code in onResume/onStop still look up
		// views in it.
		headerView = inflater.inflate(
				R.layout.view_list_item_header_day_detail, null);

		// Set to true only in the non-light variant; it decides whether tapping the station
		// container opens stations or the radar map.
		boolean showStation = false;

		// The live-conditions header applies only to today's full forecast.
		if (type == 0 && dayIndex == 0) {
			// is the live data
			View liveData = headerView.findViewById(R.id.header_day_live_weather_container);

			// add listener to Send report button
			View button = headerView.findViewById(R.id.send_report_button);
			// Marks the host MainActivity to skip its interstitial before SendActivity starts; the
			// cast fails if the host is another activity. onItemClick opens the same screen for
			// header taps.
			button.setOnClickListener((v) -> {
				((MainActivity) this.getActivity()).setSkipLoadInterstitial(true);
				Intent intent = new Intent(DayDetailFragment.this.getActivity(), SendActivity.class);
				intent.putExtra("alt", true);
				intent.putExtra("city", meteoInfo.getLocalita().get("nome"));
				intent.putExtra("bg_id", meteoInfo.getSituazione().get("simbolo"));
				startActivity(intent);
			});

			// Assigned only on this path; it is read below for the temperature unit check.
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			// Any exception inside this block stops the rest of the header setup, and the empty
			// catch swallows it. liveData is made visible only at the end of the block, and the
			// header is still added to the list afterwards.
			try {
				if (meteoInfo.getMergedRealTime() != null) {
					HashMap<String, String> realTime = meteoInfo.getMergedRealTime();

					TextView textView = (TextView) headerView.findViewById(R.id.radar_label);
					if (realTime.get("title") != null)
						textView.setText(realTime.get("title").trim());

					String hour = "";
					String min = "";
					// "ora" is expected as hours:minutes. For example, "14:30" gives hour "14" and
					// min "30"; any other shape leaves both labels unchanged, and a missing "ora"
					// throws into the outer catch.
					String[] hourmin = realTime.get("ora").split(":");
					if (hourmin.length == 2) {
						hour = hourmin[0];
						min = hourmin[1];
						textView = (TextView) headerView.findViewById(R.id.radar_hour_label);
						textView.setText(hour);
						textView = (TextView) headerView.findViewById(R.id.radar_minute_label);
						textView.setText(min);

						ViewGroup hourLabelContainer = headerView.findViewById(R.id.hour_label_container_radar);

						ThemeUtils.shrinkTextToFitWidth(hourLabelContainer);
					}

					ImageView imageView = (ImageView) headerView.findViewById(R.id.radar_hour_w_icon);
					int resourceId = MeteoResourceUtil.getWeatherIcon(getContext(), realTime.get("simbolo"));
					imageView.setImageResource(resourceId);

					ImageView flagImageView = headerView.findViewById(R.id.radar_flag_icon);
					// The flag icon shows only for a non-blank "flag" value; it is GONE otherwise.
					if (realTime.get("flag") != null && !realTime.get("flag").isBlank()) {
						flagImageView.setVisibility(View.VISIBLE);
						flagImageView.setImageResource(MeteoResourceUtil.getFlagIcon(getContext(), realTime.get("flag")));
					} else {
						flagImageView.setVisibility(View.GONE);
					}

					// Precipitation container
					RelativeLayout testTubeContainer = headerView.findViewById(R.id.test_tube_container);

					View snowFlakeContainer = headerView.findViewById(R.id.radar_snow_flake_container);
					// The snowflake gauge is hidden by default and shown only by the snow branch
					// below.
					snowFlakeContainer.setVisibility(View.GONE);

					String sPrecipitation = realTime.get("precipitazioni_ico");
					int precipitation = 0;
					// Empty, "0" or missing values leave precipitation at 0; a non-numeric value
					// is logged and also leaves it at 0, which hides both gauges.
					if(sPrecipitation != null && !sPrecipitation.equalsIgnoreCase("") && !sPrecipitation.equalsIgnoreCase("0")) {
						try {
							precipitation = Integer.valueOf(sPrecipitation);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					boolean isSnow = realTime.get("accumulo_neve") != null && realTime.get("accumulo_neve").trim().equals("1");

					// Three outcomes: snow with precipitation shows the snowflake gauge, any other
					// precipitation shows the test tube, and no precipitation hides the tube. On
					// small or zoomed screens neither gauge is shown.
					if(precipitation > 0 && isSnow && !Dips.isScreenSmallOrZoomed(getContext())) {
						testTubeContainer.setVisibility(View.GONE);
						snowFlakeContainer.setVisibility(View.VISIBLE);

						// set color for snow
						String sSnowColor = realTime.get("precipitazioni_colore");
						// parseColorSafely can return null for a missing or bad color string;
						// black is used then.
						Integer colorForSnow = StringUtils.parseColorSafely(sSnowColor);
						if(colorForSnow == null)
							colorForSnow = Color.BLACK;

						View colorView = snowFlakeContainer.findViewById(R.id.day_item_snow_flake_fill_color);
						colorView.setBackgroundColor(colorForSnow);

						// set height for snow
						int snowFlakeHeight = (int) (precipitation * getContext().getResources().getDimensionPixelSize(R.dimen.snow_flake_height) / 100);
						View currentView = snowFlakeContainer.findViewById(R.id.day_item_snow_flake_filler);
						ViewGroup.LayoutParams params = currentView.getLayoutParams();
						params.height = snowFlakeHeight;
						currentView.setLayoutParams(params);

					} else if(precipitation > 0 && !Dips.isScreenSmallOrZoomed(getContext())) {
						testTubeContainer.setVisibility(View.VISIBLE);
						View testTubeView = headerView.findViewById(R.id.test_tube_view);

						// set color for rain
						String sRainColor = realTime.get("precipitazioni_colore");
						Integer colorForRain = StringUtils.parseColorSafely(sRainColor);
						if (colorForRain == null)
							colorForRain = Color.BLACK;

						View testTubeColorView = headerView.findViewById(R.id.test_tube_fill_color);
						testTubeColorView.setBackgroundColor(colorForRain);

						// set height for rain
						int testTubeHeight = (int) (precipitation * getContext().getResources().getDimensionPixelSize(R.dimen.test_tube_height) / 100);
						ViewGroup.LayoutParams params = testTubeView.getLayoutParams();
						params.height = testTubeHeight;
						testTubeView.setLayoutParams(params);

					} else {
						testTubeContainer.setVisibility(View.GONE);
					}

					// Checks precipitazioni data
					textView = (TextView) headerView.findViewById(R.id.radar_hour_prec_label);
					// The label shows the description and the value on two lines, or the
					// description alone. When there is no description, it falls back to the
					// weather symbol's description.
					boolean precipitazioniNotEmpty = false;
					String precipitazioniData = realTime.get("precipitazioni_descr");
					String precipitazioniValue = realTime.get("precipitazioni_valore");
					if (precipitazioniData != null && !precipitazioniData.isEmpty()) {
						if (precipitazioniValue != null && !precipitazioniValue.isEmpty()) {
							textView.setText(precipitazioniData + "\n" + precipitazioniValue);
						} else {
							textView.setText(precipitazioniData);
						}
						precipitazioniNotEmpty = true;
					}
					// if empty set symbol description
					if (!precipitazioniNotEmpty) {
						textView.setText(MeteoResourceUtil.getDescrizioneSimbolo(
								meteoInfo, realTime.get("simbolo"), false));
					}
					textView = (TextView) headerView
							.findViewById(R.id.radar_hour_temp_label);
					TextView fahrenheitLabel = (TextView) headerView.findViewById(R.id.fahrenheit_label);
					// The "temp_unit" preference defaults to "c". INVISIBLE rather than GONE keeps
					// the label's space, so the layout does not shift between units.
					if (sharedPreferences.getString("temp_unit", "c")
							.equalsIgnoreCase("f")) {
						fahrenheitLabel.setVisibility(View.VISIBLE);
					} else {
						fahrenheitLabel.setVisibility(View.INVISIBLE);
					}

					// Unit letters are stripped and the decimal comma becomes a dot. On small or
					// zoomed screens the value is truncated to a whole number: "21.7°" becomes
					// "21°" and "-3.8°" becomes "-3°". If parsing fails, the text is kept as it
					// is.
					String prefferedTemp = MeteoResourceUtil.getPrefferedTemp(getContext(), realTime, "temperatura");
					if (prefferedTemp != null) {
						prefferedTemp = prefferedTemp.replace("C", "").replace("F", "");
						prefferedTemp = prefferedTemp.replace(",", ".");
						if (Dips.isScreenSmallOrZoomed(getContext())) {
							try {
								int temperaturePrefX = (int) Float.parseFloat(prefferedTemp.replace("°", ""));
								prefferedTemp = temperaturePrefX + "°";
							} catch (Exception ignored) {
							}
						}

						textView.setText(prefferedTemp);
					}

					// Hour header wind
					textView = (TextView) headerView.findViewById(R.id.radar_hour_wind_label);
					ImageView windIco = headerView.findViewById(R.id.radar_hour_wind_ico);

					String wind = MeteoResourceUtil.getPrefferedWind(getContext(), realTime, "wind");
					if (wind != null) {
						wind = wind.replace("km/h", "");
						textView.setText(wind);

						// The arrow is drawn only when "wind_ico" is non-empty. Its circular
						// background takes "wind_color", and falls back to the primary color when
						// the value is missing or Color.parseColor rejects it.
						if (realTime.get("wind_ico") != null && !realTime.get("wind_ico").equals("")) {
							windIco.setImageResource(R.drawable.wind_arrow_icon);
							windIco.setBackgroundResource(R.drawable.circular_background_colored);

							Drawable drawable = windIco.getBackground();
							if (drawable instanceof GradientDrawable) {
								GradientDrawable gradientDrawable = (GradientDrawable) drawable;
								if(realTime.get("wind_color") != null && !realTime.get("wind_color").isEmpty()) {
									try {
										gradientDrawable.setColor(Color.parseColor(realTime.get("wind_color")));
									} catch (Exception e) {
										gradientDrawable.setColor(getContext().getColor(R.color.primary_color));
									}
								} else {
									gradientDrawable.setColor(getContext().getColor(R.color.primary_color));
								}
							}

							// A non-numeric "wind_rotation" makes parseInt throw into the outer
							// catch. A missing value leaves the arrow unrotated.
							int degrees = 0;

							if (realTime.get("wind_rotation") != null && !realTime.get("wind_rotation").equals("")) {
								degrees = Integer.parseInt(realTime.get("wind_rotation"));
							}

							// A zero-duration RotateAnimation with fillAfter keeps the arrow at
							// its final angle, turned by degrees around its center.
							RotateAnimation rotateAnimation = new RotateAnimation(0, degrees,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);

							rotateAnimation.setDuration(0);
							rotateAnimation.setRepeatCount(0);
							rotateAnimation.setFillAfter(true);

							windIco.startAnimation(rotateAnimation);
						} else {
							windIco.setImageDrawable(null);
						}
					} else {
						windIco.setImageDrawable(null);
					}
					TextView ctaButton = headerView.findViewById(R.id.radar_cta_button);
					if (VariantUtils.isLightVersion()) {
						ctaButton.setVisibility(View.GONE);
					} else {
						showStation = true;
						ctaButton.setText(R.string.day_header_stations_button);
					}

					// The light variant hides both radar map containers and widens the send-report
					// button's layout instead.
					if (VariantUtils.isLightVersion()) {
						View widgetContainer = headerView.findViewById(R.id.radar_map_open_close_container);
						widgetContainer.setVisibility(View.GONE);

						View outerContainer = headerView.findViewById(R.id.radar_map_outer_container);
						outerContainer.setVisibility(View.GONE);

						centerSendReportButton();
					} else {
						View containerOuter = headerView.findViewById(R.id.radar_map_outer_container);

						View closeButton = headerView.findViewById(R.id.radar_map_close_button);
						closeButton.setOnClickListener(v -> openCloseHeaderRadarMap(false));

						View containerOpenClose = headerView.findViewById(R.id.radar_map_open_close_container);
						// The container acts as a toggle: it opens the map when the outer
						// container is GONE and closes it otherwise.
						containerOpenClose.setOnClickListener(v -> openCloseHeaderRadarMap(containerOuter.getVisibility() == View.GONE));

						View radarMapClick = headerView.findViewById(R.id.radar_map_click);
						// Tapping the embedded map opens the full radar screen; if the coordinates
						// do not parse, the tap does nothing.
						radarMapClick.setOnClickListener((v) -> {
							try {
								float latitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
								float longitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));
								RadarMapsNewFragment radarMapsNewFragment = RadarMapsNewFragment.newInstance(latitude, longitude, meteoInfo.getLocalita().get("nome"));
								FragmentsManager.getInstance().setContentFragment(radarMapsNewFragment);
							} catch (NumberFormatException exception) {
							}
						});

						// Gives the map view its widget data, child fragment manager, inner
						// container id and the two containers it shows or hides. Any exception
						// leaves the map view unconfigured.
						try {
							float latitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
							float longitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));
							RadarMapContainerView containerMapView = headerView.findViewById(R.id.radar_map_container_view);
							InteractiveRadarMapWidget interactiveRadarMapWidget = new InteractiveRadarMapWidget(latitude, longitude, meteoInfo.getLocalita().get("nome"));
							containerMapView.setInteractiveRadarMapWidget(interactiveRadarMapWidget);
							containerMapView.setChildFragmentManager(getChildFragmentManager());
							containerMapView.setFragmentContainerID(R.id.radar_map_inner_container_view);
							containerMapView.setWidgetContainer(headerView.findViewById(R.id.radar_map_outer_container));
							containerMapView.setInvisibleWidgetContainer(headerView.findViewById(R.id.radar_map_open_close_container));
						} catch (Exception ignore) {}


						// Opening here also removes the InteractiveRadarMapWidget card added to
						// dayForecastArray earlier, so the list does not carry that card while the
						// header map is open.
						if (meteoInfo.getMergedRealTime() != null) {
							// When "apri_mappa_radar" is "1", "precipitazioni" is not read.
							// Otherwise a null value there leaves the map closed.
							if ((meteoInfo.getMergedRealTime().get("apri_mappa_radar") != null &&
									meteoInfo.getMergedRealTime().get("apri_mappa_radar").equalsIgnoreCase("1")) ||
									(meteoInfo.getMergedRealTime().get("precipitazioni") != null &&
									!meteoInfo.getMergedRealTime().get("precipitazioni").isEmpty())) {
								// open radar map
								openCloseHeaderRadarMap(true);
							}
						}
					}

					View stationContainer = headerView
							.findViewById(R.id.header_day_radar_container);
					stationContainer.setVisibility(View.VISIBLE);

					// Add listener for open Station
					boolean finalShowStation = showStation;
					// Ignored in the light variant. Otherwise the tap opens the station view when
					// showStation is true, or the radar view when it is false; unparseable
					// coordinates make the tap do nothing.
					stationContainer.setOnClickListener((v) -> {
						if (!VariantUtils.isLightVersion()) {
							try {
								float latitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
								float longitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));
								if (finalShowStation) {
									// open centraline
									RadarMapsNewFragment radarMapsNewFragment = RadarMapsNewFragment.newCentralineInstance(latitude, longitude, meteoInfo.getLocalita().get("nome"));
									FragmentsManager.getInstance().setContentFragment(radarMapsNewFragment);
								} else {
									// open radar map
									RadarMapsNewFragment radarMapsNewFragment = RadarMapsNewFragment.newInstance(latitude, longitude, meteoInfo.getLocalita().get("nome"));
									FragmentsManager.getInstance().setContentFragment(radarMapsNewFragment);
								}
							} catch (NumberFormatException exception) {
							}
						}
					});
					liveData.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
			// Adding the header shifts every list position by one, and onItemClick undoes that
			// shift for this day.
			hoursList.addHeaderView(headerView);
		}

		// Add Radar-hour header
		var weatherData = meteoInfo.getRadarForecast();
		if(weatherData != null) {
			View hourlyDayContainer = headerView.findViewById(R.id.hourly_day_container);
			if (!weatherData.isEmpty()) {
				ImageView arrowOpenClose = headerView.findViewById(R.id.arrowOpenClose);
				RecyclerView recyclerView;

				recyclerView = headerView.findViewById(R.id.hourly_list_view);
				recyclerView.setHasFixedSize(true);
				recyclerView.setLayoutManager(new LinearLayoutManager((getContext())));

				HourForecastAdapter adapterHour = new HourForecastAdapter(getContext(), weatherData);
				adapterHour.setOnItemRadarClickListener(this);
				recyclerView.setAdapter(adapterHour);
				hourlyDayContainer.setVisibility(View.VISIBLE);

				// "isRadarOpened" defaults to true, so the hourly list starts open until the user
				// closes it. When it starts closed, the arrow is turned 180° from its layout
				// rotation.
				if(readFromSharedPreferencesBoolean(getContext(), "isRadarOpened"))
				{
					recyclerView.setVisibility(View.VISIBLE);
					isOpened = true;
				}
				else {
					recyclerView.setVisibility(View.GONE);
					isOpened = false;
					arrowOpenClose.setRotation(arrowOpenClose.getRotation() + 180);
				}

				// Each tap flips the list visibility, saves the new state and turns the arrow
				// another 180°, so the arrow direction always follows the open state.
				arrowOpenClose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (getIsOpened())
						{
							recyclerView.setVisibility(View.GONE);
							setIsOpened(false);
							writeToSharedPreferencesBoolean(getContext(),"isRadarOpened", getIsOpened());
							arrowOpenClose.setRotation(arrowOpenClose.getRotation() + 180);
						}
						else
						{
							recyclerView.setVisibility(View.VISIBLE);
							setIsOpened(true);
							writeToSharedPreferencesBoolean(getContext(),"isRadarOpened", getIsOpened());
							arrowOpenClose.setRotation(arrowOpenClose.getRotation() + 180);
						}
					}
				});
			} else {
				hourlyDayContainer.setVisibility(View.GONE);
			}
		}

		hoursList.setAdapter(listAdapter);

		if (dayDetailPagerFragment != null) {
			dayDetailPagerFragment.onListReady(this, dayIndex);
		}

		return view;
	}

	/**
	 * Used only in the light variant, once the radar map is hidden. The button's width is set to
	 * wrap_content with no weight, and the horizontal padding is 16dp: at density 2.0 that is 32
	 * px. The cast needs the button's parent to be a LinearLayout.
	 */
	private void centerSendReportButton() {
		View button = headerView.findViewById(R.id.send_report_button);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();

		// Remove weight and set width to wrap_content
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.weight = 0f; // Reset weight
		button.setLayoutParams(params);

		// Adjust horizontal padding
		int paddingInPixels = (int) (16 * getResources().getDisplayMetrics().density); // 16dp in pixels
		button.setPadding(paddingInPixels, button.getPaddingTop(),
				paddingInPixels, button.getPaddingBottom());
	}

	/**
	 * Uses the default preferences file; apply() writes to disk asynchronously.
	 */
	public static void writeToSharedPreferencesBoolean(Context aContext, String key, Boolean value)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	public static Boolean readFromSharedPreferencesBoolean(Context aContext, String key)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(aContext);
		return sharedPref.getBoolean(key, true);
	}

	/**
	 * Mirrors whether the hourly radar list is visible; onCreateView sets it from the saved
	 * preference, and the arrow click handler flips it.
	 */
	private Boolean isOpened = true;

	private Boolean getIsOpened()
	{
		return isOpened;
	}

	private void setIsOpened(boolean value)
	{
		isOpened = value;
	}

	/**
	 * Opening shows the header map, switches the label to its close text and rotates the icon to
	 * 90°, then removes the first radar card from the list. Closing reverses the label and sets
	 * the icon to 270°. If the same conditions as in onCreateView hold, it then puts a radar card
	 * back just before the last item: in a 10-item list it goes in at index 9.
	 */
	private void openCloseHeaderRadarMap(boolean open) {
		View container = headerView.findViewById(R.id.radar_map_outer_container);
		TextView textView = headerView.findViewById(R.id.radar_map_open_close_label);
		ImageView imageView = headerView.findViewById(R.id.radar_map_open_close_image);

		if (open) {
			container.setVisibility(View.VISIBLE);
			textView.setText(R.string.radar_close);
			imageView.setRotation(90f);

			// rimuovi widget card del radar
			for (int i = 0; i < dayForecastArray.size(); i++) {
				if (dayForecastArray.get(i) instanceof InteractiveRadarMapWidget) {
					dayForecastArray.remove(i);
					break;
				}
			}
			listAdapter.notifyDataSetChanged();

		} else {
			container.setVisibility(View.GONE);
			textView.setText(R.string.radar_open);
			imageView.setRotation(270f);

			if(!VariantUtils.isLightVersion() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarWidgetMap()) {
				if(HomeWidget.isWidgetEnabled(getContext(), 4)) {
					// aggiungi widget card del radar
					try {
						float latitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
						float longitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));
						dayForecastArray.add(dayForecastArray.size() - 1, new InteractiveRadarMapWidget(latitude, longitude, meteoInfo.getLocalita().get("nome")));
						listAdapter.notifyDataSetChanged();
					} catch (NumberFormatException exception) {
						exception.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Clears outState without calling super, so nothing is saved for this fragment; on recreation
	 * it rebuilds everything from its arguments.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {

		outState.clear();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Called only while addFooter has registered this fragment as the scroll listener. It returns
	 * early when nothing is visible or the fragment is detached.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

		if (visibleItemCount == 0 || getActivity() == null || !isAdded()) {
			return;
		}

		// The last visible index is clamped to totalItemCount - 2. For example, first 5, visible 4
		// and total 8 give 8, which is clamped to 6.
		int lastVisibileIndex = firstVisibleItem + visibleItemCount - 1;
		lastVisibileIndex = lastVisibileIndex > (totalItemCount - 2) ? (totalItemCount - 2)
				: lastVisibileIndex;

		if (listAdapter != null) {
			if (dayDetailPagerFragment != null) {
				// mostra le subtitle appropriate ( giorno o marine forecast )
				if (firstVisibleItem < listAdapter.getCount()) {
					// When the top visible row has view type 4, the marine subtitle and the
					// "marine forecasts - city" label are shown; any other row type brings back
					// the day subtitle.
					if (listAdapter.getItemViewType(firstVisibleItem) == 4) {
						if (dayDetailPagerFragment.getDaySubtitle() != null) {
							dayDetailPagerFragment.getDaySubtitle().setVisibility(View.GONE);
						}
						if (dayDetailPagerFragment.getMarineSubtitle() != null) {
							dayDetailPagerFragment.getMarineSubtitle()
									.setVisibility(View.VISIBLE);
						}
						if (dayDetailPagerFragment.getMarineForecastTV() != null) {
							dayDetailPagerFragment.getMarineForecastTV()
									.setText(getString(R.string.marine_forecasts) + " - " + city);
							dayDetailPagerFragment.getMarineForecastTV().setVisibility(View.VISIBLE);
						}
					} else {
						if (dayDetailPagerFragment.getDaySubtitle() != null) {
							dayDetailPagerFragment.getDaySubtitle().setVisibility(View.VISIBLE);
						}
						if (dayDetailPagerFragment.getMarineSubtitle() != null) {
							dayDetailPagerFragment.getMarineSubtitle().setVisibility(View.GONE);
						}
						if (dayDetailPagerFragment.getMarineForecastTV() != null) {
							dayDetailPagerFragment.getMarineForecastTV().setVisibility(View.GONE);
						}
					}

				}
			}
		}


		if (lastVisibileIndex != previousVisibleItemIndex) {

			previousVisibleItemIndex = lastVisibileIndex;

		}

	}

	/**
	 * Registers the scroll listener, so subtitle switching starts only once a footer is placed.
	 * Without the three-hour option, the banner goes right after the DayForecastBottomItem, or
	 * just before the first Ephemerides or ClimaticAverages card, whichever the scan meets first;
	 * if none is found, it is appended.
	 */
	private void addFooter() {

		if (hoursList != null) {
			hoursList.setOnScrollListener(this);
		}
		if (adView != null) {
			if (dayForecastArray == null) {
				dayForecastArray = new ArrayList<>();
			}

			dayForecastArray.remove(adView);
			if (!dayForecastArray.contains(adView)) {
				if (!isThreeHourFooter) {
					boolean added = false;
					for (int i = 0; i < dayForecastArray.size(); i++) {
						if (dayForecastArray.get(i) instanceof DayForecastBottomItem) {
							dayForecastArray.add(i + 1, adView);
							added = true;
							break;
						} else if (dayForecastArray.get(i) instanceof EphemeridesWidgetData) {
							dayForecastArray.add(i, adView);
							added = true;
							break;
						} else if (dayForecastArray.get(i) instanceof ClimaticAveragesWidgetData) {
							dayForecastArray.add(i, adView);
							added = true;
							break;
						}
					}
					if (!added) {
						dayForecastArray.add(adView);
					}
				} else {
					dayForecastArray.add(adView);
				}

			}

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * A different banner that is already in the list is removed before it is replaced, so only one
	 * footer banner stays in dayForecastArray.
	 */
	public void addFooterBanner(MeteoRectangleAdView adView,
								boolean isThreeHourFooter) {
		if (this.adView != null && this.adView != adView) {
			if (dayForecastArray != null)
				dayForecastArray.remove(this.adView);
		}

		this.adView = adView;
		this.isThreeHourFooter = isThreeHourFooter;
		addFooter();
	}

	public void addInternalBanner(MeteoRectangleAdView adView, int internalPos) {
		this.internalAdView = adView;
		this.internalAdvPos = internalPos;
		addInternalBanner();
	}

	/**
	 * Remove-then-add keeps a single copy at the very end. Passing null clears the field but
	 * leaves the list unchanged.
	 */
	public void addBottomBanner(MeteoRectangleAdView adBottomRectView) {
		this.bottomAdView = adBottomRectView;
		if (adBottomRectView != null && dayForecastArray != null) {

			dayForecastArray.remove(bottomAdView);
			dayForecastArray.add(bottomAdView);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Inserts the view from FragmentsManager.getInternalRectAdView() at internalAdvPos, and only
	 * when the list is longer than that index; if internalAdView is already in the list, only a
	 * refresh happens.
	 */
	private void addInternalBanner() {
		if (internalAdView != null && dayForecastArray != null
				&& dayForecastArray.size() > internalAdvPos) {
			if (!dayForecastArray.contains(internalAdView)) {
				dayForecastArray.add(internalAdvPos,
						FragmentsManager.getInstance().getInternalRectAdView());
			}
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Detaching the scroll listener also stops the subtitle switching in onScroll until a footer
	 * is added again.
	 */
	public void removeFooter() {
		if (hoursList != null) {
			hoursList.setOnScrollListener(null);
		}
		if (adView != null && dayForecastArray != null) {
			dayForecastArray.remove(adView);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
		adView = null;
	}

	public void removeBottomBanner() {
		if (bottomAdView != null && dayForecastArray != null) {
			dayForecastArray.remove(bottomAdView);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
		bottomAdView = null;
	}

	/**
	 * Resetting internalAdvPos to -1 stops onItemClick from shifting positions for a banner that
	 * is gone.
	 */
	public void removeInternalBanner() {
		if (internalAdView != null && dayForecastArray != null) {
			dayForecastArray.remove(internalAdView);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
		internalAdView = null;
		internalAdvPos = -1;
	}

	/**
	 * For today's full list, position 0 is the header and opens the send-report screen; every
	 * other position is reduced by one to match the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		if (type == 0 & dayIndex == 0) {
			if (position < 1) {
				// e' il send report
				((MainActivity) this.getActivity()).setSkipLoadInterstitial(true);
				Intent intent = new Intent(this.getActivity(), SendActivity.class);
				intent.putExtra("alt", true);
				intent.putExtra("city", meteoInfo.getLocalita().get("nome"));
				intent.putExtra("bg_id", meteoInfo.getSituazione().get("simbolo"));
				startActivity(intent);
				return;
			}
			position = position - 1;
		}

		if (listAdapter != null) {

			// position in the forecast data, skipping the internal banner
			int forecastPosition = position;
			// Rows after the internal banner sit one place later in the list than in the forecast
			// data. For example, with the banner at 3, a click at 5 maps to forecast row 4.
			if (internalAdvPos != -1) {
				if (position > internalAdvPos) {
					forecastPosition = position - 1;
				}
			}

			// View type 0 is an hourly row. It opens HourDetailFragment with the row index as
			// "pos" and its "ora" value as "hour"; a missing or empty "ora" leaves hour at 0.
			if (listAdapter.getItemViewType(position) == 0) {
				Fragment fragment = new HourDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("meteo_info", meteoInfo);
				bundle.putInt("day", dayIndex);
				int hour = 0;
				// fare il controllo su hour
				if (meteoInfo.getForecast().get(dayIndex) != null
						&& forecastPosition < meteoInfo.getForecast().get(dayIndex)
						.size()
						&& meteoInfo.getForecast().get(dayIndex).get(forecastPosition) != null
						&& meteoInfo.getForecast().get(dayIndex)
						.get(forecastPosition).get("ora") != null
						&& !meteoInfo.getForecast().get(dayIndex).get(forecastPosition)
						.get("ora").isEmpty()) {
					hour = Integer
							.parseInt(meteoInfo.getForecast().get(dayIndex)
									.get(forecastPosition).get("ora"));
				}
				bundle.putInt("pos", forecastPosition);
				bundle.putInt("hour", hour);
				fragment.setArguments(bundle);
				FragmentsManager.getInstance().showCustomFragment(
						R.id.day_content_container, fragment);
			} else if (this.listAdapter.getItemViewType(position) == 4) {
				// View type 4 is a marine row. It opens the same detail fragment with "is_marine"
				// set and with "hour" read from the MarineForecast's "ora".
				Fragment fragment = new HourDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("meteo_info", meteoInfo);
				bundle.putInt("day", dayIndex);
				int hour = 0;
				// fare il controllo su hour
				if (dayForecastArray != null
						&& forecastPosition < dayForecastArray.size()
						&& dayForecastArray.get(forecastPosition) != null
						&& ((MarineForecast) dayForecastArray
						.get(position)).getData().get("ora") != null
						&& !((MarineForecast) dayForecastArray.get(position))
						.getData().get("ora").isEmpty()) {
					hour = Integer
							.parseInt(((MarineForecast) dayForecastArray
									.get(position)).getData().get("ora"));
				}

				bundle.putBoolean("is_marine", true);
				bundle.putInt("hour", hour);
				fragment.setArguments(bundle);
				FragmentsManager.getInstance().showCustomFragment(
						R.id.day_content_container, fragment);
			}
		}

	}

	/**
	 * The tapped radar row map is passed under "meteo_info"; the cast needs the map's runtime
	 * class to be Serializable, or it throws ClassCastException.
	 */
	@Override
	public void onItemRadarClick(Map<String, String> weatherData) {
		Fragment fragment = new HourDetailRadarFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("meteo_info", (Serializable) weatherData);
		fragment.setArguments(bundle);
		FragmentsManager.getInstance().showCustomFragment(R.id.day_content_container, fragment);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the today header has the native ad slot. The hour is the text before ':' in
		// getLastUpdate(), so "09:45" gives 9. Without a ':', substring throws, and the empty
		// catch skips the ad.
		if(type == 0 & dayIndex == 0) {
			try {
				int hourInt = 1;
				int indexOf = meteoInfo.getLastUpdate().indexOf(":");
				String hour = meteoInfo.getLastUpdate().substring(0, indexOf);
				hourInt = Integer.parseInt(hour);

				// Loads an ad when the update hour is below the remote threshold, or when the
				// AdUtils test flag is set. Any previous ad is destroyed first, and the
				// placeholder is emptied so only the new one stays.
				if (hourInt < FirebaseRemoteConfigManager.getInstance().getAdvDayNativeDetailHourThreshold() || AdUtils.isOutbrainTest()) {
					if(nativeAdDayDetailWidget != null) {
						nativeAdDayDetailWidget.destroyAd();
						nativeAdDayDetailWidget = null;
					}
					FrameLayout adPlaceholder = headerView.findViewById(R.id.header_day_native_ad_container);
					adPlaceholder.removeAllViews();
					nativeAdDayDetailWidget = NativeAdDayDetailWidget.inflateAndLoad(getContext(), adPlaceholder);
					adPlaceholder.addView(nativeAdDayDetailWidget);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes and destroys the ad, so each later onResume starts with a freshly loaded one.
		if(nativeAdDayDetailWidget != null) {
			FrameLayout adPlaceholder = headerView.findViewById(R.id.header_day_native_ad_container);
			adPlaceholder.removeView(nativeAdDayDetailWidget);
			nativeAdDayDetailWidget.destroyAd();
			nativeAdDayDetailWidget = null;
		}
	}

	/**
	 * True once onCreateView has created both the adapter and the backing list.
	 */
	public boolean isListReady() {
		return listAdapter != null && dayForecastArray != null;
	}


	// ---------------------------------------------------------------------------------------------------------
	// DayForecast interface

	@Override
	public void onCompareForecastsClicked() {

		// "detail_hour_three" defaults to true and is passed through to the comparison screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean threeHoursPrefs = prefs.getBoolean("detail_hour_three", true);

		CompareForecastsFragment fragment = CompareForecastsFragment.create(meteoInfo, dayIndex, true, threeHoursPrefs);
		FragmentsManager.getInstance().setContentFragment(fragment);
	}

	@Override
	public void onScrollToMarineClicked() {
		// Scrolls to the adapter's item count, that is toward the end of the list, with no top
		// offset, over 100 ms.
		hoursList.smoothScrollToPositionFromTop(listAdapter.getCount(), 0, 100);
	}

	/**
	 * Must be set before onCreateView runs, or the onListReady call and the subtitle switching in
	 * onScroll are skipped.
	 */
	public void setDayDetailPagerFragment(DayDetailPagerFragment dayDetailPagerFragment) {
		this.dayDetailPagerFragment = dayDetailPagerFragment;
	}

	/**
	 * Collects every DayDetailWidget in the list and asks each one to resolve its visibility
	 * asynchronously. Single-element arrays serve as counters because lambdas cannot change
	 * captured locals. The listener fires once, after the last callback: with three widgets of
	 * which two are visible, it gets 2. With no context or no list it is never called; with no
	 * widgets it gets 0 at once.
	 */
	public void resolveVisibleWidgets(VisibleWidgetsListener listener) {
		Context context = getContext();
		if (context == null || dayForecastArray == null) return;

		List<DayDetailWidget> widgets = new ArrayList<>();
		for (Object item : dayForecastArray) {
			if (item instanceof DayDetailWidget) {
				widgets.add((DayDetailWidget) item);
			}
		}

		if (widgets.isEmpty()) {
			listener.onVisibleWidgetsResolved(0);
			return;
		}

		final int[] remaining = {widgets.size()};
		final int[] visibleCount = {0};
		for (DayDetailWidget widget : widgets) {
			widget.resolveVisibility(context, visible -> {
				if (visible) visibleCount[0]++;
				remaining[0]--;
				if (remaining[0] == 0) {
					listener.onVisibleWidgetsResolved(visibleCount[0]);
				}
			});
		}
	}
}
