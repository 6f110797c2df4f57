/*
 * Builds each row of a day-forecast list by switching on the view type of its position. Handled
 * types are hourly weather rows, a solar-yield and compare-forecasts bottom item, the banner
 * footer, a marine header with marine hour rows, a water-temperature row, a marine button,
 * ephemerides and climatic-averages widgets, and an interactive radar widget. Each branch casts
 * the entry in the inherited `data` list to the model it expects: a raw Map for hourly weather,
 * typed objects for the rest. Unit preferences come from the default SharedPreferences on every
 * bind. The compare-forecasts click reaches the host through the listener given to
 * setDayForecastListener.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.RadarMapsNewFragment;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.DayForecastBottomItem;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.HighlightMenuTag;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineForecast;
import com.calterel.android.calterel.model.MarineWaterTemperature;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.views.HomeClimaticAveragesWidget;
import com.calterel.android.calterel.views.HomeEffemeridiWidget;
import com.calterel.android.calterel.views.RadarMapContainerView;

import java.util.ArrayList;
import java.util.Map;

/**
 * List adapter that relies on FooterBannerAdapter for the shared context, the data list, the view
 * type of each position, banner rows and getObject; this class only turns positions into views.
 */
public class DayForecastAdapter extends FooterBannerAdapter {
    /**
     * When true, the marine header and marine hour rows show a tide column and hide the
     * wave-direction column.
     */
    private boolean showTide = false;
    /**
     * When false, the marine header hides its title text and gets a 10dp top margin instead.
     */
    private boolean showMarineTitle = true;
    /**
     * Read only by the ephemerides row, which receives the flag dayIndex == 0.
     */
    private int dayIndex = 0;
    /**
     * Place data for the radar widget, which reads lat, lon and nome from its localita map; the
     * four-argument constructor leaves it null.
     */
    private Meteo meteoInfo;
    private DayForecastListener dayForecastListener;

    /**
     * Handed to RadarMapContainerView so the radar widget can host fragments of its own.
     */
    FragmentManager childFragmentManager;

    /**
     * Base constructor; every other constructor chains here, so showTide is always set and the
     * remaining fields keep their defaults unless overwritten.
     */
    public DayForecastAdapter(Context context, ArrayList data, String bannerId, boolean showTide) {
        super(context, data, bannerId);

        this.showTide = showTide;
    }

    /**
     * Variant used when the day index matters; showMarineTitle stays at its default of true.
     */
    public DayForecastAdapter(Context context, ArrayList data, String bannerId, boolean showTide, FragmentManager childFragmentManager, Meteo meteoInfo, int dayIndex) {
        this(context, data, bannerId, showTide);

        this.childFragmentManager = childFragmentManager;
        this.meteoInfo = meteoInfo;
        this.dayIndex = dayIndex;
    }

    /**
     * Variant used when the marine title can be turned off; dayIndex stays 0, so an ephemerides
     * row built through it gets the flag for index 0.
     */
    public DayForecastAdapter(Context context, ArrayList data, String bannerId, boolean showTide, FragmentManager childFragmentManager, Meteo meteoInfo, boolean showMarineTitle) {
        this(context, data, bannerId, showTide);

        this.childFragmentManager = childFragmentManager;
        this.meteoInfo = meteoInfo;
        this.showMarineTitle = showMarineTitle;
    }

