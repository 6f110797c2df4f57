package com.peltevel.android.view;

import android.graphics.Color;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of display ads. A creative that loads mraid.js is an MRAID ad: the listener is
 * told once, so the model can switch the ad over.
 */
public class OISdisplayWebViewClient extends WebViewClient {

	private OISdisplayWebViewClientListener listener;
	private boolean mraidTriggered = false;

	public interface OISdisplayWebViewClientListener {
		void onMraidTrigger();
	}

	public void setOISdisplayWebViewClientListener(OISdisplayWebViewClientListener listener) {
		this.listener = listener;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (url != null && url.endsWith("mraid.js") && !mraidTriggered) {
			mraidTriggered = true;
			if (listener != null) listener.onMraidTrigger();
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.setBackgroundColor(Color.TRANSPARENT);
	}
}
