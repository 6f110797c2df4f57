/*
 * Draws a horizontal bar made of a background view, a progress fill and a text label. They are
 * added in that child order, so the label is drawn on top. The background and fill take their
 * width and height from the label's laid-out size, so onSizeChanged pins the label to this view's
 * width and then recomputes both. setProgress rescales only the fill, and placeTo anchors all
 * three children to the same parent edge.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OIScountdownView extends RelativeLayout {

	private int progress = 0;

	private View backgroundView;
	private View progressView;
	private TextView textView;

	public OIScountdownView( Context context ) {

		super(context);

		this.backgroundView = new View(context);
		// addView without params gives each child RelativeLayout.LayoutParams, which the casts in
		// updateBackground, updateProgress and placeTo rely on.
		this.addView(this.backgroundView);

		this.progressView = new View(context);
		this.progressView.setVisibility(View.INVISIBLE);
		this.addView(this.progressView);

		this.textView = new TextView(context);
		this.addView(this.textView);

		this.setVisibility(View.INVISIBLE);

		// This runs before any layout, when the label still measures 0 by 0, so the background and
		// fill start at zero size.
		this.updateBackground();
		this.updateProgress();

	}

	private void updateProgress() {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.progressView.getLayoutParams();

		// progress is read as a percent of the label width: a 300 px label at 40 gives round(300 /
		// 100.0 * 40) = 120 px. Values above 100 are not clamped, and zero or below hides the fill
		// but leaves its width as it was.
		if(this.progress > 0) {
			params.width = (int) Math.round(this.textView.getWidth() / 100.0 * this.progress);
			this.progressView.setVisibility(View.VISIBLE);
		}
		else {
			this.progressView.setVisibility(View.INVISIBLE);
		}

		params.height = this.textView.getHeight();

		this.progressView.setLayoutParams(params);

	}

	public View getBackgroundView() {
		return this.backgroundView;
	}

	public View getProgressView() {
		return this.progressView;
	}

	public TextView getTextView() {
		return this.textView;
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {

		super.onSizeChanged(w, h, oldw, oldh);

		this.textView.setWidth(w);
		this.updateBackground();
		this.updateProgress();

	}

	public void placeTo( String position ) {

		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) this.textView.getLayoutParams();
		RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) this.progressView.getLayoutParams();
		RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) this.backgroundView.getLayoutParams();

		// Any value other than "top" anchors to the bottom, and a null position throws at equals.
		if(position.equals("top")) {

			textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		}
		else {

			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		}

		this.textView.setLayoutParams(textParams);
		this.progressView.setLayoutParams(progressParams);
		this.backgroundView.setLayoutParams(backgroundParams);

	}

	public void setProgress( int progress ) {
		this.progress = progress;
		this.updateProgress();
	}

	public void updateBackground() {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.backgroundView.getLayoutParams();

		params.height = this.textView.getHeight();
		params.width = this.textView.getWidth();

		this.backgroundView.setLayoutParams(params);

	}

}
