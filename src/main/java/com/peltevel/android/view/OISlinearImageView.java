/*
 * Hosts a linear image ad in a WebView with scripts on and zoom and scroll bars off, and turns
 * touches into a single tap callback. It starts invisible and zero-sized until setDimensions gives
 * it a size and margins within a RelativeLayout parent.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Web view that shows a linear image ad (scaled by OISimageScaler.js) and reports taps.
 */
@SuppressLint({ "ViewConstructor", "SetJavaScriptEnabled" })
public class OISlinearImageView extends WebView {

	private TouchListener tListener;

	public interface TouchListener {
		void onTouch();
	}

	public OISlinearImageView(Context context) {
		super(context);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);

		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);

		this.setDimensions(0, 0, 0, 0);
		this.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && tListener != null) {
			tListener.onTouch();
		}
		// Consumes every touch, so the page never scrolls or follows links by itself. Only the
		// finger lift reports, which makes one tap one onTouch call.
		return true;
	}

	public void setDimensions(int width, int height, int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		this.setLayoutParams(params);
	}

	public void setTouchListener(TouchListener listener) {
		this.tListener = listener;
	}
}
