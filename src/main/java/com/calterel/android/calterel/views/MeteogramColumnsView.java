package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteogramWidgetData;

/**
 * Base class for meteogram views that lay their data out in equal-width columns,
 * with an optional row of day chips.
 *
 * <p>Subclasses implement the {@link #buildCache}/{@link #buildLabels}/{@link #desiredHeight}
 * contract. {@link #buildCache} re-runs only after the view size changes or
 * {@link #setData} is called.</p>
 */
public abstract class MeteogramColumnsView extends View {

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. Test for it with
     * == rather than as a lower bound.
     */
    protected static final float NO_DATA = Float.MIN_VALUE;

    protected MeteogramWidgetData data;

    protected float barWidth;
    /** {@code barWidth / 2}. */
    protected float halfBarWidth;
    /** Width of each column (0 before the first layout or without data). */
    protected float columnWidth;
    /** Left edge of the centred block of columns. */
    protected float blockLeft;

    protected final RectF rect = new RectF();

    /** Per-day chip diameter, fitted to the column width. */
    protected float chipDiameter;
    /** {@link #chipDiameter}'s ceiling. */
    protected float maxChipDiameter;
    /** Gap added to the chip row's height. */
    protected float chipGap;
    /** Horizontal room taken out of each column's width when sizing the chips. */
    protected float minColumnGap;
    protected float labelGap;
    /** Default label text size. */
    protected float baseLabelTextSize;
    /** Floor for the text size when fitting text. */
    protected float minLabelTextSize;
    /** Default chip day-number text size; shrunk in {@link #computeColumnGeometry} to fit the chips. */
    protected float baseChipTextSize;
    /** Ceiling on a column's width; when capped, the block of columns is centred. */
    protected float maxColumnWidth;

    protected Paint barPaint;
    protected Paint labelPaint;        // column labels
    protected Paint chipPaint;         // normal-day chip circle
    protected Paint chipTodayPaint;    // today's chip circle
    protected Paint chipLabelPaint;    // chip day number on a normal chip
    protected Paint chipTodayLabelPaint; // day number on today's chip
    protected float labelAscent;
    protected float labelDescent;
    /**
     * Starts dirty so the first ensureCache with data and a width builds the cache.
     */
    private boolean cacheDirty = true;

    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    public MeteogramColumnsView(Context context) {
        super(context);
        init();
    }

    public MeteogramColumnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeteogramColumnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Read by buildTextPaint, so init must load it before building any text paint.
     */
    private Typeface typeface;

