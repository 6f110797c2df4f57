/*
 * Lets the user configure one home-screen widget instance: how its location is chosen, what its
 * background looks like and how often it refreshes. onCreate inflates the form, wires listeners
 * that copy each choice into the selected* fields, and pre-fills them from SharedPreferences when
 * the editing extra is set. Location choices chain into runtime permission requests and a place
 * search whose result arrives in onActivityResult. startWidget validates the choices, writes them
 * under keys suffixed with the widget id, returns RESULT_OK, then asks the widget's provider to
 * refresh. If the app has no visited locality, only a notice is shown and none of this is wired.
 */
package com.calterel.android.calterel.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.android.material.slider.Slider;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.SearchHomeActivity;
import com.calterel.android.calterel.SplashActivity;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.services.ServicesAvailability;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

/**
 * Settings screen for a widget instance. Navigation design:
 * <ul>
 *   <li>When not editing, the system back button is handled normally via exitViaSystemBack().</li>
 *   <li>In editing mode, back uses moveTaskToBack() and closes the activity.</li>
 * </ul>
 */
public class ConfigurationActivity extends AppCompatActivity {

    /**
     * Widget being configured; INVALID_APPWIDGET_ID when the intent carries no id, and it stays 0
     * if there are no extras. It is the suffix of every preference key this screen reads and
     * writes.
     */
    protected int mAppWidgetId;

    public static final String EDIT_EXTRA = "editing";
    public static final String OPEN_SETTINGS_EXTRA = "open_settings_from_widget_config";
    /**
     * Request codes; BACKGROUND_LOCATION_REQUEST_CODE is also the code for the place search, and
     * onActivityResult accepts either code.
     */
    private static final int FOREGROUND_LOCATION_REQUEST_CODE = 1001;
    private static final int BACKGROUND_LOCATION_REQUEST_CODE = 1002;

    protected int locationOptionIndex = 0;  //  0: automatic location, otherwise a specific place
    /**
     * 0 means no place has been picked yet, and startWidget rejects a specific-location save while
     * it is 0.
     */
    protected int selectedPlaceId = 0;
    protected int selectedPlaceType = 0;

    // 0: weather-based, 1: colour
    protected int selectedBackgroundType = 0;

    // If selectedBackgroundType is 1, this is one of 0: black, 1: white, 2: blue, 3: azure, 4: red, 5: green
    protected int selectedBackgroundColor = 0;

    // If selectedBackgroundType is 1, this is the opacity of the background color, in the range [0, 1]
    protected float selectedBackgroundColorAlpha = 1f;

    // update frequency in minutes. Default is 1 hour.
    protected int selectedUpdateFrequency = 60;

    // true if the activity was opened to edit existing widgets, false otherwise
    protected boolean editing = false;

    // If false, the widget settings do not allow to use weather information to select the background
    protected boolean canSelectWeatherBackground = true;

    /**
     * Bound in onCreate only after the initialization check, so they stay null when the
     * not-initialized notice is shown.
     */
    private RadioButton locationConfigTitle;
    private TextView backgroundAlphaTitle;
    private TextView locationAutoSubtitle;
    private ImageView locationAutoBatteryIcon;
    private TextView goToSettingsLink;

    /** Registered callback for the system hardware/gesture back button. */
    private OnBackPressedCallback backPressedCallback;

