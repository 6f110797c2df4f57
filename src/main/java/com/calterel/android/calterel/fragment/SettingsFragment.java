/*
 * Shows the app's settings screen and keeps each control in step with values stored in the default
 * SharedPreferences. onCreate reads every stored setting into fields, onCreateView inflates and
 * tints the layout and sets up the toolbar, and onViewCreated shows the stored values on the
 * controls before attaching listeners. Most listeners write their preference at once, and the
 * quick action menu and dark mode switches also recreate the activity. The text size and language
 * choices are only held until the done menu item runs saveAndClose. The automatic location switch
 * is tied to the runtime permission flow through locationPermissionLauncher, the settings dialogs
 * and a re-check in onResume.
 */
package com.calterel.android.calterel.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;

import com.alanvan.segmented_control.SegmentedControlButton;
import com.alanvan.segmented_control.SegmentedControlGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NotificationsSettingsActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.utils.ActionButton;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.LocationPermissionHelper;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.widget.BaseAppWidgetProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * onCreateView reads the toolbar, drawer toggle and action bar through FragmentsManager's main
 * activity rather than through getActivity(), so that manager must already hold a main activity
 * when this view is built.
 */
public class SettingsFragment extends Fragment {

    public static final String SETTINGS_CHRONOLOGY = "Chronology";
    /**
     * Parallel arrays. Index i of LANGUAGE_PREF_VALUES is the stored preference value, index i of
     * LANGUAGE_CODES is the language tag passed to changeAppLanguage, and the same index is the
     * button position in the language segmented control. For example, 3 is "deutsch", "de" and the
     * fourth button.
     */
    private static final String[] LANGUAGE_PREF_VALUES = {"italian", "english", "spanish", "deutsch", "french"};
    private static final String[] LANGUAGE_CODES = {"it", "en", "es", "de", "fr"};
    /**
     * Set to true when the user is sent to system settings or the location dialog, so onResume can
     * enable the preference if the permission is now held. onResume clears it after that check.
     */
    private boolean isFromSettings;

    private Switch switchAutomaticLocation;
    private Switch switchQuickActionMenu;
    private Switch switchShowReliabilityIndex;
    private LinearLayout deleteCacheButton;
    private RelativeLayout personalizeHomeScreen;
    private Switch switchDarkMode;
    private SegmentedControlGroup segmentedControlWallpaper;
    private SegmentedControlGroup segmentedControlTemperature;
    private SegmentedControlGroup segmentedControlWind;
    private SegmentedControlGroup segmentedControlWindSea;
    private SegmentedControlGroup segmentedControlIconTheme;
    private SegmentedControlGroup segmentedControlGroupLanguage;
    private View view;
    private String language;
    private String selectedLanguage;
    private Slider sliderTextSize;

    /**
     * Snapshot of stored settings taken once in onCreate. Listeners write to preferences but,
     * except for automaticLocation, do not update these fields, so later reads such as darkMode in
     * the recolor code still see the value from creation.
     */
    private Boolean automaticLocation;
    private Boolean quickActionMenu;
    private Boolean showNews;
    private Boolean darkMode;
    private Boolean animatedWallpaper;
    private Boolean showWallpaper;
    private String tempUnit, windUnit, seaWindUnit;
    private String typologyIcon;
    private String darkModeThemeStyle;

    private Boolean showReliabilityIndex;

    private CardView otherCardView, generalCardView, notificationsCardView, textSizeCardView;

    private TextView extraButton;

    private SharedPreferences sharedPreferences;

    /**
     * Preference keys shared with the code that reads these settings; changing a value here
     * changes which stored entry this screen reads and writes.
     */
    private String AUTOMATIC_LOCATION_KEY = "automatic_location";
    private String TAB_BAR_ENABLED_KEY = "tab_bar_enabled_v2";
    private String SHOW_WALLPAPER_KEY = "show_weather_bg";
    private String SHOW_VIDEO_WALLPAPER_KEY = "show_weather_video_bg";
    private String NEWS_ENABLED_KEY = "news_enabled";
    private String SHOW_RELIABILITY_KEY = "show_reliability_index";
    private String DARK_MODE_ENABLED_KEY = "dark_mode_enabled";
    private String DARK_MODE_THEME_STYLE_KEY = "theme_style";
    private String WEATHER_ICON_STYLE_KEY = "weather_icon_style";
    private String TEMP_UNIT_STYLE_KEY = "temp_unit";
    private String WIND_UNIT_STYLE_KEY = "wind_unit";
    private String WIND_SEA_UNIT_STYLE_KEY = "sea_wind_unit";
    private String LANGUAGE_KEY = "app_language";

