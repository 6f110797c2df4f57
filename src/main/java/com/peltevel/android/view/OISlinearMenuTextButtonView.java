/*
 * Makes a clickable menu button of one of two kinds. Type 1 draws a centred label over two
 * rounded-rectangle bitmaps: an outline behind and a fill in front. Any other type shows one image
 * that OISimageDownloader downloads into iFront. Colours and the image URL are only read inside
 * setSize, so they must be set before the setSize call meant to use them.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevel.android.utils.OISimageDownloader;

@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
public class OISlinearMenuTextButtonView extends RelativeLayout {
	
	private Context context;
	private TextView text;
	private ImageView iFront;
	private ImageView iBack;
	private int type;
	
	public int getBackgroundColor() {
		
		return backgroundColor;
	}
	
	public String getImageResourceUrl() {
		
		return imageResourceUrl;
	}
	
	public int getLabelColor() {
		
		return labelColor;
	}

	private int width;
	
	private int height;
	
	/**
	 * Zero doubles as "not set", so a colour value of exactly 0 falls back to the default colour.
	 */
	private int backgroundColor = 0;
	
	private int labelColor = 0;
	
	private String imageResourceUrl = null;
	
	/**
	 * Keeps setSize from starting a second download when it is called again with new sizes.
	 */
	private boolean imageAlreadyDownloaded = false;
	
	/**
	 * Overrides View's method but only stores the value. The drawn fill picks it up at the next
	 * setSize of a type 1 button.
	 */
	public void setBackgroundColor(int backgroundColor) {
		
		this.backgroundColor = backgroundColor;
	}
	
	public void setImageResourceUrl(String imageResourceUrl) {
		
		this.imageResourceUrl = imageResourceUrl;
	}
	
	public void setLabelColor(int labelColor) {
		
		this.labelColor = labelColor;
	}
	
	public void setSize(int width, int height) {
		
		this.width = width;
		this.height = height;

		// type 1: drawn text button, otherwise an image button
		if(type == 1) {

			// Width and height must be positive here, because Bitmap.createBitmap throws for zero
			// or negative sizes.
			Bitmap bitmap = Bitmap.createBitmap((int) this.width, (int) this.height, Bitmap.Config.ARGB_8888);
			Bitmap mutableBitmap = bitmap.copy( bitmap.getConfig(), true);
			Canvas canvas = new Canvas(mutableBitmap);

			Bitmap bitmap2 = Bitmap.createBitmap((int) this.width, (int) this.height, Bitmap.Config.ARGB_8888);
			Bitmap mutableBitmap2 = bitmap2.copy( bitmap2.getConfig(), true);
			Canvas canvas2 = new Canvas(mutableBitmap2);

			Paint paint = new Paint();

			paint.setAntiAlias(true);
			paint.setColor(Color.argb(128, 255, 255, 255));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4.5f);
			paint.setAlpha(128);
			// The outline is inset 5 px and the fill 7 px, so the fill sits inside the stroke. For
			// 200x80, the outline spans 5..195 by 5..75 and the fill spans 7..193 by 7..73.
			RectF rect = new RectF(5, 5, this.width - 5, this.height - 5);

			canvas.drawRoundRect(rect, 30, 30, paint);

			if(backgroundColor != 0)
				paint.setColor(backgroundColor);
			else
				paint.setColor(Color.argb(150, 255, 255, 255));

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			RectF rect2 = new RectF(7, 7, this.width - 7, this.height - 7);

			canvas2.drawRoundRect(rect2, 30, 30, paint);

			iBack.setImageBitmap(mutableBitmap);
			iFront.setImageBitmap(mutableBitmap2);
			// The label covers the whole button, and its CENTER gravity centres the text both
			// ways.
			text.setLayoutParams(new RelativeLayout.LayoutParams(this.width,this.height));

			if(labelColor != 0)
				text.setTextColor(labelColor);
		}
		else {

			iFront.setLayoutParams(new RelativeLayout.LayoutParams(width,height));
			iFront.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			// If the URL is set only after the first setSize, a later setSize call still starts
			// the download.
			if(!imageAlreadyDownloaded && imageResourceUrl != null) {
				
				new OISimageDownloader(iFront).execute(imageResourceUrl);
				
				imageAlreadyDownloaded = true;
			}
		}
	}

	public OISlinearMenuTextButtonView(Context c, String text) {
		
		this(c, text, 1);
	}
	
	public OISlinearMenuTextButtonView(Context c, String label, int type) {
		
		super(c);

		context = c;
		this.type = type;

		if(type == 1) {
			
			iBack = new ImageView(context);
			iFront = new ImageView(context);
			
			text = new TextView(context);
			text.setTextSize(13);

			text.setText(label);
			text.setGravity(Gravity.CENTER);
			text.setTextColor(Color.BLACK);

			// Draws at 1x1 so the bitmaps and label params exist before a real size is known. The
			// colours are still defaults at this point.
			setSize(1,1);

			addView(iBack);
			addView(iFront);
			addView(text);
		}
		else {
			
			iFront = new ImageView(context);

			addView(iFront);
		}
		
		setClickable(true);
	}
}
