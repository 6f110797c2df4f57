/*
 * Shows the notification settings screen and keeps three things in step: the switches, two
 * location lists of at most three entries each (one for tomorrow, one for alerts), and the
 * per-location push topic subscriptions handled by PushTopicManager. Every switch change and list
 * edit is written to the default SharedPreferences at once. Locations are stored through
 * NotificationLocationsStore. New locations come back from SearchHomeActivity through
 * onActivityResult, keyed by a request code. A snapshot of the relevant preferences is taken in
 * onCreate, and the Done button compares it with the current values to decide whether
 * PushManager.sendAlive is called. onResume re-reads the switches and the system permission state.
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calterel.android.calterel.manager.NotificationLocationsStore;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.PushTopicManager;
import com.calterel.android.calterel.model.NotificationLocation;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each in-memory list must match both its stored list and the rows shown in its container, because
 * adding and deleting update all three together.
 */
public class NotificationsSettingsActivity extends AppCompatActivity {

    /**
     * Order follows the order in which rows were added; entries are unique by id within one list
     * and capped at MAX_LOCATIONS, but the same id may sit in both lists once the user confirms
     * the duplicate dialog.
     */
    private final ArrayList<NotificationLocation> tomorrowLocations = new ArrayList<>();
    private final ArrayList<NotificationLocation> alertLocations = new ArrayList<>();

    private LinearLayout locationsTomorrowContainer, locationsAlertsContainer;
    private TextView searchTomorrow, searchAlerts;
    private ImageButton btnAddTomorrow, btnAddAlerts;
    private CardView toggleNewsNotificationsContainer;

    /**
     * The request code chooses the target list twice: in openSearch to pick the list to check and
     * the extras to send, and in onActivityResult to pick where the returned place goes.
     */
    private static final int SEARCH_REQUEST_TOMORROW = 2001;
    private static final int SEARCH_REQUEST_ALERTS = 2002;
    /**
     * The cap is checked in openSearch, onActivityResult and loadLocations, and
     * updateAddButtonVisibility hides the add button once a list reaches it.
     */
    private static final int MAX_LOCATIONS = 3;

    /**
     * The master flag uses the literal key "notification_enabled" with a default of true, and the
     * disable-all switch shows its inverse; the other flags default to false.
     */
    public static final String PREF_CURRENT_LOCATION_ENABLED =
            "notification_current_location_enabled";
    public static final String PREF_TOMORROW_ENABLED = "notification_tomorrow_enabled";
    public static final String PREF_ALERTS_ENABLED = "notification_alerts_enabled";
    public static final String PREF_NEWS_ENABLED = "notification_news_enabled";

    /**
     * Filled once in onCreate; the Done handler compares it with a fresh snapshot.
     */
    private Map<String, Object> prefsSnapshotBefore;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before attaching so that the app's font scale applies to
        // every resource this activity resolves.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and the theme are set before super.onCreate so that they are in place when
        // the layout is inflated.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientationByDevice(this);

        setContentView(R.layout.activity_notifications_settings);

        // Lays the content out behind the system bars and pads the root container through the
        // insets listener.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View layout = findViewById(R.id.notifications_settings_container);
        ViewCompat.setOnApplyWindowInsetsListener(layout, WindowInsetUtils::setViewInsetForFullscreen);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Listeners write preferences right away, so this snapshot is the only record of the state
        // the screen opened with.
        prefsSnapshotBefore = snapshotPrefs(prefs);

        // Notify the server only if the notification settings changed
        findViewById(R.id.btn_done).setOnClickListener(v -> {
            // Map.equals compares every key's value, so a toggled flag or a stored location list
            // that no longer equals its earlier copy triggers the call; if nothing changed, the
            // screen just closes.
            if (!snapshotPrefs(prefs).equals(prefsSnapshotBefore)) {
                PushManager.sendAlive(getApplicationContext(), PushManager.token);
            }
            finish();
        });

        locationsTomorrowContainer = findViewById(R.id.locations_tomorrow_container);
        locationsAlertsContainer = findViewById(R.id.locations_alerts_container);

        searchTomorrow = findViewById(R.id.search_tomorrow);
        btnAddTomorrow = findViewById(R.id.btn_add_tomorrow);

