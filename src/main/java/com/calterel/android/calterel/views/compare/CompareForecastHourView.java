/*
 * Row header in the forecast comparison, inflated from a layout file, showing an hour label and a
 * divider that the caller can show or hide.
 */
package com.calterel.android.calterel.views.compare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.R;

/**
 * The hour label at the start of one row of the comparison, beside the sources' cells.
 */
public class CompareForecastHourView extends LinearLayout {

	public CompareForecastHourView(Context context) {
		super(context);
	}

	public CompareForecastHourView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public CompareForecastHourView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Inflates without attaching, so the caller must add the view to parent; the layout root must
	 * be a CompareForecastHourView or the cast fails. The hour is formatted into the
	 * compare_hour_value string.
	 */
	public static CompareForecastHourView inflateAndLoad(Context context, ViewGroup parent, int hour) {
		CompareForecastHourView view = (CompareForecastHourView) LayoutInflater.from(context).inflate(R.layout.compare_forecast_hour_view, parent, false);
		((TextView) view.findViewById(R.id.compare_hour_label)).setText(context.getString(R.string.compare_hour_value, hour));
		return view;
	}

	/**
	 * state is a View visibility constant such as VISIBLE or GONE.
	 */
	public void setDividerVisibility(int state) {
		findViewById(R.id.compare_hour_separator).setVisibility(state);
	}
}