    /**
     * Always null; rows read their models straight from data or getObject instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 0) { // Hourly weather row
            //Inflate item
            if (convertView == null || convertView.findViewById(R.id.hour_label) == null) {
                // A recycled view of another type has no hour_label, so a fresh forecast_hour_item
                // is inflated, with no parent attached.
                LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.forecast_hour_item, null);
            }

            //Card background
            Map hourData = (Map) data.get(position);
            // Position 0 always gets the rounded top, even if it is also marked last_row. A row
            // holding the last_row key gets the rounded bottom and loses its divider; every other
            // row shows it, also when recycled from a last row.
            convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            if (position == 0) {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_rounded_top);
            } else if (hourData.containsKey("last_row")) {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_rounded_bottom);
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_middle);
            }

            //Hour
            ((TextView) convertView.findViewById(R.id.hour_label)).setText((String) hourData.get("ora"));

            //Weather icon
            ((ImageView) convertView.findViewById(R.id.hour_w_icon)).setImageResource(
                    MeteoResourceUtil.getWeatherIcon(context, (String) hourData.get("simbolo"))
            );

            //Flag icon
            ((ImageView) convertView.findViewById(R.id.hour_f_icon)).setImageResource(
                    MeteoResourceUtil.getFlagIcon(context, (String) hourData.get("flag"))
            );

            //Temp label
            TextView hourTempLabel = convertView.findViewById(R.id.hour_temp_label);
            TextView fahrenheitLabel = convertView.findViewById(R.id.fahrenheit_label);
            // The unit comes from the key temp_unit, defaulting to "c". Only "f" in any case shows
            // the Fahrenheit marker, and INVISIBLE keeps its space so the columns stay aligned.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String tempUnit = settings.getString("temp_unit", "c");

            if (tempUnit.equalsIgnoreCase("f")) {
                fahrenheitLabel.setVisibility(View.VISIBLE);
            } else {
                fahrenheitLabel.setVisibility(View.INVISIBLE);
            }

            // The shown text is built by MeteoResourceUtil from the whole hour map and the key
            // temperatura.
            hourTempLabel.setText(MeteoResourceUtil.getPrefferedTemp(context, hourData, "temperatura"));

            /**
             * For Rain
             */
            //Test tube
            RelativeLayout testTubeContainer = convertView.findViewById(R.id.test_tube_container);
            // Both precipitation indicators start hidden on each bind, and at most one of them is
            // shown below, so a recycled row never keeps the previous hour's gauge.
            testTubeContainer.setVisibility(View.GONE);

            //Snow Flake
            View snowFlakeContainer = convertView.findViewById(R.id.hour_snow_flake_container);
            snowFlakeContainer.setVisibility(View.GONE);

            //Get the rain percentage (and fix it if its zero)
            String precipitazioniIco = (String) hourData.get("precipitazioni_ico");
            // A null, empty, "0" or non-numeric precipitazioni_ico leaves rainPerc at 0, and no
            // indicator is shown. For example, "45" gives 45 and "abc" gives 0.
            int rainPerc = 0;
            if (precipitazioniIco != null && !precipitazioniIco.equalsIgnoreCase("") && !precipitazioniIco.equalsIgnoreCase("0") ) {
                try {
                    rainPerc = Integer.valueOf(precipitazioniIco);
                } catch (Exception e) {
                    rainPerc = 0;
                }
            } else
                rainPerc = 0;

            //Check if it must be the test tube icon or the snow flake icon
            if (rainPerc > 0 ) {
                // The colour string is only read when there is some rain, and it is trimmed before
                // parsing.
                String color = ((String) hourData.get("precipitazioni_colore")).trim();

                //The snow flake case
                if (hourData.get("accumulo_neve") != null &&
                        ((String) hourData.get("accumulo_neve")).trim().equalsIgnoreCase("1")){
                    // The snowflake is used only when accumulo_neve trims to "1". If
                    // Color.parseColor throws on a bad colour, the catch skips the fill height
                    // too, and the snowflake stays hidden.
                    try {
                        //Set the color
                        convertView.findViewById(R.id.day_item_snow_flake_fill_color).setBackgroundColor(Color.parseColor(color));

                        //Set the fill height
                        int padding = (context.getResources().getDimensionPixelSize(R.dimen.snow_flake_height) * rainPerc) / 100;

                        // The filler height is snow_flake_height in pixels times rainPerc over
                        // 100, with integer division. For example, 40 px at 45% gives 1800 / 100 =
                        // 18 px.
                        View snowFlakeFiller = convertView.findViewById(R.id.day_item_snow_flake_filler);
                        ViewGroup.LayoutParams params = snowFlakeFiller.getLayoutParams();
                        params.height = padding;
                        snowFlakeFiller.setLayoutParams(params);

                        //Set it visible
                        snowFlakeContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        //Do nothing
                    }
                } else { //The test tube case
                    //Set it visible
                    testTubeContainer.setVisibility(View.VISIBLE);

                    // The tube colour falls back to black when parseColorSafely returns null, so a
                    // bad colour still shows the tube.
                    View testTube = convertView.findViewById(R.id.test_tube_view);
                    int testTubeColor = Color.BLACK;
                    Integer parsedColor = StringUtils.parseColorSafely(color);
                    if (parsedColor != null) {
                        testTubeColor = parsedColor;
                    }
                    convertView.findViewById(R.id.test_tube_fill_color).setBackgroundColor(testTubeColor);

                    //Set the fill height
                    int padding = (context.getResources().getDimensionPixelSize(R.dimen.test_tube_height) * rainPerc) / 100;

                    // Same scaling as the snowflake, using test_tube_height. For example, 60 px at
                    // 30% gives 1800 / 100 = 18 px of fill.
                    ViewGroup.LayoutParams params = testTube.getLayoutParams();
                    params.height = padding;
                    testTube.setLayoutParams(params);
                }
            }

