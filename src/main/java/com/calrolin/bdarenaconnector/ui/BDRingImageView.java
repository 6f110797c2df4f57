package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * Draws a gray disc with a colored arc on top, sweeping clockwise from the top by a percentage,
 * then an inner circle over both.
 */
public class BDRingImageView extends ImageView {

	private Paint paint, innerpaint, paintBorder;
	private ShapeDrawable pacMan;
	// Only set by the single-argument constructor
	private PorterDuffXfermode xferMode;

	public BDRingImageView(Context context) {
		super(context);
		xferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		initBorder();
	}

	public BDRingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBorder();
	}

	public BDRingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBorder();
	}

	private void initBorder() {
		paintBorder = new Paint();
		paint = new Paint();
		innerpaint = new Paint();
		// Start angle 270 is the top of the circle; a sweep of 0 draws no arc until setPerc is
		// called.
		pacMan = new ShapeDrawable( new ArcShape(270, 0));
		paintBorder.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Before layout the size is 0, so nothing is drawn.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		} 

		// Only the width is used, so the ring is sized for a square view.
		int width = getWidth();

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		/** 
		 * Draws a gray background circle, the percentage arc on top of it
		 * and then an inner circle using the xfermode, leaving only the
		 * outer ring visible.
		 */

		// (TRANSPARENT,TRANSPARENT,TRANSPARENT) Of canvas
		canvas.drawARGB(0, 0, 0, 0);

		// gray color circle
		paint.setColor(Color.GRAY);

		// Circle - With center is width/2, width/2
		// Radius is width/2 to cover entire canvas.
		canvas.drawCircle(width/2, width/2, width/2, paint);

		// Bounds are reset on every draw because setPerc replaces pacMan with a drawable that has
		// none.
		pacMan.setIntrinsicHeight(width);
		pacMan.setIntrinsicWidth(width);
		pacMan.setBounds(0, 0, width, width);
		
		int color;
		
		// -1 means no explicit color was configured, so the color resource is used instead.
		if ( BDArenaUISettings.getAchievementsPercentageRingColor() != -1 ) {
			color = BDArenaUISettings.getAchievementsPercentageRingColor();
		} else {
			color = getResources().getColor(BDArenaUISettings.getAchievementsPercentageRingColorResource());
		}
		
		// Percentage arc in the configured ring color
		pacMan.getPaint().setColor(color);
		pacMan.draw(canvas);

		// Inner circle, radius width/2 minus 3dp, drawn with the xfermode
		innerpaint.setXfermode(xferMode);
		innerpaint.setAntiAlias(true);
		innerpaint.setARGB(255, 255, 255, 0);
		innerpaint.setStrokeWidth(20f);
		innerpaint.setStyle(Paint.Style.FILL);
		// The 3dp ring thickness is converted to pixels. For example, width 120 at density 2 gives
		// an inner radius of 60 - 6 = 54.
		canvas.drawCircle(width/2, width/2, width/2 - BDUtils.convertDpToPixel(3, getContext()), innerpaint);
	}

	public void setPerc(float val) {
		// val is a percentage at 3.6 degrees per percent, so 25 gives a 90 degree sweep. Values
		// are not clamped.
		ArcShape shape = new ArcShape(270, val*3.6f);
		pacMan = new ShapeDrawable( shape);
		invalidate();
	}
}
