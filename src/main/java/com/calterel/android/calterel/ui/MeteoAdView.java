package com.calterel.android.calterel.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calterel.android.calterel.R;

/**
 * Custom layout to display Tiscali or Admob ads
 */
public class MeteoAdView extends RelativeLayout {

	private Context ctx;
	private WebView tiscali_wv;
	/**
	 * Each cycle waits ad_refresh_post-3000 ms, loads, then waits 3000 ms, so the default 10000
	 * gives a 10 s cycle.
	 */
	private int ad_refresh=10000;
	/**
	 * Delay used by the next cycle. It grows by 3000 whenever the admob layout is shown, e.g.
	 * 10000 to 13000, and is reset to ad_refresh when a page result arrives.
	 */
	private int ad_refresh_post=ad_refresh;
	private boolean timerIsRunning = false;
	private Handler handler = new Handler();
	private String tiscali_parms=null;
	public enum adType {NULL, TISCALI, ADMOB};
	private adType lastAd=adType.NULL;
	private adType showingAd=adType.NULL;
	private boolean stopTimer = false;
	private String TAG="CalteRelAd";

	/**
	 * Constructor #1
	 * @param context
	 */
	public MeteoAdView(Context context) {
		super(context);
		ctx = context;
	}

	/**
	 * Constructor #2
	 * @param context
	 * @param attrs
	 */
	public MeteoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	/**
	 * Constructor #3
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MeteoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}

	/**
	 * Set the refresh time of the ads (default 10 seconds)
	 * @param time
	 */
	public void setAdRefresh ( int time) {
		// Only ad_refresh changes here. ad_refresh_post takes the new value after the next page
		// result.
		ad_refresh = time;
	}

	/**
	 * Set Tiscali parameters
	 * @param params
	 */	
	public void setTiscaliParams(String params) {
		tiscali_parms = params;
	}

	/**
	 * Run the cyclical task of displaying ads
	 */
	public void runTimerTask() {

		// A new WebView is built on every call, and this runs each time the window becomes
		// visible.
		tiscali_wv = new WebView(ctx);

		// Settings
		tiscali_wv.getSettings().setJavaScriptEnabled(true);
		final AdjsInterface htmlOut = new AdjsInterface();
		tiscali_wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Only prompts whose default text is "HTMLOUT" are taken as page content. Any
				// other prompt gets normal handling.
				if ("HTMLOUT".equals(defaultValue) && message != null) {
					htmlOut.showHTML(message);
					result.confirm();
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		tiscali_wv.setBackgroundColor(0x00000000);

		// Set client
		tiscali_wv.setWebViewClient(new WebViewClient() {

			// Javascript injection to get the html content
			public void onPageFinished(WebView view, String url) {
				// Sends the page markup back through prompt() with default text "HTMLOUT", which
				// onJsPrompt above intercepts.
				tiscali_wv.loadUrl("javascript:void(prompt('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>','HTMLOUT'));");
			}

			// To manage clicks on links in webview
	        public boolean shouldOverrideUrlLoading(WebView wView, String url) {
	            try {
	                Intent intent = new Intent(Intent.ACTION_VIEW); 
	                intent.setData(Uri.parse(url)); 
	                ctx.startActivity(intent); 
	            } catch (Exception e) {
	                e.printStackTrace();
	            }    
	            // Links open outside the view through ACTION_VIEW, and returning true keeps the
	            // WebView from navigating. A failed start is only printed.
	            return true;
	        }
		});   

		// Start handler
		if (!timerIsRunning) restartTask();

	}

	/**
	 * Runnable to put on loop the ad visualization
	 */
	private Runnable loadTaskRunnable = new Runnable() {
		@Override
		public void run() {
			// While no parameters are set, nothing loads but the loop keeps going.
			if (tiscali_parms != null) tiscali_wv.loadUrl(tiscali_parms);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				// stopTimer is checked only here, so a hidden window ends the loop at the end of
				// the current cycle.
				if (!stopTimer) restartTask();
				else timerIsRunning = false;
				}
			}, 3000);
		}
	};

	/**
	 * Method to restart the handler
	 */
	private void restartTask() {
		timerIsRunning = true;
		handler.postDelayed(loadTaskRunnable, ad_refresh_post-3000);
	}

	@Override
    protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Hiding only sets the flag, and callbacks already posted still run.
		if (visibility != View.VISIBLE) stopTimer=true;
		else {
			// Reset to Admob first
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View myView = li.inflate(R.layout.admob, null);
			removeAllViews();
			addView(myView);
			// Each time the window becomes visible, 3000 ms is added to the next delay.
			ad_refresh_post=ad_refresh_post+3000;
			showingAd=adType.ADMOB;
			runTimerTask();
			stopTimer=false;
		}
	
	}
	
	/**
	 * JS interface that returns the HTML content of Tiscali ads
	 *
	 */
	class AdjsInterface {
		public void showHTML(final String html) {
			// Posted to the handler, so the view swaps run on the thread that built this view.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ad_refresh_post=ad_refresh; // reset the post refresh to normal time
					// A page containing "error" or "#noadv#" means no ad, and the view falls back
					// to the admob layout.
					if (html.contains("error") || html.contains("#noadv#")) { // No Ads
						Log.d(TAG, "NOADV");
						// Views are swapped only when the source changes, so repeated results of
						// the same kind keep the current view.
						if (lastAd.equals(adType.TISCALI) || lastAd.equals(adType.NULL)) {
							// display Admob
							LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View myView = li.inflate(R.layout.admob, null);
							removeAllViews();
							addView(myView);
							ad_refresh_post=ad_refresh_post+3000;
							showingAd=adType.ADMOB;
						} 
						lastAd = adType.ADMOB;
					} else {
						if (lastAd.equals(adType.ADMOB) || lastAd.equals(adType.NULL)) {
							removeAllViews();
							addView(tiscali_wv);
							showingAd=adType.TISCALI;
						} 
						lastAd = adType.TISCALI;
					}
				}
			});
		}
	}

}