    public SettingsFragment() {
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches the created state. The callback reads the grant result for each
     * location permission. Fine granted leads to enabling the setting or to the location services
     * dialog, coarse only leads to the precise location dialog, and neither may lead to the app
     * settings dialog.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        boolean fineLocationGranted = Boolean.TRUE.equals(
                                permissions.get(Manifest.permission.ACCESS_FINE_LOCATION));
                        boolean coarseLocationGranted = Boolean.TRUE.equals(
                                permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                        // Fine location granted still needs LocationManager's foreground check to
                        // pass before the setting is stored as enabled; otherwise the user is
                        // shown the location services dialog instead.
                        if (fineLocationGranted) {
                            if (LocationManager.isForegroundLocationPermissionEnabled(getContext())) {
                                writeToSharedPreferencesBoolean(getContext(), AUTOMATIC_LOCATION_KEY, true);
                                automaticLocation = true;
                            } else {
                                showLocationSettingsPopup();
                            }
                        } else if (coarseLocationGranted) {
                            // Approximate location alone is not accepted for this setting; the
                            // user is asked to change the permission in system settings.
                            showPreciseLocationRequiredPopup();
                        } else {
                            // A plain denial shows nothing more; only a denial that
                            // LocationPermissionHelper reports as permanent offers the app
                            // settings dialog.
                            boolean isPermanentlyDenied = LocationPermissionHelper.isLocationPermissionPermanentlyDenied(getActivity());
                            if (isPermanentlyDenied) {
                                LocationPermissionHelper.showOpenAppSettingsDialog(getContext());
                            }
                        }
                        // Syncs the switch with the field after any branch, because the listener
                        // unchecked the switch before launching the request. If the field turned
                        // true, this check fires the switch listener, which finds the permission
                        // held and stores true again.
                        switchAutomaticLocation.setChecked(automaticLocation);
                    }
            );

