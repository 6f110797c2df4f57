/*
 * Hosts an interactive ad page loaded by URL in a WebView that starts hidden and plays media
 * without a user gesture. The client's first page finish sets initComplete. From then on, placeTo
 * also calls SCvpaidInstance.resizeAd in the page with the new size and view mode. close clears
 * the page state and hides the view; load shows it.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation")
public class OISvpaidAdView extends WebView {
	
	private OISvpaidWebViewClient		client;
	
	private int							displayWidth, displayHeight;
	
	/**
	 * Reset by placeTo only after the page has finished loading.
	 */
	String								viewMode = "normal";
	
	/**
	 * Set on the first page finish and never cleared. placeTo calls made before then change only
	 * the layout and send no resize to the page.
	 */
	private boolean						initComplete = false;
	
	public OISvpaidAdView(final Context context) {
		
		super(context);
		
		init();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init() {
		
		this.setVerticalScrollBarEnabled(false);
		
		this.setHorizontalScrollBarEnabled(false);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setBackgroundDrawable(null);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			
			try {
				
				final Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
				
				setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
			}
			catch (final Exception e) {}
		}
		
		this.setPadding(0, 0, 0, 0);
		
		this.setId(222);
		
		final WebSettings webviewSettings = this.getSettings();
		
		webviewSettings.setJavaScriptEnabled(true);
		
		webviewSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		
		webviewSettings.setSupportMultipleWindows(false);
		
		webviewSettings.setSupportZoom(false);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			
			// Lets the ad's media start playing without a tap, on API 17 and above.
			webviewSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		
		webviewSettings.setBuiltInZoomControls(false);
		
		webviewSettings.setLoadsImagesAutomatically(true);
		
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webviewSettings.setAppCacheEnabled(false);
		
		client = new OISvpaidWebViewClient();
		
		client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			
			@Override
			public void onFinish() {
				
				onLoadFinish();
			}
		});
		
		this.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				
				// Routes page console output to OISlog with its line number. Returning true marks
				// the message as handled.
				OISlog.d("JS Console (" + consoleMessage.lineNumber() + "): " + consoleMessage.message());
				
				return true;
			}
		});
		
		this.setWebViewClient(client);
		
		this.setClickable(true);
		
		this.setVisibility(View.GONE);
	}
	
	private void onLoadFinish() {
		
		initComplete = true;
	}
	
	/**
	 * Acts only when the view is not GONE, so repeated calls after the first do nothing.
	 */
	public void close() {
		
		if (this.getVisibility() != View.GONE) {
			
			this.clearView();
			this.clearCache(true);
			this.clearHistory();
			this.clearFocus();
			
			this.setVisibility(View.GONE);
		}
	}
	
	/**
	 * If loading throws, the view is hidden and destroyed and must not be used again.
	 */
	public void load(final String data) {
		
		try
		{
			this.loadUrl(OIShttp.setPlaceholder(data));
			
			this.setVisibility(View.VISIBLE);
		}
		catch (final Exception ignored)
		{
			this.setVisibility(View.GONE);
			
			this.destroy();
		}
	}
	
	/**
	 * For example, placeTo(640, 360, 0, 100, true) after the page has loaded sets a 640x360 layout
	 * at (0,100) and runs SCvpaidInstance.resizeAd(640, 360, "fullscreen").
	 */
	public void placeTo(final int prefWidth, final int prefHeight, final int leftMargin, final int topMargin, boolean fullScreen) {
		
		int width = prefWidth;
		int height = prefHeight;
		
		displayWidth = width;
		displayHeight = height;
		
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		
		params.leftMargin = leftMargin;
		
		params.topMargin = topMargin;
		
		this.setLayoutParams(params);
		
		if (this.initComplete) {
			
			viewMode = fullScreen ? "fullscreen" : "normal";
			
			this.loadUrl("javascript:SCvpaidInstance.resizeAd(" + displayWidth + ", " + displayHeight + ", \"" + viewMode + "\");");
		}
		
	}
	
	public interface TouchListener {
		
		public void onTouch();
	}
}
