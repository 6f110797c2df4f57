/*
 * Fills a weather summary card from one Meteo object. inflateAndLoad inflates the layout, stores
 * the data, caps the width and then calls loadWidget, which reads every value from that stored
 * object. loadWidget writes the background, current readings, today's min and max, wind, humidity,
 * precipitation, pressure, sun and moon times and a seven-slot hourly row through
 * fillForecastHour. It also wires a button that swaps in a HomeFragment for the same location.
 * loadWidget must only run after meteoInfo is set, since it dereferences it throughout.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForecastSummaryWidget extends RelativeLayout {

    /**
     * Assigned only in inflateAndLoad; the constructors leave it null, so loadWidget depends on
     * the widget having been built through that factory.
     */
    private Meteo meteoInfo;

    public ForecastSummaryWidget(Context context) {
        super(context);
    }

    public ForecastSummaryWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ForecastSummaryWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates with attachToRoot false, so the caller is the one that adds the returned view to
     * the container. The layout root must be this class for the cast to succeed.
     */
    public static ForecastSummaryWidget inflateAndLoad(Context context, ViewGroup container, Meteo meteo){
        ForecastSummaryWidget forecastSummaryWidget = (ForecastSummaryWidget) LayoutInflater.from(context).inflate(R.layout.view_forecast_summary, container, false);
        forecastSummaryWidget.meteoInfo = meteo;
        Dips.setMaxWidgetWidth(context, forecastSummaryWidget);
        forecastSummaryWidget.loadWidget();
        return forecastSummaryWidget;
    }

    public void loadWidget(){
        // BACKGROUND
        int bgImgResource = MeteoResourceUtil.getWeatherBackgroundStrip(getContext(), meteoInfo.getSituazioneBackgroundSymbol());
        // The background strip is center-cropped and then given corners of 15 dp, converted to
        // pixels for the current display density.
        Glide
                .with(this)
                .load(bgImgResource)
                .transform(new CenterCrop(), new RoundedCorners(Dips.dipsToIntPixels(15, getContext())))
                .into((ImageView) findViewById(R.id.forecast_summary_bg));

        // CURRENT SITUATION TEMPERATURE
        ((TextView) findViewById(R.id.forecast_summary_temp)).setText(MeteoResourceUtil.getPrefferedTemp(getContext(), meteoInfo.getSituazione(), "temperatura"));
        // CURRENT SITUATION ICON
        ((ImageView) findViewById(R.id.forecast_summary_icon)).setImageResource(MeteoResourceUtil.getWeatherIcon(getContext(), meteoInfo.getSituazione().get("simbolo")));
        // SITUATION TEXT
        ((TextView) findViewById(R.id.forecast_summary_situation)).setText(meteoInfo.getDescrizione());

        // The first daily entry is treated as today and supplies min and max; an empty daily list
        // would throw here.
        Map<String, String> today = meteoInfo.getDaily().get(0);

        // MIN/MAX TEMP
        ((TextView) findViewById(R.id.forecasst_summary_temp_min)).setText(MeteoResourceUtil.getPrefferedTemp(getContext(), today, "min"));
        ((TextView) findViewById(R.id.forecasst_summary_temp_max)).setText(MeteoResourceUtil.getPrefferedTemp(getContext(), today, "max"));

        // WIND AND HUM
        ((TextView) findViewById(R.id.forecast_summary_wind_humidity)).setText(StringUtils.fromHtml(
                getContext().getString(R.string.forecast_summary_wind_humidity,
                MeteoResourceUtil.getPrefferedWind(getContext(), meteoInfo.getSituazione(), "wind"),
                meteoInfo.getSituazione().get("umidita")
        )));

        // PREC AND PRESS
        TextView precAndPress = (TextView) findViewById(R.id.forecast_summary_prec_press);
        // Any failure while reading the first hour of the first forecast block, such as an empty
        // list, or while formatting the string, falls back to a dash.
        try {
            precAndPress.setText(Html.fromHtml(getContext().getString(
                    R.string.forecast_summary_prec_press,
                    meteoInfo.getForecast().get(0).get(0).get("precipitazioni_descri"),
                    meteoInfo.getSituazione().get("pressione")
            )));
        }catch (Exception e){
            precAndPress.setText("-");
        }

        // SUN
        ((TextView) findViewById(R.id.forecast_summary_sun)).setText(getContext().getString(
                R.string.forecast_summary_effemeridi,
                meteoInfo.getEffemeridi().get("sole_sorge"),
                meteoInfo.getEffemeridi().get("sole_tramonta")
        ));

        // MOON
        ((TextView) findViewById(R.id.forecast_summary_moon)).setText(getContext().getString(
                R.string.forecast_summary_effemeridi,
                meteoInfo.getEffemeridi().get("luna_leva"),
                meteoInfo.getEffemeridi().get("luna_cala")
        ));


        // HOURLY
        // Take the first 7 hours, skipping consecutive duplicates, to fill a 7 items row
        List<Map<String, String>> forecastHours = new ArrayList<>();
        // Holds the hour of the last entry kept, so only repeats of the previous kept hour are
        // dropped. Hours 10, 10, 11, whether within one block or across blocks, give a list of 10
        // and 11.
        String lastHour = null;
        // The label lets the size check inside the inner loop stop both loops once seven entries
        // are collected.
        outerloop:
        for(int i = 0; i < meteoInfo.getForecast().size(); i++){
            List<Map<String, String>> forecast = meteoInfo.getForecast().get(i);
            for(int x = 0; x < forecast.size(); x++){
                Map<String, String> item = forecast.get(x);
                if(!item.get("ora").equals(lastHour)){
                    forecastHours.add(item);
                    lastHour = item.get("ora");
                }

                if(forecastHours.size() == 7){
                    break outerloop;
                }
            }
        }
        // Slots are numbered 1 to 7 to match the view ids. This expects seven entries to have been
        // collected, as get throws otherwise.
        for(int i=0; i < 7; i++){
            fillForecastHour(i+1, forecastHours.get(i));
        }


        // DISPLAY MORE DETAILS BTN
        findViewById(R.id.forecast_summary_cta).setOnClickListener(v -> {
            Fragment fragment = new HomeFragment();
            Bundle args = new Bundle();
            // The location id is stored as a string and parsed on each click, so it must be
            // numeric.
            args.putInt("lid", Integer.parseInt(meteoInfo.getLocalita().get("lid")));
            args.putBoolean("backButtonShow", true);
            fragment.setArguments(args);
            FragmentsManager.getInstance().setContentFragment(fragment);
        });
    }

    /**
     * Resolves views by building their id names at run time, so the layout must define
     * forecast_summary_hour_N and forecast_summary_hour_icon_N for every slot number passed in.
     */
    private void fillForecastHour(int i, Map<String, String> forecastHour){
        // HOUR
        TextView view = ((TextView) findViewById(getContext().getResources().getIdentifier("forecast_summary_hour_" + i, "id", getContext().getPackageName())));
        view.setText(forecastHour.get("ora"));
        // ICON
        ImageView imageView = (ImageView) findViewById(getContext().getResources().getIdentifier("forecast_summary_hour_icon_" + i, "id", getContext().getPackageName()));
        imageView.setImageResource(MeteoResourceUtil.getWeatherIcon(getContext(), forecastHour.get("simbolo")));
    }
}
