/*
 * Hosts one banner-sized DFP PublisherAdView inside a RelativeLayout and reloads it on a
 * fixed-rate timer. Each constructor reads the refresh period from the adv_dfp_refresh
 * preferences, builds the banner with a listener that shows or hides this view, sends a first
 * request and starts a single-thread scheduled executor. Every tick posts back to the UI thread,
 * rebuilds the custom targeting bundle from the FragmentsManager's current Meteo and loads a new
 * request. The Context must be an Activity, because the tick casts it.
 */
package com.calterel.android.calterel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The ad view thing.
 * 
 * All the things you need to do on your main layout to have this running.
 * 
 * -Add the class to the path com.calterel.android.calterel.utils.MeteoAdView
 * -On the layout add: 
 	<com.calterel.android.calterel.utils.MeteoAdView
        android:layout_width="fill_parent"
        android:layout_height="wrap_content"
        android:layout_gravity="center" 
        android:id="@+id/calteRelAdView"/>
 * -On your class place the call -> meteoAd.setAdRefresh(time);
 * 
 */

public class MeteoAdView extends RelativeLayout {

	public static final boolean DEBUG = true;
	/**
	 * Static, so the count runs across every instance in the process; updateParams pre-increments
	 * it and sends it as advcount, so the first request carries 1.
	 */
	private static int callCounter = 0;
	private Context ctx;
	private PublisherAdView dfpBanner;
	/**
	 * Used only when the adv_dfp_refresh preferences hold no stored value.
	 */
	private int ad_refresh = 10*1000; // Milliseconds
	/**
	 * Lets only the first setAdRefresh call on an instance take effect.
	 */
	private boolean refreshAlreadySet = false;
	private ScheduledExecutorService execServ;
	private String TAG = "calteRelAdView";
	private Bundle parametri = null;
	private String adContentURL = null;
	
	/**
	 * One TimerTask is shared by every executor that startCycleTask creates; it runs on the
	 * executor thread and hops to the UI thread before touching the banner.
	 */
	private TimerTask tt = new TimerTask() {
		@Override
		public void run() {
			((Activity) ctx).runOnUiThread(new Runnable() {							
				@Override
				public void run() {
					Log.d(TAG, "New DFP request " + ctx.toString());
					updateParams();
					loadAdRequest();
				}
			});		
		}
	};
	
	public MeteoAdView(Context context) {
		super(context);
		ctx = context;
		runDFPAds();
		startCycleTask();
	}

