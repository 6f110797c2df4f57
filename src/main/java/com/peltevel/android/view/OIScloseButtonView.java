/*
 * Paints the close button's image once into a bitmap and sizes the view to fit it. After that,
 * only its margins change.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Round close button with a cross, drawn in code. It starts hidden; placeTo sets its top-left
 * corner inside the ad holder.
 */
public class OIScloseButtonView extends ImageView {

	public OIScloseButtonView(Context context) {
		super(context);

		// Converts 30 dp to pixels. At density 2 this is 60, which gives a circle of radius 30, a
		// stroke of 6 and a cross from 18 to 42 on each axis.
		int size = Math.round(30 * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(0xaa, 0, 0, 0));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(size / 10f);
		// The cross spans 30% to 70% of the side, so its ends stay inside the disc.
		float a = size * 0.3f, b = size * 0.7f;
		canvas.drawLine(a, a, b, b, paint);
		canvas.drawLine(a, b, b, a, paint);
		setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

		setLayoutParams(new RelativeLayout.LayoutParams(size, size));
		setVisibility(View.GONE);
	}

	public void placeTo(int x, int y) {
		// With wrap content the view takes its size from the drawable. The margins take effect in
		// a RelativeLayout parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}
}
