/*
 * Builds a clickable button: a pulsing translucent white circle with an optional white label
 * beside it. Two ImageViews share one 120x120 bitmap of the circle. The back copy stays dimmed and
 * still, while the front copy keeps scaling up from nothing. The position argument decides which
 * side of the circle the label sits on.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
public class OISlinearMenuOpenButtonView extends RelativeLayout {
	
	private Context context;
	
	private void createButton(int position, String text) {
		
		ImageView back = new ImageView(context);
		ImageView front = new ImageView(context);
		front.setId(1001);
		
		// Centre (60,60), radius 55 plus half the 4.5 stroke reaches 57.25, so the circle fits
		// inside 120 px with a small margin.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Bitmap mutableBitmap = bitmap.copy( bitmap.getConfig(), true);
		Canvas canvas = new Canvas(mutableBitmap);
		
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(128, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(4.5f);
		paint.setAlpha(128);
		
		canvas.drawCircle( 60, 60, 55, paint );
		
		back.setImageBitmap(mutableBitmap);
		// About a third opacity, applied on top of the paint's own 128 alpha, so the still back
		// circle is fainter than the front one.
		back.setAlpha(85);
		front.setImageBitmap(mutableBitmap);
		
		addView(back);
		addView(front);
		
		// Grows from zero to full size around the view's own centre.
		ScaleAnimation fadeAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
		
		fadeAnimation.setInterpolator( new DecelerateInterpolator());
		
		fadeAnimation.setDuration( 300 );
		
		// A 2000 ms delay before the 300 ms grow.
		fadeAnimation.setStartOffset( 2000 );
		
		fadeAnimation.setRepeatCount( Animation.INFINITE );
		
		fadeAnimation.setRepeatMode( -1 );
		
		fadeAnimation.setFillAfter( false );
		
		front.startAnimation( fadeAnimation );
		
		setClickable(true);
		
		if(text != null && text.length() > 0) {
			
			TextView myText = new TextView(context);
			myText.setId(1002);
			myText.setText(text);
			myText.setTextColor(Color.WHITE);
			myText.setTextSize(18);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// Positions 1 and 3 put both circles right of the label, which leaves the label on the
			// left. Positions 0 and 2 put the label right of the front circle. Any other value
			// adds no rule, so the label overlaps the circle.
			switch(position) {
			
				case 1:
				case 3: {
					
					// The cast holds because the earlier addView gave the image RelativeLayout's
					// default params. The views must be added before this.
					RelativeLayout.LayoutParams pulseParams = (RelativeLayout.LayoutParams) front.getLayoutParams();
					pulseParams.addRule(RelativeLayout.RIGHT_OF, myText.getId());
					front.setLayoutParams(pulseParams);
					
					RelativeLayout.LayoutParams waveParams = (RelativeLayout.LayoutParams) back.getLayoutParams();
					waveParams.addRule(RelativeLayout.RIGHT_OF, myText.getId());
					back.setLayoutParams(waveParams);
					
					break;
				}
				
				case 0:
				case 2: {
					
					params.addRule(RelativeLayout.RIGHT_OF, front.getId());
					
					break;
				}

			}

			addView(myText, params);
		}
	}

	public OISlinearMenuOpenButtonView(Context c) {
		
		// Position 0 with empty text, so no label is added.
		this(c, 0, "");
	}
	
	public OISlinearMenuOpenButtonView(Context c, int position, String text) {
		
		super(c);

		context = c;
		
		createButton(position, text);
	}
}
