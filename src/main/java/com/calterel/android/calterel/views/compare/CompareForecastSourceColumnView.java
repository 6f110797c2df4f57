/*
 * Draws one forecast source as a vertical column: a logo, then exactly maxForecastCount forecast
 * cells, with null forecasts past the end of the source's list so columns of different lengths
 * line up. Each cell gets its own rectangle background whose tint and rounded corners depend on
 * the column's Position: FIRST uses a distinct tint and rounds the left edge, LAST rounds the
 * right edge, MIDDLE stays square. inflateAndLoad sets all fields before fillView reads them.
 */
package com.calterel.android.calterel.views.compare;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.compare.ForecastSource;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.ThemeUtils;

public class CompareForecastSourceColumnView extends LinearLayout {
	
	/**
	 * Number of rows to draw, shared by all columns of a day so rows align.
	 */
	private int maxForecastCount;
	
	public enum Position {
		FIRST,
		MIDDLE,
		LAST
	}
	
	private ForecastSource forecastSource;
	private Position position;
	
	public CompareForecastSourceColumnView(Context context) {
		super(context);
	}
	
	public CompareForecastSourceColumnView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CompareForecastSourceColumnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	private void fillView() {
		ImageView logo = findViewById(R.id.compare_source_logo);
		logo.setImageResource(forecastSource.getIconResource());

		// Only sources with a description get a tappable logo; the dialog's neutral button opens
		// the source link with ACTION_VIEW.
		if(forecastSource.getDescription() != null) {
			logo.setOnClickListener((v) -> new MaterialAlertDialogBuilder(getContext())
					.setTitle(forecastSource.getDisplayName())
					.setMessage(Html.fromHtml(forecastSource.getDescription()))
					.setNeutralButton(R.string.goto_link, (dialog, which) -> {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forecastSource.getLink()));
						getContext().startActivity(intent);
					})
					.setPositiveButton(R.string.ok, null)
					.show());
		}

		LinearLayout container = findViewById(R.id.compare_source_hour_container);
		for (int i = 0; i < maxForecastCount; i++) {
			// Rows past the source's own list get a null forecast, giving an empty padding cell.
			Forecast forecast = i < forecastSource.getForecastList().size() ? forecastSource.getForecastList().get(i) : null;
			
			CompareForecastCell cell = CompareForecastCell.inflateAndLoad(getContext(), this, forecast);
			
			// Divider removal uses maxForecastCount, so the bottom row of the grid loses it even
			// if it is a padding cell.
			if (i == maxForecastCount - 1) {
				cell.setDividerVisibility(GONE);
			}
			
			// 10 dp converted to pixels for the current screen density.
			float cornerRadius = Dips.asFloatPixels(10, getContext());
			
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.RECTANGLE);
			
			// Corner radii come in x,y pairs ordered top-left, top-right, bottom-right,
			// bottom-left, so the FIRST column rounds only left corners: top-left on the first
			// row, bottom-left on the last.
			if(position == Position.FIRST) {
				if(!ThemeUtils.isDarkModeOn(getContext())) {
					DrawableCompat.setTint(shape, getResources().getColor(R.color.standard_list_item_background_darker));
				} else {
					DrawableCompat.setTint(shape, getResources().getColor(R.color.standard_list_item_background_lighter_dark));
				}

				if(forecastSource.getForecastList().size() == 1) {
					shape.setCornerRadii(new float[] { cornerRadius, cornerRadius,0,0,0,0, cornerRadius,cornerRadius });
				} else if(i == 0) {
					shape.setCornerRadii(new float[] { cornerRadius,cornerRadius,0,0,0,0, 0,0 });
				} else if(i == maxForecastCount - 1) {
					shape.setCornerRadii(new float[] { 0,0,0,0,0,0, cornerRadius,cornerRadius });
				}
			} else {
				if(!ThemeUtils.isDarkModeOn(getContext())) {
					DrawableCompat.setTint(shape, getResources().getColor(R.color.standard_list_item_background));
				} else {
					DrawableCompat.setTint(shape, getResources().getColor(R.color.standard_list_item_background_dark));
				}

				// LAST mirrors FIRST on the right: top-right on the first row, bottom-right on the
				// last; MIDDLE columns keep square corners.
				if(position == Position.LAST) {
					if(forecastSource.getForecastList().size() == 1) {
						shape.setCornerRadii(new float[]{0,0, cornerRadius,cornerRadius,cornerRadius,cornerRadius, 0,0});
					} else if(i == 0) {
						shape.setCornerRadii(new float[]{0,0,cornerRadius,cornerRadius,0,0,0,0});
					} else if(i == maxForecastCount - 1) {
						shape.setCornerRadii(new float[]{0,0,0,0,cornerRadius,cornerRadius,0,0});
					}
				}
			}

			// A new drawable per cell keeps each cell's tint and radii separate.
			cell.setBackground(shape);
			
			container.addView(cell);
		}
	}
	
	/**
	 * Inflates without attaching so the caller adds the column; fields must be set before
	 * fillView, which reads them all.
	 */
	public static CompareForecastSourceColumnView inflateAndLoad(Context context, ViewGroup parent, Position position, ForecastSource forecastSource, int maxForecastCount) {
		CompareForecastSourceColumnView view = (CompareForecastSourceColumnView) LayoutInflater.from(context).inflate(R.layout.compare_forecast_source_column, parent, false);
		view.forecastSource = forecastSource;
		view.position = position;
		view.maxForecastCount = maxForecastCount;
		view.fillView();
		return view;
	}
	
}