	public MeteoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		runDFPAds();
		startCycleTask();
	}

	public MeteoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
		runDFPAds();
		startCycleTask();
	}

	/**
	 * Stores the period so later instances pick it up in runDFPAds, then restarts the timer at the
	 * new rate; commit writes synchronously before the restart.
	 */
	public void setAdRefresh(int time){
		if(!refreshAlreadySet){
			refreshAlreadySet = true;
			ad_refresh = time;
			SharedPreferences.Editor prefs_advrefresh = ctx.getSharedPreferences("adv_dfp_refresh", Context.MODE_PRIVATE).edit();
			prefs_advrefresh.putInt("advrefresh", ad_refresh);
			prefs_advrefresh.commit();
			startCycleTask();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// While hidden, the banner is paused and the timer stopped; the visible branch replaces
		// any running executor rather than adding a second one.
		if (visibility != VISIBLE){
			dfpBanner.pause();
            execServ.shutdownNow();
            Log.d(TAG, "Shutdown timer " + ctx.toString());
		}else{
			dfpBanner.resume();
			startCycleTask();
			Log.d(TAG, "Start new timer " + ctx.toString());
		}    
	}
	
	private void runDFPAds(){
		// Load the ad refresh from the shared preferences, keeping the current value if not present
		SharedPreferences prefs_advrefresh = ctx.getSharedPreferences("adv_dfp_refresh", Context.MODE_PRIVATE);
		// Read before the constructor calls startCycleTask, so the first timer already uses a
		// stored period.
		ad_refresh = prefs_advrefresh.getInt("advrefresh", ad_refresh);

		dfpBanner = new PublisherAdView(ctx);
		dfpBanner.setAdSizes(AdSize.BANNER);    
		dfpBanner.setAdUnitId(ctx.getString(R.string.DFP_AD_UNIT));
		dfpBanner.setAdListener(new AdListener(){
			@Override
            public void onAdLoaded() {                
				setVisibility(VISIBLE); 
            }

			@Override
            public void onAdFailedToLoad(int errorCode) {
                // Hiding on failure and showing on load means a slot with no ad takes no layout
                // space.
                setVisibility(GONE);
                String message = String.format("Ad failed to load: %s", getErrorReason(errorCode));
				Log.d(TAG, message);          
            }

            @Override
            public void onAdOpened() {
            	Log.d(TAG, "onAdOpened");
            }

            @Override
            public void onAdClosed() {
            	Log.d(TAG, "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
            	Log.d(TAG, "onAdLeftApplication");
            }
            
            // Unlisted codes give an empty reason, so the log message then ends after the colon.
            private String getErrorReason(int errorCode) {
                String errorReason = "";
                switch(errorCode) {
                case  AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case  AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case  AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
                }
                return errorReason;
            }       
		});
		
		updateParams();
		loadAdRequest();
		
		// Clearing children first leaves the banner as this layout's only child.
		this.removeAllViews();
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT);
		
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			    
		this.addView(dfpBanner, layoutParams);
	}
	
	private void startCycleTask(){
		Log.d(TAG, "Refresh set at: (ms) " + ad_refresh);
        // Shutting down the previous executor keeps one timer per view. The first tick comes one
        // full period after start, e.g. at 10 s for 10000 ms, and then every 10 s.
        if(execServ!=null){
            execServ.shutdownNow();
    		Log.d(TAG, "Starting new cycle, shutting down timer " + execServ.toString());
        }
    	execServ = Executors.newSingleThreadScheduledExecutor();
        execServ.scheduleAtFixedRate(tt , ad_refresh, ad_refresh, TimeUnit.MILLISECONDS);
	}
	
	private void loadAdRequest(){
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		// Empty custom params add no network extras, and the content URL is set only after
		// createDFPCustomParams has stored one.
		if(parametri!=null && parametri.size()>0){
		    builder.addNetworkExtras(new AdMobExtras(parametri));
		}

		if(adContentURL!=null){
			builder.setContentUrl(adContentURL);	
		}
		PublisherAdRequest adRequest = builder.build();
		dfpBanner.loadAd(adRequest);
	}
	
	private void updateParams(){
		parametri = null;
		// Any exception from the manager lookup is swallowed, leaving parametri null so the
		// fallback below still yields a bundle carrying advcount.
		try{
			if(FragmentsManager.getInstance()!=null){
				parametri = createDFPCustomParams(FragmentsManager.getInstance().getCurrentMeteoInfo());			
			}
		} catch (Exception e) {}
		
		if(parametri==null){
			parametri = new Bundle();
		}
		parametri.putString("advcount", Integer.toString(++callCounter));
		debugParams();
	}
	
	private Bundle createDFPCustomParams(Meteo meteoInfo){
		Bundle bundle = new Bundle();
		// start is added first, from the videointshow preferences with 0 when absent, so it
		// survives a failure below.
		int today_counts = ctx.getSharedPreferences("videointshow", Context.MODE_PRIVATE).getInt("today_counts", 0);
		bundle.putInt("start", today_counts);
		// A failed cast, lookup or parse ends the block, and the bundle is returned with whatever
		// keys were added before it.
		try{
			// adContentURL is set as a side effect: a null meteoInfo leaves the previous URL in
			// place, while a missing lid clears it.
			if(meteoInfo!=null){
				String lid = (String) meteoInfo.getLocalita().get("lid");
				if(lid!=null){
					adContentURL = "http://mobile.weather.example/meteo_italia_localita_valori.php?lid="+lid;
				}else{
					adContentURL = null;
				}

				bundle.putString("com", (String) meteoInfo.getLocalita().get("nome"));
				bundle.putString("pid", (String) meteoInfo.getLocalita().get("pid"));
				if(meteoInfo.getLocalita().get("rid")!=null){
					bundle.putString("rid", (String) meteoInfo.getLocalita().get("rid"));
				}

				if (meteoInfo.getDaily() != null){
					// Values come from the first daily entry with the degree sign stripped, e.g.
					// 12° becomes 12.
					bundle.putString("tmin", ((String) ((Map) meteoInfo.getDaily().get(0)).get("min")).replaceAll("°", ""));
					bundle.putString("tmax", ((String) ((Map) meteoInfo.getDaily().get(0)).get("max")).replaceAll("°", ""));
					int previsione = Integer.parseInt((String) ((Map) meteoInfo.getDaily().get(0)).get("simbolo"));
					// Symbols of 100 or more are reduced by 100, e.g. 105 becomes 5 while 7 stays
					// 7.
					if(previsione>=100){
						previsione = previsione-100;
					}
					bundle.putInt("previsione", previsione);

				}
			}
		}catch(Exception exc){	
		}       	
		return bundle;       	
	}

   	private void debugParams(){
   		String log = "DFP custom params: ";
		if(parametri!=null && parametri.size()>0){
			for(String chiave : parametri.keySet()){
				log += chiave + "=" + parametri.get(chiave) +  ", ";
			}
		}else{
			log += "NESSUNO";
		}
		Log.d(TAG, log);
	}
}
