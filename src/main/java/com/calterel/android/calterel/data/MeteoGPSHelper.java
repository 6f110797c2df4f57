/*
 * Delivers one location to a LocationResult callback. The source is the first live update from the
 * GPS or network provider or, failing that, the newest last-known fix after 20 seconds.
 * getLocation registers a listener on each enabled provider and starts a timer. The first listener
 * to fire cancels the timer and unregisters both listeners. If the timer fires first, its task
 * unregisters both and reports the more recent cached fix, or null.
 */
package com.calterel.android.calterel.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MeteoGPSHelper {

	Timer timer1;
	LocationManager lm;
	LocationResult locationResult;
	/**
	 * Set by getLocation and read again by the timer task to choose which providers to ask for a
	 * last-known fix.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	
	public boolean getLocation(Context context, LocationResult result){
		locationResult = result;
		if(lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// An exception here leaves the flag unchanged, which is false on the first call, so that
		// provider is treated as disabled.
		try { gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }
		catch(Exception ex) { }
		try{ network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
		catch(Exception ex) { }
		
		// When both providers are off, the method returns false, starts no timer and never invokes
		// the callback.
		if(!gps_enabled && !network_enabled){ return false;
		}else{ 
			if(gps_enabled){ lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps); }
			if(network_enabled){ lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork); }
		}
		
		timer1 = new Timer();
		// Fallback after 20000 ms if neither listener has delivered a fix.
		timer1.schedule(new GetLastLocation(), 20000);
		return true;
	}

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// The timer is cancelled before the result is delivered, so the fallback task does not
			// report a second location.
			timer1.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			Location net_loc = null, gps_loc = null;
			if(gps_enabled){ gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); }
			if(network_enabled){ net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); }
			if(gps_loc != null && net_loc != null){
				// When both providers have a cached fix, the one with the larger timestamp,
				// meaning the more recent one, is reported.
				if(gps_loc.getTime() > net_loc.getTime()){ locationResult.gotLocation(gps_loc);
				}else{ locationResult.gotLocation(net_loc); }
				return;
			}
			if(gps_loc != null){ locationResult.gotLocation(gps_loc); return; }
			if(net_loc != null){ locationResult.gotLocation(net_loc); return; }
			// Reports null when no enabled provider has a cached fix, so callers must handle a
			// null location.
			locationResult.gotLocation(null);
		}
	}
	
	/**
	 * Callback for the result; from the timer path it is invoked on the Timer's background thread.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
