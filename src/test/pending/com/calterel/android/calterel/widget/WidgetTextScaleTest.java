package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Widget labels follow the app's text size setting, not only the system's.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTextScaleTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private float temperatureSize() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_old_mini);
        WidgetTextScale.apply(context, views);
        return ((TextView) views.apply(context, new FrameLayout(context)).findViewById(R.id.TextTemperature)).getTextSize();
    }

    @Test
    public void labelsScaleWithTheAppsTextSizeLevel() {
        float normal = temperatureSize();
        ThemeUtils.setFontScaleLevel(context, 4);
        assertEquals(normal * 1.3f, temperatureSize(), 1f);
        ThemeUtils.setFontScaleLevel(context, 0);
        assertEquals(normal * 0.85f, temperatureSize(), 1f);
    }
}
