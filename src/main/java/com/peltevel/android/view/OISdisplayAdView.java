/*
 * Sets up a WebView for display creatives: transparent, no scroll bars, scripts on, pop-up windows
 * and zoom off, media allowed to start without a tap, and nothing served from cache. It starts
 * gone. placeTo sizes and positions it within a RelativeLayout, and close wipes its cache and
 * history before hiding it again. The OISdisplayWebViewClient made here is kept so callers can
 * attach a listener to it through getClient.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Web view that shows a display creative inside the ad holder.
 */
@SuppressLint({ "ViewConstructor", "SetJavaScriptEnabled" })
@SuppressWarnings("deprecation")
public class OISdisplayAdView extends WebView {

	private OISdisplayWebViewClient client;

	public OISdisplayAdView(final Context context) {
		super(context);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);

		final WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		client = new OISdisplayWebViewClient();
		this.setWebViewClient(client);
		this.setClickable(true);
		this.setVisibility(View.GONE);
	}

	public OISdisplayWebViewClient getClient() {
		return client;
	}

	public void close() {
		// Only a visible view is wiped, so a second close in a row does nothing.
		if (this.getVisibility() != View.GONE) {
			this.clearCache(true);
			this.clearHistory();
			this.clearFocus();
			this.setVisibility(View.GONE);
		}
	}

	public void placeTo(final int prefWidth, final int prefHeight, final int leftMargin, final int topMargin, boolean fullScreen) {
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(prefWidth, prefHeight);
		params.leftMargin = leftMargin;
		params.topMargin = topMargin;
		this.setLayoutParams(params);
	}
}
