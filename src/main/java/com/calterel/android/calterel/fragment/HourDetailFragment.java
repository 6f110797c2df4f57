/*
 * Shows the detail page for one forecast hour. onCreateView reads a serialized Meteo plus day,
 * position, hour and a marine flag from the arguments, picks that hour's map of string values and,
 * when one exists, the matching marine entry, then writes each value into the layout with "-" for
 * gaps. The background is a custom image, a per-symbol drawable with an optional looping local
 * video, or nothing; the video path is kept in a field so onResume can restart playback after
 * onPause hides it. onStart and onPause toggle the hour button on the day or sea pager that
 * FragmentsManager currently holds, so the two calls must stay paired. An air-quality block,
 * absent in the light variant, opens a separate detail pager when tapped.
 */
package com.calterel.android.calterel.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.AirQualityManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.VideoBackgroundManager;
import com.calterel.android.calterel.model.LegendObject;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * precipitazioni_prob: probabilita precipitazioni
 * aria_iqa_index: indice qualita aria value
 * aria_iqa_flag: indice qualita aria colore
 */

public class HourDetailFragment extends Fragment {

    /**
     * The video view found in onCreateView; every video helper returns early while it is null.
     */
    private VideoView localVideoView;
    /**
     * Path of the video last chosen for the current symbol, either returned at once by
     * VideoBackgroundManager or delivered by its download callback; null when video is disabled or
     * failed, and onResume replays it when set.
     */
    private String localVideoPath;
    /**
     * Starts true so the first onResume after creation does nothing, because onCreateView has
     * already started playback through setupWeatherBackground; later resumes follow an onPause
     * that hid the video, so they restart it from localVideoPath.
     */
    private boolean skipNextResumeStart = true;


