/*
 * Stacks an "X" button above a full-size OISwebViewWindow that has scripts on and a plain
 * WebViewClient, so links load inside it. Both the button and the window's own close signal lead
 * to the single CloseListener. hide only stops loading and hides the view, while close also
 * detaches it. touch shows the view and loads the URL with its cache-busting macros filled.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.peltevel.android.utils.OIShttp;

/**
 * In-app browser for click-throughs: a close bar above an OISwebViewWindow. Closing (button, or
 * back on the first page) goes to the close listener, which removes the view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OISwebView extends LinearLayout {

	private OISwebViewWindow window;
	private CloseListener cListener;

	public interface CloseListener {
		void onClose();
	}

	public OISwebView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		// Clickable so taps on the browser don't fall through to views beneath it.
		setClickable(true);

		Button closeButton = new Button(context);
		closeButton.setText("X");
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cListener != null) cListener.onClose();
			}
		});
		addView(closeButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		window = new OISwebViewWindow(context);
		window.getSettings().setJavaScriptEnabled(true);
		window.setWebViewClient(new WebViewClient());
		window.setCloseListener(new OISwebViewWindow.CloseListener() {
			@Override
			public void onClose() {
				if (cListener != null) cListener.onClose();
			}
		});
		addView(window, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setCloseListener(CloseListener closeListener) {
		this.cListener = closeListener;
	}

	/**
	 * Opens the URL and shows the browser.
	 */
	public void touch(String url) {
		setVisibility(View.VISIBLE);
		window.loadUrl(OIShttp.setPlaceholder(url));
		window.requestFocus();
	}

	public void hide() {
		// Stopping first keeps a page from loading on while hidden.
		window.stopLoading();
		setVisibility(View.GONE);
	}

	/**
	 * Closes the browser without going through the close listener, for when the player itself
	 * tears the ad down.
	 */
	public void close() {
		hide();
		// Without a parent, as after an earlier close, only the hiding happens.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
