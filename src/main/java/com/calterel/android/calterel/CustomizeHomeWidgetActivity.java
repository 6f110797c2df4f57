/*
 * Shows the home widgets in two lists, enabled and disabled, read from the JSON stored under
 * widget_customization_settings. It also shows switches for news, the weather video background and
 * the tab bar. Both adapters share this activity's two lists and call back into it to move a
 * widget between lists, to start a drag or to report a reorder, and the activity updates the lists
 * and refreshes the containers. Switch changes are written to preferences at once, while widget
 * changes are written back only in onPause, as one list with its positions renumbered. Two flags
 * track whether anything changed and whether the widgets themselves changed.
 */
package com.calterel.android.calterel;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.adapter.CustomizeHomeWidgetDisabledAdapter;
import com.calterel.android.calterel.adapter.CustomizeHomeWidgetEnabledAdapter;
import com.calterel.android.calterel.fragment.SettingsFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ItemMoveCallback;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomizeHomeWidgetActivity extends AppCompatActivity implements CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetEnabledListener, CustomizeHomeWidgetDisabledAdapter.CustomizeWidgetDisabledListener{

    private RecyclerView enabledWidgetRecyclerView, disabledWidgetRecyclerView;
    /**
     * Both lists are handed to the adapters without copying. Changes made here, and swaps the
     * enabled adapter makes while dragging, are therefore what the adapters show and what onPause
     * saves.
     */
    private ArrayList<HomeWidget> enabledWidgets, disabledWidgets;
    private LinearLayout enabledWidgetContainer, disabledWidgetContainer;

    /**
     * Drives drag-to-reorder on the enabled list; requestDrag relies on it being created and
     * attached in onCreate.
     */
    private ItemTouchHelper touchHelper;

    /**
     * containsChanges is set by any switch or widget edit and saved as
     * customize_widget_has_changes. containsChangesOnWidget is set only by widget edits and
     * decides whether onPause rewrites the widget setting.
     */
    private boolean containsChanges = false,
            containsChangesOnWidget = false;

    /**
     * Hides each section while its list is empty, so moving the last enabled widget away hides the
     * enabled container. Pass updateData true after changing list contents so both adapters
     * rebind; onCreate passes false because the adapters were only just attached.
     */
    private void updateListContainers(boolean updateData){
        if(enabledWidgets.size() == 0){
            enabledWidgetContainer.setVisibility(View.GONE);
        } else {
            enabledWidgetContainer.setVisibility(View.VISIBLE);
        }

        if(disabledWidgets.size() == 0){
            disabledWidgetContainer.setVisibility(View.GONE);
        } else {
            disabledWidgetContainer.setVisibility(View.VISIBLE);
        }

        if(updateData){
            enabledWidgetRecyclerView.getAdapter().notifyDataSetChanged();
            disabledWidgetRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window flags and the theme are set before super.onCreate and setContentView, so the
        // inflated layout already uses them.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ThemeUtils.setCurrentTheme(this);

        super.onCreate(savedInstanceState);

        ThemeUtils.adjustFontScale(this, getResources().getConfiguration());

        setContentView(R.layout.activity_customize_widget_home);

        enabledWidgetContainer = (LinearLayout) findViewById(R.id.enabled_widget_container);
        enabledWidgetRecyclerView = (RecyclerView) findViewById(R.id.enabled_widget_recycler_view);

        disabledWidgetContainer = (LinearLayout) findViewById(R.id.disabled_widget_container);
        disabledWidgetRecyclerView = (RecyclerView) findViewById(R.id.disabled_widget_recycler_view);


        // The light variant hides this label and, further down, the news and video switches, and
        // it also drops most widget types.
        if(VariantUtils.isLightVersion()){
            View someWidgetLabel = findViewById(R.id.customize_widget_some_location_label);
            someWidgetLabel.setVisibility(View.GONE);
        }

        findViewById(R.id.close_btn).setOnClickListener(view -> {
            finish();
        });

        enabledWidgetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        enabledWidgetRecyclerView.setNestedScrollingEnabled(false);

        disabledWidgetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        disabledWidgetRecyclerView.setNestedScrollingEnabled(false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if(VariantUtils.isLightVersion()){
            View customize_news_container = findViewById(R.id.customize_news_container);
            customize_news_container.setVisibility(View.GONE);
        } else {
            SwitchCompat newsSwitch = (SwitchCompat) findViewById(R.id.customize_news_switch);
            newsSwitch.setChecked(preferences.getBoolean("news_enabled", true));
            // Each switch writes its preference immediately with apply instead of waiting for
            // onPause, and it sets containsChanges so the flag saved on pause reports the change.
            newsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {

                containsChanges = true;

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean("news_enabled", b);
                preferencesEditor.apply();

                if(b){
                    AnalyticsUtils.getInstance().sendEvent("abilita notizie", "on");
                } else {
                    AnalyticsUtils.getInstance().sendEvent("abilita notizie", "off");
                }
            });
        }

        // The video switch is also hidden when can_activate_weather_video_bg is stored as false;
        // when that setting is missing, the switch is shown.
        if(VariantUtils.isLightVersion() || !preferences.getBoolean("can_activate_weather_video_bg", true)){
            View customize_video_bg_container = findViewById(R.id.customize_video_bg_container);
            customize_video_bg_container.setVisibility(View.GONE);
        } else {
            SwitchCompat videoBGSwitch = (SwitchCompat) findViewById(R.id.customize_weather_video_bg_switch);
            videoBGSwitch.setChecked(preferences.getBoolean("show_weather_video_bg", true));
            videoBGSwitch.setOnCheckedChangeListener((compoundButton, b) -> {

                containsChanges = true;

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean("show_weather_video_bg", b);
                preferencesEditor.apply();

                if(b){
                    AnalyticsUtils.getInstance().sendEvent("sfondi animati meteo", "on");
                } else {
                    AnalyticsUtils.getInstance().sendEvent("sfondi animati meteo", "off");
                }

                // Records that this value was set through the switch rather than left at its
                // default.
                preferences.edit().putBoolean("show_weather_video_bg_is_user_modified", true).apply();
            });
        }

        SwitchCompat tabBarSwitch = (SwitchCompat) findViewById(R.id.customize_tab_bar_switch);
        tabBarSwitch.setChecked(preferences.getBoolean("tab_bar_enabled_v2", true));
        tabBarSwitch.setOnCheckedChangeListener((compoundButton, b) -> {

            containsChanges = true;

            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("tab_bar_enabled_v2", b);
            preferencesEditor.apply();

            if(b){
                AnalyticsUtils.getInstance().sendEvent("abilita tab bar", "on");
            } else {
                AnalyticsUtils.getInstance().sendEvent("abilita tab bar", "off");
            }
        });

        // Closes this screen and passes FragmentsManager a settings fragment with show_back set.
        // finish only schedules the close, so the lines after it still run.
        findViewById(R.id.customize_setting_button).setOnClickListener(view -> {
            finish();

            Fragment settingFragment = new SettingsFragment();

            Bundle args = new Bundle();
            args.putBoolean("show_back", true);
            settingFragment.setArguments(args);

            FragmentsManager.getInstance().setContentFragment(settingFragment, false);
        });

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<HomeWidget>>(){}.getType();
        // When nothing is stored, the empty default parses to null, which the check below turns
        // into an empty list.
        String rawJsonString = preferences.getString("widget_customization_settings", "");
        List<HomeWidget> widgets = gson.fromJson(rawJsonString, listType);
        if(widgets == null){
            widgets = new ArrayList<>();
        }

        enabledWidgets = new ArrayList<>();
        disabledWidgets = new ArrayList<>();

        // Stored order is kept within each list, so a setting saved by onPause (enabled widgets
        // first, by position) comes back in the same order. In the light variant, skipped widgets
        // land in neither list and so are absent from what onPause writes.
        for(HomeWidget widget: widgets){
            if(VariantUtils.isLightVersion() && !(widget.getType() == 6 || widget.getType() == 2)){
                continue; // In light version only widget types 6 and 2 are shown
            } else if(widget.isEnabled()){
                enabledWidgets.add(widget);
            } else {
                disabledWidgets.add(widget);
            }
        }

        // ItemMoveCallback wraps the enabled adapter, which implements its contract, so the touch
        // helper can move that adapter's rows. This activity is the listener for both adapters.
        CustomizeHomeWidgetEnabledAdapter enabledAdapter = new CustomizeHomeWidgetEnabledAdapter(this, enabledWidgets, this);
        ItemTouchHelper.Callback callback = new ItemMoveCallback(enabledAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(enabledWidgetRecyclerView);

        enabledWidgetRecyclerView.setAdapter(enabledAdapter);

        CustomizeHomeWidgetDisabledAdapter disabledAdapter = new CustomizeHomeWidgetDisabledAdapter(this, disabledWidgets, this);
        disabledWidgetRecyclerView.setAdapter(disabledAdapter);

        updateListContainers(false);

    }

    /**
     * Called from the disabled adapter: the widget moves to the end of the enabled list, then both
     * lists refresh and the containers update.
     */
    @Override
    public void onItemAdded(HomeWidget item) {
        containsChanges = true;
        containsChangesOnWidget = true;

        disabledWidgets.remove(item);
        enabledWidgets.add(item);

        updateListContainers(true);
    }

    /**
     * Called from the enabled adapter: the widget moves to the top of the disabled list.
     */
    @Override
    public void onItemDeleted(HomeWidget item) {
        containsChanges = true;
        containsChangesOnWidget = true;

        // remove(Object) locates the widget with equals; the item passed in is the instance that
        // was bound to the row.
        enabledWidgets.remove(item);
        disabledWidgets.add(0, item);
        updateListContainers(true);
    }

    /**
     * Only flags the change. The enabled adapter has already swapped the items inside
     * enabledWidgets, so the new order is already in the list that onPause saves.
     */
    @Override
    public void onListReordered(List<HomeWidget> items) {
        containsChanges = true;
        containsChangesOnWidget = true;
    }

    /**
     * Runs each time the screen leaves the foreground, including after finish, so edits are stored
     * without a separate save step.
     */
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        // Written on every pause, so a session without edits stores false over an earlier true.
        preferencesEditor.putBoolean("customize_widget_has_changes", containsChanges);

        // Positions are renumbered across both lists in display order. With 3 enabled and 2
        // disabled widgets, the enabled ones get 0, 1 and 2 and the disabled ones 3 and 4, and
        // each widget's enabled flag is reset to match its list.
        if(containsChangesOnWidget){

            int index = 0;
            for(HomeWidget widget: enabledWidgets){
                widget.setPosition(index);
                widget.setEnabled(true);
                index++;
            }

            for(HomeWidget widget: disabledWidgets){
                widget.setPosition(index);
                widget.setEnabled(false);
                index++;
            }

            List<HomeWidget> widgets = new ArrayList<>(enabledWidgets);
            widgets.addAll(disabledWidgets);

            preferencesEditor.putString("widget_customization_settings", new Gson().toJson(widgets));
        }

        preferencesEditor.apply();
    }

    /**
     * Asked for by the enabled adapter when its move handle is touched, and starts dragging that
     * row.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }
}