    /**
     * Reads every setting into fields before any view exists, so onViewCreated can compare them
     * directly. String settings fall back to the defaults given here, for example "c" for
     * temperature and "km" for wind.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default app language follows the device language
        String defaultLanguage = "english";
        String phoneLang = Locale.getDefault().getLanguage();
        // Maps the device language code to a stored preference value. A device set to "de" gets
        // "deutsch", and any code outside the five listed, such as "pt", keeps "english". This
        // default is used only when no language has been stored.
        switch (phoneLang) {
            case "it":
                defaultLanguage = "italian";
                break;
            case "en":
                defaultLanguage = "english";
                break;
            case "es":
                defaultLanguage = "spanish";
                break;
            case "de":
                defaultLanguage = "deutsch";
                break;
            case "fr":
                defaultLanguage = "french";
                break;
        }
        // getActivity() is the context here, while the static writers below receive getContext();
        // both resolve to the same default preferences file for this app.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        automaticLocation = sharedPreferences.getBoolean(AUTOMATIC_LOCATION_KEY, true);
        quickActionMenu = sharedPreferences.getBoolean(TAB_BAR_ENABLED_KEY, true);
        showWallpaper = sharedPreferences.getBoolean(SHOW_WALLPAPER_KEY, true);
        animatedWallpaper = sharedPreferences.getBoolean(SHOW_VIDEO_WALLPAPER_KEY, true);
        showNews = sharedPreferences.getBoolean(NEWS_ENABLED_KEY, true);
        // The reliability index is the only boolean read here that defaults to off.
        showReliabilityIndex = sharedPreferences.getBoolean(SHOW_RELIABILITY_KEY, false);
        darkMode = sharedPreferences.getBoolean(DARK_MODE_ENABLED_KEY, true);
        darkModeThemeStyle = sharedPreferences.getString(DARK_MODE_THEME_STYLE_KEY, "dark");
        typologyIcon = sharedPreferences.getString(WEATHER_ICON_STYLE_KEY, "");
        tempUnit = sharedPreferences.getString(TEMP_UNIT_STYLE_KEY, "c");
        windUnit = sharedPreferences.getString(WIND_UNIT_STYLE_KEY, "km");
        seaWindUnit = sharedPreferences.getString(WIND_SEA_UNIT_STYLE_KEY, "kn");
        language = sharedPreferences.getString(LANGUAGE_KEY, defaultLanguage);
    }

    /**
     * Inflates the settings actions and hands the menu to the ActionButton in the drawer item. A
     * NullPointerException, raised when that item or its action view is absent, is swallowed so
     * the rest of the menu still shows.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.setting_actions, menu);
        try {
            ActionButton actionButton = (ActionButton) menu.findItem(R.id.action_drawer).getActionView();
            actionButton.setMenuData(menu, R.id.action_drawer);
        } catch (NullPointerException ignored) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, caches each control in a field for onViewCreated and the lifecycle
     * methods, and applies the light or dark colors.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_settings, container, false);

        otherCardView = view.findViewById(R.id.otherCardView);
        generalCardView = view.findViewById(R.id.generalCardView);
        notificationsCardView = view.findViewById(R.id.notificationsCardView);
        textSizeCardView = view.findViewById(R.id.textSizeCardView);
        extraButton = view.findViewById(R.id.extra_button);
        switchAutomaticLocation = view.findViewById(R.id.switch_automatic_location);
        switchQuickActionMenu = view.findViewById(R.id.switch_rapid_settings);
        switchShowReliabilityIndex = view.findViewById(R.id.switch_show_reliability_forecast);
        switchDarkMode = view.findViewById(R.id.switch_dark_mode);
        sliderTextSize = view.findViewById(R.id.slider_text_size);
        segmentedControlIconTheme = view.findViewById(R.id.segmentedControlIconTheme);
        segmentedControlTemperature = view.findViewById(R.id.segmentedControlTemperature);
        segmentedControlWallpaper = view.findViewById(R.id.segmentedControlWallpaper);
        segmentedControlWind = view.findViewById(R.id.segmentedControlWind);
        segmentedControlWindSea = view.findViewById(R.id.segmentedControlWindSea);
        segmentedControlGroupLanguage = view.findViewById(R.id.segmentedControlLanguage);
        deleteCacheButton = view.findViewById(R.id.delete_cache_button);
        personalizeHomeScreen = view.findViewById(R.id.personalize_home_screen);

        // Colors here follow the current theme as reported by ThemeUtils, not the darkMode field
        // read in onCreate.
        if (ThemeUtils.isDarkModeOn(getContext())) {
            view.setBackgroundResource(R.color.base_background_dark);
            otherCardView.setBackgroundTintList(getResources().getColorStateList(R.color.card_dark_mode));
            generalCardView.setBackgroundTintList(getResources().getColorStateList(R.color.card_dark_mode));
            notificationsCardView.setBackgroundTintList(getResources().getColorStateList(R.color.card_dark_mode));
            textSizeCardView.setBackgroundTintList(getResources().getColorStateList(R.color.card_dark_mode));
            segmentedControlWindSea.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_dark_background));
            segmentedControlTemperature.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_dark_background));
            segmentedControlIconTheme.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_dark_background));
            segmentedControlWind.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_dark_background));
            segmentedControlWallpaper.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_dark_background));
            segmentedControlGroupLanguage.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_dark_background));
        } else {
            view.setBackgroundResource(R.color.base_background_light);
            otherCardView.setBackgroundTintList(getResources().getColorStateList(R.color.white));
            generalCardView.setBackgroundTintList(getResources().getColorStateList(R.color.white));
            notificationsCardView.setBackgroundTintList(getResources().getColorStateList(R.color.white));
            segmentedControlWindSea.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_light_background));
            segmentedControlTemperature.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_light_background));
            segmentedControlIconTheme.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_light_background));
            segmentedControlWind.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_light_background));
            segmentedControlWallpaper.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_light_background));
            segmentedControlGroupLanguage.setBackgroundTintList(getResources().getColorStateList(R.color.segmented_light_background));
        }

        // Top padding keeps content below the toolbar. When the theme defines actionBarSize, its
        // complex dimension is converted to pixels, so a 56dp height at density 2.0 gives 112 px,
        // with 25 px side padding. Otherwise 55dp is converted through Dips and no side padding is
        // added.
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            view.setPadding(25, actionBarHeight, 25, 0);
        } else {
            int pixelsTopSpacing = Dips.dipsToIntPixels(55.0F, getActivity());
            view.setPadding(0, pixelsTopSpacing, 0, 0);
        }

        // With a show_back argument, the drawer indicator is turned off and a back icon replaces
        // it. Otherwise the drawer indicator returns, and only on phones is the menu icon set,
        // which leaves the tablet navigation icon as it is.
        if (getArguments() != null && getArguments().getBoolean("show_back", false)) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        } else {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            if (!getContext().getResources().getBoolean(R.bool.isTablet))
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }
        // Without setHasOptionsMenu, onCreateOptionsMenu and onOptionsItemSelected would not be
        // called, so the done action and saveAndClose would be unreachable.
        setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_settings));

        ThemeUtils.setHeaderBackgroundColor(getActivity());

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "impostazioni");

        // The wallpaper choice is hidden in the light variant or when the
        // can_activate_weather_video_bg preference is false. That flag defaults to true, so the
        // choice is shown when the flag was never set.
        if(VariantUtils.isLightVersion() || !sharedPreferences.getBoolean("can_activate_weather_video_bg", true)) {
            view.findViewById(R.id.weather_bg_pref_container).setVisibility(View.GONE);
        }

        // The extras entry is made visible here; its click target is chosen in onViewCreated from
        // the billing state.
        extraButton.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Only the done item is handled here. The call still passes on to the superclass, whose return
     * value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings_done) {
            saveAndClose();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on each return to the screen, including coming back from system settings or a location
     * dialog, so the stored location flag matches what the OS currently allows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-sync location toggle with actual OS permission state
        if (!LocationManager.isForegroundLocationPermissionEnabled(getContext())) {
            // When the permission is missing, the setting is forced off regardless of
            // isFromSettings.
            sharedPreferences.edit().putBoolean(AUTOMATIC_LOCATION_KEY, false).apply();
            automaticLocation = false;
        }
        // Turns the setting on only when the user came back from a settings screen opened by this
        // fragment and the permission is now held, so a switch the user turned off is not
        // re-enabled. Example: the user has coarse only, opens app settings, grants precise and
        // returns; isFromSettings is true and the check passes, so the flag becomes true.
        if (isFromSettings && LocationManager.isForegroundLocationPermissionEnabled(getContext())) {
            sharedPreferences.edit().putBoolean(AUTOMATIC_LOCATION_KEY, true).apply();
            automaticLocation = true;
        }
        // Cleared on every resume, so one visit to the settings only lets the flag be enabled
        // once.
        isFromSettings = false;
        // setChecked fires the switch listener only if the state changes. When the switch turns on
        // here the permission is already held, so the listener stores true.
        switchAutomaticLocation.setChecked(automaticLocation);
        // Refreshed on each resume so the label reflects system and preference changes made while
        // this screen was not visible.
        updateNotificationsStatusLabel();
    }

    /**
     * Looks up each segmented button, shows the stored values, then attaches listeners. Initial
     * values are set before any listener exists, so setting them does not write preferences, send
     * analytics or recreate the activity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SegmentedControlButton segmentedControlButtonAnimated = segmentedControlWallpaper.findViewById(R.id.buttonAnimated);
        SegmentedControlButton segmentedControlButtonStatic = segmentedControlWallpaper.findViewById(R.id.buttonStatic);
        SegmentedControlButton segmentedControlButtonNeutral = segmentedControlWallpaper.findViewById(R.id.buttonNeutral);
        SegmentedControlButton segmentedControlButtonModern = segmentedControlIconTheme.findViewById(R.id.buttonModern);
        SegmentedControlButton segmentedControlButtonSimple = segmentedControlIconTheme.findViewById(R.id.buttonSimple);
        SegmentedControlButton segmentedControlButtonCartoon = segmentedControlIconTheme.findViewById(R.id.buttonCartoon);
        SegmentedControlButton segmentedControlButtonReal = segmentedControlIconTheme.findViewById(R.id.buttonReal);
        SegmentedControlButton segmentedControlButtonCelsius = segmentedControlTemperature.findViewById(R.id.buttonCelsius);
        SegmentedControlButton segmentedControlButtonFahrenheit = segmentedControlTemperature.findViewById(R.id.buttonFahrenheit);
        SegmentedControlButton segmentedControlButtonKMWind = segmentedControlWind.findViewById(R.id.buttonKilometers);
        SegmentedControlButton segmentedControlButtonKNWind = segmentedControlWind.findViewById(R.id.buttonKnots);
        SegmentedControlButton segmentedControlButtonKMSea = segmentedControlWindSea.findViewById(R.id.buttonKilometersSea);
        SegmentedControlButton segmentedControlButtonKNSea = segmentedControlWindSea.findViewById(R.id.buttonKnotsSea);
        SegmentedControlButton segmentedControlButtonItalian = segmentedControlGroupLanguage.findViewById(R.id.buttonItalian);
        SegmentedControlButton segmentedControlButtonEnglish = segmentedControlGroupLanguage.findViewById(R.id.buttonEnglish);
        SegmentedControlButton segmentedControlButtonSpanish = segmentedControlGroupLanguage.findViewById(R.id.buttonSpanish);
        SegmentedControlButton segmentedControlButtonFrench = segmentedControlGroupLanguage.findViewById(R.id.buttonFrench);
        SegmentedControlButton segmentedControlButtonDeutsch = segmentedControlGroupLanguage.findViewById(R.id.buttonDeutsch);

        if (quickActionMenu)
            switchQuickActionMenu.setChecked(true);
        else
            switchQuickActionMenu.setChecked(false);
        if (showReliabilityIndex)
            switchShowReliabilityIndex.setChecked(true);
        else
            switchShowReliabilityIndex.setChecked(false);
        if (darkMode)
            switchDarkMode.setChecked(true);
        else
            switchDarkMode.setChecked(false);
        // The slider starts at the current font scale level; the new level is applied only when
        // saveAndClose compares it with this stored level.
        sliderTextSize.setValue(ThemeUtils.getFontScaleLevel(requireContext()));

        // The wallpaper index follows both flags, and animated wins even if the static flag is
        // off. animated=true gives 0, animated=false with showWallpaper=true gives 1, and both
        // false gives 2. The listener below writes both flags to match this reading.
        if (animatedWallpaper) {
            segmentedControlWallpaper.setSelectedIndex(0, false);
            // The selected button's text is made black at start in both themes; the listeners
            // recolor buttons only when darkMode is on.
            segmentedControlButtonAnimated.setTextColor(Color.BLACK);
        } else if (showWallpaper) {
            segmentedControlWallpaper.setSelectedIndex(1, false);
            segmentedControlButtonStatic.setTextColor(Color.BLACK);
        } else {
            segmentedControlWallpaper.setSelectedIndex(2, false);
            segmentedControlButtonNeutral.setTextColor(Color.BLACK);
        }
        // A stored icon style matching none of the four names leaves no button selected by this
        // code.
        if (typologyIcon.equals("modern")) {
            segmentedControlIconTheme.setSelectedIndex(0, false);
            segmentedControlButtonModern.setTextColor(Color.BLACK);
        } else if (typologyIcon.equals("simple")) {
            segmentedControlIconTheme.setSelectedIndex(1, false);
            segmentedControlButtonSimple.setTextColor(Color.BLACK);
        } else if (typologyIcon.equals("cartoon")) {
            segmentedControlIconTheme.setSelectedIndex(2, false);
            segmentedControlButtonCartoon.setTextColor(Color.BLACK);
        } else if (typologyIcon.equals("real")) {
            segmentedControlIconTheme.setSelectedIndex(3, false);
            segmentedControlButtonReal.setTextColor(Color.BLACK);
        }
        if (tempUnit.equals("c")) {
            segmentedControlTemperature.setSelectedIndex(0, false);
            segmentedControlButtonCelsius.setTextColor(Color.BLACK);
        } else if (tempUnit.equals("f")) {
            segmentedControlTemperature.setSelectedIndex(1, false);
            segmentedControlButtonFahrenheit.setTextColor(Color.BLACK);
        }
        if (windUnit.equals("km")) {
            segmentedControlWind.setSelectedIndex(0, false);
            segmentedControlButtonKMWind.setTextColor(Color.BLACK);
        } else if (windUnit.equals("kn")) {
            segmentedControlWind.setSelectedIndex(1, false);
            segmentedControlButtonKNWind.setTextColor(Color.BLACK);
        }
        if (seaWindUnit.equals("km")) {
            segmentedControlWindSea.setSelectedIndex(0, false);
            segmentedControlButtonKMSea.setTextColor(Color.BLACK);
        } else if (seaWindUnit.equals("kn")) {
            segmentedControlWindSea.setSelectedIndex(1, false);
            segmentedControlButtonKNSea.setTextColor(Color.BLACK);
        }
        // selectedLanguage starts equal to language, so saveAndClose sees no change unless the
        // user picks another button.
        selectedLanguage = language;
        if (language.equals("italian")) {
            segmentedControlGroupLanguage.setSelectedIndex(0, false);
            segmentedControlButtonItalian.setTextColor(Color.BLACK);
        } else if (language.equals("english")) {
            segmentedControlGroupLanguage.setSelectedIndex(1, false);
            segmentedControlButtonEnglish.setTextColor(Color.BLACK);
        } else if (language.equals("spanish")) {
            segmentedControlGroupLanguage.setSelectedIndex(2, false);
            segmentedControlButtonSpanish.setTextColor(Color.BLACK);
        } else if (language.equals("deutsch")) {
            segmentedControlGroupLanguage.setSelectedIndex(3, false);
            segmentedControlButtonDeutsch.setTextColor(Color.BLACK);
        } else if (language.equals("french")) {
            segmentedControlGroupLanguage.setSelectedIndex(4, false);
            segmentedControlButtonFrench.setTextColor(Color.BLACK);
        }

        // Turning the switch off always clears the setting. Turning it on stores true only when
        // foreground permission is already held; otherwise the switch is set back off and the
        // permission flow starts.
        switchAutomaticLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    writeToSharedPreferencesBoolean(getContext(), AUTOMATIC_LOCATION_KEY, false);
                    automaticLocation = false;
                } else {
                    if (!LocationManager.isForegroundLocationPermissionEnabled(getContext())) {
                        // This nested setChecked(false) re-enters this listener with isChecked
                        // false, which also stores false and clears automaticLocation before the
                        // request starts.
                        buttonView.setChecked(false);
                        writeToSharedPreferencesBoolean(getContext(), AUTOMATIC_LOCATION_KEY, false);
                        requestAutomaticLocationPermission();
                    } else {
                        writeToSharedPreferencesBoolean(getContext(), AUTOMATIC_LOCATION_KEY, true);
                        automaticLocation = true;
                    }
                }
            }
        });

        // Either state stores the flag and recreates the host activity. skip_load_interstitial is
        // written first, so it is already stored when recreate runs.
        switchQuickActionMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("skip_load_interstitial", true).apply();
                if (isChecked) {
                    writeToSharedPreferencesBoolean(getContext(), TAB_BAR_ENABLED_KEY, true);
                    AnalyticsUtils.getInstance().sendEvent("abilita tab bar", "on");
                    getActivity().recreate();
                } else {
                    writeToSharedPreferencesBoolean(getContext(), TAB_BAR_ENABLED_KEY, false);
                    AnalyticsUtils.getInstance().sendEvent("abilita tab bar", "off");
                    getActivity().recreate();
                }
            }
        });

        switchShowReliabilityIndex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    writeToSharedPreferencesBoolean(getContext(), SHOW_RELIABILITY_KEY, true);
                } else {
                    writeToSharedPreferencesBoolean(getContext(), SHOW_RELIABILITY_KEY, false);
                }
                // Marks the reliability setting as chosen by the user, whichever state was picked.
                writeToSharedPreferencesBoolean(getContext(), "show_reliability_index_is_user_modified", true);
            }
        });

        // In limited mode, MainActivity.showCmpFromLimitedMode is called instead of opening
        // notification settings. Otherwise the interstitial is skipped for this navigation and
        // NotificationsSettingsActivity starts.
        view.findViewById(R.id.row_notifications_settings).setOnClickListener(v -> {
            if (LimitedModeManager.isActive(getContext())) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showCmpFromLimitedMode();
                }
            } else {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
                }
                requireContext().startActivity(new Intent(requireContext(), NotificationsSettingsActivity.class));
            }
        });

        // Stores both the boolean and the matching theme style, "dark" or "light", and both are
        // written before recreate runs.
        switchDarkMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("skip_load_interstitial", true).apply();
                if (isChecked) {
                    writeToSharedPreferencesBoolean(getContext(), DARK_MODE_ENABLED_KEY, true);
                    writeToSharedPreferencesString(getContext(), DARK_MODE_THEME_STYLE_KEY, "dark");
                    getActivity().recreate();
                } else {
                    writeToSharedPreferencesBoolean(getContext(), DARK_MODE_ENABLED_KEY, false);
                    writeToSharedPreferencesString(getContext(), DARK_MODE_THEME_STYLE_KEY, "light");
                    getActivity().recreate();
                }
            }
        });

        // Index 0 is animated, 1 is static and 2 is none. For example, picking 1 stores video
        // false and wallpaper true, which the initial selection above reads back as index 1. Any
        // index other than 0 or 1 falls to the none branch.
        segmentedControlWallpaper.setOnSelectedOptionChangeCallback(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer integer) {
                if (integer == 0) {
                    if (darkMode) {
                        segmentedControlButtonAnimated.setTextColor(Color.BLACK);
                        segmentedControlButtonStatic.setTextColor(Color.WHITE);
                        segmentedControlButtonNeutral.setTextColor(Color.WHITE);
                    }
                    writeToSharedPreferencesBoolean(getContext(), SHOW_VIDEO_WALLPAPER_KEY, true);
                    writeToSharedPreferencesBoolean(getContext(), SHOW_WALLPAPER_KEY, true);
                    AnalyticsUtils.getInstance().sendEvent("sfondi animati meteo", "on");
                } else if (integer == 1) {
                    if (darkMode) {
                        segmentedControlButtonStatic.setTextColor(Color.BLACK);
                        segmentedControlButtonAnimated.setTextColor(Color.WHITE);
                        segmentedControlButtonNeutral.setTextColor(Color.WHITE);
                    }
                    writeToSharedPreferencesBoolean(getContext(), SHOW_VIDEO_WALLPAPER_KEY, false);
                    writeToSharedPreferencesBoolean(getContext(), SHOW_WALLPAPER_KEY, true);
                    AnalyticsUtils.getInstance().sendEvent("sfondi animati meteo", "off");
                } else {
                    if (darkMode) {
                        segmentedControlButtonStatic.setTextColor(Color.WHITE);
                        segmentedControlButtonAnimated.setTextColor(Color.WHITE);
                        segmentedControlButtonNeutral.setTextColor(Color.BLACK);
                    }
                    writeToSharedPreferencesBoolean(getContext(), SHOW_VIDEO_WALLPAPER_KEY, false);
                    writeToSharedPreferencesBoolean(getContext(), SHOW_WALLPAPER_KEY, false);
                    AnalyticsUtils.getInstance().sendEvent("sfondi meteo", "off");
                }
                // Set after every wallpaper choice to record that the user picked it.
                sharedPreferences.edit().putBoolean("show_weather_video_bg_is_user_modified", true).apply();
                return null;
            }
        });

        // The user-modified marker is written before the style, so an index outside 0..3 writes
        // only the marker.
        segmentedControlIconTheme.setOnSelectedOptionChangeCallback(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer integer) {
                sharedPreferences.edit().putBoolean("weather_icon_style_is_user_modified", true).apply();
                if (integer == 0) {
                    writeToSharedPreferencesString(getContext(), WEATHER_ICON_STYLE_KEY, "modern");
                    AnalyticsUtils.getInstance().sendEvent("tema icone", "modern");
                    if (darkMode) {
                        segmentedControlButtonModern.setTextColor(Color.BLACK);
                        segmentedControlButtonSimple.setTextColor(Color.WHITE);
                        segmentedControlButtonCartoon.setTextColor(Color.WHITE);
                        segmentedControlButtonReal.setTextColor(Color.WHITE);
                    }
                } else if (integer == 1) {
                    writeToSharedPreferencesString(getContext(), WEATHER_ICON_STYLE_KEY, "simple");
                    AnalyticsUtils.getInstance().sendEvent("tema icone", "simple");
                    if (darkMode) {
                        segmentedControlButtonModern.setTextColor(Color.WHITE);
                        segmentedControlButtonSimple.setTextColor(Color.BLACK);
                        segmentedControlButtonCartoon.setTextColor(Color.WHITE);
                        segmentedControlButtonReal.setTextColor(Color.WHITE);
                    }
                } else if (integer == 2) {
                    writeToSharedPreferencesString(getContext(), WEATHER_ICON_STYLE_KEY, "cartoon");
                    AnalyticsUtils.getInstance().sendEvent("tema icone", "cartoon");
                    if (darkMode) {
                        segmentedControlButtonModern.setTextColor(Color.WHITE);
                        segmentedControlButtonSimple.setTextColor(Color.WHITE);
                        segmentedControlButtonCartoon.setTextColor(Color.BLACK);
                        segmentedControlButtonReal.setTextColor(Color.WHITE);
                    }
                } else if (integer == 3) {
                    writeToSharedPreferencesString(getContext(), WEATHER_ICON_STYLE_KEY, "real");
                    AnalyticsUtils.getInstance().sendEvent("tema icone", "real");
                    if (darkMode) {
                        segmentedControlButtonModern.setTextColor(Color.WHITE);
                        segmentedControlButtonSimple.setTextColor(Color.WHITE);
                        segmentedControlButtonCartoon.setTextColor(Color.WHITE);
                        segmentedControlButtonReal.setTextColor(Color.BLACK);
                    }
                }
                return null;
            }
        });

        // Index 0 stores "c"; any other index stores "f", the same codes compared when the stored
        // unit is shown at start.
        segmentedControlTemperature.setOnSelectedOptionChangeCallback(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer integer) {
                if (integer == 0) {
                    if (darkMode) {
                        segmentedControlButtonCelsius.setTextColor(Color.BLACK);
                        segmentedControlButtonFahrenheit.setTextColor(Color.WHITE);
                    }
                    writeToSharedPreferencesString(getContext(), TEMP_UNIT_STYLE_KEY, "c");
                    AnalyticsUtils.getInstance().sendEvent("temperatura", "C");
                } else {
                    if (darkMode) {
                        segmentedControlButtonCelsius.setTextColor(Color.WHITE);
                        segmentedControlButtonFahrenheit.setTextColor(Color.BLACK);
                    }
                    writeToSharedPreferencesString(getContext(), TEMP_UNIT_STYLE_KEY, "f");
                    AnalyticsUtils.getInstance().sendEvent("temperatura", "F");
                }
                return null;
            }
        });

        // Stores "km" for index 0 and "kn" for any other index, matching the codes read when the
        // stored unit is shown at start.
        segmentedControlWind.setOnSelectedOptionChangeCallback(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer integer) {
                if (integer == 0) {
                    if (darkMode) {
                        segmentedControlButtonKMWind.setTextColor(Color.BLACK);
                        segmentedControlButtonKNWind.setTextColor(Color.WHITE);
                    }
                    writeToSharedPreferencesString(getContext(), WIND_UNIT_STYLE_KEY, "km");
                    AnalyticsUtils.getInstance().sendEvent("velocità vento", "km/h");
                } else {
                    if (darkMode) {
                        segmentedControlButtonKMWind.setTextColor(Color.WHITE);
                        segmentedControlButtonKNWind.setTextColor(Color.BLACK);
                    }
                    writeToSharedPreferencesString(getContext(), WIND_UNIT_STYLE_KEY, "kn");
                    AnalyticsUtils.getInstance().sendEvent("velocità vento", "nodi");
                }
                return null;
            }
        });

        // Uses the same codes as the wind control but its own key, so sea and land wind units are
        // stored independently.
        segmentedControlWindSea.setOnSelectedOptionChangeCallback(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer integer) {
                if (integer == 0) {
                    if (darkMode) {
                        segmentedControlButtonKMSea.setTextColor(Color.BLACK);
                        segmentedControlButtonKNSea.setTextColor(Color.WHITE);
                    }
                    writeToSharedPreferencesString(getContext(), WIND_SEA_UNIT_STYLE_KEY, "km");
                    AnalyticsUtils.getInstance().sendEvent("velocità vento marine", "km/h");
                } else {
                    if (darkMode) {
                        segmentedControlButtonKMSea.setTextColor(Color.WHITE);
                        segmentedControlButtonKNSea.setTextColor(Color.BLACK);
                    }
                    writeToSharedPreferencesString(getContext(), WIND_SEA_UNIT_STYLE_KEY, "kn");
                    AnalyticsUtils.getInstance().sendEvent("velocità vento marine", "nodi");
                }
                return null;
            }
        });

        // Same order as LANGUAGE_PREF_VALUES
        SegmentedControlButton[] languageButtons = new SegmentedControlButton[]{
            segmentedControlButtonItalian, segmentedControlButtonEnglish,
            segmentedControlButtonSpanish, segmentedControlButtonDeutsch,
            segmentedControlButtonFrench
        };
        // Picking a language only records it in selectedLanguage and recolors buttons; nothing is
        // stored until saveAndClose. An index outside the array is ignored, so index 5 leaves the
        // previous choice.
        segmentedControlGroupLanguage.setOnSelectedOptionChangeCallback(index -> {
            if (index >= 0 && index < LANGUAGE_PREF_VALUES.length) {
                selectedLanguage = LANGUAGE_PREF_VALUES[index];
                if (darkMode) {
                    for (int i = 0; i < languageButtons.length; i++) {
                        // In dark mode only the picked button gets black text; index 2 makes
                        // Spanish black and the other four white.
                        languageButtons[i].setTextColor(i == index ? Color.BLACK : Color.WHITE);
                    }
                }
            }
            return null;
        });

        // Removes only files ending in ".cache" directly inside AppConfiguration.DATA_PATH,
        // leaving subfolders and other files in place. The confirmation toast is shown whether or
        // not the folder existed or anything was deleted.
        deleteCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File dataDirectory = new File(AppConfiguration.DATA_PATH);

                if (dataDirectory.exists() && dataDirectory.isDirectory()) {
                    String[] cachedFiles = dataDirectory.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.endsWith(".cache")) {
                                return true;
                            }
                            return false;
                        }
                    });

                    for (String filePath : cachedFiles) {
                        File cachedFile = new File(dataDirectory, filePath);
                        cachedFile.delete();
                    }
                }
                Toast.makeText(getActivity(), R.string.cache_deleted, Toast.LENGTH_LONG).show();
            }
        });

        // Skips the interstitial for this navigation when hosted by MainActivity, then opens the
        // home screen customization activity.
        personalizeHomeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).setSkipLoadInterstitial(true);
                }
                Intent intent = new Intent(getActivity(), CustomizeHomeActivity.class);
                startActivity(intent);
            }
        });

        // The destination depends on the billing state at click time: ExtrasListFragment when
        // extras are active, ExtrasFragment otherwise.
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BillingManager.getInstance(getContext()).isExtraActive()) {
                    FragmentsManager.getInstance().setContentFragment(new ExtrasListFragment(), true);
                }
                else {
                    FragmentsManager.getInstance().setContentFragment(new ExtrasFragment(), true);
                }
            }
        });
    }

    /**
     * Reached only after the foreground check failed. If fine location is already granted, the
     * location services dialog is shown. Otherwise fine and coarse are requested together, and the
     * result arrives in locationPermissionLauncher's callback.
     */
    private void requestAutomaticLocationPermission() {
        if (LocationManager.isFineLocationPermissionGranted(getContext())) {
            showLocationSettingsPopup();
        } else {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * Applies the two deferred settings, font scale and language, then leaves the screen. Example:
     * the slider is at 3, the stored level is 2 and the language is unchanged. The level is
     * stored, widgets are redrawn with their last data, the fragment goes back and the activity is
     * recreated. The slider float is truncated by the cast.
     */
    private void saveAndClose() {
        int newLevel = (int) sliderTextSize.getValue();
        int oldLevel = com.calterel.android.calterel.utils.ThemeUtils.getFontScaleLevel(requireContext());
        boolean fontScaleChanged = (newLevel != oldLevel);
        // A null selectedLanguage counts as no change.
        boolean languageChanged = selectedLanguage != null && !selectedLanguage.equals(language);

        if (fontScaleChanged) {
            sharedPreferences.edit().putBoolean("skip_load_interstitial", true).apply();
            com.calterel.android.calterel.utils.ThemeUtils.setFontScaleLevel(requireContext(), newLevel);
            BaseAppWidgetProvider.redrawAllWithLastData(requireContext());
        }
        if (languageChanged) {
            writeToSharedPreferencesString(getContext(), LANGUAGE_KEY, selectedLanguage);
        }

        // The activity is taken before goBack, so recreate still has a reference after this
        // fragment leaves.
        Activity activity = requireActivity();
        FragmentsManager.getInstance().goBack();

        // When the language changed, this method does not call recreate; changeAppLanguage hands
        // the new locale to AppCompatDelegate. For example, "spanish" is index 2 in
        // LANGUAGE_PREF_VALUES, so "es" is passed. recreate runs only when the font scale changed
        // alone.
        if (languageChanged) {
            int index = java.util.Arrays.asList(LANGUAGE_PREF_VALUES).indexOf(selectedLanguage);
            changeAppLanguage(LANGUAGE_CODES[index]);
        } else if (fontScaleChanged) {
            activity.recreate();
        }
    }

    /**
     * isFromSettings is set from the first callback given to the dialog helper, so onResume can
     * enable the setting once the permission is held.
     */
    private void showLocationSettingsPopup() {
        LocationPermissionHelper.showLocationServicesDisabledDialog(getContext(), () -> {
            isFromSettings = true;
        }, null);
    }

    /**
     * Returns early when detached, because the intent needs the package name and the dialog needs
     * a context. The positive button opens this app's details page in system settings and sets
     * isFromSettings, so onResume re-checks the permission on return.
     */
    private void showPreciseLocationRequiredPopup() {
        if (getContext() == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getContext().getPackageName());
        intent.setData(uri);
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.attention)
                .setMessage(R.string.precise_location_required)
                .setPositiveButton(R.string.change_location_permission_button, (dialog, which) -> {
                    dialog.dismiss();
                    startActivity(intent);
                    isFromSettings = true;
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Returns quietly before the view exists or if the layout has no status label. The label shows
     * active only when the system allows notifications and the notification_enabled preference,
     * which defaults to true, is on. For example, system on and preference off shows inactive.
     */
    private void updateNotificationsStatusLabel() {
        if (view == null) return;
        TextView statusLabel = view.findViewById(R.id.notifications_status_label);
        if (statusLabel == null) return;
        boolean systemEnabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
        boolean appEnabled = sharedPreferences.getBoolean("notification_enabled", true);
        statusLabel.setText((systemEnabled && appEnabled) ? R.string.notifications_status_active : R.string.notifications_status_inactive);
    }

    /**
     * Writes one boolean to the default preferences of the given context. apply updates the
     * in-memory values at once and writes to disk in the background, so a read right after sees
     * the new value.
     */
    public static void writeToSharedPreferencesBoolean(Context context, String key, Boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * String counterpart of the boolean writer, with the same apply behaviour.
     */
    public static void writeToSharedPreferencesString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Sets skip_load_interstitial, then passes the single language tag, such as "fr" from
     * LANGUAGE_CODES, to AppCompatDelegate as the app-wide locale list.
     */
    public void changeAppLanguage(String languageCode) {
        sharedPreferences.edit().putBoolean("skip_load_interstitial", true).apply();
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode));
    }
}
