/*
 * Stores a width and applies it to every child's layout params at measure time.
 */
package com.calterel.android.calterel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal strip of day pages inside a LockingHorizontalScrollView: once the scroll view has measured the screen
 * width (setScreenWidth), every child page is measured exactly that wide, so one page fills the screen and the
 * scroll view can page by whole screen widths.
 */
public class WideLinearLayout extends LinearLayout {

	/**
	 * 0 means the width is not known yet; children keep their own widths until setScreenWidth
	 * passes a positive value.
	 */
	private int mScreenWidth = 0;

	public WideLinearLayout(Context context) {
		super(context);
	}

	public WideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScreenWidth(int width) {
		mScreenWidth = width;
		// Forces a new measure pass so the new width reaches the children.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mScreenWidth > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// The cast assumes LinearLayout.LayoutParams, which children added to this layout
				// carry.
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				lp.width = mScreenWidth;
				child.setLayoutParams(lp);
			}
		}
		// The params are set before the normal measure so that it sees the new widths. For
		// example, a width of 1080 with seven children makes a strip 7560 wide.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
