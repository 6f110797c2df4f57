/*
 * Overlay with the same four-slot structure as the menu-plus variant, but with fixed placement.
 * The open slot always sits bottom-left, content is centered and vertical, and close sits
 * bottom-right. placeTo sizes this view from the parent minus the offsets, lays out the slots,
 * then sizes the OISlinearMenuTextButtonView children of content. reset rebuilds empty slots,
 * after which placeTo is needed again. Clicks are relayed through fireClickListener to the
 * ClickListener, if one is set.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OISlinearButtonMenuView extends RelativeLayout {

	public static interface ClickListener {

		void onClick( String linkUrl );

	}

	private Context context;

	private int holderWidth;
	private int holderHeight;

	public LinearLayout bg;
	public LinearLayout close;
	public LinearLayout open;
	public LinearLayout content;

	private ClickListener cListener;

	public OISlinearButtonMenuView( Context context ) {

		super(context);

		this.context = context;

		this.holderWidth = 0;
		this.holderHeight = 0;

		this.setVisibility(View.INVISIBLE);
		this.addButtonPlaceholder();

	}

	private void addButtonPlaceholder() {

		this.bg = new LinearLayout(this.context);
		// An alpha of 0x80 makes the backdrop half-transparent black over whatever lies beneath
		// this view.
		this.bg.setBackgroundColor(Color.argb(0x80, 0x00, 0x00, 0x00));
		this.bg.setVisibility(View.INVISIBLE);
		this.addView(this.bg);

		this.open = new LinearLayout(this.context);
		this.open.setVisibility(View.VISIBLE);
		this.addView(this.open);

		this.content = new LinearLayout(this.context);
		this.content.setOrientation(LinearLayout.VERTICAL);
		this.content.setVisibility(View.INVISIBLE);
		this.addView(this.content);

		this.close = new LinearLayout(this.context);
		this.close.setOrientation(LinearLayout.HORIZONTAL);
		this.close.setVisibility(View.INVISIBLE);
		this.addView(this.close);

	}

	private void placeButtonPlaceholder() {

		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.bg.setLayoutParams(bgParams);

		RelativeLayout.LayoutParams openParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		openParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		openParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.open.setLayoutParams(openParams);

		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.content.setLayoutParams(contentParams);

		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.close.setLayoutParams(closeParams);

	}

	private void placeButtons() {

		if(this.content.getChildCount() > 0) {

			// Each button gets an equal share of the holder height minus 20 px, capped at 95. For
			// example, 600 px over 3 buttons gives 600 / 3 - 20 = 180, then 95. The division is
			// integer division and there is no lower bound, so many buttons in a short holder
			// yield a negative height.
			float buttonHeight = this.holderHeight / this.content.getChildCount() - 20f;

			buttonHeight = Math.min(buttonHeight, 95f);

			float buttonsHeight = (buttonHeight + 20f) * this.content.getChildCount();

			if(buttonsHeight > this.holderHeight) {
			}
			else if(buttonsHeight == this.holderHeight) {
			}
			else {
			}

			// Width is 45 percent of the holder, truncated, so a 1000 px holder gives 450.
			int buttonWidth = (int) (this.holderWidth * 0.45);

			for(int i = 0; i < this.content.getChildCount(); i++) {
				View child = this.content.getChildAt(i);
				// Children of any other type are skipped and keep their own size.
				if(child instanceof OISlinearMenuTextButtonView) {
					((OISlinearMenuTextButtonView) child).setSize(buttonWidth, (int) buttonHeight);
				}
			}

		}

	}

	public void fireClickListener( String link ) {
		if(this.cListener != null)
			this.cListener.onClick(link);
	}

	public void placeTo(int parentWidth, int parentHeight, int topOffset, int bottomOffset) {

		// A zero or negative parent size skips layout entirely, and the offsets are subtracted
		// without checks.
		if(parentWidth > 0 && parentHeight > 0) {
			this.holderWidth = parentWidth;
			this.holderHeight = parentHeight - topOffset - bottomOffset;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.holderWidth, this.holderHeight);
			params.leftMargin = 0;
			params.topMargin = topOffset + 0;
			this.setLayoutParams(params);

			this.placeButtonPlaceholder();
			this.placeButtons();

		}

	}

	public void reset() {
		this.removeAllViews();
		this.addButtonPlaceholder();
	}

	public void setClickListener( ClickListener cl ) {
		this.cListener = cl;
	}

}