    private Paint buildTextPaint(int color, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Order matters: the font is loaded before the text paints are built. The constructor-time
     * bottom padding is taken as the padding used while chips are visible.
     */
    private void init() {
        Resources res = getResources();
        barWidth = res.getDimension(R.dimen.meteogram_bar_width);
        halfBarWidth = barWidth / 2f;
        maxChipDiameter = res.getDimension(R.dimen.meteogram_day_chip_diameter);
        chipDiameter = maxChipDiameter;
        chipGap = res.getDimension(R.dimen.meteogram_day_chip_gap);
        labelGap = res.getDimension(R.dimen.meteogram_label_gap);
        maxColumnWidth = res.getDimension(R.dimen.meteogram_column_max_width);
        minColumnGap = res.getDimension(R.dimen.meteogram_columns_padding_horizontal);
        baseLabelTextSize = res.getDimension(R.dimen.meteogram_column_text);
        minLabelTextSize = res.getDimension(R.dimen.meteogram_column_text_min);
        baseChipTextSize = res.getDimension(R.dimen.meteogram_day_chip_text);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chipPaint.setStyle(Paint.Style.FILL);
        chipPaint.setColor(ContextCompat.getColor(getContext(), R.color.meteogram_day_chip_background));
        chipTodayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chipTodayPaint.setStyle(Paint.Style.FILL);
        chipTodayPaint.setColor(ContextCompat.getColor(getContext(), R.color.meteogram_day_chip_today_background));

        try {
            typeface = ResourcesCompat.getFont(getContext(), R.font.rubik);
        } catch (Resources.NotFoundException ignored) {
            // fall back to default
        }
        chipsBottomPadding = getPaddingBottom();
        // The no-chips padding never exceeds the chips padding, so hiding chips cannot grow the
        // view's bottom padding.
        noChipsBottomPadding = Math.min(chipsBottomPadding,
                res.getDimensionPixelSize(R.dimen.meteogram_no_chips_bottom_gap));
        labelPaint = buildTextPaint(Color.WHITE, baseLabelTextSize);
        chipLabelPaint = buildTextPaint(Color.WHITE, baseChipTextSize);
        chipTodayLabelPaint = buildTextPaint(
                ContextCompat.getColor(getContext(), R.color.meteogram_day_chip_today_text), baseChipTextSize);
    }

    /**
     * Caches the label Paint's ascent/descent in {@link #labelAscent}/{@link #labelDescent}.
     */
    protected void cacheLabelMetrics() {
        // Reads the label paint's current text size, so call it after that size is final.
        labelPaint.getFontMetrics(fontMetrics);
        labelAscent = fontMetrics.ascent;
        labelDescent = fontMetrics.descent;
    }

    /**
     * Sets new data, rebuilds the labels and the content description, marks the cache
     * dirty and requests a new layout and redraw.
     */
    public void setData(MeteogramWidgetData newData) {
        // buildLabels runs before updateContentDescription, which may depend on the labels.
        data = newData;
        buildLabels();
        updateContentDescription();
        cacheDirty = true;
        requestLayout();
        invalidate();
    }

    public MeteogramWidgetData getData() {
        return data;
    }


    /**
     * Builds the column labels. Called from {@link #setData}.
     */
    protected abstract void buildLabels();

    /**
     * Updates the view's content description. Called from {@link #setData}, after
     * {@link #buildLabels()}.
     */
    protected abstract void updateContentDescription();


    /**
     * Builds the cached drawing state for the given view size. Called from {@link #ensureCache}.
     */
    protected abstract void buildCache(int width, int height);

    /**
     * Desired view height for the given width.
     */
    protected abstract int desiredHeight(int width);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever the mode. Geometry is computed first because
        // desiredHeight can depend on chipDiameter through chipsRowHeight.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        computeColumnGeometry(width);
        setMeasuredDimension(width, resolveSize(desiredHeight(width), heightMeasureSpec));
    }

