/*
 * Plays a video inside a holder rectangle whose size and extra offsets come from setDimensions,
 * while setMediaDimensions records the video's own size. onMeasure combines the two with the
 * DisplayMode to choose this view's measured size and its left and top margins. Because onMeasure
 * casts its layout params, the parent must be a RelativeLayout. setMediaDimensions requests no
 * layout, so a new media size takes effect at the next measure pass, such as one triggered by
 * setDimensions. Touch release, completion, window focus, start and pause are forwarded to the
 * listeners when they are set.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class OISlinearAdView extends VideoView {

	public static enum DisplayMode {

		ORIGINAL_UNSCALED,
		ORIGINAL_SCALED,
		SCALED_NOASPECT

	}

	public static interface StateListener {

		void onFinish();

		void onFocus();

		void onPause();

		void onPlay();

	}

	public static interface TouchListener {

		void onTouch();

	}

	private int addOffsetX = 0;
	private int addOffsetY = 0;

	private int holderWidth = 0;
	private int holderHeight = 0;

	private int mediaWidth = 0;
	private int mediaHeight = 0;

	private boolean resizeable = true;

	private DisplayMode screenMode = DisplayMode.ORIGINAL_SCALED;
	private StateListener sListener;
	private TouchListener tListener;

	public OISlinearAdView( Context context ) {

		super(context);

		// init runs after the field initializers, so resizeable is still true and setDimensions(0,
		// 0, 0, 0) really zeroes the holder and its surface size.
		this.init();
		this.addListener();

	}

	private void addListener() {

		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch( View v, MotionEvent event ) {

				// Returning true consumes every touch event, but only the release reaches the
				// TouchListener, so one tap fires it once.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(OISlinearAdView.this.tListener != null)
						OISlinearAdView.this.tListener.onTouch();
				}

				return true;

			}

		});

		this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion( MediaPlayer mp ) {
				if(OISlinearAdView.this.sListener != null)
					OISlinearAdView.this.sListener.onFinish();
			}

		});

	}

	private void init() {

		this.setDimensions(0, 0, 0, 0);

		this.setClickable(true);
		this.bringToFront();
		this.setVisibility(View.INVISIBLE);
		this.setId(111);

	}

	public boolean isResizeable() {
		return this.resizeable;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		int measureWidth = this.holderWidth;
		int measureHeight = this.holderHeight;

		// Until the holder and media sizes are all positive, the view measures at the holder size
		// (0 by 0 after init) and its margins stay unchanged.
		if(this.holderWidth > 0 && this.holderHeight > 0 && this.mediaWidth > 0 && this.mediaHeight > 0) {

			int marginLeft = 0;
			int marginTop = 0;

			if(this.screenMode == DisplayMode.ORIGINAL_SCALED) {

				double holderRatio = (double) this.holderWidth / (double) this.holderHeight;
				double mediaRatio = (double) this.mediaWidth / (double) this.mediaHeight;

				// Example: a 1920x1080 holder (ratio 1.78) and 640x480 media (1.33) give width
				// round(640 / 480 * 1080) = 1440 and a left margin of (1920 - 1440) / 2 = 240,
				// which centers the video horizontally. Media wider than the holder instead keep
				// the holder width and are centered vertically. The halving is integer division,
				// so an odd gap of 241 yields 120.
				if(mediaRatio < holderRatio) {
					measureWidth = (int) Math.round((double) this.mediaWidth / (double) this.mediaHeight * (double) this.holderHeight);
					marginLeft = Math.round((this.holderWidth - measureWidth) / 2);
				}
				else {
					measureHeight = (int) Math.round((double) this.mediaHeight / (double) this.mediaWidth * (double) this.holderWidth);
					marginTop = Math.round((this.holderHeight - measureHeight) / 2);
				}

			}
			else if(this.screenMode == DisplayMode.SCALED_NOASPECT) {
				// keeps the holder size
			}
			else if(this.screenMode == DisplayMode.ORIGINAL_UNSCALED) {
				measureWidth = this.mediaWidth;
				measureHeight = this.mediaHeight;
			}
			else {
				measureWidth = 1;
				measureHeight = 1;
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
			// The addOffset values shift the view beyond the centering margin in every mode,
			// including the modes that compute no margin.
			params.leftMargin = marginLeft + this.addOffsetX;
			params.topMargin = marginTop + this.addOffsetY;
			this.setLayoutParams(params);

		}

		this.setMeasuredDimension(measureWidth, measureHeight);

	}

	@Override
	public void onWindowFocusChanged( boolean hasWindowFocus ) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus && this.sListener != null)
			this.sListener.onFocus();
	}

	@Override
	public void pause() {
		super.pause();
		if(this.sListener != null)
			this.sListener.onPause();
	}

	public void setDimensions( int width, int height, int addX, int addY ) {
		// When resizeable is false the call is ignored, and the previous holder size and offsets
		// stay in force.
		if(this.resizeable) {
			this.holderWidth = width;
			this.holderHeight = height;
			this.addOffsetX = addX;
			this.addOffsetY = addY;
			this.getHolder().setFixedSize(this.holderWidth, this.holderHeight);
			this.requestLayout();
			this.invalidate();
		}
	}

	public void setMediaDimensions( int width, int height ) {
		this.mediaWidth = width;
		this.mediaHeight = height;
	}

	public void setResizeable( boolean resizeable ) {
		this.resizeable = resizeable;
	}

	public void setScreenMode( DisplayMode displayMode ) {
		this.screenMode = displayMode;
	}

	public void setStateListener( StateListener sl ) {
		this.sListener = sl;
	}

	public void setTouchListener( TouchListener tl ) {
		this.tListener = tl;
	}

	@Override
	public void start() {
		super.start();
		// The listener hears about play only after the underlying start call has returned; pause
		// is handled the same way.
		if(this.sListener != null)
			this.sListener.onPlay();
	}

}
