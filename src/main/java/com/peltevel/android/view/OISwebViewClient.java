package com.peltevel.android.view;

import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages of an overlay creative inside its web view, on a transparent background.
 */
public class OISwebViewClient extends WebViewClient {

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
