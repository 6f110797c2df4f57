package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;

import com.calterel.android.calterel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The home screen draws widgets through RemoteViews, which refuses views it does not allow. */
    @Test
    public void everyWidgetLayoutAppliesAsRemoteViewsWithTheSharedViews() {
        int[] layouts = {R.layout.widget_extralarge, R.layout.widget_large_clock, R.layout.widget_large_noclock,
                R.layout.widget_medium, R.layout.widget_micro, R.layout.widget_mini, R.layout.widget_old_big,
                R.layout.widget_old_large, R.layout.widget_old_mini};
        for (int layout : layouts) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            views.setTextViewText(R.id.widget_loader, "…");
            views.setViewVisibility(R.id.widget_temp_container, View.VISIBLE);
            views.setInt(R.id.backgroundWidget, "setImageAlpha", 128);
            View applied = views.apply(context, new FrameLayout(context));
            assertNotNull(applied.findViewById(R.id.widget));
            assertNotNull(applied.findViewById(R.id.widget_settings));
            assertNotNull(applied.findViewById(R.id.widget_refresh));
        }
        RemoteViews old = new RemoteViews(context.getPackageName(), R.layout.widget);
        old.setTextViewText(R.id.temp, "22°");
        assertNotNull(old.apply(context, new FrameLayout(context)).findViewById(R.id.temp));
    }

    /** The launcher opens the splash screen, and every widget provider answers the update broadcast. */
    @Test
    public void manifestDeclaresLauncherAndWidgetProviders() {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
        assertEquals(1, activities.size());
        assertEquals("com.calterel.android.calterel.SplashActivity", activities.get(0).activityInfo.name);

        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        Set<String> providers = new HashSet<>();
        for (ResolveInfo info : pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            ActivityInfo receiver = info.activityInfo;
            providers.add(receiver.name.substring(receiver.name.lastIndexOf('.') + 1));
        }
        assertTrue(providers.toString(), providers.containsAll(java.util.Arrays.asList(
                "ExtraLargeAppWidgetProvider", "LargeNoClockAppWidgetProvider", "MediumAppWidgetProvider",
                "MiniAppWidgetProvider", "LargeClockAppWidgetProvider", "calteRelClockWidget",
                "calteRelClockMediumWidget", "calteRelMiniWidget", "AppWidget")));
    }
}
