/*
 * Runs the first-launch or post-update onboarding as pages of a ViewFlipper, with a dots indicator
 * kept in step with the page shown. The EXTRA_ENTRY_MODE extra picks the sequence. Full mode goes
 * location, consent, notifications, icons, wallpaper. Update mode goes what's new, icons,
 * wallpaper. The location page finishes either through a permission result or a search-screen
 * result, and both lead to the consent page, which hands off to an OnboardingCmpStep preloaded in
 * onCreate. Progress is written to shared preferences, so a relaunch resumes at the furthest
 * finished step and onResume can skip ahead. Reaching the icons page records completion.
 */
package com.calterel.android.calterel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.LocationPermissionHelper;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;
import com.calterel.android.calterel.views.OnboardingDotsIndicator;

/**
 * Onboarding flow.
 *
 * Full mode: location, CMP consent, notifications, icons and wallpaper steps.
 * Update mode ({@link #ENTRY_MODE_UPDATE}): what's new, icons and wallpaper steps.
 *
 * Persistence: sets {@link #PREF_ONBOARDING_COMPLETED} via {@link #setOnboardingCompleted}
 * and {@link #PREF_WHATS_NEW_LAST_SHOWN_VERSION_CODE} when the icons step is reached.
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Key in the default shared preferences. The static reader and writer below let other code
     * check it without an instance of this activity.
     */
    public static final String PREF_ONBOARDING_COMPLETED = "onboarding_completed";
    /**
     * Set to true together with completion when a full onboarding reaches the icons page, and
     * unlike PREF_CMP_STEP_DONE it is never removed here.
     */
    public static final String PREF_ONBOARDING_CMP_DONE  = "onboarding_cmp_done";
    /**
     * Stored in the "last_update" preferences file rather than the default one; see
     * markWhatsNewShown.
     */
    public static final String PREF_WHATS_NEW_LAST_SHOWN_VERSION_CODE = "whats_new_last_shown_version_code_v2";
    public static final String EXTRA_ENTRY_MODE = "entry_mode";
    /**
     * Compared with the EXTRA_ENTRY_MODE extra in onCreate; any other value, or no extra at all,
     * selects full mode.
     */
    public static final String ENTRY_MODE_UPDATE = "update";

    // Set once the CMP step has been resolved, so a relaunch resumes at the notifications step
    private static final String PREF_CMP_STEP_DONE = "onboarding_cmp_step_done";

    /**
     * ViewFlipper child indices, which must match the child order in the layout. In full mode they
     * also serve as dot positions, while update mode maps what's new, icons and wallpaper to dots
     * 0, 1 and 2.
     */
    private static final int PAGE_LOCATION = 0;
    private static final int PAGE_CMP = 1;
    private static final int PAGE_NOTIFICATIONS = 2;
    private static final int PAGE_ICONS = 3;
    private static final int PAGE_WALLPAPER = 4;
    private static final int PAGE_WHATS_NEW = 5;

    /**
     * Analytics event names, each sent with null parameters.
     */
    private static final String EVENT_START = "onboarding_start";
    private static final String EVENT_AUTOMATIC_POSITION = "onboarding_automatic_position";
    private static final String EVENT_OTHER_LOCATION = "onboarding_other_location";
    private static final String EVENT_ASK_NOTIFICATIONS = "onboarding_ask_notifications";
    private static final String EVENT_NOTIFICATIONS_GRANTED = "onboarding_notifications_granted";
    private static final String EVENT_NOTIFICATIONS_DENIED = "onboarding_notifications_denied";
    private static final String EVENT_POSTPONE_NOTIFICATIONS = "onboarding_postpone_notifications";
    private static final String EVENT_ENABLE_POSITION = "onboarding_enable_position";
    private static final String EVENT_GPS_PERMISSION_GRANTED = "onboarding_gps_permission_granted";
    private static final String EVENT_GPS_PERMISSION_DENIED = "onboarding_gps_permission_denied";
    private static final String EVENT_LOCATION_SELECTED = "onboarding_location_selected";
    private static final String EVENT_COMPLETE = "onboarding_complete";

    /**
     * Checked for null in onResume before being used.
     */
    private ViewFlipper flipper;
    private OnboardingDotsIndicator dotsIndicator;
    private OnBackPressedCallback backPressedCallback;
    /**
     * Set once in onCreate and then read for the page sequence, the dot mapping, and whether
     * reaching icons records completion or only the what's-new marker.
     */
    private boolean isUpdateMode;
    // Preloaded in onCreate and shown when the CMP step becomes visible.
    private OnboardingCmpStep cmpStep;

    // Launcher for fine+coarse location permissions.
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // Only the fine permission counts, so a user who grants coarse location
                        // alone takes the denied branch and is sent to manual search.
                        if (Boolean.TRUE.equals(permissions.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                            AnalyticsUtils.getInstance().sendEvent(EVENT_GPS_PERMISSION_GRANTED, null);
                            enableAutomaticLocation();
                            goToCmpStep();
                        } else {
                            // Permission denied — fall back to manual search.
                            AnalyticsUtils.getInstance().sendEvent(EVENT_GPS_PERMISSION_DENIED, null);
                            // On denial the search screen opens instead of leaving the user on the
                            // location page with nothing to do.
                            launchSearch();
                        }
                    });

    // Result can be a GPS request (use_current_position=true),
    // a manual city selection (place_id=int), or cancelled (not RESULT_OK).
    private final ActivityResultLauncher<Intent> searchLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled search leaves the location page showing, so the user can
                        // pick either option again.
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                        if (result.getData().getBooleanExtra("use_current_position", false)) {
                            // User chose the current position from the search screen.
                            requestLocationPermission();
                        } else {
                            // -1 means no place was returned; isLocationStepDone uses the same
                            // sentinel for the stored "lid".
                            int lid = result.getData().getIntExtra("place_id", -1);
                            if (lid != -1) {
                                AnalyticsUtils.getInstance().sendEvent(EVENT_LOCATION_SELECTED, null);
                                // Explicit manual choice wins over automatic GPS location.
                                PreferenceManager
                                        .getDefaultSharedPreferences(OnboardingActivity.this)
                                        .edit()
                                        .putBoolean("automatic_location", false)
                                        .apply();
                                // A favourite is seeded only when the list is empty, so an
                                // existing list is left as it is.
                                if (DBUtils.getFavourites(OnboardingActivity.this, false).isEmpty()) {
                                    DBUtils.putFavourites(lid, OnboardingActivity.this, false, 10);
                                }
                                // Storing the lid makes isLocationStepDone true, so a relaunch or
                                // onResume goes past the location page.
                                getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", lid).apply();
                                goToCmpStep();
                            }
                        }
                    });

    /**
     * Grant and denial both advance to the icons page; a denial only adds an analytics event.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            onNotificationsEnabled();
                        } else {
                            AnalyticsUtils.getInstance().sendEvent(EVENT_NOTIFICATIONS_DENIED, null);
                        }
                        goToIconsStep();
                    });

    // --- Lifecycle ---

    @Override
    protected void attachBaseContext(Context newBase) {
        // Apply the app's font scale to the base context.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the content is set. The callback forwards to the empty onBackPressed,
        // so the back gesture does nothing on any page.
        registerOnBackPressedCallback();

        setContentView(R.layout.activity_onboarding);

        // Draws edge to edge, and the insets listener on the content view applies the system-bar
        // insets through WindowInsetUtils.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.onboarding_content), WindowInsetUtils::setViewInsetForFullscreen);

        isUpdateMode = ENTRY_MODE_UPDATE.equals(
                getIntent().getStringExtra(EXTRA_ENTRY_MODE));
        flipper = findViewById(R.id.onboarding_flipper);
        dotsIndicator = findViewById(R.id.onboarding_dots_indicator);
        View snackbarHost = findViewById(R.id.onboarding_root);

        // Icons step: in update mode back returns to what's new; in full mode closeFlow is passed instead.
        new OnboardingIconsStep(
                this,
                snackbarHost,
                isUpdateMode ? this::showWhatsNewStep : null,
                isUpdateMode ? null : this::closeFlow,
                this::goToWallpaperStep);

        // The step objects are not kept in fields; only the callbacks passed here connect them to
        // this activity's page navigation. From the wallpaper step, going back returns to icons,
        // and the last callback ends the flow.
        new OnboardingWallpaperStep(
                this,
                snackbarHost,
                this::showIconsStep,
                isUpdateMode ? null : this::closeFlow,
                this::closeFlow);

        // Update mode stops here: no location or notification buttons are wired, no consent
        // preload starts, and cmpStep stays null.
        if (isUpdateMode) {
            findViewById(R.id.btn_onboarding_whats_new_continue)
                    .setOnClickListener(v -> goToIconsStep());
            dotsIndicator.setStepCount(3);
            showWhatsNewStep();
            return;
        }

        // Five dots, for the PAGE_LOCATION to PAGE_WALLPAPER pages, indices 0 to 4.
        dotsIndicator.setStepCount(5);

        Button btnAutomatic = findViewById(R.id.btn_onboarding_my_position);
        Button btnOther = findViewById(R.id.btn_onboarding_other_location);
        Button btnEnableNotifications = findViewById(R.id.btn_onboarding_enable_notifications);
        Button btnNotNow = findViewById(R.id.btn_onboarding_not_now);

        // Every route to automatic location goes through requestLocationPermission, which may skip
        // the prompt when location services are off or permission is already held.
        btnAutomatic.setOnClickListener(v -> {
            AnalyticsUtils.getInstance().sendEvent(EVENT_AUTOMATIC_POSITION, null);
            requestLocationPermission();
        });

        btnOther.setOnClickListener(v -> {
            AnalyticsUtils.getInstance().sendEvent(EVENT_OTHER_LOCATION, null);
            launchSearch();
        });

        btnEnableNotifications.setOnClickListener(v -> {
            AnalyticsUtils.getInstance().sendEvent(EVENT_ASK_NOTIFICATIONS, null);
            requestNotificationPermission();
        });

        // Skipping notifications still records completion, because goToIconsStep marks it.
        btnNotNow.setOnClickListener(v -> {
            AnalyticsUtils.getInstance().sendEvent(EVENT_POSTPONE_NOTIFICATIONS, null);
            goToIconsStep();
        });

        // Pre-load the CMP form in the background so it is ready by the time
        // the user reaches the CMP step.
        cmpStep = OnboardingCmpStep.preload(this);

        // Resume at the furthest step already completed.
        if (savedInstanceState != null && isOnboardingCompleted(this)) {
            // Recreated after completion was recorded: return to the icons page.
            showIconsStep();
        } else if (isCmpStepDone()) {
            // The most advanced state is checked first. For example, a user who chose a city and
            // then closed the app before consent has a stored lid, so they resume on the consent
            // page. A user who had finished consent resumes on notifications.
            goToNotificationsStep();
        } else if (isLocationStepDone()) {
            goToCmpStep();
        } else {
            // A true fresh start, with no permission, no stored lid and consent not done; only
            // this path sends the start event.
            flipper.setDisplayedChild(PAGE_LOCATION);
            dotsIndicator.setCurrentStep(PAGE_LOCATION);
            AnalyticsUtils.getInstance().sendEvent(EVENT_START, null);
        }
    }

    /**
     * Replaces the framework back handling with nothing; the dispatcher callback registered in
     * onCreate routes here as well.
     */
    @Override
    public void onBackPressed() {
        // Disabled: onboarding has no back navigation.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The recheck matters only on the location page. For example, if fine location was granted
        // elsewhere while this activity was paused, hasLocationPermission is now true and the flow
        // moves on to consent.
        if (isUpdateMode || flipper == null || flipper.getDisplayedChild() >= PAGE_CMP) return;
        // Handles the case where the location step was completed while the activity was in the background.
        if (isLocationStepDone()) {
            goToCmpStep();
        }
    }

    private void registerOnBackPressedCallback() {
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                OnboardingActivity.this.onBackPressed();
            }
        };
        // Bound to this activity as lifecycle owner, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    // --- Step navigation ---

    private void goToCmpStep() {
        // cmpStep.show calls back into goToNotificationsStep, either right away if the preload has
        // already settled or later once it does.
        flipper.setDisplayedChild(PAGE_CMP);
        dotsIndicator.setCurrentStep(PAGE_CMP);
        cmpStep.show(this::goToNotificationsStep);
    }

    private void goToNotificationsStep() {
        // Mark the CMP step as done so a relaunch resumes here.
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(PREF_CMP_STEP_DONE, true)
                .apply();
        // The progress flag is written before the page switch; apply() persists it asynchronously.
        flipper.setDisplayedChild(PAGE_NOTIFICATIONS);
        dotsIndicator.setCurrentStep(PAGE_NOTIFICATIONS);
    }

    private void goToIconsStep() {
        // Update mode writes only the what's-new marker; full mode records completion, which also
        // writes that marker.
        if (isUpdateMode) {
            markWhatsNewShown();
        } else {
            markOnboardingCompleted();
        }
        showIconsStep();
    }

    private void goToWallpaperStep() {
        flipper.setDisplayedChild(PAGE_WALLPAPER);
        // Wallpaper is the third dot in update mode and the fifth in full mode.
        dotsIndicator.setCurrentStep(isUpdateMode ? 2 : 4);
    }

    private void showWhatsNewStep() {
        flipper.setDisplayedChild(PAGE_WHATS_NEW);
        // What's new is the first of three dots in update mode.
        dotsIndicator.setCurrentStep(0);
    }

    private void showIconsStep() {
        flipper.setDisplayedChild(PAGE_ICONS);
        // Icons is dot 1 of 3 in update mode and dot 3 (PAGE_ICONS) of 5 in full mode.
        dotsIndicator.setCurrentStep(isUpdateMode ? 1 : PAGE_ICONS);
    }

    private void closeFlow() {
        // Every close callback given to the icons and wallpaper steps ends here with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private boolean isLocationStepDone() {
        // Either a granted fine permission or a lid stored in any earlier session counts as done.
        return hasLocationPermission()
                || getSharedPreferences("last_locality_visited", 0).getInt("lid", -1) != -1;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isCmpStepDone() {
        // Defaults to false, so a first launch does not resume on notifications.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PREF_CMP_STEP_DONE, false);
    }

    // --- Actions ---

    private void requestLocationPermission() {
        // With location services off, a dialog is shown and the user stays on the page, with no
        // permission prompt and no analytics event.
        if (!LocationManager.isLocationServicesEnabled(this)) {
            LocationPermissionHelper.showLocationServicesDisabledDialog(this);
            return;
        }
        if (hasLocationPermission()) {
            // Permission already granted — set the auto flag and proceed without re-prompting.
            enableAutomaticLocation();
            goToCmpStep();
            return;
        }
        // EVENT_ENABLE_POSITION is sent only when the system prompt is actually about to appear.
        AnalyticsUtils.getInstance().sendEvent(EVENT_ENABLE_POSITION, null);
        // Both permissions are requested, but the result handler checks only the fine one.
        locationPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    private void enableAutomaticLocation() {
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("automatic_location", true)
                .apply();
    }

    private void launchSearch() {
        Intent intent = new Intent(this, SearchHomeActivity.class);
        // Both flags go to SearchHomeActivity, whose result searchLauncher reads as either
        // use_current_position or place_id.
        intent.putExtra("from_location_dialog", true);
        intent.putExtra("from_onboarding", true);
        searchLauncher.launch(intent);
    }

    private void requestNotificationPermission() {
        // On Android 13+ the runtime permission is required; the flow continues in notificationPermissionLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

            if (permission == PackageManager.PERMISSION_GRANTED) {
                // Permission already held: the same outcome as a fresh grant, without a prompt.
                onNotificationsEnabled();
                goToIconsStep();
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // Below API 33 notifications need no runtime permission, so they are enabled directly.
            onNotificationsEnabled();
            goToIconsStep();
        }
    }

    private void onNotificationsEnabled() {
        AnalyticsUtils.getInstance().sendEvent(EVENT_NOTIFICATIONS_GRANTED, null);
        // Turns on both notification preferences before PushManager.initialize runs.
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("notification_enabled", true)
                .putBoolean("notification_current_location_enabled", true)
                .apply();
        PushManager.initialize(this);
    }

    // --- Persistence ---

    private void markOnboardingCompleted() {
        // The completion flag is written first, then the event is sent and the remaining
        // preferences are updated.
        setOnboardingCompleted(this);
        AnalyticsUtils.getInstance().sendEvent(EVENT_COMPLETE, null);
        // PREF_CMP_STEP_DONE is removed because PREF_ONBOARDING_CMP_DONE and the completion flag
        // now carry the finished state.
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("notification_permission_can_ask", true)
                .putBoolean(PREF_ONBOARDING_CMP_DONE, true)
                .remove(PREF_CMP_STEP_DONE)
                .apply();
        markWhatsNewShown();
    }

    private void markWhatsNewShown() {
        // The stored value is a fixed literal rather than read from the build, so it changes only
        // when this line changes.
        getSharedPreferences("last_update", 0)
                .edit()
                .putInt(PREF_WHATS_NEW_LAST_SHOWN_VERSION_CODE, 29203)
                .apply();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isOnboardingCompleted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ONBOARDING_COMPLETED, false);
    }

    /** Persists the completed state. */
    public static void setOnboardingCompleted(Context context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isOnboardingCompleted sees true straight away.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_ONBOARDING_COMPLETED, true)
                .apply();
    }

}
