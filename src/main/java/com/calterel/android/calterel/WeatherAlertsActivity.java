/*
 * Shows a location's weather alerts as swipeable pages in a ViewPager, launched through
 * startActivity with the location name and alert list as intent extras. onCreate reads those
 * extras and builds the pager adapter, passing itself as the listener so the detail fragments'
 * arrow and item callbacks move the pager. The close button finishes the activity.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.adapter.WeatherAlertsPagerAdapter;
import com.calterel.android.calterel.fragment.WeatherAlertDetailFragment;
import com.calterel.android.calterel.model.weather.WeatherAlert;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.util.ArrayList;

public class WeatherAlertsActivity extends AppCompatActivity implements WeatherAlertDetailFragment.WeatherAlertDetailListener {

    private ViewPager viewPager;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app font scale before the activity is attached to it.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Applies the theme before super.onCreate and setContentView, so the layout inflates with
        // it.
        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientationByDevice(this);
        setContentView(R.layout.activity_weather_alerts);
        // Lets content draw behind the system bars, leaving inset handling to the listener set on
        // the main container.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container), WindowInsetUtils::setViewInsetForFullscreen);

        String locationName = getIntent().getStringExtra("location_name");
        // Unchecked cast of the serializable extra put by startActivity; a launch without that
        // extra yields null here.
        ArrayList<WeatherAlert> weatherAlerts = (ArrayList<WeatherAlert>) getIntent().getSerializableExtra("alerts");
        WeatherAlertsPagerAdapter adapter = new WeatherAlertsPagerAdapter(getSupportFragmentManager(), locationName, weatherAlerts, this);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        findViewById(R.id.close_btn).setOnClickListener((v) -> {
            finish();
        });
    }

    public static void startActivity(Context context, String locationName, ArrayList<WeatherAlert> alerts) {
        Intent intent = new Intent(context, WeatherAlertsActivity.class);
        intent.putExtra("location_name", locationName);
        intent.putExtra("alerts", alerts);
        context.startActivity(intent);
    }

    @Override
    public void alertArrowRightClicked() {
        // Moves one page forward from the current item; the left arrow mirrors this with minus
        // one.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void alertArrowLeftClicked() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    @Override
    public void alertItemClicked(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bundle is emptied before the superclass writes into it, and onCreate rebuilds from
        // the intent without reading savedInstanceState.
        outState.clear();
        super.onSaveInstanceState(outState);
    }
}
