/*
 * Draws the view's drawable as a centre-cropped circle, then a change band if enabled, and then a
 * ring on top. Image setters clear the view tag so that a pending url load cannot overwrite the
 * new image. The ring width is given in dp and kept in pixels.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrolin.bdarenaconnector.ui.images.ImageManager;

/**
 * The round avatar of the profile screens: the image cut to a circle inside a ring of the given
 * colour and width. It shows a default image, a picked bitmap, or an avatar url (loaded through
 * the ImageManager). enableChange() marks it as the avatar the player may change: it is drawn
 * with a dark band at the bottom as a hint that a tap changes it.
 */
public class BDCircleImageView extends ImageView {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint changePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Ring width in pixels; 0 until setRingSize, which means no ring and the image fills the full
	 * circle.
	 */
	private int ringSize;
	private boolean changeEnabled;

	public BDCircleImageView(Context context) {
		super(context);
		init();
	}

	public BDCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BDCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		// Half-transparent black for the change band.
		changePaint.setColor(0x80000000);
	}

	public void setCircleColor(int color) {
		ringPaint.setColor(color);
		invalidate();
	}

	public void setRingSize(int ringSizeDp) {
		// Converts dp to pixels, for example 2 dp at density 3 gives 6 px.
		this.ringSize = Math.round(ringSizeDp * getResources().getDisplayMetrics().density);
		ringPaint.setStrokeWidth(ringSize);
		invalidate();
	}

	public void enableChange() {
		changeEnabled = true;
		invalidate();
	}

	public boolean isChangeEnabled() {
		return changeEnabled;
	}

	public void setDefaultImage(int resId) {
		// Clearing the tag makes a url load still in flight skip this view when it finishes.
		setTag(null);
		setImageResource(resId);
	}

	public void setImageFromPath(Bitmap bitmap, int width, int height) {
		setTag(null);
		if (bitmap == null)
			return;
		// Scales only when both sizes are positive; otherwise the bitmap is shown at its own size.
		if (width > 0 && height > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		setImageBitmap(bitmap);
	}

	public void setImageUrl(String url, int width, int height) {
		// Uses the shared manager, or creates one if none exists yet.
		ImageManager manager = ImageManager.getInstance() != null ? ImageManager.getInstance() : ImageManager.createImageManager(getContext());
		manager.loadImage(url, this, width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth(), h = getHeight();
		// Before layout the size is 0; drawing is skipped because the radius would be 0.
		if (w == 0 || h == 0) {
			return;
		}
		float radius = Math.min(w, h) / 2f;
		float cx = w / 2f, cy = h / 2f;
		Bitmap bitmap = toBitmap(drawable, w, h);
		if (bitmap != null) {
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			// The larger of the two scales makes the image cover the square, as a centre crop. For
			// example, a 100x100 view with a 200x100 bitmap gets scale 1 and a shift of -50 px in
			// x.
			float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
			shader.setLocalMatrix(matrix);
			imagePaint.setShader(shader);
			// The image stops at the ring's inner edge. With radius 50 and ring 4 it has radius
			// 46.
			canvas.drawCircle(cx, cy, radius - ringSize, imagePaint);
		}
		if (changeEnabled)
			canvas.drawRect(cx - radius / 2f, cy + radius * 0.6f, cx + radius / 2f, cy + radius * 0.8f, changePaint);
		if (ringSize > 0)
			canvas.drawCircle(cx, cy, radius - ringSize / 2f, ringPaint);
	}

	/**
	 * Bitmap drawables are used as they are; any other drawable is drawn into a new bitmap at its
	 * intrinsic size, or the view size when it has none.
	 */
	private static Bitmap toBitmap(Drawable drawable, int w, int h) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bw, bh);
		drawable.draw(canvas);
		return bitmap;
	}
}
