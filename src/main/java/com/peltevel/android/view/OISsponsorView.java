/*
 * Wraps one TextView in a RelativeLayout so placeTo can pin it to a corner through layout rules.
 * Callers set the text and its style through getTextView. The bar starts invisible.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Text bar with the sponsor line ("ads by ..."), placed on the top or bottom edge and aligned
 * left or right.
 */
public class OISsponsorView extends RelativeLayout {

	private TextView textView;

	public OISsponsorView(Context context) {
		super(context);

		this.textView = new TextView(context);
		// Padding is in raw pixels, not scaled by density.
		this.textView.setPadding(8, 4, 8, 4);
		this.addView(this.textView, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.setVisibility(View.INVISIBLE);
	}

	public TextView getTextView() {
		return this.textView;
	}

	/**
	 * position "top" or anything else for bottom; align "left" or anything else for right.
	 */
	public void placeTo(String position, String align) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both arguments must be non-null. E.g. ("top", "center") pins the text to the top right,
		// and the text's gravity follows the same left-or-right choice.
		params.addRule(position.equals("top") ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(align.equals("left") ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		this.textView.setGravity(align.equals("left") ? Gravity.LEFT : Gravity.RIGHT);
		this.textView.setLayoutParams(params);
	}
}