        searchAlerts = findViewById(R.id.search_alerts);
        btnAddAlerts = findViewById(R.id.btn_add_alerts);

        toggleNewsNotificationsContainer = findViewById(R.id.news_notifications_container);

        searchTomorrow.setOnClickListener(v -> openSearch(SEARCH_REQUEST_TOMORROW));
        btnAddTomorrow.setOnClickListener(v -> openSearch(SEARCH_REQUEST_TOMORROW));
        searchAlerts.setOnClickListener(v -> openSearch(SEARCH_REQUEST_ALERTS));
        btnAddAlerts.setOnClickListener(v -> openSearch(SEARCH_REQUEST_ALERTS));

        // Binds the switches before the lists are loaded; loadLocations never touches the
        // switches, so loading fires no subscription changes.
        setupSwitches(prefs);

        findViewById(R.id.info_current_location).setOnClickListener(v -> showInfoDialog(R.string.notifications_info_current_location_title, R.string.notifications_info_current_location_message));
        findViewById(R.id.info_tomorrow).setOnClickListener(v -> showInfoDialog(R.string.notifications_info_tomorrow_title, R.string.notifications_info_tomorrow_message));
        findViewById(R.id.info_alerts).setOnClickListener(v -> showInfoDialog(R.string.notifications_info_alerts_title, R.string.notifications_info_alerts_message));

        loadLocations(prefs, "notification_tomorrow_locations", tomorrowLocations, locationsTomorrowContainer, searchTomorrow);
        loadLocations(prefs, "notification_alerts_locations", alertLocations, locationsAlertsContainer, searchAlerts);
        // The add buttons start visible or hidden depending on how many stored locations survived
        // the filtering in loadLocations.
        updateAddButtonVisibility(btnAddTomorrow, tomorrowLocations);
        updateAddButtonVisibility(btnAddAlerts, alertLocations);
        setupPermissionWarning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switches are rebound on each resume so that values changed elsewhere show up, and the
        // warning is rechecked because the user may return from the system settings page opened by
        // the warning link.
        PushManager.initializeIfPending(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setupSwitches(prefs);
        updatePermissionWarningVisibility();
        AnalyticsUtils.getInstance().setUserPropertyPushNotificationStatus();
    }

    /**
     * The snapshot holds the five boolean flags with the same defaults used elsewhere, plus both
     * stored location lists, each copied into a new ArrayList so the snapshot keeps its own list
     * object.
     */
    private Map<String, Object> snapshotPrefs(SharedPreferences prefs) {
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("notification_enabled",
                prefs.getBoolean("notification_enabled", true));
        snapshot.put(PREF_NEWS_ENABLED,
                prefs.getBoolean(PREF_NEWS_ENABLED, false));
        snapshot.put(PREF_CURRENT_LOCATION_ENABLED,
                prefs.getBoolean(PREF_CURRENT_LOCATION_ENABLED, false));
        snapshot.put(PREF_TOMORROW_ENABLED,
                prefs.getBoolean(PREF_TOMORROW_ENABLED, false));
        snapshot.put(PREF_ALERTS_ENABLED,
                prefs.getBoolean(PREF_ALERTS_ENABLED, false));
        snapshot.put("notification_tomorrow_locations",
                new ArrayList<>(NotificationLocationsStore
                        .readLocations(prefs, "notification_tomorrow_locations")));
        snapshot.put("notification_alerts_locations",
                new ArrayList<>(NotificationLocationsStore
                        .readLocations(prefs, "notification_alerts_locations")));
        return snapshot;
    }

