/*
 * Renders one forecast as a single cell of the comparison grid. inflateAndLoad inflates the
 * layout, stores the forecast and calls fillView, which fills the weather and flag icons, the
 * temperature, a precipitation gauge and a wind readout. A null forecast leaves the cell as
 * inflated and does not hide its placeholder, so a column can pad rows it has no data for.
 * Temperature and wind units follow the user's preferences, read through MeteoResourceUtil each
 * time a cell is filled.
 */
package com.calterel.android.calterel.views.compare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;

public class CompareForecastCell extends RelativeLayout {
	
	/**
	 * Set by inflateAndLoad just before fillView runs; null marks an empty padding cell.
	 */
	private Forecast forecast;
	
	public CompareForecastCell(Context context) {
		super(context);
	}
	
	public CompareForecastCell(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CompareForecastCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Looks up child views by id, so it only works on the inflated layout; inflateAndLoad is its
	 * sole caller.
	 */
	private void fillView() {
		if(forecast != null) {
			((TextView)findViewById(R.id.placeholder)).setVisibility(GONE);
			
			((ImageView)findViewById(R.id.w_icon)).setImageResource(
					MeteoResourceUtil.getWeatherIcon(getContext(), "" + forecast.getRealSituation()));
			((ImageView)findViewById(R.id.f_icon)).setImageResource(
					MeteoResourceUtil.getFlagIcon(getContext(), forecast.getFlag()));
			
			TextView tempLabel = findViewById(R.id.temp_label);
			// Picks Celsius or Fahrenheit from the stored preference; the chosen float is
			// formatted through the compare_temp_value string.
			float temp = MeteoResourceUtil.isPreferredTempCelsius(getContext()) ? forecast.getTemperature() : forecast.getTemperatureF();
			tempLabel.setText(getContext().getString(R.string.compare_temp_value, temp));
			
			RelativeLayout testTubeContainer = findViewById(R.id.test_tube_container);
			// Both precipitation gauges start hidden, and at most one is shown below; snow is
			// checked first, so it wins over other precipitation.
			testTubeContainer.setVisibility(View.INVISIBLE);
			
			View snowFlakeContainer = (View)findViewById(R.id.hour_snow_flake_container);
			snowFlakeContainer.setVisibility(View.INVISIBLE);
			
			if(forecast.getPrecipitationDetails() != null && forecast.getPrecipitationDetails().isSnow()) {
				int percentage = forecast.getPrecipitationDetails().getPrecipitationContainerFill();
				
				// A malformed hex color makes parseColor throw, and the empty catch then leaves
				// the flake hidden, because VISIBLE is only set at the end of the try.
				try {
					int color = Color.parseColor(forecast.getPrecipitationDetails().getHexColor());
					snowFlakeContainer.findViewById(R.id.day_item_snow_flake_fill_color)
							.setBackgroundColor(color);
					
					// Pixel height is the fill percentage of the flake height, multiplied before
					// dividing in int arithmetic: 40% of a 50 px flake gives 40*50/100 = 20 px,
					// and 33% gives 1650/100 = 16 px after truncation.
					int fillHeight = (int)(percentage * getContext().getResources().getDimensionPixelSize(R.dimen.snow_flake_height) / 100);
					View filler = snowFlakeContainer.findViewById(R.id.day_item_snow_flake_filler);
					ViewGroup.LayoutParams layoutParams = filler.getLayoutParams();
					layoutParams.height = fillHeight;
					filler.setLayoutParams(layoutParams);
					
					snowFlakeContainer.setVisibility(View.VISIBLE);
				} catch(Exception e) {
				
				}
			} else if(forecast.getPrecipitationDetails() != null && forecast.getPrecipitationDetails().isPrecipitation()) {
				int percentage = forecast.getPrecipitationDetails().getPrecipitationContainerFill();
				
				testTubeContainer.setVisibility(View.VISIBLE);
				
				View testTube = findViewById(R.id.test_tube_view);
				
				// Unlike the snow branch, a color that cannot be parsed falls back to opaque black
				// (0xFF000000) and the tube is still shown.
				Integer colorObj = StringUtils.parseColorSafely(forecast.getPrecipitationDetails().getHexColor());
				int color = colorObj != null ? colorObj : 0xFF000000;
				findViewById(R.id.test_tube_fill_color).setBackgroundColor(color);

				// Same percentage formula as the flake, scaled by the tube height; here the tube
				// view itself is resized.
				int fillHeight = (int)(percentage * getContext().getResources().getDimensionPixelSize(R.dimen.test_tube_height) / 100);
				
				ViewGroup.LayoutParams layoutParams = testTube.getLayoutParams();
				layoutParams.height = fillHeight;
				testTube.setLayoutParams(layoutParams);
			}
			
			TextView windLabel = findViewById(R.id.wind_label);
			ImageView windIcon = findViewById(R.id.wind_icon);
			
			// Shows "-" with no icon when there are no wind details, or when the speed is not
			// positive and the km/h description is null or "-".
			if(forecast.getWindDetails() == null || (!(forecast.getWindDetails().getWindSpeedInKmh() > 0) && (forecast.getWindDetails().getWindSpeedInKmhDescription() == null || forecast.getWindDetails().getWindSpeedInKmhDescription().equals("-")))) {
				windIcon.setImageDrawable(null);
				windLabel.setText("-");
			} else {

				// A positive speed is shown as a number in km/h or knots; otherwise the textual
				// description for the preferred unit is used.
				if (forecast.getWindDetails().getWindSpeedInKmh() > 0) {
					float speed = MeteoResourceUtil.isPreferredWindKM(getContext()) ?
							forecast.getWindDetails().getWindSpeedInKmh() :
							forecast.getWindDetails().getWindSpeedInKnots();

					windLabel.setText(getContext().getString(R.string.compare_wind_value, speed));
				} else {
					windLabel.setText(MeteoResourceUtil.isPreferredWindKM(getContext()) ?
							forecast.getWindDetails().getWindSpeedInKmhDescription() :
							forecast.getWindDetails().getWindSpeedInKnotsDescription());
				}

				// Without a wind icon the label is overwritten with "-", even if a speed was just
				// written above.
				if (forecast.getWindDetails().getWindSpeedIcon() == null || forecast.getWindDetails().getWindSpeedIcon().equals("")) {
					windIcon.setImageDrawable(null);
					windLabel.setText("-");
				} else {
					windIcon.setVisibility(VISIBLE);

					int rotation = forecast.getWindDetails().getWindDirection();
					// A zero-duration rotation with fillAfter keeps the arrow turned by the wind
					// direction in degrees about its centre, so 90 leaves it a quarter turn
					// clockwise.
					RotateAnimation movement = new RotateAnimation( /* Rotate */
							0, rotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, /* Pivot is the middle of the component rotated */
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					movement.setDuration(0);
					movement.setRepeatCount(0);
					movement.setFillAfter(true);
					windIcon.startAnimation(movement);
				}
			}
		}
	}
	
	/**
	 * Inflates without attaching so the caller adds the cell itself; the cast requires the
	 * layout's root to be this class.
	 */
	public static CompareForecastCell inflateAndLoad(Context context, ViewGroup parent, Forecast forecast) {
		CompareForecastCell cell = (CompareForecastCell) LayoutInflater.from(context).inflate(R.layout.compare_forecast_cell, parent, false);
		cell.forecast = forecast;
		cell.fillView();
		return cell;
	}
	
	/**
	 * Takes a View visibility constant; columns pass GONE for their last cell.
	 */
	public void setDividerVisibility(int state) {
		findViewById(R.id.cell_separator).setVisibility(state);
	}
	
}
