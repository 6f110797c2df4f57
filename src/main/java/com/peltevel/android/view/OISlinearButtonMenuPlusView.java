/*
 * Overlay menu built from four LinearLayout slots: a half-transparent black backdrop, an open
 * slot, a centered content slot for buttons, and a bottom-right close slot. They are added in that
 * order, so later slots draw on top. Only the open slot starts visible, and the whole view starts
 * invisible. placeTo sizes this view from the parent minus the top and bottom offsets, positions
 * the slots from an OISlinearMenuPlus, then sizes the OISlinearMenuTextButtonView children of
 * content. reset drops every slot with its children and builds empty ones, so placeTo must run
 * again to give the new slots their layout rules.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISlinearMenuPlus;

public class OISlinearButtonMenuPlusView extends RelativeLayout {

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

	public OISlinearButtonMenuPlusView( Context context ) {

		super(context);

		this.context = context;

		this.holderWidth = 0;
		this.holderHeight = 0;

		this.setVisibility(View.INVISIBLE);
		this.addButtonPlaceholder();

	}

	private void addButtonPlaceholder() {

		this.bg = new LinearLayout(this.context);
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

	private void placeButtonPlaceholder(OISlinearMenuPlus menuInfo) {

		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.bg.setLayoutParams(bgParams);

		RelativeLayout.LayoutParams openParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (menuInfo != null){
			// position rule: 3 top right, 2 top left, 1 bottom right, otherwise bottom left
			if (menuInfo.getCtaPosition() == 3) {
				openParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				openParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The two top corners sit 50 px below the top edge; the bottom corners get no
				// margin.
				openParams.topMargin = 50;
			} else if ((menuInfo.getCtaPosition() == 2)){
				openParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				openParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				openParams.topMargin = 50;
			}
			else if ((menuInfo.getCtaPosition() == 1)) {
				openParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				openParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			else {
				openParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				openParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}
		else { // default case
			openParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			openParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}

		this.open.setLayoutParams(openParams);

		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.content.setLayoutParams(contentParams);

		// Orientation is only ever switched to horizontal here. A later call with alignment 0
		// leaves content horizontal until reset rebuilds it as vertical.
		if (menuInfo != null){
			// 1 means horizontal alignment
			if (menuInfo.getButtonsAlignment() == 1) {
				content.setOrientation(LinearLayout.HORIZONTAL);
			}
		}

		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.close.setLayoutParams(closeParams);

	}

	/**
	 * Once content has children, a null menuInfo is laid out as the vertical default.
	 */
	private void placeButtons(OISlinearMenuPlus menuInfo) {

		if (this.content.getChildCount() > 0) {

			float buttonWidth;
			float buttonHeight;
			// 0 means vertical alignment
			if (menuInfo == null || menuInfo.getButtonsAlignment() == 0) {
				// Vertical example: a 1000x800 holder with 4 buttons gives width (int)(1000 *
				// 0.45) = 450 and height min(800 / 4 - 20, 360) = 180, which is then capped to
				// 120. The 800 / 4 step is integer division, done before the float subtraction.
				buttonWidth = (int) (this.holderWidth * 0.45);
				float availableHeight = (this.holderHeight / this.content.getChildCount()) - 20f;
				buttonHeight = Math.min(availableHeight, (int) (this.holderHeight * 0.45));

				if(buttonHeight > 120f) {
					buttonHeight = 120f;
				}
				float minOccupiedHeight = (buttonHeight + 20f) * this.content.getChildCount();

				if(minOccupiedHeight > this.holderHeight) {
				}
				else if(minOccupiedHeight == this.holderHeight) {
				}
				else {
				}
			} else {
				// Any alignment other than 0 takes this branch. Height is fixed at 120, and the
				// holder width is split: 1000 px over 3 buttons gives min(333 - 20, 450) = 313.
				buttonHeight = 120f;
				float availableWidth = (this.holderWidth / this.content.getChildCount()) - 20f;
				buttonWidth = Math.min(availableWidth, (int) (this.holderWidth * 0.45));

				float minOccupiedHeight = (buttonWidth + 20f) * this.content.getChildCount();

				if(minOccupiedHeight > this.holderWidth) {
				}
				else if(minOccupiedHeight == this.holderWidth) {
				}
				else {
				}
			}
			for(int i = 0; i < this.content.getChildCount(); i++) {
				View child = this.content.getChildAt(i);
				// Only OISlinearMenuTextButtonView children are resized; any other view in content
				// keeps its own size.
				if(child instanceof OISlinearMenuTextButtonView) {
					((OISlinearMenuTextButtonView) child).setSize((int) buttonWidth, (int) buttonHeight);
				}
			}

		}

	}

	/**
	 * Passes the link to the registered ClickListener and does nothing when none is set.
	 */
	public void fireClickListener( String link ) {
		if(this.cListener != null)
			this.cListener.onClick(link);
	}

	public void placeTo(OISlinearMenuPlus mPlus, int parentWidth, int parentHeight, int topOffset, int bottomOffset) {

		// A zero or negative parent size leaves layout untouched. The offsets are not checked, so
		// they can make the holder height zero or negative.
		if(parentWidth > 0 && parentHeight > 0) {
			this.holderWidth = parentWidth;
			this.holderHeight = parentHeight - topOffset - bottomOffset;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.holderWidth, this.holderHeight);
			params.leftMargin = 0;
			// The top offset becomes the top margin, so the overlay starts just below that band
			// and ends above the bottom one.
			params.topMargin = topOffset + 0;
			this.setLayoutParams(params);

			this.placeButtonPlaceholder(mPlus);
			this.placeButtons(mPlus);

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