            //Rain label
            String precipitazioni_descri = (String) hourData.get("precipitazioni_descri");
            // When no precipitazioni_descri is present, the plain precipitazioni text is used.
            if (precipitazioni_descri == null) {
                precipitazioni_descri = (String) hourData.get("precipitazioni");
            }
            // A non-empty value goes on its own line below the description. For example, "Rain"
            // and "2 mm" give "Rain\n2 mm", while an empty description gives just "2 mm".
            if (hourData.get("precipitazioni_valore") != null && !((String) hourData.get("precipitazioni_valore")).isEmpty()) {
                precipitazioni_descri = precipitazioni_descri.isEmpty() ? precipitazioni_descri : precipitazioni_descri + "\n";
                precipitazioni_descri += (String) hourData.get("precipitazioni_valore");
            }
            ((TextView) convertView.findViewById(R.id.hour_prec_label)).setText(precipitazioni_descri);

            /**
             * For Air Quality
             */
            //Air Quality Index Color
            ImageView airQualityImage = (ImageView) convertView.findViewById(R.id.air_quality_img);
            TextView airQualityLabel = (TextView) convertView.findViewById(R.id.air_quality_label);

            // The air-quality dot is shown only when aria_iqa_flag holds a colour string;
            // otherwise the dot and its label are made invisible.
            if (hourData.get("aria_iqa_flag") != null &&
                    !((String) hourData.get("aria_iqa_flag")).isEmpty()) {

                airQualityImage.setVisibility(ImageView.VISIBLE);

                int colorToSet = Color.parseColor((String) hourData.get("aria_iqa_flag"));
                if (airQualityImage.getDrawable() instanceof GradientDrawable) {
                    // mutate() gives this view its own drawable state, so recolouring it does not
                    // tint other views that load the same resource.
                    GradientDrawable frameDrawable = (GradientDrawable) airQualityImage.getDrawable().mutate();
                    if(frameDrawable != null) {
                        frameDrawable.setColor(colorToSet);
                    }
                }
            } else {
                //Hide it
                airQualityLabel.setVisibility(TextView.INVISIBLE);
                airQualityImage.setVisibility(ImageView.INVISIBLE);
            }

            //Wind
            String windLabel;
            TextView hourWindLabel = convertView.findViewById(R.id.hour_wind_label);
            // The label is hidden when the formatted wind text is null, empty or just "-".
            windLabel = MeteoResourceUtil.getPrefferedWind(context, hourData, "wind");
            hourWindLabel.setText(windLabel);
            hourWindLabel.setVisibility(windLabel == null || windLabel.isEmpty() || windLabel.trim().equalsIgnoreCase("-") ? View.GONE : View.VISIBLE);

            //Wind icon
            ImageView hourWindIcon = convertView.findViewById(R.id.hour_wind_ico);

            // Make sure the wind icon is visible
            hourWindIcon.setVisibility(View.VISIBLE);
            // The background and padding are reset on every bind, so a recycled icon always starts
            // from the coloured circle.
            hourWindIcon.setBackgroundResource(R.drawable.circular_background_colored);
            hourWindIcon.setPadding(0, 0, 0, 0);

            // Apply wind color if available
            if (hourWindIcon.getBackground() instanceof GradientDrawable) {
                // Mutated for the same reason as the air-quality dot, so each row's wind colour
                // stays its own.
                GradientDrawable windBackground = (GradientDrawable) hourWindIcon.getBackground().mutate();
                
                // Set wind color from the hour data
                if (hourData.get("wind_color") != null && !((String) hourData.get("wind_color")).isEmpty()) {
                    try {
                        windBackground.setColor(Color.parseColor((String) hourData.get("wind_color")));
                    } catch (Exception e) {
                        // Use default primary color if color parsing fails
                        windBackground.setColor(context.getColor(R.color.primary_color));
                    }
                } else {
                    // Use default primary color if no wind color available
                    windBackground.setColor(context.getColor(R.color.primary_color));
                }
            }