    /**
     * Wrapping here, before onCreate, makes every resource lookup and inflation in this activity
     * use the app's font scale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result leaves the previous place and title unchanged. Any other result code
        // must carry the place_name, place_id and place_type extras.
        if ((requestCode == FOREGROUND_LOCATION_REQUEST_CODE || requestCode == BACKGROUND_LOCATION_REQUEST_CODE) &&
                resultCode != Activity.RESULT_CANCELED) {
            String selectedPlaceName = data.getStringExtra("place_name");
            selectedPlaceId = data.getIntExtra("place_id", 0);
            selectedPlaceType = data.getIntExtra("place_type", 0);
            Spanned locationEditText = HtmlCompat.fromHtml(getString(R.string.widget_config_location_edit, selectedPlaceName), HtmlCompat.FROM_HTML_MODE_COMPACT);
            locationConfigTitle.setText(locationEditText);
        }
    }

    /**
     * Reached from the dispatcher callback registered in onCreate, so gesture and hardware back
     * both come here.
     */
    @Override
    public void onBackPressed() {
        if (editing) {
            // This configuration activity was opened to edit an existing widget instance.
            // Switch back to the launcher and close
            moveTaskToBack(true);
            finish();
        } else {
            // Let the system handle the back navigation normally.
            exitViaSystemBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, or views inflate with
        // the manifest theme.
        ThemeUtils.setCurrentTheme(this);

        super.onCreate(savedInstanceState);

        // Register the back handler.
        registerOnBackPressedCallback();

        setTitle(R.string.widget_config_title);

        setContentView(R.layout.activity_customize_widget);

        // Edge-to-edge: extend the layout behind the system bars while we handle the insets manually.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The listener pads this container so content is not hidden under the system bars once the
        // window draws edge to edge.
        View contentRoot = findViewById(R.id.main_content_container);
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, WindowInsetUtils::setViewInsetForFullscreen);

        // Check if the app is already initialized (at least one location visited)
        boolean isAppInitialized = isAppInitialized();

        // Early return leaves every listener unwired and the view fields null; onResume checks for
        // that before using them.
        if (!isAppInitialized) {

            findViewById(R.id.widget_config_settings_container).setVisibility(View.GONE);
            findViewById(R.id.widget_config_not_initialized).setVisibility(View.VISIBLE);
            return;

        }

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // editing is only ever set from these extras, so the later editing branch can rely on
            // extras being non-null.
            this.mAppWidgetId =  extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            this.editing = extras.getBoolean(EDIT_EXTRA);
        }

        // The result stays cancelled until the configuration is saved.
        setResult(RESULT_CANCELED, new Intent());

        // Setup the header
        {
            locationConfigTitle = findViewById(R.id.widget_config_location_specific_radio);

            locationAutoSubtitle = findViewById(R.id.widget_config_location_auto_subtitle);
            locationAutoBatteryIcon = findViewById(R.id.widget_config_location_auto_battery_icon);
            goToSettingsLink = findViewById(R.id.widget_config_location_go_to_settings);
            // Paint.UNDERLINE_TEXT_FLAG = 8
            goToSettingsLink.setPaintFlags(goToSettingsLink.getPaintFlags() | (8));
            goToSettingsLink.setOnClickListener(v -> openAppSettings());

            setUpTextSizeHint();

            ((RadioButton) findViewById(R.id.widget_config_location_auto_radio)).setOnClickListener(this::updateLocationSelection);
            ((RadioButton) findViewById(R.id.widget_config_location_specific_radio)).setOnClickListener(this::updateLocationSelection);

            findViewById(R.id.widget_config_cancel).setOnClickListener(v -> finish());
            findViewById(R.id.widget_config_save).setOnClickListener(v -> startWidget());
        }