    private int chipsBottomPadding;
    private int noChipsBottomPadding;

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The final width may differ from the last measured one, so geometry is recomputed here.
        computeColumnGeometry(width);
        // Rebuild the cache for the new size on next use.
        cacheDirty = true;
    }

    /**
     * Shows or hides the day chips row; the bottom padding switches accordingly.
     */
    public void setDayChipsVisible(boolean visible) {
        // A repeated call changes nothing, so padding, layout and redraw are left alone.
        if (dayChipsVisible == visible) {
            return;
        }
        dayChipsVisible = visible;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                visible ? chipsBottomPadding : noChipsBottomPadding);
        requestLayout();
        invalidate();
    }

    /**
     * Whether the per-column day chips are drawn. Default: visible.
     */
    private boolean dayChipsVisible = true;

    /**
     * Computes the column width, the left edge of the centred block of columns and the
     * chip size for the given view width.
     *
     * @param width the view width, in pixels
     */
    protected void computeColumnGeometry(int width) {
        // Example: width 400 with 20 px padding each side gives available 360. With 7 columns and
        // maxColumnWidth 40, columnWidth is 40 and blockLeft is 20 + (360 - 280) / 2 = 60. The
        // early return leaves chipDiameter and the chip text sizes as they were.
        int n = columnCount();
        float available = width - getPaddingLeft() - getPaddingRight();
        if (n <= 0 || available <= 0f) {
            columnWidth = 0f;
            blockLeft = getPaddingLeft();
            return;
        }
        columnWidth = Math.min(available / n, maxColumnWidth);
        // Centre the block of (possibly capped) columns.
        blockLeft = getPaddingLeft() + (available - n * columnWidth) / 2f;
        // Chip fills its column minus the minimum gap, capped at its maximum.
        chipDiameter = Math.min(maxChipDiameter, Math.max(0f, columnWidth - minColumnGap));
        // Fit the day-number text inside the chips.
        fitTextPaint(chipLabelPaint, baseChipTextSize, chipDiameter * 0.9f, chipLabels());
        // Today's chip reuses the fitted size so all day numbers match.
        chipTodayLabelPaint.setTextSize(chipLabelPaint.getTextSize());
    }

    /**
     * Day-of-month labels, one per column.
     */
    protected String[] chipLabels() {
        int n = columnCount();
        String[] texts = new String[n];
        for (int column = 0; column < n; column++) {
            // getDays() must hold at least columnCount() entries. With null data the count is 0
            // and this line is never reached.
            texts[column] = data.getDays().get(column).dayOfMonthLabel;
        }
        return texts;
    }

    protected int columnCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Height of the chip row, or 0 when the day chips are hidden.
     */
    protected float chipsRowHeight() {
        return dayChipsVisible ? chipGap + chipDiameter : 0f;
    }

    /**
     * Draws one day chip per column, with its day-of-month label, starting at {@code chipsTop}.
     */
    protected void drawDayChips(Canvas canvas, float chipsTop) {
        // Nothing is drawn before layout has produced a column width.
        if (data == null || columnWidth <= 0f || !dayChipsVisible) {
            return;
        }
        float radius = chipDiameter / 2f;
        float centerY = chipsTop + radius;
        int n = columnCount();
        for (int column = 0; column < n; column++) {
            MeteogramWidgetData.Day day = data.getDays().get(column);
            float centerX = columnCenterX(column);
            canvas.drawCircle(centerX, centerY, radius, day.isToday ? chipTodayPaint : chipPaint);
            // An empty label still gets its circle.
            if (!day.dayOfMonthLabel.isEmpty()) {
                Paint chipLabel = day.isToday ? chipTodayLabelPaint : chipLabelPaint;
                canvas.drawText(day.dayOfMonthLabel, centerX,
                        centeredBaseline(chipLabel, centerY), chipLabel);
            }
        }
    }

    /**
     * Builds the cache for the current size if it is dirty, data is set and the view has a width.
     */
    protected void ensureCache() {
        // Before layout getWidth() is 0; the flag stays set and the build is retried on the next
        // call.
        if (cacheDirty && data != null && getWidth() > 0) {
            buildCache(getWidth(), getHeight());
            cacheDirty = false;
        }
    }

    /** Horizontal center of {@code column}. */
    protected final float columnCenterX(int column) {
        // Example: blockLeft 60, columnWidth 40, column 2 gives 60 + 2.5 * 40 = 160.
        return blockLeft + (column + 0.5f) * columnWidth;
    }

    /** Baseline that draws text vertically centered on {@code centerY}. */
    protected float centeredBaseline(Paint paint, float centerY) {
        paint.getFontMetrics(fontMetrics);
        // Ascent is negative. With ascent -10 and descent 3 the baseline is centerY + 3.5.
        return centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f;
    }

    /** Line height of the paint's text, rounded up. */
    protected float textLineHeight(Paint paint) {
        paint.getFontMetrics(fontMetrics);
        // Negating the (negative) ascent gives a positive line height.
        return (float) Math.ceil(-fontMetrics.ascent + fontMetrics.descent);
    }

    /**
     * Sets {@code paint}'s text size to {@code baseTextSize}, then shrinks it, not below
     * {@link #minLabelTextSize}, if the widest of {@code texts} doesn't fit {@code maxWidth}.
     */
    protected void fitTextPaint(Paint paint, float baseTextSize, float maxWidth, String[] texts) {
        // Resetting to the base size first keeps repeated calls from compounding the shrink.
        paint.setTextSize(baseTextSize);
        if (texts == null || texts.length == 0 || maxWidth <= 0f) {
            return;
        }
        float widest = 0f;
        for (String text : texts) {
            if (text != null) {
                widest = Math.max(widest, paint.measureText(text));
            }
        }
        if (widest > maxWidth && widest > 0f) {
            // Scales linearly: base 12, maxWidth 18 and widest 24 give 9. The floor is
            // minLabelTextSize even for chip text, so text at the floor can still overflow.
            paint.setTextSize(Math.max(minLabelTextSize,
                    baseTextSize * maxWidth / widest));
        }
    }
}
