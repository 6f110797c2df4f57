/*
 * Shows one icon image inside a transparent, non-scrolling WebView and reports touches on it.
 * setIcon must come before loadResource. The first loadResource builds a whole HTML page holding
 * the image and a bundled scaling script. Later calls, and loadHighlightResource, only swap the
 * image's src through a javascript: URL, so the page and its script stay loaded. Each page finish
 * reported by the OISvpaidWebViewClient first calls the FinishListener and then runs scaleAd() in
 * the page.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISvast2;
import com.peltevel.android.model.OISvpaidInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

@SuppressLint({ "ViewConstructor", "SetJavaScriptEnabled" })
public class OISlinearIconView extends WebView {
	
	// Its finish callback, set in init, is what runs onLoadFinish after every page load.
	private OISvpaidWebViewClient		client;
	
	private OISvast2.SClinearIcon		icon;
	
	private TouchListener				tListener;
	
	private FinishListener				fListener;
	
	// Set after the first full page load. From then on loadResource only changes the img src and
	// never reloads the document.
	private boolean						iconIsLoaded = false;
	
	public OISlinearIconView(final Context context) {
		
		super(context);
		
		init();
		
		addListener();
	}
	
	// Gives the anonymous touch listener the outer view, because "this" inside it is the listener.
	private OISlinearIconView getView() {
		
		return this;
	}
	
	// Reads OISimageScaler.js from the classpath, relative to OISvpaidInterface's package, one
	// line at a time. On any exception, including a missing resource making the reader constructor
	// throw, it prints the trace and returns "", so the page is built without the script.
	private String OISimageScalerJS() {
		
		try {
			
			final StringBuffer sb = new StringBuffer();
			
			final InputStream is = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			
			final BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			
			// readLine strips line endings, so "\n" is added back; otherwise a // comment in the
			// script would swallow the lines after it.
			while ((line = br.readLine()) != null)
				sb.append(line + "\n");
			
			return sb.toString();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	private void addListener() {
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				
				if (tListener != null) {
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						
						tListener.onTouchUp(getView(), icon);
					}
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						tListener.onTouchDown(getView(), icon);
					}
				}
				
				return true;
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void init() {
		
		this.setVerticalScrollBarEnabled(false);
		
		this.setHorizontalScrollBarEnabled(false);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setBackgroundDrawable(null);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			
			try {
				
				// Looked up by reflection so the call is only made where the API exists. Any
				// failure is ignored and the default layer stays.
				final Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
				
				setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
			}
			catch (final Exception e) {}
		}
		
		this.setInitialScale(50);
		this.setPadding(0, 0, 0, 0);
		
		this.setId(333);
		
		final WebSettings webviewSettings = this.getSettings();
		
		webviewSettings.setJavaScriptEnabled(true);
		
		webviewSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		
		webviewSettings.setSupportMultipleWindows(false);
		
		webviewSettings.setSupportZoom(false);
		
		webviewSettings.setBuiltInZoomControls(false);
		
		webviewSettings.setLoadsImagesAutomatically(true);
		
		client = new OISvpaidWebViewClient();
		
		// Runs on every page finish, including javascript: loads: the FinishListener goes first,
		// then scaleAd.
		client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			
			@Override
			public void onFinish() {
				
				if (fListener != null) {
					fListener.onFinish();
				}
				onLoadFinish();
			}
		});
		
		this.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onConsoleMessage(final ConsoleMessage cmsg) {
				
				return true;
			}
		});
		
		this.setWebViewClient(client);
	}
	
	private void onLoadFinish() {
		
		// Depends on scaleAd being defined by the injected scaler script.
		this.loadUrl("javascript:scaleAd();");
	}
	
	// Only works after loadResource has built the page, since it targets the element with id "ad".
	// It does nothing if no icon is set or hiResource is null or empty.
	public void loadHighlightResource() {
		
		if (icon != null) {
			
			final String uri = icon.hiResource;
			
			if (uri != null && uri.length() > 0) {
				
				final StringBuffer sb = new StringBuffer();
				
				sb.append("javascript:document.getElementById(\"ad\").src=\"");
				sb.append(com.peltevel.android.utils.OIShttp.setPlaceholder(icon.hiResource));
				sb.append("\"");
				
				this.loadUrl(sb.toString());
			}
		}
	}
	
	public void loadResource() {
		
		if (icon != null) {
			
			final String uri = icon.resource;
			
			if (uri != null && uri.length() > 0) {
				
				final String url = com.peltevel.android.utils.OIShttp.setPlaceholder(icon.resource);
				
				final StringBuffer sb = new StringBuffer();
				
				sb.append("<html><head>");
				sb.append("<script type='text/javascript' language='javascript'> ");
				// Declared before the script text so the script can read scaleMode when it runs.
				sb.append("var scaleMode = \"" + "scale" + "\"; ");
				sb.append(OISimageScalerJS());
				sb.append("</script>");
				// scaleAd runs both on body resize and on image load, so the image is fitted again
				// whenever the view size changes or a new src finishes loading.
				sb.append("</head><body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\"><img src=\"");
				sb.append(url);
				sb.append("\" id=\"ad\"");
				sb.append(" onload=\"scaleAd();\"");
				sb.append("/></body></html>");
				
				if (!iconIsLoaded) {
					
					this.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", null);
					
					iconIsLoaded = true;
				}
				else {
					
					final StringBuffer js = new StringBuffer();
					
					js.append("javascript:document.getElementById(\"ad\").src=\"");
					js.append(url);
					js.append("\"");
					
					this.loadUrl(js.toString());
				}
			}
		}
	}
	
	// The margins place the view at posX/posY inside a RelativeLayout parent, at width by height
	// pixels.
	public void setDimensions(final int posX, final int posY, final int width, final int height) {
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		
		params.leftMargin = posX;
		
		params.topMargin = posY;
		
		this.setLayoutParams(params);
	}
	
	public void setFinishListener(final FinishListener f) {
		
		fListener = f;
	}
	
	public void setIcon(final OISvast2.SClinearIcon icon) {
		
		this.icon = icon;
	}
	
	public void setTouchListener(final TouchListener t) {

		tListener = t;
	}
	
	public interface TouchListener {
		
		public void onTouchDown(OISlinearIconView icon, OISvast2.SClinearIcon i);
		
		public void onTouchUp(OISlinearIconView icon, OISvast2.SClinearIcon i);
	}
	
	public interface FinishListener {
		
		public void onFinish();
	}
}