        // Setup the background type options
        {
            ((RadioGroup) findViewById(R.id.widget_config_background_radio_group)).setOnCheckedChangeListener((group, checkedId) -> {
                RadioButton checkedButton = findViewById(checkedId);
                this.selectedBackgroundType = Integer.parseInt((String) checkedButton.getTag());

                findViewById(R.id.widget_config_background_color).setVisibility(this.selectedBackgroundType == 0 ? View.GONE : View.VISIBLE);

                selectedBackgroundColorAlpha = (this.selectedBackgroundType == 0) ? 1f : 0.3f;
                backgroundAlphaTitle.setText((int)(selectedBackgroundColorAlpha * 100) + "%");
                ((Slider) findViewById(R.id.widget_config_background_color_alpha_slider)).setValue(selectedBackgroundColorAlpha);
            });

            ((RadioButton) findViewById(R.id.widget_config_background_color_black)).setOnClickListener(this::updateBackgroundColorSelection);
            ((RadioButton) findViewById(R.id.widget_config_background_color_white)).setOnClickListener(this::updateBackgroundColorSelection);
            ((RadioButton) findViewById(R.id.widget_config_background_color_blue)).setOnClickListener(this::updateBackgroundColorSelection);
            ((RadioButton) findViewById(R.id.widget_config_background_color_azure)).setOnClickListener(this::updateBackgroundColorSelection);
            ((RadioButton) findViewById(R.id.widget_config_background_color_red)).setOnClickListener(this::updateBackgroundColorSelection);
            ((RadioButton) findViewById(R.id.widget_config_background_color_green)).setOnClickListener(this::updateBackgroundColorSelection);


            ((RadioGroup) findViewById(R.id.widget_config_frequency_radio_group)).setOnCheckedChangeListener((group, checkedId) -> {
                RadioButton checkedButton = findViewById(checkedId);
                this.selectedUpdateFrequency = Integer.parseInt((String) checkedButton.getTag());
            });

            // Assigned after the radio-group listener is registered but before anything is checked
            // in code, so the listener's first run already has the label.
            backgroundAlphaTitle = findViewById(R.id.widget_config_background_color_alpha_label);
            ((Slider) findViewById(R.id.widget_config_background_color_alpha_slider)).addOnChangeListener((slider, value, fromUser) -> {
                this.selectedBackgroundColorAlpha = value;
                backgroundAlphaTitle.setText((int)(value * 100) + "%");
            });

            // With weather backgrounds disallowed, the colour option is preselected and the colour
            // panel shown. Fields and label are set directly to type 1 and 30%.
            if (!canSelectWeatherBackground) {
                findViewById(R.id.widget_config_background_weather_radio).setVisibility(View.GONE);
                findViewById(R.id.widget_config_background_color).setVisibility(View.VISIBLE);
                ((RadioButton) findViewById(R.id.widget_config_background_color_radio)).setChecked(true);

                selectedBackgroundType = 1;
                selectedBackgroundColorAlpha = 0.3f;
                backgroundAlphaTitle.setText((int)(selectedBackgroundColorAlpha * 100) + "%");
                ((Slider) findViewById(R.id.widget_config_background_color_alpha_slider)).setValue(selectedBackgroundColorAlpha);
            }
        }

