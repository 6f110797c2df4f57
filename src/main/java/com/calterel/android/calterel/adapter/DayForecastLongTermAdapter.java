/*
 * Fills a list view for a long-term day forecast from rows in the inherited data list, choosing
 * the layout by the inherited getItemViewType. Type 0 rows are string maps bound into a forecast
 * item with a label, weather icon, temperature, a precipitation gauge, precipitation text and a
 * rotated wind arrow. Type 2 rows go to the inherited createBannerRow, and type 8 rows hold
 * EphemeridesWidgetData that HomeEffemeridiWidget turns into a view. Because convertView is
 * reused, most properties a forecast row changes conditionally are reset before they are set
 * again.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.views.HomeEffemeridiWidget;

import java.util.ArrayList;
import java.util.Map;

public class DayForecastLongTermAdapter extends FooterBannerAdapter {

    private FragmentManager childFragmentManager;
    private Meteo meteoInfo;
    /**
     * Only read for type 8 rows, where dayIndex == 0 becomes the last argument of
     * HomeEffemeridiWidget.inflateAndLoad; the short constructor leaves it at 0.
     */
    private int dayIndex;

    public DayForecastLongTermAdapter(Context context, ArrayList data, String bannerPosition) {
        super(context, data, bannerPosition);
    }

    /**
     * Chains to the three-argument constructor so the inherited context, data and banner position
     * are set before the extra fields.
     */
    public DayForecastLongTermAdapter(Context context, ArrayList data, String bannerPosition, FragmentManager childFragmentManager, Meteo meteoInfo, int dayIndex) {
        this(context, data, bannerPosition);
        this.childFragmentManager = childFragmentManager;
        this.meteoInfo = meteoInfo;
        this.dayIndex = dayIndex;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            // Inflated with no parent, so the root's layout params come from no parent; recycled
            // rows skip inflation and are rebound in place.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.forecast_long_term_item, null);
            }

            Map<String, String> oggi = (Map<String, String>) data.get(position);

            // The divider is made visible first because a recycled view that last showed position
            // 4 would still have it hidden.
            convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            // Position 0 gets rounded top corners, position 4 gets rounded bottom corners and no
            // divider, and every other position gets the middle background.
            if (position == 0) {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_rounded_top);
            } else if (position == 4) {
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_rounded_bottom);
            } else {
                convertView.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_middle);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.hour_label);
            // Positions 0 to 4 use fixed label resources; any later position shows the row's ora
            // value instead.
            if (position == 0) {
                tv.setText(R.string.forecast_long_term_item_1);
            } else if (position == 1) {
                tv.setText(R.string.forecast_long_term_item_2);
            } else if (position == 2) {
                tv.setText(R.string.forecast_long_term_item_3);
            } else if (position == 3) {
                tv.setText(R.string.forecast_long_term_item_4);
            } else if (position == 4) {
                tv.setText(R.string.forecast_long_term_item_5);
            } else {
                tv.setText(oggi.get("ora"));
            }

            ((ImageView) convertView.findViewById(R.id.hour_w_icon)).setImageResource(MeteoResourceUtil.getWeatherIcon(context, oggi.get("simbolo")));
            ((TextView) convertView.findViewById(R.id.hour_temp_label)).setText(MeteoResourceUtil.getPrefferedTemp(context, oggi, "temperatura"));

            // Both precipitation gauges start hidden so a recycled row never keeps its previous
            // gauge; at most one is shown again below.
            RelativeLayout testTubeContainer = convertView.findViewById(R.id.test_tube_container);
            testTubeContainer.setVisibility(View.GONE);

            View snowFlakeContainer = convertView.findViewById(R.id.hour_snow_flake_container);
            snowFlakeContainer.setVisibility(View.GONE);

            // A missing, empty or "0" value gives 0, and a non-numeric value logs its stack trace
            // and also leaves 0, so no gauge is shown.
            int precIco = 0;
            String ico = oggi.get("precipitazioni_ico");
            if (ico == null || ico.equalsIgnoreCase("") || ico.equalsIgnoreCase("0")) {
                precIco = 0;
            } else {
                try {
                    precIco = Integer.valueOf(ico);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (precIco > 0) {
                String valoreColor = oggi.get("precipitazioni_colore").trim();

                // accumulo_neve equal to "1" after trimming selects the snow flake gauge; any
                // other value, including null, selects the test tube.
                if (oggi.get("accumulo_neve") != null && oggi.get("accumulo_neve").trim().equalsIgnoreCase("1")) {
                    try {
                        // Color.parseColor throws on an unparseable color; the empty catch absorbs
                        // it and the snow container stays hidden.
                        convertView.findViewById(R.id.day_item_snow_flake_fill_color).setBackgroundColor(Color.parseColor(valoreColor));

                        int snowFlakeHeight = context.getResources().getDimensionPixelSize(R.dimen.snow_flake_height);

                        // precIco is a fill percentage
                        int height = (precIco * snowFlakeHeight) / 100;

                        // With precIco 40 and a 50 px snow flake height the filler becomes 40 * 50
                        // / 100 = 20 px; multiplying before dividing keeps integer division from
                        // truncating to 0.
                        View view = convertView.findViewById(R.id.day_item_snow_flake_filler);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = height;
                        view.setLayoutParams(params);

                        snowFlakeContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                } else {
                    testTubeContainer.setVisibility(View.VISIBLE);

                    View testTubeView = convertView.findViewById(R.id.test_tube_view);

                    // Unlike the snow branch, a color that cannot be parsed falls back to black
                    // rather than hiding the gauge.
                    Integer colorInt = StringUtils.parseColorSafely(valoreColor);
                    int fillColor = colorInt != null ? colorInt : Color.BLACK;

                    convertView.findViewById(R.id.test_tube_fill_color).setBackgroundColor(fillColor);

                    int testTubeDimension = context.getResources().getDimensionPixelSize(R.dimen.test_tube_height);

                    // Same percentage scaling as the snow filler, e.g. precIco 25 on an 80 px tube
                    // gives 20 px.
                    int height = (precIco * testTubeDimension) / 100;

                    ViewGroup.LayoutParams params = testTubeView.getLayoutParams();
                    params.height = height;
                    testTubeView.setLayoutParams(params);
                }
            }

            // Description and amount are joined by a newline only when both are non-empty, so
            // "Rain" and "5 mm" give "Rain\n5 mm", while an empty description gives just "5 mm".
            String valoreDesc = oggi.get("precipitazioni_descri");

            if (oggi.get("precipitazioni_valore") != null && !oggi.get("precipitazioni_valore").isEmpty()) {

                if (!valoreDesc.isEmpty()) {
                    valoreDesc += "\n";
                }

                valoreDesc += oggi.get("precipitazioni_valore");
            }

            ((TextView) convertView.findViewById(R.id.hour_prec_label)).setText(valoreDesc);

            TextView wind_value_tv = (TextView) convertView.findViewById(R.id.hour_wind_label);
            String prefferedWind = MeteoResourceUtil.getPrefferedWind(context, oggi, "wind");
            wind_value_tv.setText(prefferedWind);

            // The wind text is hidden when the preferred value is null, empty or a lone "-"
            // ignoring surrounding spaces.
            boolean showWindInformation = prefferedWind != null && !prefferedWind.isEmpty() && !prefferedWind.trim().equalsIgnoreCase("-");
            wind_value_tv.setVisibility(showWindInformation ? View.VISIBLE : View.GONE);

            ImageView wind_icon_iv = (ImageView) convertView.findViewById(R.id.hour_wind_ico);

            wind_icon_iv.setVisibility(View.VISIBLE);
            wind_icon_iv.setBackgroundResource(R.drawable.circular_background_colored);
            wind_icon_iv.setPadding(0, 0, 0, 0);

            Drawable background = wind_icon_iv.getBackground();
            if (background instanceof GradientDrawable) {
                // mutate gives this view its own drawable state, so tinting it does not recolor
                // other views built from the same background resource.
                GradientDrawable backgroundDrawable = (GradientDrawable) wind_icon_iv.getBackground().mutate();

                // A missing, empty or unparseable wind_color falls back to primary_color.
                if (oggi.get("wind_color") != null && !oggi.get("wind_color").isEmpty()) {
                    try {
                        backgroundDrawable.setColor(Color.parseColor(oggi.get("wind_color")));
                    } catch (Exception e) {
                        backgroundDrawable.setColor(context.getColor(R.color.primary_color));
                    }
                } else {
                    backgroundDrawable.setColor(context.getColor(R.color.primary_color));
                }
            }

            // Removes a rotation animation left by a recycled row before a new one starts or the
            // no-wind icon is shown.
            wind_icon_iv.clearAnimation();

            if (oggi.get("wind_rotation") != null && !oggi.get("wind_rotation").isEmpty()) {
                wind_icon_iv.setImageResource(R.drawable.wind_arrow_icon);
                int degree = 0;
                try {
                    // A non-integer wind_rotation leaves the arrow at 0 degrees.
                    degree = Integer.parseInt(oggi.get("wind_rotation"));
                } catch (NumberFormatException ignored) {
                }
                // A zero-length animation with fillAfter keeps the arrow turned by degree about
                // its own center, e.g. 90 turns it a quarter turn clockwise.
                RotateAnimation rotate = new RotateAnimation(0, degree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(0);
                rotate.setRepeatCount(0);
                rotate.setFillAfter(true);
                wind_icon_iv.startAnimation(rotate);
            } else {
                wind_icon_iv.setImageResource(R.drawable.no_wind_icon);
                wind_icon_iv.setRotation(0);
            }

            return convertView;
        } else if (getItemViewType(position) == 2) {
            return createBannerRow(convertView, position);
        } else if (getItemViewType(position) == 8) {
            // A recycled ephemerides view is returned as it is, so it is not reloaded with this
            // position's EphemeridesWidgetData.
            if (convertView != null) {
                return convertView;
            }

            EphemeridesWidgetData ephemeridesWidgetData = (EphemeridesWidgetData) data.get(position);

            return HomeEffemeridiWidget.inflateAndLoad(context, parent, ephemeridesWidgetData.getMeteoInfo(), ephemeridesWidgetData.getSelectedDate(), dayIndex == 0);
        }
        // Reached for view types other than 0, 2 and 8, for which no view is built.
        return null;
    }
}
