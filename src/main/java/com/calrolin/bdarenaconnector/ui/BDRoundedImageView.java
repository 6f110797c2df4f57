/*
 * Draws its image as a circle cut from the centered square of the drawable, optionally inside a
 * solid ring. onDraw gets a bitmap from the drawable, rendering non-bitmap drawables at view size,
 * copies it and hands it to getCroppedBitmap, which masks a square output with a circle. When
 * ringborder is set, a filled circle in the border color is painted first and the image is inset
 * by 2 dp on each side. Static helpers for scaling, clipped scaling and reflective lookup of
 * styleable fields are also public.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.lang.reflect.Field;

/**
 * Custom Rounded Image View
 */
public class BDRoundedImageView extends ImageView {
    /**
     * paint draws the cropped image; paintBorder fills the ring circle.
     */
    private Paint paint;
    private Paint paintBorder;
    private boolean ringborder = true;
    /**
     * The value -1 means the color comes from the borderColorId resource instead (see onDraw).
     */
    private int borderColor = Color.WHITE;
    /**
     * Read from the settings at construction; only used while borderColor is -1.
     */
    private int borderColorId = BDArenaUISettings.getAvatarImageBorderColorResource();

    /**
     * Mandatory constructor
     *
     * @param context Context
     */
    public BDRoundedImageView(Context context) {
        super(context);

		initBorder();
    }

    public BDRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

