/*
 * Draws one temperature span as a rounded bar on a light grey track, placed within a global scale
 * shared by every instance so that rows of bars line up. The fill is a gradient from the colour
 * for the minimum temperature to the colour for the maximum, in the chosen unit. Only the min/max
 * setters trigger a redraw; the global range and unit take effect on the next draw.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

public class TemperatureRangeBar extends View {

    private float minTemp = 0, maxTemp = 0;
    private ClimaticAverages.TemperatureUnit temperatureUnit = ClimaticAverages.TemperatureUnit.CELSIUS;
    private final Paint paint;

    /**
     * Static, so setGlobalRange on any bar rescales all bars, but only when each one is next
     * drawn.
     */
    private static float globalMin, globalMax;

    public TemperatureRangeBar(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public TemperatureRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public TemperatureRangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_background_light_gray));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Skips drawing for an inverted span or an empty global range; the second check also
        // prevents division by zero below.
        if (maxTemp < minTemp || globalMax <= globalMin) return;

        float globalRange = globalMax - globalMin;
        float width = getWidth();
        float height = getHeight();

        // Example: with a global range of -10..30 (range 40), min 5, max 15 and width 400, the bar
        // runs from 400*15/40=150 to 400*25/40=250; values outside the range fall outside
        // 0..width.
        float localPlotStartX = width * ((minTemp - globalMin) / globalRange);
        float localPlotEndX = width * ((maxTemp - globalMin) / globalRange);

        int minColor = MeteoResourceUtil.getTemperatureValueColor(minTemp, temperatureUnit.equals(ClimaticAverages.TemperatureUnit.FAHRENHEIT));
        int maxColor = MeteoResourceUtil.getTemperatureValueColor(maxTemp, temperatureUnit.equals(ClimaticAverages.TemperatureUnit.FAHRENHEIT));

        // Crea shader di gradiente
        LinearGradient shader = new LinearGradient(localPlotStartX, 0, localPlotEndX, 0, minColor, maxColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // Disegna il rettangolo con bordi arrotondati
        RectF rectF = new RectF(localPlotStartX, 0, localPlotEndX, height);
        // Corner radii are 20 raw pixels, not scaled for density.
        canvas.drawRoundRect(rectF, 20, 20, paint);
    }

    public void setGlobalRange(int minTemp, int maxTemp) {
        globalMin = minTemp;
        globalMax = maxTemp;
    }

    public void setMinTemp(int minTemp) {
        // The equality check avoids redundant invalidations when the same value is set again.
        if (this.minTemp == minTemp) return;
        this.minTemp = minTemp;
        invalidate();
    }

    public void setMaxTemp(int maxTemp) {
        if (this.maxTemp == maxTemp) return;
        this.maxTemp = maxTemp;
        invalidate();
    }

    /**
     * Does not invalidate; a changed unit shows only after some other redraw.
     */
    public void setTemperatureUnit(ClimaticAverages.TemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }
}