    /**
     * Called from onCreate and again from every onResume, so it must be safe to repeat: it clears
     * the listeners, sets the stored values and then attaches fresh listeners.
     */
    private void setupSwitches(SharedPreferences prefs) {
        SwitchCompat switchNews = findViewById(R.id.switch_news);
        SwitchCompat switchCurrent = findViewById(R.id.switch_current_location);
        SwitchCompat switchTomorrow = findViewById(R.id.switch_tomorrow);
        SwitchCompat switchAlerts = findViewById(R.id.switch_alerts);
        SwitchCompat switchDisableAll = findViewById(R.id.switch_disable_all);

        // In the light variant the news row is hidden, but its switch is still bound.
        if (VariantUtils.isLightVersion())
            toggleNewsNotificationsContainer.setVisibility(View.GONE);

        // Listeners are removed before setChecked so that restoring stored values does not write
        // preferences or subscribe or unsubscribe topics.
        switchNews.setOnCheckedChangeListener(null);
        switchCurrent.setOnCheckedChangeListener(null);
        switchTomorrow.setOnCheckedChangeListener(null);
        switchAlerts.setOnCheckedChangeListener(null);
        switchDisableAll.setOnCheckedChangeListener(null);

        switchNews.setChecked(prefs.getBoolean(PREF_NEWS_ENABLED, false));
        switchCurrent.setChecked(prefs.getBoolean(PREF_CURRENT_LOCATION_ENABLED, false));
        switchTomorrow.setChecked(prefs.getBoolean(PREF_TOMORROW_ENABLED, false));
        switchAlerts.setChecked(prefs.getBoolean(PREF_ALERTS_ENABLED, false));
        switchDisableAll.setChecked(!prefs.getBoolean("notification_enabled", true));

        switchNews.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean(PREF_NEWS_ENABLED, isChecked).apply();
            // Turning a category on clears disable-all; that switch's own listener then writes
            // notification_enabled as true.
            if (isChecked && switchDisableAll.isChecked()) switchDisableAll.setChecked(false);
        });
        switchCurrent.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean(PREF_CURRENT_LOCATION_ENABLED, isChecked).apply();
            if (isChecked && switchDisableAll.isChecked()) switchDisableAll.setChecked(false);
        });
        switchTomorrow.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean(PREF_TOMORROW_ENABLED, isChecked).apply();
            if (isChecked && switchDisableAll.isChecked()) switchDisableAll.setChecked(false);
            if (isChecked) {
                if (prefs.getBoolean("notification_enabled", true)) {
                    for (NotificationLocation loc : tomorrowLocations)
                        PushTopicManager.subscribeWeatherLocation(this, loc.getId());
                }
            } else {
                for (NotificationLocation loc : tomorrowLocations)
                    PushTopicManager.unsubscribeWeatherLocation(this, loc.getId());
            }
        });
        // Works the same way as the tomorrow switch, but for alert topics and alertLocations.
        switchAlerts.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean(PREF_ALERTS_ENABLED, isChecked).apply();
            if (isChecked && switchDisableAll.isChecked()) switchDisableAll.setChecked(false);
            if (isChecked) {
                if (prefs.getBoolean("notification_enabled", true)) {
                    for (NotificationLocation loc : alertLocations)
                        PushTopicManager.subscribeAlertsLocation(this, loc.getId());
                }
            } else {
                for (NotificationLocation loc : alertLocations)
                    PushTopicManager.unsubscribeAlertsLocation(this, loc.getId());
            }
        });
        // Turning disable-all on writes notification_enabled as false and then turns off each
        // category switch. Their listeners write false, and the tomorrow and alerts listeners
        // unsubscribe all their locations. Turning disable-all off only sets the master flag;
        // category switches stay off.
        switchDisableAll.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean("notification_enabled", !isChecked).apply();
            AnalyticsUtils.getInstance().setUserPropertyPushNotificationOptout();
            if (isChecked) {
                switchNews.setChecked(false);
                switchCurrent.setChecked(false);
                switchTomorrow.setChecked(false);
                switchAlerts.setChecked(false);
            }
        });
    }

    /**
     * Does nothing when the target list is already full. Only alert searches receive the
     * "italian_only" extra.
     */
    private void openSearch(int requestCode) {
        ArrayList<NotificationLocation> targetList =
                (requestCode == SEARCH_REQUEST_TOMORROW) ? tomorrowLocations : alertLocations;
        if (targetList.size() >= MAX_LOCATIONS) return;

        Intent intent = new Intent(this, SearchHomeActivity.class);
        intent.putExtra("from_notification_settings", true);
        if (requestCode == SEARCH_REQUEST_ALERTS) {
            intent.putExtra("italian_only", true);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or missing data is ignored; an id of -1 or a null name also ends
        // handling with no change.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String placeName = data.getStringExtra("place_name");
            int placeId = data.getIntExtra("place_id", -1);
            if (placeId == -1 || placeName == null) return;

            if (requestCode == SEARCH_REQUEST_TOMORROW) {
                // A place already in this list, or a full list, is dropped silently. A place that
                // is already in the other list is added only after the user presses OK in the
                // dialog.
                if (containsId(tomorrowLocations, placeId) || tomorrowLocations.size() >= MAX_LOCATIONS) return;
                if (containsId(alertLocations, placeId)) {
                    showDuplicateLocationDialog(
                            placeName,
                            R.string.notifications_duplicate_alert_in_alerts,
                            () -> addTomorrowLocation(placeId, placeName)
                    );
                    return;
                }
                addTomorrowLocation(placeId, placeName);
            } else if (requestCode == SEARCH_REQUEST_ALERTS) {
                // Mirrors the tomorrow branch with the two lists swapped.
                if (containsId(alertLocations, placeId) || alertLocations.size() >= MAX_LOCATIONS) return;
                if (containsId(tomorrowLocations, placeId)) {
                    showDuplicateLocationDialog(
                            placeName,
                            R.string.notifications_duplicate_alert_in_tomorrow,
                            () -> addAlertLocation(placeId, placeName)
                    );
                    return;
                }
                addAlertLocation(placeId, placeName);
            }
        }
    }

    /**
     * Builds one row and wires its delete button. Deleting removes the row, removes the first
     * entry with the same id, saves the list, shows the search hint when the list becomes empty,
     * re-shows the add button, and unsubscribes that id from the matching topic whatever the
     * switch state.
     */
    private void addLocationItem(LinearLayout container, TextView searchText, NotificationLocation loc, ArrayList<NotificationLocation> list, String prefKey) {
        // Any key other than the tomorrow key selects the alerts add button.
        ImageButton btnAdd = prefKey.equals("notification_tomorrow_locations") ? btnAddTomorrow : btnAddAlerts;
        View item = getLayoutInflater().inflate(R.layout.item_notification_location, container, false);
        ((TextView) item.findViewById(R.id.location_name)).setText(loc.getName());
        item.findViewById(R.id.btn_delete_location).setOnClickListener(v -> {
            container.removeView(item);
            for (Iterator<NotificationLocation> iterator = list.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getId() == loc.getId()) {
                    iterator.remove();
                    break;
                }
            }
            if (list.isEmpty()) searchText.setVisibility(View.VISIBLE);
            NotificationLocationsStore.saveLocations(PreferenceManager.getDefaultSharedPreferences(NotificationsSettingsActivity.this), prefKey, list);
            updateAddButtonVisibility(btnAdd, list);

            if (prefKey.equals("notification_tomorrow_locations")) {
                PushTopicManager.unsubscribeWeatherLocation(NotificationsSettingsActivity.this, loc.getId());
            } else if (prefKey.equals("notification_alerts_locations")) {
                PushTopicManager.unsubscribeAlertsLocation(NotificationsSettingsActivity.this, loc.getId());
            }
        });
        container.addView(item);
        // The search hint is hidden as soon as any row exists.
        searchText.setVisibility(View.GONE);
    }

    private void updateAddButtonVisibility(ImageButton btn, List<NotificationLocation> list) {
        btn.setVisibility(list.size() >= MAX_LOCATIONS ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the place to the list, the rows and storage. If the switch is off, turning it on runs
     * its listener, which subscribes all tomorrow locations, including the new one, and also
     * clears disable-all. For example, with [A] stored, the switch off and disable-all on, adding
     * B ends with notifications re-enabled and both A and B subscribed. If the switch is already
     * on, only the new id is subscribed, and only when the master flag is true.
     */
    private void addTomorrowLocation(int placeId, String placeName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notificationsEnabled = prefs.getBoolean("notification_enabled", true);
        NotificationLocation newLoc = new NotificationLocation(placeId, placeName);
        tomorrowLocations.add(newLoc);
        addLocationItem(locationsTomorrowContainer, searchTomorrow, newLoc, tomorrowLocations, "notification_tomorrow_locations");
        NotificationLocationsStore.saveLocations(prefs, "notification_tomorrow_locations", tomorrowLocations);
        updateAddButtonVisibility(btnAddTomorrow, tomorrowLocations);
        // notificationsEnabled is read before setChecked, and it is used only in the branch where
        // the switch was already on.
        SwitchCompat switchTomorrow = findViewById(R.id.switch_tomorrow);
        if (!switchTomorrow.isChecked()) switchTomorrow.setChecked(true);
        else if (notificationsEnabled)
            PushTopicManager.subscribeWeatherLocation(this, placeId);
    }

    /**
     * Same flow as addTomorrowLocation, applied to alertLocations and alert topics.
     */
    private void addAlertLocation(int placeId, String placeName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notificationsEnabled = prefs.getBoolean("notification_enabled", true);
        NotificationLocation newLoc = new NotificationLocation(placeId, placeName);
        alertLocations.add(newLoc);
        addLocationItem(locationsAlertsContainer, searchAlerts, newLoc, alertLocations, "notification_alerts_locations");
        NotificationLocationsStore.saveLocations(prefs, "notification_alerts_locations", alertLocations);
        updateAddButtonVisibility(btnAddAlerts, alertLocations);
        SwitchCompat switchAlerts = findViewById(R.id.switch_alerts);
        if (!switchAlerts.isChecked()) switchAlerts.setChecked(true);
        else if (notificationsEnabled)
            PushTopicManager.subscribeAlertsLocation(this, placeId);
    }

    /**
     * Skips null entries, so a list that holds nulls does not throw during the check.
     */
    private static boolean containsId(List<NotificationLocation> list, int id) {
        for (NotificationLocation l : list)
            if (l != null && l.getId() == id) return true;
        return false;
    }

    /**
     * The place name fills the format argument of the message string. Cancel only closes the
     * dialog, so nothing is added.
     */
    private void showDuplicateLocationDialog(
            String placeName, @StringRes int messageRes, Runnable onConfirm) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notifications_duplicate_alert_title)
                .setMessage(getString(messageRes, placeName))
                .setPositiveButton(R.string.ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(R.string.notifications_duplicate_alert_cancel, null)
                .show();
    }

    private void showInfoDialog(@StringRes int titleRes, @StringRes int messageRes) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.action_close, null)
                .show();
    }

    /**
     * Drops stored entries that are null, have no name, repeat an earlier id or come after the
     * first three accepted. Loading does not subscribe any topics; it rebuilds the rows.
     */
    private void loadLocations(SharedPreferences prefs, String key, ArrayList<NotificationLocation> list, LinearLayout container, TextView search) {
        for (NotificationLocation loc : NotificationLocationsStore.readLocations(prefs, key)) {
            if (loc != null && loc.getName() != null && !containsId(list, loc.getId()) && list.size() < MAX_LOCATIONS) {
                list.add(loc);
                addLocationItem(container, search, loc, list, key);
            }
        }
    }

    private void setupPermissionWarning() {
        TextView permissionText = findViewById(R.id.permission_warning_text);
        String fullText = getString(R.string.notifications_settings_permission_warning);
        String linkText = getString(R.string.notifications_settings_permission_warning_link);
        // The link text is found case-insensitively. If it is not found, the warning is shown as
        // plain text with no link.
        int start = fullText.toLowerCase().indexOf(linkText.toLowerCase());
        SpannableString spannable = new SpannableString(fullText);
        if (start >= 0) {
            int end = start + linkText.length();
            ClickableSpan clickableSpan =
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            openSystemNotificationSettings();
                        }
                    };
            // The clickable and underline spans cover the same range [start, end).
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        permissionText.setText(spannable);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());
        updatePermissionWarningVisibility();
    }

    private void updatePermissionWarningVisibility() {
        CardView permissionWarningContainer = findViewById(R.id.permission_warning_card);
        // Returns early if the layout has no warning card.
        if (permissionWarningContainer == null) return;

        boolean areNotificationsEnabled =
                NotificationManagerCompat.from(this).areNotificationsEnabled();
        // The card is shown only while the system reports that notifications are blocked for this
        // app.
        permissionWarningContainer.setVisibility(
                areNotificationsEnabled ? View.GONE : View.VISIBLE);
    }

    private void openSystemNotificationSettings() {
        Intent intent;
        // On API 26 and later this opens the app's own notification settings page; older versions
        // fall back to the app details screen, which is addressed by a package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }
}
