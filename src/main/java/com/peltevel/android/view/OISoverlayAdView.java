/*
 * Shows an overlay creative in a WebView that starts hidden. The creative can be an image URL,
 * HTML markup, a script or an iframe URL. placeTo scales a preferred size to fit the display and
 * anchors it to the bottom or top. show loads the content and makes the view visible. Key presses
 * are swallowed, and touches reach the TouchListener only on release.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;

import java.lang.reflect.Method;
import java.net.URI;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation")
public class OISoverlayAdView extends WebView {
	
	private OISwebViewClient			client;
	
	private TouchListener				tListener;
	
	public OISoverlayAdView(final Context context) {
		
		super(context);
		
		init();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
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
		
		webviewSettings.setBuiltInZoomControls(false);
		
		webviewSettings.setLoadWithOverviewMode(false);
		webviewSettings.setUseWideViewPort(false);
		
		client = new OISwebViewClient();
		
		this.setWebViewClient(client);
		
		this.setClickable(true);
		
		this.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Claims every key, so keys such as back are consumed while this view has focus.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The WebView never processes touches itself because true is always returned. Only the
		// release of a touch notifies the listener.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if(tListener != null) {

				tListener.onTouch();
			}
		}

		return true;
	}

	/**
	 * Scale is the smaller of (displayHeight/5, rounded)/prefHeight and displayWidth/prefWidth, so
	 * height is capped at a fifth of the display and width at the full display. For a 1080x1920
	 * display and a 320x50 creative: 384/50=7.68 vs 1080/320=3.375, giving 1080x169, leftMargin 0,
	 * topMargin 1751.
	 */
	public void placeTo(int displayWidth, int displayHeight, int prefWidth, int prefHeight, String coords) {
		
		int divider = (int) Math.round(((double) displayHeight)/5.00000d);
		double sizeRatio = (double) divider / (double) prefHeight;
		double sizeRatio2 = (double) displayWidth / (double) prefWidth;
		
		if(sizeRatio < sizeRatio2) {
			
			sizeRatio2 = sizeRatio;
		}

		sizeRatio = sizeRatio2;
		
		prefWidth = (int) Math.round(prefWidth * sizeRatio);
		prefHeight = (int) Math.round(prefHeight * sizeRatio);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(prefWidth, prefHeight);
		
		params.leftMargin = (int) Math.round(((double)(displayWidth - prefWidth)/2));
		
		params.topMargin = displayHeight - prefHeight;

		// Only "top" moves the view to the top; any other value keeps it at the bottom. coords
		// must not be null.
		if(coords.equals("top"))
			params.topMargin = 0;

		this.setLayoutParams(params);
	}
	
	public void setTouchListener(TouchListener tListener) {

		this.tListener = tListener;
	}
	
	/**
	 * A StaticResource whose data does not parse as a URI is treated as markup instead. It is
	 * wrapped in a body, or in a script tag for application/x-javascript mimetypes, and loaded as
	 * HTMLResource. mimetype is only read on that path.
	 */
	public void show(String data, String type, String mimetype) {
		
		if (type.equals("StaticResource"))
		{
			try
			{
				URI tmpURI = new URI(data);
				
				data = tmpURI.toString();
			}
			catch (Exception e)
			{
				if (!mimetype.startsWith("application/x-javascript"))
				{
					data = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + data + "</body></html>";
				}
				else
				{
					data = "<html><head></head><body style=\"margin: 0px; padding: 0px;\"><script type='text/javascript'>" + data + "</script></body></html>";
				}
				
				type = "HTMLResource";
			}
		}
		
		try
		{
			if (type.equals("StaticResource"))
			{
				StringBuffer sb = new StringBuffer();
				
				// The image is stretched to 100% of the view in both directions, so its aspect
				// ratio depends on the size from placeTo.
				sb.append("<html><body style=\"margin:0px; padding:0px;\"><img src=\"");
				sb.append(OIShttp.setPlaceholder(data));
				sb.append("\"  style=\"width:100%; height:100%;\"></body></html>");
				
				this.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");
			}
			else if (type.equals("HTMLResource"))
			{
				this.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
			}
			else if (type.equals("IFrameResource"))
			{
				this.loadUrl(OIShttp.setPlaceholder(data));
			}
		}
		catch (Exception ignored)
		{
			this.setVisibility(View.GONE);
		}
		this.setVisibility(View.VISIBLE);
	}
	
	public interface TouchListener {
		
		public void onTouch();
	}
}
