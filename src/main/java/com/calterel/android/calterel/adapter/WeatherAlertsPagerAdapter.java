/*
 * Pages through the official warnings of one place. Each page is a WeatherAlertDetailFragment
 * built from the place name, the whole warning list and the page's position, and every page gets
 * the same listener. A null list gives no pages.
 */
package com.calterel.android.calterel.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calterel.android.calterel.fragment.WeatherAlertDetailFragment;
import com.calterel.android.calterel.model.weather.WeatherAlert;

import java.util.ArrayList;

/**
 * One WeatherAlertDetailFragment per official warning of the place.
 */
public class WeatherAlertsPagerAdapter extends FragmentStatePagerAdapter {

    private final String locationName;
    private final ArrayList<WeatherAlert> weatherAlerts;
    private final WeatherAlertDetailFragment.WeatherAlertDetailListener listener;

    public WeatherAlertsPagerAdapter(FragmentManager fragmentManager, String locationName, ArrayList<WeatherAlert> weatherAlerts,
                                     WeatherAlertDetailFragment.WeatherAlertDetailListener listener) {
        super(fragmentManager);
        this.locationName = locationName;
        this.weatherAlerts = weatherAlerts;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return weatherAlerts != null ? weatherAlerts.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Every page receives the full list together with its own position.
        WeatherAlertDetailFragment fragment = WeatherAlertDetailFragment.create(locationName, weatherAlerts, position);
        // The listener is set on the instance and is not in its arguments, so only pages made here
        // get it.
        fragment.setListener(listener);
        return fragment;
    }
}
