/*
 * Lays out nine horizontal LinearLayout icon groups on a three-by-three grid of corners, edge
 * midpoints and center inside a holder area. placeTo sizes this view from the parent minus the top
 * and bottom offsets. It then places each group by absolute left and top margins computed from the
 * holder size and the group's current width and height. Those sizes come from the last layout
 * pass, so icons added to a group are reflected only by a placeTo call made after the group has
 * been measured. reset removes every group with its icons and creates empty ones, which keep
 * default layout params until placeTo runs again.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OISlinearIconMenuView extends RelativeLayout {

	public static interface ClickListener {

		void onClick( String clickurl );

	}

	private Context context;

	private int holderWidth;
	private int holderHeight;

	public LinearLayout topLeft;
	public LinearLayout middleLeft;
	public LinearLayout bottomLeft;

	public LinearLayout topCenter;
	public LinearLayout middleCenter;
	public LinearLayout bottomCenter;

	public LinearLayout topRight;
	public LinearLayout middleRight;
	public LinearLayout bottomRight;

	private ClickListener cListener;

	public OISlinearIconMenuView( Context context ) {
		super(context);

		this.context = context;

		this.holderWidth = 0;
		this.holderHeight = 0;

		// The view starts hidden; nothing here makes it visible.
		this.setVisibility(View.INVISIBLE);

		this.addIconGroups();

	}

	private void addIconGroups() {

		// Every group uses horizontal orientation, so its icons line up in a row and the group's
		// width grows with each icon.
		this.topLeft = new LinearLayout(this.context);
		this.topLeft.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.topLeft);

		this.middleLeft = new LinearLayout(this.context);
		this.middleLeft.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.middleLeft);

		this.bottomLeft = new LinearLayout(this.context);
		this.bottomLeft.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.bottomLeft);

		this.topCenter = new LinearLayout(this.context);
		this.topCenter.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.topCenter);

		this.middleCenter = new LinearLayout(this.context);
		this.middleCenter.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.middleCenter);

		this.bottomCenter = new LinearLayout(this.context);
		this.bottomCenter.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.bottomCenter);

		this.topRight = new LinearLayout(this.context);
		this.topRight.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.topRight);

		this.middleRight = new LinearLayout(this.context);
		this.middleRight.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.middleRight);

		this.bottomRight = new LinearLayout(this.context);
		this.bottomRight.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.bottomRight);

	}

	private void placeIconGroups() {

		// No RelativeLayout rules are used; every group is pinned from the top-left corner by
		// margins alone.
		RelativeLayout.LayoutParams topLeftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topLeftParams.leftMargin = 0;
		topLeftParams.topMargin = 0;
		this.topLeft.setLayoutParams(topLeftParams);

		RelativeLayout.LayoutParams middleLeftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		middleLeftParams.leftMargin = 0;
		// Middle-row centering: with a 600 px holder and a 100 px tall group, round((600 - 100) /
		// 2.0) = 250. Dividing by 2.0 keeps the half pixel, so an odd gap of 501 rounds to 251.
		middleLeftParams.topMargin = (int) Math.round((this.holderHeight - this.middleLeft.getHeight()) / 2.0);
		this.middleLeft.setLayoutParams(middleLeftParams);

		RelativeLayout.LayoutParams bottomLeftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bottomLeftParams.leftMargin = 0;
		// Bottom and right groups subtract their own size from the holder size. A group not yet
		// measured reports 0, so its top-left corner lands on the holder's far edge.
		bottomLeftParams.topMargin = this.holderHeight - this.bottomLeft.getHeight();
		this.bottomLeft.setLayoutParams(bottomLeftParams);

		RelativeLayout.LayoutParams topCenterParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topCenterParams.leftMargin = (int) Math.round((this.holderWidth - this.topCenter.getWidth()) / 2.0);
		topCenterParams.topMargin = 0;
		this.topCenter.setLayoutParams(topCenterParams);

		RelativeLayout.LayoutParams middleCenterParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Center example: a 1080 px wide holder with a 200 px wide group gives round(880 / 2.0) =
		// 440; heights are centered the same way.
		middleCenterParams.leftMargin = (int) Math.round((this.holderWidth - this.middleCenter.getWidth()) / 2.0);
		middleCenterParams.topMargin = (int) Math.round((this.holderHeight - this.middleCenter.getHeight()) / 2.0);
		this.middleCenter.setLayoutParams(middleCenterParams);

		RelativeLayout.LayoutParams bottomCenterParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bottomCenterParams.leftMargin = (int) Math.round((this.holderWidth - this.bottomCenter.getWidth()) / 2.0);
		bottomCenterParams.topMargin = this.holderHeight - this.bottomCenter.getHeight();
		this.bottomCenter.setLayoutParams(bottomCenterParams);

		RelativeLayout.LayoutParams topRightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Right-column groups end flush with the right edge only when their current width matches
		// the width they will have after the next layout.
		topRightParams.leftMargin = this.holderWidth - this.topRight.getWidth();
		topRightParams.topMargin = 0;
		this.topRight.setLayoutParams(topRightParams);

		RelativeLayout.LayoutParams middleRightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		middleRightParams.leftMargin = this.holderWidth - this.middleRight.getWidth();
		middleRightParams.topMargin = (int) Math.round((this.holderHeight - this.middleRight.getHeight()) / 2.0);
		this.middleRight.setLayoutParams(middleRightParams);

		RelativeLayout.LayoutParams bottomRightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bottomRightParams.leftMargin = this.holderWidth - this.bottomRight.getWidth();
		bottomRightParams.topMargin = this.holderHeight - this.bottomRight.getHeight();
		this.bottomRight.setLayoutParams(bottomRightParams);

	}

	public void fireClickListener( String link ) {
		if(this.cListener != null)
			this.cListener.onClick(link);
	}

	public void placeTo(int parentWidth, int parentHeight, int topOffset, int bottomOffset) {

		// A zero or negative parent size leaves the groups where they are. Offsets are not
		// checked, so a large sum can make holderHeight negative and push the lower groups above
		// the top.
		if(parentWidth > 0 && parentHeight > 0) {
			this.holderWidth = parentWidth;
			this.holderHeight = parentHeight - topOffset - bottomOffset;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.holderWidth, this.holderHeight);
			params.leftMargin = 0;
			// The top offset becomes this view's top margin, so every group margin counts from
			// below that band.
			params.topMargin = topOffset + 0;
			this.setLayoutParams(params);

			this.placeIconGroups();

		}

	}

	public void reset() {
		// The group fields are replaced by new empty layouts, and the icons added to the removed
		// groups go with them.
		this.removeAllViews();
		this.addIconGroups();
	}

	public void setClickListener( ClickListener cl ) {
		this.cListener = cl;
	}

}