            // Clear any animations first
            hourWindIcon.clearAnimation();
            
            // With a wind_rotation value, the arrow is rotated by that many degrees. A value that
            // is not an integer, such as "45.5", leaves it pointing at 0.
            if (hourData.get("wind_rotation") != null && !((String) hourData.get("wind_rotation")).isEmpty()) {
                hourWindIcon.setImageResource(R.drawable.wind_arrow_icon);
                
                // Set rotation 
                int rotation = 0;
                try {
                    rotation = Integer.parseInt((String) hourData.get("wind_rotation"));
                } catch (NumberFormatException e) {
                    // Keep rotation 0 as default
                }
                
                // Apply the rotation to make the arrow point in wind direction
                hourWindIcon.setRotation(rotation);
            } else {
                hourWindIcon.setImageResource(R.drawable.no_wind_icon);
                // The rotation is reset to 0 so a recycled arrow row does not leave the no-wind
                // icon tilted.
                hourWindIcon.setRotation(0);
            }
        } else if (viewType == 1) { // Solar watt and compare forecasts buttons
            // Any existing view is returned as it is, so this item is bound only once, on first
            // inflation.
            if (convertView != null)
                return convertView;

            DayForecastBottomItem bottomItem = ((DayForecastBottomItem) data.get(position));
            boolean showWattBox = bottomItem.canShowSolarData();
            boolean showCompareForecastsButton = bottomItem.canShowCompareForecasts();

            // With neither feature enabled, a placeholder layout is returned with its container
            // GONE, which keeps the row but shows nothing.
            if (!showWattBox && !showCompareForecastsButton) {
                convertView = LayoutInflater.from(context).inflate(R.layout.day_forecast_marine_button, null);
                convertView.findViewById(R.id.container).setVisibility(View.GONE);
                return convertView;
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            if (showWattBox) {
                // Inflating against parent without attaching gives the root layout parameters that
                // suit the list.
                convertView = inflater.inflate(R.layout.day_forecast_watt_and_compare_button, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.day_forecast_compare_button, parent, false);
            }

            if (showWattBox) {
                TextView dayDetailSolarWatt = (TextView) convertView.findViewById(R.id.day_detail_solar_watt);
                // The text is a string resource filled with the total watt figure and the plant
                // value from the bottom item.
                dayDetailSolarWatt.setText(MeteoResourceUtil.getStringFromResource(context, R.string.day_detail_solar_watt, bottomItem.getTotalWatt(), bottomItem.getWattImpianto()));

                View solarContainer = convertView.findViewById(R.id.day_forecast_solar_container);
                if (solarContainer != null && solarContainer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) solarContainer.getLayoutParams();
                    // The solar box takes weight 2 when the compare button shares the row and
                    // weight 3 when it is alone.
                    params.weight = showCompareForecastsButton ? 2f : 3f;
                    solarContainer.setLayoutParams(params);
                }
            }

            if (showCompareForecastsButton) {
                // A remote-config highlight tag for menu id 6031 decides whether the "new" banner
                // appears on the compare button.
                HighlightMenuTag highlightMenuTag = FirebaseRemoteConfigManager.getInstance().getHighlightMenuTagByMenuId(6031);
                if (highlightMenuTag != null && highlightMenuTag.isHighlightedActive(context)) {
                    View newBannerContainer = convertView.findViewById(R.id.newBannerContainer);
                    newBannerContainer.setVisibility(View.VISIBLE);
                }

                View compareForecastsClickable = convertView.findViewById(R.id.compareForecastsClickable);
                // A click first marks the highlight tag as pressed, if there is one, and then
                // notifies the listener. With no listener set, only the tag is updated.
                compareForecastsClickable.setOnClickListener(view -> {
                    if (highlightMenuTag != null) {
                        highlightMenuTag.setHighlightMenuTagPressed(context);
                    }

                    if (dayForecastListener != null) {
                        dayForecastListener.onCompareForecastsClicked();
                    }
                });
            }
        } else if (viewType == 2) { // Banner footer
            // Banner rows are built entirely by the base class.
            return createBannerRow(convertView, position);
        } else if (viewType == 3) { // Marine forecasts title
            // Reused only when the view has the marine header container; otherwise
            // marine_forecasts_subtitle is inflated.
            if (convertView == null || convertView.findViewById(R.id.marine_forecasts_header_container) == null) {
                LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.marine_forecasts_subtitle, null);
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.marine_forecasts_tv);
            if (!showMarineTitle) {
                titleText.setVisibility(View.GONE);

                RelativeLayout subtitleContainer = (RelativeLayout) convertView.findViewById(R.id.marine_forecasts_header_container);
                // The cast assumes the header container sits in a LinearLayout; the 10dp margin
                // takes the place of the hidden title's spacing.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitleContainer.getLayoutParams();
                params.topMargin = Dips.asIntPixels(10.0f, context);

                subtitleContainer.setLayoutParams(params);
            }

            SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
            TextView windText = (TextView) convertView.findViewById(R.id.marine_subtitle_wind);
            // The key sea_wind_unit defaults to "km"; only "kn" switches the wind subtitle to the
            // knots text.
            String prefferedUnitForWind = preferences.getString("sea_wind_unit","km");
            if (prefferedUnitForWind.equalsIgnoreCase("kn")) {
                windText.setText(context.getString(R.string.day_subtitle_wind_kn));
            } else {
                windText.setText(context.getString(R.string.day_subtitle_wind));
            }

            TextView tideTv = (TextView) convertView.findViewById(R.id.marine_subtitle_tide);
            TextView dirTv = (TextView) convertView.findViewById(R.id.marine_subtitle_dir);

            // The tide column takes the direction column's place, matching the marine hour rows
            // below.
            if (showTide) {
                tideTv.setVisibility(View.VISIBLE);
                dirTv.setVisibility(View.GONE);
            } else {
                tideTv.setVisibility(View.GONE);
            }

            TextView periodTv = (TextView) convertView.findViewById(R.id.marine_subtitle_period);
            // The period column is dropped on small or zoomed screens, the same test the marine
            // hour rows use for their period value.
            if (Dips.isScreenSmallOrZoomed(context)) {
                periodTv.setVisibility(View.GONE);
            } else {
                periodTv.setVisibility(View.VISIBLE);
            }
        } else if (viewType == 4) { // Marine forecast hour row
            // Reused only when the view has hour_sea_icon; otherwise marine_forecast_hour_item is
            // inflated.
            if (convertView == null || convertView.findViewById(R.id.hour_sea_icon) == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.marine_forecast_hour_item, null);
            }

            MarineForecast marineForecast = (MarineForecast) data.get(position);
            Map hourData = marineForecast.getData();

            //Card background
            convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            // Marine rows rely on the model's isLastRow flag rather than a map key, and only ever
            // get the middle or rounded-bottom background.
            if(!marineForecast.isLastRow()) {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_middle);
            } else {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_rounded_bottom);
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            //Hour
            ((TextView) convertView.findViewById(R.id.hour_label)).setText((String) hourData.get("ora"));

            //Sea icon
            ImageView seaImage = (ImageView) convertView.findViewById(R.id.hour_sea_icon);
            // The icon name is sea_ico with "mareDet" removed and "wave" put in front, so
            // "mareDetX" becomes "waveX". getIdentifier returns 0 when no drawable has that name.
            String seaImageName = ((String) hourData.get("sea_ico")).replaceAll("mareDet","");

            //Look up the drawable by name
            int iconIdentifier = context.getResources().getIdentifier("wave" + seaImageName, "drawable", context.getPackageName());
            seaImage.setImageResource(iconIdentifier);

            //Sea label
            ((TextView) convertView.findViewById(R.id.hour_sea_label)).setText((String) hourData.get("descrizione"));

            //Wave height label
            ((TextView) convertView.findViewById(R.id.hour_wave_height_label)).setText((String) hourData.get("altezza_onda"));

            //Period label
            TextView periodLabel = (TextView) convertView.findViewById(R.id.hour_period_label);
            if (Dips.isScreenSmallOrZoomed(context)) {
                periodLabel.setVisibility(View.GONE);
            } else {
                periodLabel.setText((String) hourData.get("periodo_onda"));
            }

            //Direction label
            TextView dirLabel = (TextView) convertView.findViewById(R.id.hour_direction_label);
            dirLabel.setText((String) hourData.get("direzione_onda"));

            //Wind
            String windLabel;
            TextView hourWindLabel = (TextView) convertView.findViewById(R.id.hour_wind_label);
            // Sea rows format their wind through getPrefferedSeaWind rather than the land variant,
            // but hide it on the same empty or "-" cases.
            windLabel = MeteoResourceUtil.getPrefferedSeaWind(context, hourData, "wind");
            hourWindLabel.setText(windLabel);
            hourWindLabel.setVisibility(
                    windLabel == null || windLabel.isEmpty() || windLabel.trim().equalsIgnoreCase("-")
                            ? View.GONE
                            : View.VISIBLE);

            //Wind icon
            ImageView hourWindIcon = convertView.findViewById(R.id.hour_wind_ico);

            // Make sure the wind icon is visible
            hourWindIcon.setVisibility(View.VISIBLE);
            // Same reset and recolouring as the hourly weather row, so recycled marine rows lose
            // the old colour and rotation.
            hourWindIcon.setBackgroundResource(R.drawable.circular_background_colored);
            hourWindIcon.setPadding(0, 0, 0, 0);

            // Apply wind color if available
            if (hourWindIcon.getBackground() instanceof GradientDrawable) {
                GradientDrawable windBackground = (GradientDrawable) hourWindIcon.getBackground().mutate();

                // Set wind color from the hour data
                if (hourData.get("wind_color") != null && !((String) hourData.get("wind_color")).isEmpty()) {
                    try {
                        windBackground.setColor(Color.parseColor((String) hourData.get("wind_color")));
                    } catch (Exception e) {
                        // Use default primary color if color parsing fails
                        windBackground.setColor(context.getColor(R.color.primary_color));
                    }
                } else {
                    // Use default primary color if no wind color available
                    windBackground.setColor(context.getColor(R.color.primary_color));
                }
            }

            // Clear any animations first
            hourWindIcon.clearAnimation();

            if (hourData.get("wind_rotation") != null && !((String) hourData.get("wind_rotation")).isEmpty()) {
                hourWindIcon.setImageResource(R.drawable.wind_arrow_icon);

                // Set rotation
                int rotation = 0;
                try {
                    rotation = Integer.parseInt((String) hourData.get("wind_rotation"));
                } catch (NumberFormatException e) {
                    // Keep rotation 0 as default
                }

                // Apply the rotation to make the arrow point in wind direction
                hourWindIcon.setRotation(rotation);
            } else {
                hourWindIcon.setImageResource(R.drawable.no_wind_icon);
                hourWindIcon.setRotation(0);
            }

            //Tide label
            TextView tideLabel = (TextView) convertView.findViewById(R.id.hour_tide_label);
            // With tides on, the direction label is hidden and the marea text is shown in its
            // place.
            if (showTide) {
                dirLabel.setVisibility(View.GONE);
                tideLabel.setVisibility(View.VISIBLE);

                tideLabel.setText((String) hourData.get("marea"));
            } else {
                tideLabel.setVisibility(View.GONE);
            }

        } else if (viewType == 5) { // Water temperature row
            // Reused only when the view has marine_water_row_title; otherwise
            // marine_water_temperature_row is inflated.
            if (convertView == null || convertView.findViewById(R.id.marine_water_row_title) == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.marine_water_temperature_row, null);
            }

            MarineWaterTemperature marineWaterTemperature = (MarineWaterTemperature) data.get(position);

            TextView waterTemperatureTitle = (TextView) convertView.findViewById(R.id.marine_water_row_title);
            // Commas in the formatted temperature become dots before it is placed into the title
            // string.
            waterTemperatureTitle.setText(context.getString(
                    R.string.marine_water_temperature_row_title,
                    MeteoResourceUtil.getPrefferedTemp(context, marineWaterTemperature.getData(), "temperatura").replace(",", ".")));

            TextView waterTemperatuteSubtitle = (TextView) convertView.findViewById(R.id.marine_water_row_subtitle);
            // The subtitle needs both update times; otherwise it is cleared so a recycled row does
            // not keep stale times.
            if (marineWaterTemperature.getData().get("last_update") != null && marineWaterTemperature.getData().get("next_update") != null) {
                waterTemperatuteSubtitle
                        .setText(context.getString(
                                        R.string.marine_water_temperature_row_subtitle,
                                        marineWaterTemperature.getData().get("last_update"),
                                        marineWaterTemperature.getData().get("next_update"))
                        );
            } else {
                waterTemperatuteSubtitle.setText("");
            }
        } else if (viewType == 7) { // Marine forecasts button
            // Reused only when the view has rounded_button_label; the label is set to the fixed
            // marine-button string.
            if (convertView == null || convertView.findViewById(R.id.rounded_button_label) == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_item_rounded_button, null);
            }

            TextView buttonLabel = (TextView) convertView.findViewById(R.id.rounded_button_label);
            buttonLabel.setText(R.string.marine_forecast_button);
        } else if (viewType == 8) { // Ephemerides widget
            // Any existing view is returned unchanged, so the ephemerides widget is built only on
            // first inflation.
            if (convertView != null) {
                return convertView;
            }

            EphemeridesWidgetData ephemeridesWidgetData = (EphemeridesWidgetData) data.get(position);
            // The final flag is true only when this adapter was created with dayIndex 0.
            return HomeEffemeridiWidget.inflateAndLoad(context, parent, ephemeridesWidgetData.getMeteoInfo(), ephemeridesWidgetData.getSelectedDate(), dayIndex == 0);
        } else if (viewType == 9) { // Climatic averages widget
            // As with ephemerides, the climatic-averages widget is built once and any recycled
            // view is returned as it is.
            if (convertView != null) {
                return convertView;
            }

            ClimaticAveragesWidgetData climaticAveragesWidgetData = (ClimaticAveragesWidgetData) data.get(position);
            return HomeClimaticAveragesWidget.inflateAndLoad(context, parent, climaticAveragesWidgetData.getMeteoInfo(), climaticAveragesWidgetData.getSelectedDate());
        } else if (viewType == 6) { // Interactive radar map widget
            //Reuse an already bound widget
            if (convertView != null && convertView.findViewById(R.id.customize_widget_button) != null) {
                return convertView;
            }

            //Inflate item
            LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.home_widget_interactive_radar, null);

            // The widget width is capped, and the customise button is hidden because it is not
            // offered in this list.
            Dips.setMaxWidgetWidth(context, convertView);
            convertView.findViewById(R.id.customize_widget_button).setVisibility(View.GONE);

            try {
                //Get latitude and longitude
                final float lat = Float.parseFloat(((String) meteoInfo.getLocalita().get("lat")).replaceAll(",","."));
                final float lon = Float.parseFloat(((String) meteoInfo.getLocalita().get("lon")).replaceAll(",","."));

                //Open the radar maps on click
                convertView.findViewById(R.id.mapClick).setOnClickListener((view) -> {
                    // The map and the more-information area both open the same radar screen for
                    // this place's coordinates and name.
                    FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(lat, lon, (String) meteoInfo.getLocalita().get("nome")));
                });

                convertView.findViewById(R.id.moreInformationContainer).setOnClickListener((view) -> {
                    FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(lat, lon, (String) meteoInfo.getLocalita().get("nome")));
                });

            } catch (NumberFormatException e) {
                //Ignore
            }

            // The radar model is read through the base class's getObject rather than data.get.
            InteractiveRadarMapWidget interactiveRadarMapWidget = (InteractiveRadarMapWidget) getObject(position);

            RadarMapContainerView view = convertView.findViewById(R.id.radar_map_container_view);
            // The container view gets its model, the fragment manager for hosting and the inner
            // container it fills.
            view.setInteractiveRadarMapWidget(interactiveRadarMapWidget);
            view.setChildFragmentManager(childFragmentManager);
            view.setWidgetContainer(convertView.findViewById(R.id.widget_inner_container));
        } else {
            // Types without a branch get no view.
            return null;
        }
        return convertView;
    }

    /**
     * The listener may be set after construction; the compare click reads the field when it fires,
     * so the latest one is used.
     */
    public void setDayForecastListener(DayForecastListener dayForecastListener) {
        this.dayForecastListener = dayForecastListener;
    }

    /**
     * Callbacks for the host screen; onCompareForecastsClicked fires from the compare-forecasts
     * button in the bottom item.
     */
    public interface DayForecastListener {
        void onCompareForecastsClicked();

        void onScrollToMarineClicked();
    }
}
