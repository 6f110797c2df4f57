/*
 * Shows the legend as pages in a ViewPager that fills the screen edge to edge, with a close button
 * that finishes the activity. Window flags and the theme are applied before super.onCreate, and
 * saved state is emptied before the superclass stores its own.
 */
package com.calterel.android.calterel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.adapter.LegendPagerAdapter;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

public class LegendActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Window window = getWindow();
        // The window draws the system bar backgrounds itself, and the translucent status flag is
        // removed so those backgrounds are not overridden.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Set before super.onCreate and setContentView so the inflated layout uses this theme.
        ThemeUtils.setCurrentTheme(this);

        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientationByDevice(this);
        setContentView(R.layout.activity_legend);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // With the decor no longer fitting system windows, this listener gives the container the
        // insets so content is not hidden under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container), WindowInsetUtils::setViewInsetForFullscreen);

        LegendPagerAdapter adapter = new LegendPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        findViewById(R.id.close_btn).setOnClickListener(__ -> finish());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Anything already in the bundle is discarded before the superclass writes its own state.
        outState.clear();
        super.onSaveInstanceState(outState);
    }
}
