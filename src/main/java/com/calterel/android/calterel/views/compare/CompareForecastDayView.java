/*
 * Builds one day of the comparison: a capitalised day label, a 1h/3h toggle button, a column of
 * hour labels and one column per forecast source. inflateAndLoad sets the fields before loadView
 * reads them, and views are only added during that single load. Hour labels come from the base
 * source's forecast list, while every source column is sized to the day's maximum forecast count
 * so rows line up. A toggle click only reports the day to the listener; this view does not change
 * itself.
 */
package com.calterel.android.calterel.views.compare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.compare.CompareForecastDay;
import com.calterel.android.calterel.model.compare.ForecastSource;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.utils.StringUtils;

public class CompareForecastDayView extends LinearLayout {
	
	private CompareForecastDay forecastDay;
	private CompareForecastDayListener listener;
	/**
	 * Chooses the toggle icon: the 3h drawable when true, the 1h drawable when false.
	 */
	private boolean showThreeHourly;
	
	public CompareForecastDayView(Context context) {
		super(context);
	}
	
	public CompareForecastDayView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CompareForecastDayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public static CompareForecastDayView inflateAndLoad(Context context, ViewGroup parent, CompareForecastDay forecastDay,
														boolean showThreeHourly, CompareForecastDayListener listener) {
		CompareForecastDayView view = (CompareForecastDayView) LayoutInflater.from(context)
				.inflate(R.layout.compare_forecast_day_view, parent, false);
		view.forecastDay = forecastDay;
		view.listener = listener;
		view.showThreeHourly = showThreeHourly;
		view.loadView();
		return view;
	}
	
	private void loadView() {
		((TextView)findViewById(R.id.compare_day_label)).setText(StringUtils.capitalizeFirstLetter(forecastDay.getDay()));
		
		LinearLayout container = findViewById(R.id.compare_hours_container);
		
		View hourlyButton = findViewById(R.id.hour_button);
		
		if(forecastDay.isSingleDay()) {
			// INVISIBLE rather than GONE keeps the button's space, so the day label layout does
			// not shift.
			hourlyButton.setVisibility(View.INVISIBLE);
		} else {
			((ImageView) hourlyButton).setImageResource(showThreeHourly ? R.drawable.meteo_3h_gray : R.drawable.meteo_1h_gray);
			hourlyButton.setOnClickListener((v) -> {
				// With no listener the click is ignored.
				if (listener != null) {
					listener.onHourlySwitchClicked(forecastDay);
				}
			});
		}

		ForecastSource baseSource = forecastDay.getBaseSource();
		
		// One hour row per base-source forecast; the last row loses its divider so the list ends
		// cleanly.
		for (int i = 0; i < baseSource.getForecastList().size(); i++) {
			Forecast forecast = baseSource.getForecastList().get(i);
			
			CompareForecastHourView hourView = CompareForecastHourView.inflateAndLoad(getContext(), this, forecast.getTimeDetails().getHour());
			
			if (i == baseSource.getForecastList().size() - 1) {
				hourView.setDividerVisibility(GONE);
			}
			
			container.addView(hourView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		container = findViewById(R.id.compare_source_container);
		// The base source always comes first with Position.FIRST; all columns share
		// getMaxForecastCount so shorter sources are padded with empty cells.
		container.addView(CompareForecastSourceColumnView.inflateAndLoad(getContext(), this, CompareForecastSourceColumnView.Position.FIRST, baseSource, forecastDay.getMaxForecastCount()));
		
		for (int i = 0; i < forecastDay.getOtherSources().size(); i++) {
			CompareForecastSourceColumnView.Position position = CompareForecastSourceColumnView.Position.MIDDLE;
			// Only the last other source is LAST, e.g. three other sources become MIDDLE, MIDDLE,
			// LAST; with no other sources no column is LAST.
			if (i == forecastDay.getOtherSources().size() - 1) {
				position = CompareForecastSourceColumnView.Position.LAST;
			}
			container.addView(CompareForecastSourceColumnView.inflateAndLoad(getContext(), this, position, forecastDay.getOtherSources().get(i), forecastDay.getMaxForecastCount()));
		}
	}
	
	/**
	 * Callback for the hourly toggle, receiving the day whose button was tapped.
	 */
	public interface CompareForecastDayListener {
		void onHourlySwitchClicked(CompareForecastDay forecastDay);
	}

}