        // Restores the saved settings of this widget; any key that was never written keeps the
        // field's current default.
        if (editing) {
            String placeName = extras.getString("place_name");
            selectedPlaceId = extras.getInt("place_id");
            selectedPlaceType = extras.getInt("place_type");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            locationOptionIndex = prefs.getInt("widget_location_option_" + mAppWidgetId, locationOptionIndex);

            // Option 0 shows the plain search prompt and checks the auto radio; any other value
            // shows the place name passed in by the caller.
            if (locationOptionIndex == 0) {
                locationConfigTitle.setText(getString(R.string.widget_config_location_search));

                ((RadioButton) findViewById(R.id.widget_config_location_auto_radio)).setChecked(true);
            }
            else {
                Spanned locationEditText = HtmlCompat.fromHtml(getString(R.string.widget_config_location_edit, placeName), HtmlCompat.FROM_HTML_MODE_COMPACT);
                locationConfigTitle.setText(locationEditText);

                ((RadioButton) findViewById(R.id.widget_config_location_specific_radio)).setChecked(true);
            }

            // checkUpdateFrequency checks the matching radio, whose listener then sets
            // selectedUpdateFrequency; a stored value such as 45 selects the 1-hour button.
            int widgetFrequency = WidgetUpdateSettings.getFrequencyMinutes(this, mAppWidgetId);
            checkUpdateFrequency(widgetFrequency);

            selectedBackgroundType = prefs.getInt("widget_bg_type_" + mAppWidgetId, selectedBackgroundType);
            selectedBackgroundColor = prefs.getInt("widget_bg_color_" + mAppWidgetId, selectedBackgroundColor);
            // Applied after the radio buttons are checked, since their listener resets the alpha
            float savedAlpha = prefs.getFloat("widget_bg_color_alpha_" + mAppWidgetId, selectedBackgroundColorAlpha);

            // Checking a background radio here fires the group listener, which overwrites the
            // alpha; savedAlpha is reapplied afterwards.
            if (selectedBackgroundType == 0) {
                ((RadioButton) findViewById(R.id.widget_config_background_weather_radio)).setChecked(true);
            }
            else {
                ((RadioButton) findViewById(R.id.widget_config_background_color_radio)).setChecked(true);

                ((RadioButton) findViewById(R.id.widget_config_background_color_black)).setChecked(false);
                ((RadioButton) findViewById(R.id.widget_config_background_color_white)).setChecked(false);
                ((RadioButton) findViewById(R.id.widget_config_background_color_blue)).setChecked(false);
                ((RadioButton) findViewById(R.id.widget_config_background_color_azure)).setChecked(false);
                ((RadioButton) findViewById(R.id.widget_config_background_color_red)).setChecked(false);
                ((RadioButton) findViewById(R.id.widget_config_background_color_green)).setChecked(false);

                switch (selectedBackgroundColor) {
                    case 0 -> ((RadioButton) findViewById(R.id.widget_config_background_color_black)).setChecked(true);
                    case 1 -> ((RadioButton) findViewById(R.id.widget_config_background_color_white)).setChecked(true);
                    case 2 -> ((RadioButton) findViewById(R.id.widget_config_background_color_blue)).setChecked(true);
                    case 3 -> ((RadioButton) findViewById(R.id.widget_config_background_color_azure)).setChecked(true);
                    case 4 -> ((RadioButton) findViewById(R.id.widget_config_background_color_red)).setChecked(true);
                    case 5 -> ((RadioButton) findViewById(R.id.widget_config_background_color_green)).setChecked(true);
                }
            }

            // Example: a saved colour background at 0.5 is first reset to 0.3 by the radio
            // listener, then restored here so the label reads "50%".
            selectedBackgroundColorAlpha = savedAlpha;
            backgroundAlphaTitle.setText((int)(selectedBackgroundColorAlpha * 100) + "%");
            ((Slider) findViewById(R.id.widget_config_background_color_alpha_slider)).setValue(selectedBackgroundColorAlpha);
        }
    }

    /**
     * The app counts as initialized once a locality id has been saved; -1 is the default for a
     * missing key.
     */
    private boolean isAppInitialized() {
        int lastKnownLocalityId = getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE).getInt("lid", -1);
        return lastKnownLocalityId != -1;
    }

    /**
     * Only a granted foreground request goes on to ask for background location, and only on
     * Android 10 (Q) or later. The subtitle is refreshed for every request code, including the
     * background one, so it reflects whatever was just granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == FOREGROUND_LOCATION_REQUEST_CODE && grantResults.length > 0) {
            // If background location permission is required on this OS version and has not been
            // granted yet, request it now. The foreground location permission has already been granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    !LocationManager.isBackGroundLocationPermissionEnabled(this)) {

                requestBackgroundLocationPermission();
            }
        }
        updateLocationAutoSubtitle();
    }

    /**
     * Refreshes the subtitle when returning from system settings, where permissions or battery
     * settings may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (locationAutoSubtitle != null) {
            updateLocationAutoSubtitle();
        }
    }

    /**
     * Rejects the save when no location radio is checked, when auto is checked without foreground
     * location permission, or when specific is checked with no place picked. The result stays
     * RESULT_CANCELED in those cases.
     */
    public void startWidget() {
        boolean autoSelected = ((RadioButton) findViewById(R.id.widget_config_location_auto_radio)).isChecked();
        boolean specificSelected = ((RadioButton) findViewById(R.id.widget_config_location_specific_radio)).isChecked();

        if (!(autoSelected || specificSelected) ||
                (autoSelected && !LocationManager.isForegroundLocationPermissionEnabled(this)) ||
                (specificSelected && selectedPlaceId == 0)) {

            Toast.makeText(this, R.string.widget_config_location_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Write all the prefs
        {
            // Keys end with the widget id, e.g. id 42 gives "widget_bg_type_42", so each widget
            // instance has its own settings.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            editor.putInt("widget_location_option_" + mAppWidgetId, locationOptionIndex);
            // Place keys are written only for options 1 or 2; saving with auto leaves any earlier
            // place keys as they were.
            if (locationOptionIndex == 1 || locationOptionIndex == 2) {
                editor.putInt("widget_place_id_" + mAppWidgetId, selectedPlaceId);
                editor.putInt("widget_place_type_" + mAppWidgetId, selectedPlaceType);
            }

            editor.putInt("widget_bg_type_" + mAppWidgetId, selectedBackgroundType);
            editor.putInt("widget_bg_color_" + mAppWidgetId, selectedBackgroundColor);
            editor.putFloat("widget_bg_color_alpha_" + mAppWidgetId, selectedBackgroundColorAlpha);

            // apply() writes asynchronously; the refresh broadcast below may be sent before the
            // write reaches disk, though the in-memory preferences already hold the new values.
            editor.apply();

            WidgetUpdateSettings.setFrequencyMinutes(this, mAppWidgetId, selectedUpdateFrequency);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Returning RESULT_OK with the id tells the widget host the configuration succeeded and
        // the widget can be placed.
        setResult(RESULT_OK, resultValue);

        // Update the widget.
        try {

            // Resolves the provider class of this widget so the refresh broadcast can target it
            // explicitly. If anything in this block throws, the reschedule and broadcast are
            // skipped but the activity still finishes.
            Class<?> clazz = Class.forName(AppWidgetManager.getInstance(this)
                .getAppWidgetInfo(mAppWidgetId)
                .provider
                .getClassName()
            );

            // Reschedule the periodic widget updates
            WidgetWorkScheduler.reschedule(this);

            // Trigger an immediate refresh of this specific widget instance
            Intent update = new Intent("com.calterel.android.calterel.widget.MANUAL_REFRESH", null, this, clazz);
            // The provider uses this id to refresh only the instance that was just configured.
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            sendBroadcast(update);
        }
        catch (Exception ignored) { }

        finish();
    }

    /**
     * Maps 30, 180 and 360 minutes to their radios; every other value, including 60, falls back to
     * the 1-hour radio.
     */
    private void checkUpdateFrequency(int frequency) {
        int checkId = R.id.widget_config_frequency_1h;
        if (frequency == 30) {
            checkId = R.id.widget_config_frequency_30m;
        } else if (frequency == 180) {
            checkId = R.id.widget_config_frequency_3h;
        } else if (frequency == 360) {
            checkId = R.id.widget_config_frequency_6h;
        }
        ((RadioButton) findViewById(checkId)).setChecked(true);
    }

    /**
     * Dispatches back to the system with our own callback temporarily disabled,
     * so that the default handling runs without recursing into onBackPressed().
     */
    private void exitViaSystemBack() {
        // The callback is re-enabled afterwards so the next back press is routed through
        // onBackPressed again.
        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(false);
        }

        getOnBackPressedDispatcher().onBackPressed();

        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(true);
        }
    }

    /**
     * If no activity handles the app-settings intent, the general system settings screen is opened
     * instead.
     */
    private void openAppSettings() {
        try {
            startActivity(WidgetBatteryRestriction.createAppSettingsIntent(this));
        } catch (ActivityNotFoundException e) {
            // Fall back to the general system settings
            startActivity(new Intent("android.settings.SETTINGS"));
        }
    }

    /**
     * Called by OnBackPressedDispatcher when the user presses the system hardware back button
     * (or the predictive-back gesture completes); forwards to onBackPressed().
     */
    private void registerOnBackPressedCallback() {
        // Enabled from the start, so every back press goes through onBackPressed, which picks the
        // editing or normal behaviour.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ConfigurationActivity.this.onBackPressed();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }
    /**
     * When the system says a rationale should be shown, the request is made only after the
     * positive button of the dialog. The negative button just closes the dialog without asking.
     */
    private void requestBackgroundLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.background_location_dialog_title)
                .setMessage(R.string.background_location_dialog_message)
                .setPositiveButton(R.string.background_location_dialog_positive, (dialog, which) ->
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST_CODE))
                .setNegativeButton(R.string.background_location_dialog_negative, null)
                .show();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Builds the text-size hint with the link text embedded and turns that substring into a bold,
     * blue, underlined clickable span.
     */
    private void setUpTextSizeHint() {
        String linkText = getString(R.string.widget_config_text_size_hint_link);
        String hintText = getString(R.string.widget_config_text_size_hint, linkText);
        SpannableString spannable = new SpannableString(hintText);

        // indexOf finds the first occurrence; if a translation's hint does not contain the link
        // text, the hint shows as plain text.
        int start = hintText.indexOf(linkText);
        if (start >= 0) {
            int end = start + linkText.length();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens settings in the running MainActivity when it is still alive; otherwise
                    // it starts from SplashActivity in a new task, and both receive
                    // OPEN_SETTINGS_EXTRA.
                    FragmentsManager fm = FragmentsManager.getInstance();
                    Activity mainActivity = fm != null ? fm.getMainActivity() : null;
                    boolean mainActivityActive = mainActivity != null
                        && !mainActivity.isFinishing()
                        && !mainActivity.isDestroyed();
                    Intent intent = new Intent(ConfigurationActivity.this,
                            mainActivityActive ? MainActivity.class : SplashActivity.class);
                    intent.putExtra(OPEN_SETTINGS_EXTRA, true);
                    if (!mainActivityActive) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(ConfigurationActivity.this, R.color.custom_blue));
                    ds.setUnderlineText(true);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView hintTextView = findViewById(R.id.widget_config_text_size_hint);
        // Alpha 153 of 255 gives the hint text about 60% opacity.
        hintTextView.setTextColor(ColorUtils.setAlphaComponent(hintTextView.getCurrentTextColor(), 153));
        hintTextView.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan would not receive taps. The transparent
        // highlight removes the colour flash shown on press.
        hintTextView.setMovementMethod(LinkMovementMethod.getInstance());
        hintTextView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * With auto not checked, all three hint views are hidden. Otherwise the first failing
     * condition decides the message: missing foreground permission, then missing background
     * permission on Android 10 or later, then battery restriction. The battery icon appears only
     * in the battery case.
     */
    private void updateLocationAutoSubtitle() {
        boolean isAutoSelected = ((RadioButton) findViewById(R.id.widget_config_location_auto_radio)).isChecked();
        if (!isAutoSelected) {
            locationAutoSubtitle.setVisibility(View.GONE);
            locationAutoBatteryIcon.setVisibility(View.GONE);
            goToSettingsLink.setVisibility(View.GONE);
            return;
        }

        boolean batteryPrefix = false;
        if (!LocationManager.isForegroundLocationPermissionEnabled(this)) {
            locationAutoSubtitle.setText(R.string.widget_config_location_auto_no_permission);
            locationAutoSubtitle.setVisibility(View.VISIBLE);
            goToSettingsLink.setVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !LocationManager.isBackGroundLocationPermissionEnabled(this)) {
            locationAutoSubtitle.setText(R.string.widget_config_location_auto_last_known);
            locationAutoSubtitle.setVisibility(View.VISIBLE);
            goToSettingsLink.setVisibility(View.VISIBLE);
        } else if (isBatteryOptimizationLimitingLocation()) {
            locationAutoSubtitle.setText(R.string.widget_config_location_auto_battery_optimization);
            locationAutoSubtitle.setVisibility(View.VISIBLE);
            goToSettingsLink.setVisibility(View.VISIBLE);
            batteryPrefix = true;
        } else {
            locationAutoSubtitle.setVisibility(View.GONE);
            goToSettingsLink.setVisibility(View.GONE);
        }
        locationAutoBatteryIcon.setVisibility(batteryPrefix ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports a limit only when Google services are available and WidgetBatteryRestriction reports
     * a restriction.
     */
    private boolean isBatteryOptimizationLimitingLocation() {
        return ServicesAvailability.isGoogleServicesAvailable(this)
            && WidgetBatteryRestriction.isRestricted(this);
    }

    /**
     * Option 1 opens the place search, whose result reaches onActivityResult. Any other option
     * resets the title to the search prompt and starts the permission chain for automatic
     * location.
     */
    private void updateLocationOption() {
        if (locationOptionIndex == 1) {
            Intent placeIntent = new Intent(this, SearchHomeActivity.class);
            placeIntent.putExtra("from_widget_config", true);
            startActivityForResult(placeIntent, BACKGROUND_LOCATION_REQUEST_CODE);
        }
        else {
            // Location option 0
            locationConfigTitle.setText(getString(R.string.widget_config_location_search));
            requestLocationPermissions();
        }
    }
    /**
     * Reads the option from the clicked radio's tag. The subtitle is updated first, then the
     * search is launched or permissions are requested.
     */
    private void updateLocationSelection(View v) {
        locationOptionIndex = Integer.parseInt((String)v.getTag());
        updateLocationAutoSubtitle();
        updateLocationOption();
    }
    /**
     * Foreground permission is requested first; the background request happens either here, when
     * foreground is already granted, or later in onRequestPermissionsResult once it is granted.
     */
    private void requestLocationPermissions() {
        boolean aclGranted = LocationManager.isForegroundLocationPermissionEnabled(this);

        if (!aclGranted) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, FOREGROUND_LOCATION_REQUEST_CODE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On certain OS versions we also need background permission
            boolean bacgkroundAclGranted = LocationManager.isBackGroundLocationPermissionEnabled(this);

            if (!bacgkroundAclGranted) {
               requestBackgroundLocationPermission();
            }
        }
    }
    /**
     * The tag gives the colour index from 0 to 5. All six buttons are cleared and the matching one
     * rechecked, so exactly one stays checked for a valid tag.
     */
    private void updateBackgroundColorSelection(View v) {
        selectedBackgroundColor = Integer.parseInt((String)v.getTag());

        ((RadioButton) findViewById(R.id.widget_config_background_color_black)).setChecked(false);
        ((RadioButton) findViewById(R.id.widget_config_background_color_white)).setChecked(false);
        ((RadioButton) findViewById(R.id.widget_config_background_color_blue)).setChecked(false);
        ((RadioButton) findViewById(R.id.widget_config_background_color_azure)).setChecked(false);
        ((RadioButton) findViewById(R.id.widget_config_background_color_red)).setChecked(false);
        ((RadioButton) findViewById(R.id.widget_config_background_color_green)).setChecked(false);

        switch (selectedBackgroundColor) {
            case 0 -> ((RadioButton) findViewById(R.id.widget_config_background_color_black)).setChecked(true);
            case 1 -> ((RadioButton) findViewById(R.id.widget_config_background_color_white)).setChecked(true);
            case 2 -> ((RadioButton) findViewById(R.id.widget_config_background_color_blue)).setChecked(true);
            case 3 -> ((RadioButton) findViewById(R.id.widget_config_background_color_azure)).setChecked(true);
            case 4 -> ((RadioButton) findViewById(R.id.widget_config_background_color_red)).setChecked(true);
            case 5 -> ((RadioButton) findViewById(R.id.widget_config_background_color_green)).setChecked(true);
        }
    }
}
