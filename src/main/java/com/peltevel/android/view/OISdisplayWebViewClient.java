/*
 * Watches every resource the creative requests and reports the first one whose URL ends in
 * mraid.js. The request itself then goes on to the VPAID client as usual.
 */
package com.peltevel.android.view;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Web view client of display ads, as for VPAID creatives. A creative that loads mraid.js is an
 * MRAID ad: the listener is told once, so the model can switch the ad over.
 */
public class OISdisplayWebViewClient extends OISvpaidWebViewClient {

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
		// The flag is never reset, so later loads in the same client stay silent. A URL with a
		// query string, such as "mraid.js?v=2", doesn't match.
		if (url != null && url.endsWith("mraid.js") && !mraidTriggered) {
			mraidTriggered = true;
			if (listener != null) listener.onMraidTrigger();
		}
		return super.shouldInterceptRequest(view, url);
	}
}