    /**
     * Ignores transit and nextAnim: every entering transition fades in and every exiting one fades
     * out.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        } else {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null when the fragment is recreated, for example after
        // rotation, so the "hourly" event is sent once per opening rather than on each recreation.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "hourly");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_hour_details, container, false);

        // The caller must set the arguments, and "meteo_info" must hold a Meteo, since the code
        // below dereferences it without a null check.
        Meteo meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
        int dayToShow = getArguments().getInt("day", 0);
        int positionDayToShow = getArguments().getInt("pos", 0);
        int hourToShow = getArguments().getInt("hour", 0);
        boolean isMarine = getArguments().getBoolean("is_marine", false);

        ImageView backgroundImageView = v.findViewById(R.id.background_weather);
        localVideoView = v.findViewById(R.id.video_bg_weather_local);
        TextView titleTextView = v.findViewById(R.id.hour_detail_title);
        TextView viewVis = v.findViewById(R.id.value_vis);
        TextView viewPrec = v.findViewById(R.id.value_prec);
        TextView viewProbPrec = v.findViewById(R.id.value_prob_prec);
        TextView viewHail = v.findViewById(R.id.value_hail);
        TextView viewHum = v.findViewById(R.id.value_hum);
        TextView viewUv = v.findViewById(R.id.value_uv);
        TextView viewZero = v.findViewById(R.id.value_zero);
        TextView viewTemp = v.findViewById(R.id.value_temp);
        TextView viewPerc = v.findViewById(R.id.value_perc);
        TextView viewPres = v.findViewById(R.id.value_press);
        TextView viewSnow = v.findViewById(R.id.value_snow);
        TextView viewWind = v.findViewById(R.id.value_wind);
        TextView viewSea = v.findViewById(R.id.value_sea);
        TextView viewWaveHeight = v.findViewById(R.id.value_wave_height);
        TextView viewPeriod = v.findViewById(R.id.value_period);
        TextView viewDirection = v.findViewById(R.id.value_direction);
        TextView viewTide = v.findViewById(R.id.value_tide);

        TableRow seaRow = v.findViewById(R.id.sea_row);
        TableRow waveHeightRow = v.findViewById(R.id.wave_height_row);
        TableRow periodRow = v.findViewById(R.id.period_row);
        TableRow directionRow = v.findViewById(R.id.direction_row);
        TableRow tideRow = v.findViewById(R.id.tide_row);

        View zeroRow = v.findViewById(R.id.row_zero);
        View snowRow = v.findViewById(R.id.row_snow);

        Map<String, String> hourInfo = null;
        Map<String, String> marineHourInfo = null;

        // Marine mode looks the hour up by value: entries with a null or empty "ora" are skipped,
        // the rest are parsed, and the first equal to hourToShow wins, e.g. with hours 0, 3, 6 and
        // hour 3 it takes the entry for 3.
        if (isMarine) {
            for (int i = 0; i < meteoInfo.getForecast().get(dayToShow).size(); i++) {

                if (meteoInfo.getForecast().get(dayToShow).get(i).get("ora") != null
                        && !meteoInfo.getForecast().get(dayToShow).get(i).get("ora").isEmpty()
                        && Integer.parseInt(meteoInfo.getForecast().get(dayToShow).get(i).get("ora")) == hourToShow) {
                    hourInfo = meteoInfo.getForecast().get(dayToShow).get(i);
                    break;
                }
            }

            // When no entry matches, a map holding only "ora" takes its place, so the later reads
            // get nulls and show "-" instead of failing on a null map.
            if(hourInfo == null) {
                hourInfo = new HashMap<>();
                hourInfo.put("ora", String.valueOf(hourToShow));
            }
        } else {
            // Outside marine mode the hour is taken by list position, so "pos" must be a valid
            // index into that day's list; "hour" plays no part here.
            hourInfo = meteoInfo.getForecast().get(dayToShow).get(positionDayToShow);
        }

        // The marine entry is the first one of the same day whose hour is at or after the
        // requested one: with marine hours 0, 6, 12 and hourToShow 4 it picks 6. If every hour is
        // earlier, or the day is out of range, it stays null and the sea rows are hidden at the
        // end.
        if ((meteoInfo.getMarine() != null)
                && (dayToShow < meteoInfo.getMarine().size())) {
            List<Map<String, String>> marineForecastDay = meteoInfo.getMarine().get(dayToShow);
            if (marineForecastDay != null && !marineForecastDay.isEmpty()) {
                for (int i = 0;
                     i < marineForecastDay.size();
                     i++) {

                    String hourString = marineForecastDay.get(i).get("ora");

                    if (hourString != null && !hourString.isBlank()
                            && StringUtils.parseIntSafely(hourString) >= hourToShow) {
                        marineHourInfo = marineForecastDay.get(i);
                        break;
                    }
                }

            }
        }

        // The screen name prefix depends on the location type: "0" gives "meteo", "4" gives
        // "neve", any other type gives "mare", followed by the day and the hour.
        if(meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "meteo.giorno-" + dayToShow + "-ore-" + hourInfo.get("ora") + ".dettaglio");
        } else if(meteoInfo.getLocalita().get("type").equalsIgnoreCase("4")) {
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "neve.giorno-" + dayToShow + "-ore-" + hourInfo.get("ora") + ".dettaglio");
        } else {
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "mare.giorno-" + dayToShow + "-ore-" + hourInfo.get("ora") + ".dettaglio");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Background choice, in order: a custom image when the location has one; otherwise the
        // symbol background when the show_weather_bg preference (default true) is on and a symbol
        // exists; otherwise no image. The first and last branches also hide the video.
        if (MeteoResourceUtil.hasCustomAdv(meteoInfo)) {
            // Imposto lo sfondo custom
            String customAdvUrl = MeteoResourceUtil.getCustomAdvUrl(getActivity(), meteoInfo);

            // RGB_565 stores two bytes per pixel instead of four, halving the memory for a
            // full-screen image; resetViewBeforeLoading clears the previous image while the new
            // one loads.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).resetViewBeforeLoading(true).delayBeforeLoading(0)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(customAdvUrl, backgroundImageView, options);
            hideLocalVideo();
        } else if (sharedPref.getBoolean("show_weather_bg", true) && hourInfo.get("simbolo") != null) {
            setupWeatherBackground(backgroundImageView, hourInfo.get("simbolo"), sharedPref);
        } else {
            backgroundImageView.setImageDrawable(null);
            hideLocalVideo();
        }

        TextView valueHour = v.findViewById(R.id.hour_detail_hour);

        // Only type "0" locations use long-term labels: for day indexes of 7 or more, positions 0
        // to 4 map to the five forecast_long_term_item strings, e.g. day 8 at position 2 shows
        // item 3. Other positions and days below 7 show the hour.
        if(meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
            if(dayToShow < 7){
                valueHour.setText(getResources().getString(R.string.meteo_detail_hours) + " " + hourInfo.get("ora"));
            } else if(positionDayToShow == 0) {
                valueHour.setText(getString(R.string.forecast_long_term_item_1));
            } else if(positionDayToShow == 1) {
                valueHour.setText(getString(R.string.forecast_long_term_item_2));
            } else if(positionDayToShow == 2) {
                valueHour.setText(getString(R.string.forecast_long_term_item_3));
            } else if(positionDayToShow == 3) {
                valueHour.setText(getString(R.string.forecast_long_term_item_4));
            } else if(positionDayToShow == 4) {
                valueHour.setText(getString(R.string.forecast_long_term_item_5));
            } else {
                valueHour.setText(getResources().getString(R.string.meteo_detail_hours) + " " + hourInfo.get("ora"));
            }

        } else {
            // Aggiungo il titolo della slide
            valueHour.setText(getResources().getString(R.string.meteo_detail_hours) + " " + hourInfo.get("ora"));
        }

        ImageView hourWeatherIconImageView = v.findViewById(R.id.hour_w_icon);
        ImageView hourForecastIconImageView = v.findViewById(R.id.hour_f_icon);

        // The icon and title come from "simbolo"; "flag" adds a second icon and a second
        // description, and without a flag that icon is hidden so only the symbol description
        // remains.
        if (hourInfo.get("simbolo") != null && !hourInfo.get("simbolo").isEmpty()) {
            // Aggiungo la foto del meteo cambiandola in base al valore
            int iconId = MeteoResourceUtil.getWeatherIcon(getActivity(), hourInfo.get("simbolo"));
            hourWeatherIconImageView.setImageResource(iconId);
            hourForecastIconImageView.setImageResource(MeteoResourceUtil.getFlagIcon(getActivity(), hourInfo.get("flag")));

            if (hourInfo.get("flag") != null && !hourInfo.get("flag").isEmpty()) {
                titleTextView.setText(MeteoResourceUtil.getDescrizioneSimbolo(meteoInfo, hourInfo.get("simbolo"), false) + " " + MeteoResourceUtil.getDescrizioneSimbolo(meteoInfo, hourInfo.get("flag"), true));
            } else {
                titleTextView.setText(MeteoResourceUtil.getDescrizioneSimbolo(meteoInfo, hourInfo.get("simbolo"), false));
                hourForecastIconImageView.setVisibility(View.GONE);
            }
        } else {
            titleTextView.setText("-");
            hourForecastIconImageView.setVisibility(View.GONE);
        }

        // Everything up to the end of the air-quality block runs inside one try: an exception
        // shows a toast and leaves the remaining fields as the layout defines them. The sea rows
        // are still filled afterwards because they sit after the catch.
        try {

            String value;

            value = MeteoResourceUtil.getPrefferedTemp(getActivity(), hourInfo, "temperatura");

            if (value != null && !value.isEmpty()) {

                // The unit letter follows the temp_unit preference (default "c"); any other value
                // shows "F", so the number from getPrefferedTemp has to be in that same unit.
                String currentTempUnit = sharedPref.getString("temp_unit", "c");
                if(currentTempUnit.equalsIgnoreCase("c")) {
                    viewTemp.setText(value + "C");
                } else {
                    viewTemp.setText(value + "F");
                }

            } else {
                viewTemp.setText("-");
            }

            // Knots is only the starting unit; every branch below assigns the unit again before
            // the value is shown.
            String windUnit = getString(R.string.wind_unit_kn);

            // Location types "1", "2" and "3" count as active cities; every other type takes the
            // generic wind branch unless isMarine is set.
            boolean isActiveCity;
            if (meteoInfo.getLocalita().get("type").equals("1")
                    || meteoInfo.getLocalita().get("type").equals("2")
                    || meteoInfo.getLocalita().get("type").equals("3")) {
                isActiveCity = true;
            } else {
                isActiveCity = false;
            }

            // Wind source and unit depend on the mode. Marine prefers the sea wind with the
            // sea_wind_unit preference and falls back to the land wind. Active cities read windKM
            // or wind directly, chosen by the wind_unit preference. Other locations use
            // getPrefferedWind. The last two fall back to sea wind only when a marine entry
            // exists. Each fallback resets the unit so it matches the value it replaced.
            if(isMarine) {
                {
                    String currentSeaWindUnit = sharedPref.getString("sea_wind_unit", "kn");

                    if(currentSeaWindUnit.equalsIgnoreCase("kn")) {
                        windUnit = getString(R.string.wind_unit_kn);
                    } else {
                        windUnit = "km/h";
                    }

                    value = MeteoResourceUtil.getPrefferedSeaWind(getActivity(), marineHourInfo, "wind");
                    if((value == null || value.isEmpty())) {
                        value = MeteoResourceUtil.getPrefferedWind(getActivity(), hourInfo, "wind");

                        if (MeteoResourceUtil.isPreferredWindKM(getActivity())){
                            windUnit = "km/h";
                        } else {
                            windUnit = getString(R.string.wind_unit_kn);
                        }
                    }
                }
            } else if (isActiveCity){
                String currentWindUnit = sharedPref.getString("wind_unit", "km");

                if(currentWindUnit.equalsIgnoreCase("km")) {
                    windUnit = "km/h";
                } else {
                    windUnit = getString(R.string.wind_unit_kn);
                }

                if(currentWindUnit.equalsIgnoreCase("km")) {
                    value = hourInfo.get("windKM");
                } else {
                    value = hourInfo.get("wind");
                }

                if((value == null || value.isEmpty()) && marineHourInfo != null) {
                    value = MeteoResourceUtil.getPrefferedSeaWind(getActivity(), marineHourInfo, "wind");

                    String currentSeaWindUnit = sharedPref.getString("sea_wind_unit", "kn");
                    if(currentSeaWindUnit.equalsIgnoreCase("kn")) {
                        windUnit = getString(R.string.wind_unit_kn);
                    } else {
                        windUnit = "km/h";
                    }
                }
            } else {
                value = MeteoResourceUtil.getPrefferedWind(getActivity(), hourInfo, "wind");

                if (MeteoResourceUtil.isPreferredWindKM(getActivity())){
                    windUnit = "km/h";
                } else {
                    windUnit = getString(R.string.wind_unit_kn);
                }

                if((value == null || value.isEmpty()) && marineHourInfo != null) {
                    value = MeteoResourceUtil.getPrefferedSeaWind(getActivity(), marineHourInfo, "wind");

                    String currentSeaWindUnit = sharedPref.getString("sea_wind_unit", "kn");
                    if(currentSeaWindUnit.equalsIgnoreCase("kn")) {
                        windUnit = getString(R.string.wind_unit_kn);
                    } else {
                        windUnit = "km/h";
                    }
                }
            }

            // A real value gets the unit appended, e.g. "12 km/h"; "n/d" is shown alone without a
            // unit, and null or empty becomes "-".
            if (value != null && (!value.isEmpty() && !value.equalsIgnoreCase("n/d"))) {
                viewWind.setText(value + " " + windUnit);
            } else {
                if (value == null || value.isEmpty()) {
                    value = "-";
                }
                viewWind.setText(value);
            }

            // Visibility, precipitation, humidity, UV and pressure are shown exactly as received;
            // null or empty becomes "-".
            value = hourInfo.get("visibilita");

            if (value != null && !value.isEmpty()) {
                viewVis.setText(value);
            } else {
                viewVis.setText("-");
            }

            value = hourInfo.get("precipitazioni");

            if (value != null && !value.isEmpty()) {
                viewPrec.setText(value);
            } else {
                viewPrec.setText("-");
            }


            value = hourInfo.get("precipitazioni_prob");

            // A probability that fails to parse stays 0, and 0 or less shows "-" just like a
            // missing value, so "35" shows "35%" while "0" and "abc" both show "-".
            if (value != null && !value.isEmpty()) {
                int probPrec = 0;
                try {
                    probPrec = Integer.parseInt(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (probPrec > 0) {
                    viewProbPrec.setText(probPrec + "%");
                } else {
                    viewProbPrec.setText("-");
                }

            } else {
                viewProbPrec.setText("-");
            }

            // Only null is checked here, so a present hail value is joined with its text key even
            // if either is empty or the text is missing.
            if (hourInfo.get("p_grandine") != null) {
                viewHail.setText(hourInfo.get("p_grandine") + "% " + hourInfo.get("p_grandine_txt"));
            } else {
                viewHail.setText("-");
            }


            value = hourInfo.get("umidita");

            if (value != null && !value.isEmpty()) {
                viewHum.setText(value);
            } else {
                viewHum.setText("-");
            }

            value = hourInfo.get("indiceuv");

            if (value != null && !value.isEmpty()) {
                viewUv.setText(value);
            } else {
                viewUv.setText("-");
            }

            // The perceived temperature shows the heat index when one is present, otherwise the
            // wind chill; a null from getPrefferedTemp becomes "-".
            if (hourInfo.get("indicecalore") != null && !hourInfo.get("indicecalore").isEmpty()) {

                value = MeteoResourceUtil.getPrefferedTemp(getActivity(), hourInfo, "indicecalore");

                if (value == null) {
                    value = "-";
                }

                viewPerc.setText(value);
            } else {
                value = MeteoResourceUtil.getPrefferedTemp(getActivity(), hourInfo, "windchill");

                if (value == null) {
                    value = "-";
                }

                viewPerc.setText(value);
            }

            value = hourInfo.get("pressione");

            if (value == null || value.isEmpty()) {
                value = "-";
            }

            viewPres.setText(value);

            // Freezing level and snow level apply only to location types "0" and "4"; other types
            // hide both rows.
            if (meteoInfo.getLocalita().get("type").equals("0")
                    || meteoInfo.getLocalita().get("type").equals("4")) {

                if (hourInfo.get("quotazero") != null && !hourInfo.get("quotazero").isEmpty()  ) {
                    viewZero.setText(hourInfo.get("quotazero"));
                } else {
                    viewZero.setText("-");
                }

                if (hourInfo.get("quotaneve") != null && !hourInfo.get("quotaneve").isEmpty()  ) {
                    viewSnow.setText(hourInfo.get("quotaneve"));
                } else {
                    viewSnow.setText("-");
                }
            } else {
                zeroRow.setVisibility(View.GONE);
                snowRow.setVisibility(View.GONE);

            }
            // Gestisco la qualita aria solo se e' possibile
            LinearLayout qualityAirContainer = v.findViewById(R.id.air_quality_data_container);
            
          // In the light variant the whole air-quality block is skipped, including the click
          // handler and the pollutant values.
          if(VariantUtils.isLightVersion()) {
              qualityAirContainer.setVisibility(View.GONE);
          } else {
              // Tapping opens the air-quality pager for the same Meteo and day index; the hour is
              // not passed.
              qualityAirContainer.setOnClickListener((view) -> {
                  Fragment airQualityDetailFragment = new AirQualityDetailPagerFragment();

                  Bundle extra = new Bundle();
                  extra.putSerializable("meteo_info", meteoInfo);
                  extra.putInt("selected_day_index", dayToShow);

                  airQualityDetailFragment.setArguments(extra);

                  FragmentsManager.getInstance().setContentFragment(airQualityDetailFragment);
              });

              TextView airQualityTextView = v.findViewById(R.id.air_quality_tv);
              TextView o3TitleTextView = v.findViewById(R.id.o3_tv);
              TextView no2TitleTextView = v.findViewById(R.id.no2_tv);
              TextView so2TitleTextView = v.findViewById(R.id.so2_tv);

              TextView o3TextView = v.findViewById(R.id.value_o3);
              TextView no2TextView = v.findViewById(R.id.value_no2);
              TextView so2TextView = v.findViewById(R.id.value_so2);
              TextView coTextView = v.findViewById(R.id.value_co);
              TextView pm10TextView = v.findViewById(R.id.value_pm10);
              TextView pm25TextView = v.findViewById(R.id.value_pm25);

              // The summary needs both a color flag and a positive index. parseIntSafely's result
              // is checked, and zero or less hides the container just as a missing flag does.
              if (hourInfo.get("aria_iqa_flag") == null
                      || hourInfo.get("aria_iqa_flag").isEmpty()) {
                  qualityAirContainer.setVisibility(View.GONE);
              } else {

                  int iqaValue = StringUtils.parseIntSafely(hourInfo.get("aria_iqa_index"));

                  if (iqaValue <= 0) {
                      qualityAirContainer.setVisibility(View.GONE);
                  } else {
                      TextView airQualityValueTextView = v.findViewById(R.id.real_time_value_index);
                      airQualityValueTextView.setText("" + iqaValue);

                      ProgressBar airQualityProgressBar = (ProgressBar) v.findViewById(R.id.real_time_progress_bar);
                      // ProgressBar clamps progress to its maximum, so an index above that maximum
                      // shows a full bar while the text still shows the real number.
                      airQualityProgressBar.setProgress(iqaValue);

                      // The progress drawable is cast to a LayerDrawable whose layer 1 must be a
                      // RotateDrawable, tinted with the flag color. Unlike the pollutant colors
                      // below, a malformed color here is caught only by the outer catch, which
                      // shows the toast and leaves the pollutant rows unfilled.
                      LayerDrawable ld = (LayerDrawable) airQualityProgressBar.getProgressDrawable();
                      RotateDrawable rd = (RotateDrawable) ld.getDrawable(1);
                      rd.setColorFilter(Color.parseColor(hourInfo.get("aria_iqa_flag")), PorterDuff.Mode.SRC_ATOP);

                      ImageView background = v.findViewById(R.id.real_time_background);
                      background.setColorFilter(Color.parseColor(hourInfo.get("aria_iqa_flag")));

                      airQualityTextView.setText(AirQualityManager.getLabelFromAirIndex(getContext(), iqaValue));
                  }
              }
              
              // Html.fromHtml renders the subscripted chemical names. Each pollutant value below
              // is set only when present, and each color flag sits in its own try, so a malformed
              // color keeps the default text color without affecting other rows.
              o3TitleTextView.setText(Html.fromHtml("O<sub><small>3</small></sub>"));

              if (hourInfo.get("aria_o3") != null && !hourInfo.get("aria_o3").isEmpty()) {
                  o3TextView.setText(hourInfo.get("aria_o3"));
              }

              if (hourInfo.get("aria_o3_flag") != null && !hourInfo.get("aria_o3_flag").isEmpty()) {
                  try {
                      o3TextView.setTextColor(Color.parseColor(hourInfo.get("aria_o3_flag")));
                  } catch (Exception ignored) {
                  }
              }

              no2TitleTextView.setText(Html.fromHtml("NO<sub><small>2</small></sub>"));

              if (hourInfo.get("aria_no2") != null && !hourInfo.get("aria_no2").isEmpty()) {
                  no2TextView.setText(hourInfo.get("aria_no2"));
              }

              if (hourInfo.get("aria_no2_flag") != null && !hourInfo.get("aria_no2_flag").isEmpty()) {
                  try {
                      no2TextView.setTextColor(Color.parseColor(hourInfo.get("aria_no2_flag")));
                  } catch (Exception ignored) {
                  }
              }

              so2TitleTextView.setText(Html.fromHtml("SO<sub><small>2</small></sub>"));

              if (hourInfo.get("aria_so2") != null && !hourInfo.get("aria_so2").isEmpty()) {
                  so2TextView.setText(hourInfo.get("aria_so2"));
              }

              if (hourInfo.get("aria_so2_flag") != null && !hourInfo.get("aria_so2_flag").isEmpty()) {
                  try {
                      so2TextView.setTextColor(Color.parseColor(hourInfo.get("aria_so2_flag")));
                  } catch (Exception ignored) {
                  }
              }


              if (hourInfo.get("aria_co") != null && !hourInfo.get("aria_co").isEmpty()) {
                  coTextView.setText(hourInfo.get("aria_co"));
              }

              if (hourInfo.get("aria_co_flag") != null && !hourInfo.get("aria_co_flag").isEmpty()) {
                  try {
                      coTextView.setTextColor(Color.parseColor(hourInfo.get("aria_co_flag")));
                  } catch (Exception ignored) {
                  }
              }


              if (hourInfo.get("aria_pm10") != null && !hourInfo.get("aria_pm10").isEmpty()) {
                  pm10TextView.setText(hourInfo.get("aria_pm10"));
              }

              if (hourInfo.get("aria_pm10_flag") != null && !hourInfo.get("aria_pm10_flag").isEmpty()) {
                  try {
                      pm10TextView.setTextColor(Color.parseColor(hourInfo.get("aria_pm10_flag")));
                  } catch (Exception ignored) {
                  }
              }

              if (hourInfo.get("aria_pm25") != null && !hourInfo.get("aria_pm25").isEmpty()) {
                  pm25TextView.setText(hourInfo.get("aria_pm25"));
              }

              if (hourInfo.get("aria_pm25_flag") != null && !hourInfo.get("aria_pm25_flag").isEmpty()) {
                  try {
                      pm25TextView.setTextColor(Color.parseColor(hourInfo.get("aria_pm25_flag")));
                  } catch (Exception ignored) {
                  }
              }
          }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Errore associazione dati!", Toast.LENGTH_LONG).show();
        }

        // The sea rows use the marine entry matched above, not the hour map; with no entry, or an
        // empty one, the four sea rows are hidden.
        if(marineHourInfo != null && !marineHourInfo.isEmpty()) {
            viewSea.setText(marineHourInfo.get("descrizione"));
            viewWaveHeight.setText(marineHourInfo.get("altezza_onda"));
            viewPeriod.setText(marineHourInfo.get("periodo_onda"));
            viewDirection.setText(marineHourInfo.get("direzione_onda"));

            // For the location whose "lid" is "7729", the direction row gives way to a tide row
            // filled from "marea".
            if(meteoInfo.getLocalita().get("lid") != null && meteoInfo.getLocalita().get("lid").equals("7729")) {
                directionRow.setVisibility(View.GONE);
                tideRow.setVisibility(View.VISIBLE);
                viewTide.setText(marineHourInfo.get("marea"));
            }

        } else {
            seaRow.setVisibility(View.GONE);
            waveHeightRow.setVisibility(View.GONE);
            periodRow.setVisibility(View.GONE);
            directionRow.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Hides the video, which onResume restores, and re-enables the hour button on whichever pager
     * FragmentsManager holds. Only the day pager's background is refreshed, and only when this
     * fragment is being removed rather than just paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideLocalVideo();

        // Riabilito la possibilita di navigare alla slide di dettaglio ore
        Fragment contentFragment = FragmentsManager.getInstance().getActualContentFragment();
        if(contentFragment instanceof DayDetailPagerFragment) {
            DayDetailPagerFragment detailPagerFragment = (DayDetailPagerFragment) contentFragment;
            detailPagerFragment.showHourButton(true);
            if(isRemoving()) {
                detailPagerFragment.refreshBackground();
            }
        } else if(contentFragment instanceof SeaDetailPagerFragment) {
            SeaDetailPagerFragment detailPagerFragment = (SeaDetailPagerFragment) contentFragment;
            detailPagerFragment.showHourButton(true);
        }

    }

    /**
     * Counterpart of onPause: hides the pager's hour button while this detail is visible. For the
     * day pager it also stops the activity's own video background, so only this page's video
     * plays.
     */
    @Override
    public void onStart() {
        super.onStart();

        Fragment contentFragment = FragmentsManager.getInstance().getActualContentFragment();
        if(contentFragment instanceof DayDetailPagerFragment) {
            DayDetailPagerFragment detailPagerFragment = (DayDetailPagerFragment) contentFragment;
            detailPagerFragment.showHourButton(false);

            // Fermo il video pre-attivato
            if(getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.stopVideoBgPlayback();
            }
        } else if(contentFragment instanceof SeaDetailPagerFragment) {
            SeaDetailPagerFragment detailPagerFragment = (SeaDetailPagerFragment) contentFragment;
            detailPagerFragment.showHourButton(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (skipNextResumeStart) {
            skipNextResumeStart = false;
            return;
        }

        // After the skipped first call, each resume replays the saved path; playLocalVideo checks
        // the file again, so a file that has disappeared only hides the view.
        if (localVideoPath != null) {
            playLocalVideo(localVideoPath);
        }
    }

    /**
     * Sets the drawable named "sfondow" plus the symbol (getIdentifier returns 0 when no such
     * drawable exists), then tries the video. Video requires the view, the show_weather_video_bg
     * preference (default true) and portrait orientation; otherwise the saved path is cleared so
     * onResume will not replay it.
     */
    private void setupWeatherBackground(ImageView backgroundImageView, String symbol, SharedPreferences sharedPreferences) {

        int iconId = getResources().getIdentifier("sfondow" + symbol, "drawable", getActivity().getPackageName());
        backgroundImageView.setImageResource(iconId);

        int orientation = getResources().getConfiguration().orientation;

        boolean canLoadVideo = localVideoView != null
                && sharedPreferences.getBoolean("show_weather_video_bg", true)
                && orientation == Configuration.ORIENTATION_PORTRAIT;

        if (!canLoadVideo) {
            localVideoPath = null;
            hideLocalVideo();
            return;
        }

        try {
            VideoBackgroundManager videoBgManager = VideoBackgroundManager.getInstance(getActivity());
            // The listener plays only when the reported symbol equals this page's symbol, so a
            // download finished for another symbol does not replace the background. A download
            // error clears the path and hides the view.
            String videoPath = videoBgManager.getVideo(symbol, new VideoBackgroundManager.VideoBackgroundManagerLister() {
                @Override
                public void videoDownloadFinished(String downloadedSymbol, String path) {
                    if (downloadedSymbol != null && downloadedSymbol.equals(symbol)) {
                        localVideoPath = path;
                        playLocalVideo(path);
                    }
                }

                @Override
                public void videoDownloadError(String s) {
                    localVideoPath = null;
                    hideLocalVideo();
                }
            });

            // A non-null result is played at once; a null result hides the view and leaves
            // playback to the listener.
            if (videoPath != null) {
                localVideoPath = videoPath;
                playLocalVideo(videoPath);
            } else {
                hideLocalVideo();
            }
        } catch (Exception e) {
            localVideoPath = null;
            hideLocalVideo();
        }
    }

    /**
     * Returns quietly without a view or an activity, since the download callback can arrive after
     * the fragment has left its activity; a missing or unreadable file hides the view instead.
     */
    private void playLocalVideo(String videoPath) {
        if (localVideoView == null || getActivity() == null) {
            return;
        }
        if (videoPath == null) {
            return;
        }

        File videoFile = new File(videoPath);
        if (!videoFile.exists() || !videoFile.canRead()) {
            hideLocalVideo();
            return;
        }

        localVideoView.setVisibility(View.VISIBLE);
        localVideoView.setMediaController(null);
        localVideoView.setVideoPath(videoPath);
        // The video size is known only once the player is prepared. The crop is posted to the view
        // so it runs after pending layout, when the parent has its measured size, and playback
        // starts only after scaling.
        localVideoView.setOnPreparedListener(mp -> {
            if (localVideoView == null) {
                return;
            }

            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            localVideoView.post(() -> {
                if (localVideoView == null) {
                    return;
                }

                applyCenterCrop(videoWidth, videoHeight);

                localVideoView.start();
            });
        });
        // Restarting on completion loops the background video for as long as the view exists.
        localVideoView.setOnCompletionListener(mp -> {
            if (localVideoView != null) {
                localVideoView.start();
            }
        });
    }

    /**
     * Stops playback only if it is running, then hides the view. localVideoPath is left as it is,
     * so onResume can restart the same video.
     */
    private void hideLocalVideo() {
        if (localVideoView == null) {
            return;
        }

        if (localVideoView.isPlaying()) {
            localVideoView.stopPlayback();
        }
        localVideoView.setVisibility(View.GONE);
    }

    /**
     * Scales the video view so the aspect-fitted video fills its parent. With a 1080x1920 parent
     * and a 1920x1080 video, scaleX is 0.5625 and scaleY about 1.778; the fitted video is about
     * 1080x608, and scaling by 1.778/0.5625, about 3.16, makes it about 3413x1920, covering the
     * parent with the sides cropped. Any zero size returns without scaling.
     */
    private void applyCenterCrop(int videoWidth, int videoHeight) {
        if (localVideoView == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        View parent = (View) localVideoView.getParent();
        if (parent == null) {
            return;
        }

        int viewWidth = parent.getWidth();
        int viewHeight = parent.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float scaleX = (float) viewWidth / videoWidth;
        float scaleY = (float) viewHeight / videoHeight;
        float minScale = Math.min(scaleX, scaleY);
        float maxScale = Math.max(scaleX, scaleY);

        if (minScale <= 0f) {
            return;
        }

        // Enlarge the fitted video uniformly so that it fills the parent (center crop).
        float uniformScale = maxScale / minScale;
        localVideoView.setScaleX(uniformScale);
        localVideoView.setScaleY(uniformScale);
    }

    /**
     * Builds a horizontal legend row: a fixed-size circle tinted with the item's color when its
     * drawable is a GradientDrawable, followed by white single-line text with a dark shadow.
     * legend_item_margin sets both the row's top margin and the gap before the text.
     */
    private LinearLayout getLegendItem(LegendObject item) {
        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.legend_item_margin);
        container.setLayoutParams(params);

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.circle_quality_air);
        imageView.setLayoutParams(new LayoutParams(getActivity().getResources().getDimensionPixelSize(R.dimen.circle_quality_air_size), getActivity().getResources().getDimensionPixelSize(R.dimen.circle_quality_air_size)));

        if ((imageView.getDrawable() instanceof GradientDrawable)) {
            GradientDrawable gradientDrawable = (GradientDrawable) imageView.getDrawable();

            if (gradientDrawable != null) {
                gradientDrawable.setColor(item.getColor());
            }
        }

        TextView textView = new TextView(getActivity());
        textView.setText(item.getText());
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine();
        textView.setTextSize(14);
        textView.setShadowLayer(5, 1, 1, Color.BLACK);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.legend_item_margin);
        textView.setLayoutParams(textParams);

        container.addView(imageView);
        container.addView(textView);

        return container;
    }
}
