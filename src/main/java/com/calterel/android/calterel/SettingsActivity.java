/*
 * Shows the settings screen from the preferences XML and keeps each listed preference's summary,
 * and from Honeycomb on the icon-style icon, in step with its stored value. onCreate fills in the
 * summaries once from the default SharedPreferences. After that, onSharedPreferenceChanged repeats
 * the same per-key mapping for whichever key changed, but only while the listener is registered
 * between onStart and onStop. A change to notification_enabled also starts device registration
 * through GcmManager.
 */
package com.calterel.android.calterel;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.gcm.GcmManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Preference pref = findPreference("automatic_location");
		// An absent key counts as on, so a key that was never stored shows the on summary.
		if (sharedPreferences.getBoolean("automatic_location", true)) {
			pref.setSummary(R.string.settings_auto_location_on);
		} else {
			pref.setSummary(R.string.settings_auto_location_off);
		}

		pref = findPreference("weather_icon_style");
		String iconStyle = sharedPreferences.getString("weather_icon_style", "cartoon");
		pref.setSummary(upperFirst(iconStyle));
		// Preference.setIcon needs API 11, hence the version check and the NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int iconID;
			// The comparisons ignore case, and any value other than simple or real, including the
			// cartoon default, falls back to the cartoon icon.
			if (iconStyle.equalsIgnoreCase("simple")) {
				iconID = R.drawable.simplew5;
			} else if (iconStyle.equalsIgnoreCase("real")) {
				iconID = R.drawable.realw5;
			} else {
				iconID = R.drawable.cartoonw5;
			}
			pref.setIcon(iconID);
		}

		pref = findPreference("temp_unit");
		if (sharedPreferences.getString("temp_unit", "c").equalsIgnoreCase("c")) {
			pref.setSummary(R.string.settings_celsius);
		} else {
			pref.setSummary(R.string.settings_fahrenheit);
		}

		pref = findPreference("wind_unit");
		if (sharedPreferences.getString("wind_unit", "km").equalsIgnoreCase("km")) {
			pref.setSummary(R.string.settings_kmh);
		} else {
			pref.setSummary(R.string.settings_kn);
		}

		pref = findPreference("sea_wind_unit");
		// Only the value km, in any case, shows km/h; the kn default and every other value show
		// knots.
		if (sharedPreferences.getString("sea_wind_unit", "kn").equalsIgnoreCase("km")) {
			pref.setSummary(R.string.settings_kmh);
		} else {
			pref.setSummary(R.string.settings_kn);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so summaries follow changes only while the
		// activity is started.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressLint("NewApi")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Looks up the Preference for the changed key before branching; each branch below repeats
		// the onCreate mapping for that key.
		Preference pref = findPreference(key);
		if (key.equalsIgnoreCase("automatic_location")) {
			if (sharedPreferences.getBoolean(key, true)) {
				pref.setSummary(R.string.settings_auto_location_on);
			} else {
				pref.setSummary(R.string.settings_auto_location_off);
			}
		} else if (key.equalsIgnoreCase("weather_icon_style")) {
			String iconStyle = sharedPreferences.getString(key, "cartoon");
			pref.setSummary(upperFirst(iconStyle));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int iconID;
				if (iconStyle.equalsIgnoreCase("simple")) {
					iconID = R.drawable.simplew5;
				} else if (iconStyle.equalsIgnoreCase("real")) {
					iconID = R.drawable.realw5;
				} else {
					iconID = R.drawable.cartoonw5;
				}
				pref.setIcon(iconID);
			}
		} else if (key.equalsIgnoreCase("temp_unit")) {
			if (sharedPreferences.getString(key, "c").equalsIgnoreCase("c")) {
				pref.setSummary(R.string.settings_celsius);
			} else {
				pref.setSummary(R.string.settings_fahrenheit);
			}
		} else if (key.equalsIgnoreCase("wind_unit")) {
			if (sharedPreferences.getString(key, "km").equalsIgnoreCase("km")) {
				pref.setSummary(R.string.settings_kmh);
			} else {
				pref.setSummary(R.string.settings_kn);
			}
		} else if (key.equalsIgnoreCase("sea_wind_unit")) {
			if (sharedPreferences.getString(key, "kn").equalsIgnoreCase("km")) {
				pref.setSummary(R.string.settings_kmh);
			} else {
				pref.setSummary(R.string.settings_kn);
			}
		} else if (key.equalsIgnoreCase("notification_enabled")) {
			// Runs on every change of this key, whether it was switched on or off.
			GcmManager gcm = new GcmManager(SettingsActivity.this);
			gcm.registerDeviceForGCM();
		}
	}

	/**
	 * Capitalises the first character and lowercases the rest, e.g. cartoon becomes Cartoon and
	 * REAL becomes Real; an empty string is returned unchanged.
	 */
	private static String upperFirst(String s) {
		if (s.length() > 0) {
			return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
		} else {
			return s;
		}
	}
}
