/*
 * Turns the active network reported by ConnectivityManager into the two strings that ad requests
 * carry. Both public methods read it through activeNetwork. When the system gives no connectivity
 * service or there is no active network, the status is "none" and the technology is the empty
 * string.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network facts sent with ad requests: the reachability status ("none", "wifi" or "wwan") and
 * the radio access technology of the mobile network ("" when not on one).
 */
public class BDConnectivity {

	public static String getNetworkStatus(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected())
			return "none";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "wwan";
	}

	public static String getRadioAccessTechnology(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only a mobile network has a radio technology here; wifi, ethernet and other types give
		// the empty string even when connected.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE)
			return "";
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			// Any subtype not listed above falls here, so unknown or newer 3G-era subtypes such as
			// NETWORK_TYPE_HSPA all report "3G".
			default:
				return "3G";
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