		initBorder();
    }

    public BDRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

		initBorder();
    }

    /**
     * Scales the whole source into a new wantedWidth by wantedHeight bitmap with separate x and y
     * factors, so the aspect ratio is not kept; e.g. 200x100 into 50x50 scales by 0.25 and 0.5.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight, Boolean filter) {
        Matrix m = new Matrix();
        m.setScale((float) wantedWidth / bitmap.getWidth(), (float) wantedHeight / bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setFilterBitmap(filter);

        canvas.drawBitmap(bitmap, m, paint);

        return output;
    }

    /**
     * Draws the whole source stretched to the output size but clipped to where its centered square
     * lands: a 100x200 source into 100x100 gives min 100 and a clip of rows 25 to 75 at full
     * width, with the rest left transparent. The offset is divided in integers before it is
     * scaled.
     */
    public static Bitmap createScaledBitmapAndCropped(Bitmap bitmap, int wantedWidth, int wantedHeight, Boolean filter) {
        Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);

        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());

        RectF rectF;

        if (bitmap.getWidth() <= bitmap.getHeight()) {
            rectF = new RectF(0, (bitmap.getHeight() - min) / 2 * (float) wantedHeight / bitmap.getHeight(), (float) wantedWidth * min / bitmap.getWidth(), ((bitmap.getHeight() - min) / 2 + min) * (float) wantedHeight / bitmap.getHeight());
        } else {
            rectF = new RectF((bitmap.getWidth() - min) / 2 * (float) wantedWidth / bitmap.getWidth(), 0, ((bitmap.getWidth() - min) / 2 + min) * (float) wantedWidth / bitmap.getWidth(), (float) wantedHeight * min / bitmap.getHeight());
        }

        Path path = new Path();
        path.addRect(rectF, Path.Direction.CW);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setFilterBitmap(filter);

        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, wantedWidth, wantedHeight), paint);

        return output;
    }

    public static Bitmap getCroppedBitmap(Bitmap bitmap, int increase, int border) {
        // A circle of diameter increase is drawn first and SRC_IN then keeps bitmap pixels only
        // inside it, so the circle's own color never shows; the corners stay transparent from the
        // cleared canvas.
        Bitmap output = Bitmap.createBitmap(increase, increase, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, increase, increase);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(increase / 2, increase / 2, increase / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // E.g. a 300x200 source gives min 200 and source columns 50 to 250 at full height, scaled
        // into the output square.
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());

        Rect rectSource;

        // Centered square of the source bitmap
        if (bitmap.getWidth() <= bitmap.getHeight()) {
            rectSource = new Rect(0, (bitmap.getHeight() - min) / 2, min, (bitmap.getHeight() - min) / 2 + min);
        } else {
            rectSource = new Rect((bitmap.getWidth() - min) / 2, 0, (bitmap.getWidth() - min) / 2 + min, min);
        }

        canvas.drawBitmap(bitmap, rectSource, rect, paint);

        return output;
    }

    /**
     * Same result as the three-argument form, which has an extra border argument.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int increase) {
        Bitmap output = Bitmap.createBitmap(increase, increase, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, increase, increase);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(increase / 2, increase / 2, increase / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());

        Rect rectSource;

        // Centered square of the source bitmap
        if (bitmap.getWidth() <= bitmap.getHeight()) {
            rectSource = new Rect(0, (bitmap.getHeight() - min) / 2, min, (bitmap.getHeight() - min) / 2 + min);
        } else {
            rectSource = new Rect((bitmap.getWidth() - min) / 2, 0, (bitmap.getWidth() - min) / 2 + min, min);
        }

        canvas.drawBitmap(bitmap, rectSource, rect, paint);

        return output;
    }

    /**
     * Loads the app's generated R$styleable class by name and returns the named public static
     * field cast to T without a check, so a wrong T fails at the caller; any failure prints the
     * stack trace and returns null.
     */
    public static final <T> T getFieldFromStyleable(Context ctx, String fieldName) {
        try {
            Class<?> styleable = Class.forName(ctx.getPackageName() + ".R$styleable");
            Field field = styleable.getField(fieldName);
            if (field != null) {
                return (T) field.get(null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

	private void initBorder() {
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		
		this.paintBorder = new Paint();
		this.paintBorder.setAntiAlias(true);
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getBorderColorId() {
		return borderColorId;
	}

	public boolean isRingborder() {
		return ringborder;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn without a drawable or before the view has a size.
		Drawable drawable = getDrawable();

		if (drawable == null) {
			return;
		}

		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}

		// A BitmapDrawable supplies its bitmap; any other kind is rendered into one at view size.
		Bitmap b;
		if (drawable instanceof BitmapDrawable) {
			b = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A non-bitmap drawable is drawn at view size into a new bitmap, and its original
			// bounds are put back afterwards.
			b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas drawableCanvas = new Canvas(b);
			Rect oldBounds = drawable.copyBounds();
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(drawableCanvas);
			drawable.setBounds(oldBounds);
		}

		if (b == null) {
			return;
		}

		// Each draw makes a mutable copy and crops it again, allocating new bitmaps every time.
		Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
		int w = getWidth(), h = getHeight();

		if (this.ringborder) {

			// The ring is 2 dp wide and the image diameter is the width minus both rings, e.g. 100
			// px wide at density 2 gives a border of 4 and a 92 px image drawn at (4, 4); all
			// sizes come from the width alone.
			int border = (int) BDUtils.convertDpToPixel(2f, this.getContext());
			int increase = w - (border * 2);

			Bitmap roundBitmap = getCroppedBitmap(bitmap, increase, border);

			if (this.borderColor != -1) {
				paintBorder.setColor(this.borderColor);
			} else {
				paintBorder.setColor(getResources().getColor(borderColorId));
			}

			// The ring is a full circle of radius w/2 behind the image; the inset image covers it
			// except for the outer border band.
			canvas.drawCircle(w / 2, h / 2, w / 2, paintBorder);
			canvas.drawBitmap(roundBitmap, border, border, paint);

		} else {
			// Without the ring, the circle spans the full view width.
			Bitmap roundBitmap = getCroppedBitmap(bitmap, w);
			canvas.drawBitmap(roundBitmap, 0, 0, paint);
		}
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		// Redraws so the next onDraw uses the new color.
		this.invalidate();
	}

	public void setBorderColorId(int borderColorId) {
		this.borderColorId = borderColorId;
		this.invalidate();
	}

	public void setRingborder(boolean ringborder) {
		this.ringborder = ringborder;
	}
}
