/*
 * Lets the user adjust the home screen. Each switch or checkbox reads its boolean from the default
 * SharedPreferences, where a missing key means on. Every toggle writes back at once and sets
 * containsChanges. The widget list is read from the JSON stored under
 * widget_customization_settings, filtered by app variant and remote config, and shown in a
 * RecyclerView whose ItemTouchHelper drags rows when requestDrag is called. The adapter callbacks
 * flip each widget's enabled flag and set containsChangesOnWidget. onPause always stores the first
 * flag, and it rewrites the widget JSON, with positions renumbered, only when the second flag is
 * set.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.adapter.CustomizeHomeWidgetAdapter;
import com.calterel.android.calterel.fragment.ExtrasFragment;
import com.calterel.android.calterel.fragment.ExtrasListFragment;
import com.calterel.android.calterel.fragment.SettingsFragment;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.ItemMoveCallback;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomizeHomeActivity extends AppCompatActivity implements CustomizeHomeWidgetAdapter.CustomizeWidgetEnabledListener {

    private RecyclerView enabledWidgetRecyclerView;
    private TextView extraButton;
    /**
     * Widgets kept by the filter in onCreate, in display order. This list is handed to the adapter
     * and is what onPause serializes.
     */
    private ArrayList<HomeWidget> enabledWidgets;
    private ItemTouchHelper touchHelper;

    /**
     * Set by any settings toggle or widget change. onPause saves it under
     * customize_widget_has_changes, overwriting the previous value even when it is false.
     */
    private boolean containsChanges = false;
    /**
     * Set only by the adapter callbacks. It gates rewriting the widget JSON in onPause, so widget
     * data the user left alone keeps its stored form.
     */
    private boolean containsChangesOnWidget = false;


    /**
     * Binds a ticker checkbox to a boolean preference that defaults to true. The stored value is
     * applied before the listener is attached, so loading it neither marks a change nor writes
     * back.
     */
    private void setTickerCheckbox(AppCompatCheckBox checkBox, String key) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        boolean check = prefs.getBoolean(key, true);
        checkBox.setChecked(check);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            containsChanges = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, isChecked);
            editor.apply();
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window flags and the theme are set before super.onCreate, so the theme is in place
        // before any view is created.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientationByDevice(this);

        this.setContentView(R.layout.activity_customize_home);

        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        // Same edge-to-edge setup as the other full-screen activities, with insets for
        // main_content_container handled by WindowInsetUtils.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.main_content_container), WindowInsetUtils::setViewInsetForFullscreen);

        enabledWidgetRecyclerView = findViewById(R.id.enabled_widget_recycler_view);
        extraButton = findViewById(R.id.extra_button);

        //customize_widget_some_location_label

        if(VariantUtils.isLightVersion()){
            // The light variant hides the customize_widget_some_location_label view.
            View someCities = findViewById(R.id.customize_widget_some_location_label);
            someCities.setVisibility(View.GONE);
        }


        //close button
        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(view -> finish());
        // The list does not nested-scroll. Its height is fixed further down to fit every row.
        enabledWidgetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        enabledWidgetRecyclerView.setNestedScrollingEnabled(false);

        // enableTabBar
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SwitchCompat tabBarSwitch = (SwitchCompat) findViewById(R.id.customize_tab_bar_switch);
        // Never set means on, as the tab bar itself and the settings screen read it.
        boolean enabledTab = prefs.getBoolean("tab_bar_enabled_v2", true);
        // The checked state is set before the listener is attached, so only later changes save the
        // value and send analytics.
        tabBarSwitch.setChecked(enabledTab);
        tabBarSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            containsChanges = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("tab_bar_enabled_v2", isChecked);
            editor.apply();

            if(isChecked){
                // Each toggle sends one analytics event whose value is on or off, matching the new
                // state.
                AnalyticsUtils.getInstance().sendEvent("abilita tab bar", "on");
            }else{
                AnalyticsUtils.getInstance().sendEvent("abilita tab bar", "off");
            }
        });

        SwitchCompat homeNumberForecast = (SwitchCompat) findViewById(R.id.short_term_forecast);
        boolean numForecast = prefs.getBoolean("home_short_term_enabled", true);
        homeNumberForecast.setChecked(numForecast);
        homeNumberForecast.setOnCheckedChangeListener((buttonView, isChecked) -> {
            containsChanges = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("home_short_term_enabled", isChecked);
            editor.apply();

            if(isChecked) {
                AnalyticsUtils.getInstance().sendEvent("abilita previsioni breve termine", "on");
            }else{
                AnalyticsUtils.getInstance().sendEvent("abilita previsioni breve termine", "off");
            }
        });

        SwitchCompat showWind = (SwitchCompat) findViewById(R.id.home_show_wind_switch);
        boolean showWindEnabled = prefs.getBoolean("home_wind_enabled", true);

        showWind.setChecked(showWindEnabled);
        showWind.setOnCheckedChangeListener((buttonView, isChecked) -> {
            containsChanges = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("home_wind_enabled", isChecked);
            editor.apply();
        });

        if(VariantUtils.isLightVersion()){
            // The light variant hides the whole ticker section, so none of the ticker preferences
            // are bound in that case.
            View tickerOutContainer=findViewById(R.id.home_ticker_settings_out_container);
            tickerOutContainer.setVisibility(View.GONE);
        }else{

            LinearLayout tickerSettingsContainer = findViewById(R.id.home_ticker_settings_container);

            SwitchCompat tickerSwitch=(SwitchCompat) findViewById(R.id.home_ticker_switch);
            boolean isTickerEnabled=prefs.getBoolean("home_ticker_enabled", true);
            tickerSwitch.setChecked(isTickerEnabled);
            // Toggling shows or hides the per-category checkboxes to match the new state, then
            // saves that state.
            tickerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                containsChanges = true;
                if (isChecked) {
                    tickerSettingsContainer.setVisibility(View.VISIBLE);
                }else{
                    tickerSettingsContainer.setVisibility(View.GONE);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("home_ticker_enabled", isChecked);
                editor.apply();
            });
            // The listener fires only on later changes, so the container's first visibility is set
            // here from the loaded value.
            if (tickerSwitch.isChecked()) {
                tickerSettingsContainer.setVisibility(View.VISIBLE);
            } else {
                tickerSettingsContainer.setVisibility(View.GONE);
            }


            //alert
            AppCompatCheckBox alertCheck=(AppCompatCheckBox) findViewById(R.id.settings_ticker_alert_checkbox);
            setTickerCheckbox(alertCheck, "home_ticker_alert_enabled");
            AppCompatCheckBox distressCheck=(AppCompatCheckBox) findViewById(R.id.settings_ticker_distress_checkbox);
            setTickerCheckbox(distressCheck, "home_ticker_distress_enabled");
            AppCompatCheckBox newsCheck=(AppCompatCheckBox) findViewById(R.id.settings_ticker_news_checkbox);
            setTickerCheckbox(newsCheck, "home_ticker_news_enabled");

        }

        //button vai a settings
        View btnSettings=findViewById(R.id.customize_setting_button);
        btnSettings.setOnClickListener(v -> {
            // Closes this screen, then asks FragmentsManager to show SettingsFragment with
            // show_back set to false.
            finish();
            Fragment fragment = new SettingsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_back", false);
            fragment.setArguments(bundle);
            FragmentsManager.getInstance().setContentFragment(fragment, false);
        });


        //init widget from preferences
        Gson gson = new Gson();
        // TypeToken keeps the generic element type, so Gson builds HomeWidget objects rather than
        // maps from the stored JSON array.
        Type listType = new TypeToken<ArrayList<HomeWidget>>(){}.getType();
        List<HomeWidget> allWidgets = gson.fromJson(prefs.getString("widget_customization_settings",""),listType);
        enabledWidgets = new ArrayList<>();


        for(HomeWidget homeWidget:allWidgets){

            boolean isLightVersion = VariantUtils.isLightVersion();

            // In the light variant only types 6 and 2 are kept. Otherwise type 9 and type 8 are
            // each dropped when their remote-config flag is off, and every other type is kept. For
            // example, types [1, 8, 9] with only the climatic-averages flag on give [1, 9].
            if(isLightVersion){
                if(homeWidget.getType()==6 || homeWidget.getType()==2){
                    enabledWidgets.add(homeWidget);
                }
            }else{

                if(homeWidget.getType()==9 && !FirebaseRemoteConfigManager.getInstance().isClimaticAveragesWidgetEnabled()){
                    continue;
                }

                if(homeWidget.getType()==8 && !FirebaseRemoteConfigManager.getInstance().isEphemeridesWidgetEnabled()){
                    continue;
                }


                    enabledWidgets.add(homeWidget);
            }

        }

        // Each row gets 50 dp, converted to pixels. For example, 6 widgets give 300 dp.
        int height=Dips.dipsToIntPixels(50*enabledWidgets.size(), this);

        ViewGroup.LayoutParams layoutParams = enabledWidgetRecyclerView.getLayoutParams();
        layoutParams.height = height;
        enabledWidgetRecyclerView.setLayoutParams(layoutParams);


        CustomizeHomeWidgetAdapter customizeHomeWidgetAdapter=new CustomizeHomeWidgetAdapter(this, enabledWidgets, this);
        // ItemMoveCallback wraps the adapter so that drags handled by touchHelper reach it.
        // requestDrag also goes through this same touchHelper.
        ItemMoveCallback itemMoveCallback=new ItemMoveCallback(customizeHomeWidgetAdapter);
        touchHelper=new ItemTouchHelper(itemMoveCallback);
        touchHelper.attachToRecyclerView(enabledWidgetRecyclerView);

        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the extra purchase active, this opens ExtrasListFragment, otherwise
                // ExtrasFragment. In both cases FragmentsManager is passed true and this screen
                // then closes.
                if (BillingManager.getInstance(getApplicationContext()).isExtraActive()) {
                    FragmentsManager.getInstance().setContentFragment(new ExtrasListFragment(), true);
                    finish();
                } else {
                    FragmentsManager.getInstance().setContentFragment(new ExtrasFragment(), true);
                    finish();
                }

            }
        });

        enabledWidgetRecyclerView.setAdapter(customizeHomeWidgetAdapter);
    }

    @Override
    public void onItemAdded(HomeWidget item) {

        // Marks the widget enabled in place. The change reaches preferences only through onPause.
        containsChanges = true;
        containsChangesOnWidget = true;
        item.setEnabled(true);
    }

    @Override
    public void onItemDeleted(HomeWidget item) {

        // Marks the widget disabled in place. As with onItemAdded, saving is left to onPause.
        containsChanges = true;
        containsChangesOnWidget = true;
        item.setEnabled(false);
    }

    @Override
    public void onListReordered(List<HomeWidget> items) {
        // The items argument is not read. The saved order is the order enabledWidgets has when
        // onPause runs.
        containsChanges = true;
        containsChangesOnWidget = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("customize_widget_has_changes", containsChanges);
        //save widget if containsChangesOnWidget
        if(containsChangesOnWidget){
            // Positions are renumbered from list order so the saved JSON matches the screen: a
            // widget dragged to the top gets position 0. Only what enabledWidgets holds is
            // written, so widgets the filter dropped in onCreate are absent from the saved JSON.
            for(int i = 0;i<enabledWidgets.size();i++){
                enabledWidgets.get(i).setPosition(i);
            }
            editor.putString("widget_customization_settings",new Gson().toJson(enabledWidgets));


        }
        // apply writes asynchronously, so saving does not block the pause.
        editor.apply();
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts dragging the given row through the touch helper created in onCreate, so it works
        // only after onCreate has run.
        touchHelper.startDrag(viewHolder);
    }
}
