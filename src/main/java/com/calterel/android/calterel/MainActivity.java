/*
 * Hosts every screen of the app and coordinates the parts around them. FragmentsManager is bound
 * to this activity and swaps the menu, content and right drawer fragments, while three panels are
 * toggled here directly. Fresh starts count launches in the "launch_count" preferences, send
 * launch analytics and handle the launch intent; onNewIntent handles later intents. An
 * interstitial loads when the activity comes back to the front: onRestart sets returning, and
 * onResume loads one unless a one-shot skip flag is set. The static banner flags are shared with
 * the banner code through the static accessors.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.adv.MelsadexSdkGuard;
import com.calterel.android.calterel.adv.MeteoBannerAdView;
import com.calterel.android.calterel.fragment.ExtrasFragment;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.fragment.MenuFragment;
import com.calterel.android.calterel.fragment.SettingsFragment;
import com.calterel.android.calterel.fragment.search.SearchViewSnowWidgetFragment;
import com.calterel.android.calterel.fragment.search.SearchViewWebcamWidgetFragment;
import com.calterel.android.calterel.fragment.search.SearchViewWidgetFragment;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.NotificationPermissionHelper;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.views.DialogCMPIntro;
import com.calterel.android.calterel.views.NotificationPermissionGate;
import com.calterel.android.calterel.views.TabBarView;
import com.calterel.android.calterel.views.VideoBackgroundView;
import com.calterel.android.calterel.widget.ConfigurationActivity;
import com.calterel.android.calterel.widget.WidgetNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The single activity that hosts the current screens: the content fragments in a drawer layout
 * (menu on the left, location detail on the right), the toolbar, the tab bar, the search panels,
 * the floor banner and the animated weather background. FragmentsManager drives its containers.
 */
public class MainActivity extends AppCompatActivity implements NotificationPermissionGate {

    /** Deep link actions of the app's own intents (the data URI says what to open). */
    public enum TypeDeepLinks {
        /**
         * handleIntent matches an intent action against this constant's name, "LAUNCH_APP".
         */
        LAUNCH_APP
    }

    /** True in the paid build: no ads. */
    public static boolean plus = false;

    /** Application context for the static favourites sync. */
    private static Context appContext;

    /**
     * A touch marks a banner as interacted-with only while its can flag is set (see
     * setUserInteraction). These flags are static, so they are shared across activity instances
     * and can be read and reset from static callers.
     */
    private static boolean canRegisterUserInteractionForBanner = false;
    private static boolean userHasInteractedSinceLastBannerRequest = false;
    private static boolean canRegisterUserInteractionForRectangleBanner = false;
    private static boolean userHasInteractedSinceLastRectangleBannerRequest = false;

    /**
     * One preference file holds both counters: "day" with "count" for daily launches, and "week"
     * with "week_count" for weekly ones.
     */
    private static final String LAUNCH_PREFS = "launch_count";
    /**
     * The same code is passed to the permission request and checked in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1002;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private View fakeAbBG;
    private View searchButton;
    private TabBarView tabBarView;
    private FrameLayout searchViewContainer;
    private FrameLayout searchWebcamViewContainer;
    private FrameLayout searchSnowViewContainer;
    private View floorBannerContainer;
    private MeteoBannerAdView adView;
    private View floorAdvCustomContainer;
    private ImageView floorAdvCustomImage;
    private VideoBackgroundView videoBackground;
    private AlertDialog connectionErrorDialog;

    /**
     * A one-shot flag: the next onResume reads it and clears it, whether or not an interstitial
     * would have loaded.
     */
    private boolean skipLoadInterstitial = false;
    /**
     * Set when an interstitial loads and is shown; nothing in this class clears it.
     */
    private boolean interstitialShown = false;
    /**
     * Set together with interstitialShown, but other screens can reset it through its setter.
     */
    private boolean shownInterstitialOrMiddleSwipe = false;
    /** Set when the activity comes back after being left (another screen, or the app). */
    private boolean returning = false;
    /**
     * A one-shot flag: the next onResume selects the home tab and closes the menu, then clears it.
     */
    private boolean goFromHomeSearch = false;

    // ** **** *********************
    // ** ** ******************************** Static Methods
    // ** **** *********************

    /** Sends the favourites to the server (a no-op until the activity has started once). */
    public static void saveFavourites() {
        // appContext is set in onCreate, so a call before the first onCreate does nothing.
        if (appContext != null) {
            new WSManager(appContext, null).saveFavourites();
        }
    }

    /** How many times the app was launched today (this launch included). */
    public static int getTodayLaunchCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
        // The stored count is valid only for the day it was written; for example, with "day" left
        // over from yesterday the result is 0 until countLaunch writes today's date.
        return today().equals(sp.getString("day", null)) ? sp.getInt("count", 0) : 0;
    }

    private static void countLaunch(Context context) {
        // This runs once per fresh onCreate; for example, with 2 launches stored for today it
        // writes 3.
        int count = getTodayLaunchCount(context) + 1;
        context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE).edit()
                .putString("day", today())
                .putInt("count", count)
                .apply();
    }

    private static String today() {
        // Locale.US keeps the digits ASCII whatever the device language, so stored days compare
        // equal.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Launches in the current week (yyyy-ww), this one included. */
    private static int countWeekLaunch(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
        // "YYYY" is the week-based year, which pairs with "ww" so a week that spans the new year
        // keeps one key; with Locale.US, weeks start on Sunday.
        String week = new SimpleDateFormat("YYYY-ww", Locale.US).format(new Date());
        // Every call counts one launch and writes it back; a new week key restarts the count at 1.
        int count = (week.equals(sp.getString("week", null)) ? sp.getInt("week_count", 0) : 0) + 1;
        sp.edit().putString("week", week).putInt("week_count", count).apply();
        return count;
    }

    /** The user's id and theme as analytics user properties; the session-start events of this launch. */
    private void sendLaunchAnalytics() {
        AnalyticsUtils analytics = AnalyticsUtils.getInstance();
        analytics.setUserPropertyUUID();
        analytics.setUserPropertyAppTheme();
        // countLaunch has already run, so the equality fires the event exactly once a day, on the
        // fifth launch.
        if (getTodayLaunchCount(this) == 5) {
            analytics.sendSessionStartMoreThanFourDailyEvent();
        }
        // countWeekLaunch both counts and returns, so the event fires on the third launch of the
        // week only.
        if (countWeekLaunch(this) == 3) {
            analytics.sendSessionStartMoreThanTwoWeeklyEvent();
        }
        // The remote-config predictions send their events on every fresh launch for which they
        // hold.
        if (FirebaseRemoteConfigManager.getInstance().getUserWillAStartSessionMoreThan4()) {
            analytics.sendPredictionStartMoreThanFourDailyEvent();
        }
        if (FirebaseRemoteConfigManager.getInstance().getUserWillAStartSessionMoreThan2Weekly()) {
            analytics.sendPredictionStartMoreThanTwoWeeklyEvent();
        }
    }

    public static void setCanRegisterUserInteractionForBanner(boolean can) {
        canRegisterUserInteractionForBanner = can;
    }

    public static boolean userHasInteractedSinceLastBannerRequest() {
        return userHasInteractedSinceLastBannerRequest;
    }

    public static void setUserHasInteractedSinceLastBannerRequest(boolean interacted) {
        userHasInteractedSinceLastBannerRequest = interacted;
    }

    public static void setCanRegisterUserInteractionForRectangleBanner(boolean can) {
        canRegisterUserInteractionForRectangleBanner = can;
    }

    public static boolean userHasInteractedSinceLastRectangleBannerRequest() {
        return userHasInteractedSinceLastRectangleBannerRequest;
    }

    public static void setUserHasInteractedSinceLastRectangleBannerRequest(boolean interacted) {
        userHasInteractedSinceLastRectangleBannerRequest = interacted;
    }

    // ** **** *********************
    // ** ** ******************************** Lifecycle
    // ** **** *********************

    @Override
    protected void attachBaseContext(Context newBase) {
        // The font-scale wrapping must happen before any resources are read, which is why it is
        // done on the base context here.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so every inflated view
        // takes it.
        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar shows no title text.
        getSupportActionBar().setTitle("");
        fakeAbBG = findViewById(R.id.main_fake_ab_bg);
        searchButton = findViewById(R.id.main_search_button);
        searchButton.setOnClickListener(v -> toggleSearchViewWidget());

        drawerLayout = findViewById(R.id.main_drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // The navigation icon, shown as a back arrow by showBackButton, goes through the same back
        // chain as the system back key.
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The right drawer opens only once a location detail is set into it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        // On tablets the left drawer stays open as a fixed side panel, and a scrim colour of 0
        // leaves the content undimmed.
        if (getResources().getBoolean(R.bool.isTablet)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
            drawerLayout.setScrimColor(0);
        }

        tabBarView = findViewById(R.id.main_tab_bar);
        searchViewContainer = findViewById(R.id.search_view_container);
        searchWebcamViewContainer = findViewById(R.id.main_search_webcam_view_container);
        searchSnowViewContainer = findViewById(R.id.main_search_snow_view_container);
        floorBannerContainer = findViewById(R.id.main_floor_banner_container);
        adView = findViewById(R.id.main_floor_banner);
        floorAdvCustomContainer = findViewById(R.id.main_floor_adv_custom_container);
        floorAdvCustomImage = findViewById(R.id.main_floor_adv_custom_image);
        videoBackground = findViewById(R.id.main_video_background);

        // This binds FragmentsManager to this activity; later code calls getInstance() without
        // arguments, and onNewIntent and onResume bind it again with this.
        FragmentsManager fragmentsManager = FragmentsManager.getInstance(this);
        fragmentsManager.setDrawerLayout(drawerLayout);

        // Counting, analytics, SDK setup and intent handling happen only on a fresh start; a
        // recreation skips them, so the launch intent is not handled twice.
        if (savedInstanceState == null) {
            countLaunch(this);
            sendLaunchAnalytics();
            MelsadexSdkGuard.configure(getApplication());
            WidgetNotification.refreshWidgetsOnAppLaunch(this);
            fragmentsManager.setMenuFragment(new MenuFragment());
            // The first home is built from the launch intent, so a widget tap opens that place's
            // home directly.
            fragmentsManager.setContentFragment(homeFragment(getIntent()), true);
            // The intent is handled after the home is set, so a settings link or deep link
            // replaces it.
            handleIntent(getIntent());
        } else {
            // Recreated (theme, configuration): the fragment manager has restored the screens, which
            // FragmentsManager takes back in place of the ones of the previous instance.
            Fragment menu = getSupportFragmentManager().findFragmentById(R.id.left_drawer);
            fragmentsManager.setMenuFragment(menu != null ? menu : new MenuFragment());
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (content != null) {
                fragmentsManager.replaceContentFragment(content);
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle's icon is synced again after the activity restores its state, so it matches
        // the drawer's open or closed state.
        drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent stores the newest intent, so later calls to getIntent return it rather than
        // the launch one.
        setIntent(intent);
        FragmentsManager.getInstance(this);
        // A widget tap on a running app rebuilds the home for its place; handleIntent still runs
        // afterwards.
        if (intent.hasExtra("widget_place_id")) {
            FragmentsManager.getInstance().setContentFragment(homeFragment(intent), true);
        }
        handleIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows only an onStop, so returning is true only when the activity comes back
        // after being hidden, never on the first resume.
        returning = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentsManager.getInstance(this);
        tabBarView.changeVisibility();
        PushManager.initializeIfPending(this);
        adView.setAdUnit();
        // Pairs with onPause, which stops the banner.
        adView.forceStopBanner(false);
        videoBackground.resume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The skip can come from this field or from the "skip_load_interstitial" preference, which
        // is cleared as soon as it is read.
        boolean skip = skipLoadInterstitial;
        if (sp.getBoolean("skip_load_interstitial", false)) {
            sp.edit().putBoolean("skip_load_interstitial", false).apply();
            skip = true;
        }
        // Both skip sources are consumed here. For example, openNews sets the field and leaving
        // NewsDetailActivity brings the user back with returning true but no interstitial; the
        // next return does load one.
        skipLoadInterstitial = false;
        if (returning && !skip) {
            loadInterstitial();
        }
        // returning is cleared on every resume, so an interstitial load needs a fresh onRestart.
        returning = false;

        if (goFromHomeSearch) {
            goFromHomeSearch = false;
            tabBarView.setHomeSelected();
            closeMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.forceStopBanner(true);
        videoBackground.pause();
    }

    @Override
    protected void onDestroy() {
        videoBackground.stop();
        if (connectionErrorDialog != null) {
            connectionErrorDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: an open search panel, then the left drawer
        // (phones only, as it is locked open on tablets), then the right drawer, then
        // FragmentsManager's history, and only then the default behaviour.
        if (searchViewContainer.getVisibility() == View.VISIBLE) {
            toggleSearchViewWidget();
        } else if (searchWebcamViewContainer.getVisibility() == View.VISIBLE) {
            toggleSearchWebcamViewWidget();
        } else if (searchSnowViewContainer.getVisibility() == View.VISIBLE) {
            toggleSearchSnowViewWidget();
        } else if (!getResources().getBoolean(R.bool.isTablet) && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (!FragmentsManager.getInstance().goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch anywhere in the activity passes through here before reaching the views.
        setUserInteraction();
    }

    /**
     * Screens of the app's own package that limited mode does not allow show the consent dialog
     * instead (LimitedModeManager); fragments start their activities through here too.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Activity.startActivity goes through startActivityForResult, so plain startActivity calls
        // in this class are checked as well; a blocked intent is dropped and the consent dialog is
        // shown instead.
        if (LimitedModeManager.isActive(this) && !LimitedModeManager.isActivityAllowed(this, intent)) {
            showCmpFromLimitedMode();
            return;
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    // ** **** *********************
    // ** ** ******************************** Intents
    // ** **** *********************

    /** The home of the place a widget asked for, else the default home (last place, favourites). */
    private HomeFragment homeFragment(Intent intent) {
        HomeFragment homeFragment = new HomeFragment();
        // Without the widget extras the home gets no arguments; with them, a missing place type
        // defaults to 0.
        if (intent != null && intent.hasExtra("widget_place_id")) {
            Bundle bundle = new Bundle();
            bundle.putInt("lid", intent.getIntExtra("widget_place_id", -1));
            bundle.putInt("type", intent.getIntExtra("widget_place_type", 0));
            homeFragment.setArguments(bundle);
        }
        return homeFragment;
    }

    /** Push notifications, deep links and the widget configuration's settings link. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        // The extra is removed before opening Settings, so a later pass over the same intent opens
        // nothing; nothing else in the intent is handled.
        if (intent.getBooleanExtra(ConfigurationActivity.OPEN_SETTINGS_EXTRA, false)) {
            intent.removeExtra(ConfigurationActivity.OPEN_SETTINGS_EXTRA);
            FragmentsManager.getInstance().setContentFragment(new SettingsFragment(), false);
            return;
        }

        String notificationId = intent.getStringExtra("notification_id");
        if (notificationId != null) {
            // The extra is removed after reporting, so the opened event is sent once for each
            // notification.
            PushManager.sendNotificationOpened(this, notificationId);
            intent.removeExtra("notification_id");
        }
        String landingUrl = intent.getStringExtra("notification_landing_url");
        if (landingUrl != null && !landingUrl.isEmpty()) {
            intent.removeExtra("notification_landing_url");
            Uri uri = Uri.parse(landingUrl);
            // Web urls open in NewsDetailActivity, and any other scheme goes through the app's
            // deep links.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                Intent detail = new Intent(this, NewsDetailActivity.class);
                detail.putExtra(NewsDetailActivity.STANDARD_URL, landingUrl);
                // The skip is set before the start, so coming back from the page loads no
                // interstitial.
                setSkipLoadInterstitial(true);
                startActivity(detail);
            } else {
                openDeepLink(uri);
            }
            return;
        }

        // Old push payloads: type 1 is a news item, type 3 the reports.
        if ("gcm_notification".equals(intent.getAction())) {
            String type = intent.getStringExtra("not_type");
            String id = intent.getStringExtra("not_id");
            // The action is cleared so that a later pass over the same intent does nothing.
            intent.setAction(null);
            if ("1".equals(type) && id != null) {
                openNews(id, null);
            } else if ("3".equals(type) && FragmentsManager.getInstance().getActualMenuFragment() != null) {
                ((MenuFragment) FragmentsManager.getInstance().getActualMenuFragment()).showReportsList();
            }
            return;
        }

        // Deep links arrive either with the app's own LAUNCH_APP action or as a standard VIEW
        // intent, and both carry the target in the data URI.
        if ((TypeDeepLinks.LAUNCH_APP + "").equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            // The action and data are cleared before opening, so a later pass over the same intent
            // finds nothing to handle.
            intent.setAction(null);
            intent.setData(null);
            if (data != null) openDeepLink(data);
        }
    }

    /** &lt;scheme&gt;://weather/&lt;lid&gt; opens that place's home, &lt;scheme&gt;://news/&lt;id&gt; a news item. */
    private void openDeepLink(Uri uri) {
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        String id = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        if (id == null) return;
        // Weather links need an all-digit id; other hosts, or a non-numeric weather id, open
        // nothing.
        if ("weather".equals(host) && id.matches("\\d+")) {
            HomeFragment homeFragment = new HomeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("lid", Integer.parseInt(id));
            bundle.putInt("type", 0);
            homeFragment.setArguments(bundle);
            FragmentsManager.getInstance().setContentFragment(homeFragment, true);
        } else if ("news".equals(host)) {
            openNews(id, uri.getQuery());
        }
    }

    private void openNews(String newsId, String queryString) {
        Intent detail = new Intent(this, NewsDetailActivity.class);
        detail.putExtra("news_id", newsId);
        detail.putExtra("news_query_string", queryString);
        detail.putExtra("from_deeplink", true);
        // The skip is set before the start, so coming back from the news item loads no
        // interstitial.
        setSkipLoadInterstitial(true);
        startActivity(detail);
    }

    // ** **** *********************
    // ** ** ******************************** Toolbar, drawers and panels
    // ** **** *********************

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getFakeAbBG() {
        return fakeAbBG;
    }

    public TabBarView getTabBarView() {
        return tabBarView;
    }

    public void closeMenu() {
        // On tablets the left drawer is locked open, so it is closed only on phones.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void openRightDrawer() {
        FragmentsManager.getInstance().openRightMenu();
    }

    public void showBackButton() {
        // With the drawer indicator off, the toolbar shows this icon, and its clicks go to
        // onBackPressed through the toggle's listener.
        drawerToggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_search_widget_back);
    }

    public void hideBackButton() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Tablets show no menu icon, as their left drawer is always open.
        if (getResources().getBoolean(R.bool.isTablet)) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.header_menu_icon);
        }
    }

    public void updateSearchButtonVisibility(boolean visible) {
        searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void toggleSearchViewWidget() {
        toggleSearchViewWidget(null);
    }

    /** The city search panel; a target fragment receives the place picked (meteo alert search). */
    public void toggleSearchViewWidget(Fragment target) {
        SearchViewWidgetFragment fragment = new SearchViewWidgetFragment();
        if (target != null) {
            fragment.setTargetFragment(target, 0);
        }
        // The tag lets togglePanel find this fragment again to remove it when the panel closes.
        togglePanel(searchViewContainer, fragment, "SEARCH_WIDGET");
    }

    public void toggleSearchWebcamViewWidget() {
        togglePanel(searchWebcamViewContainer, new SearchViewWebcamWidgetFragment(), "SEARCH_WEBCAM_WIDGET");
    }

    public void toggleSearchSnowViewWidget() {
        togglePanel(searchSnowViewContainer, new SearchViewSnowWidgetFragment(), "SEARCH_SNOW_WIDGET");
    }

    /** Shows the panel with a new fragment, or hides it and removes its fragment. */
    private void togglePanel(FrameLayout container, Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The panel's visibility decides the direction of the toggle, so the fragment argument is
        // unused when closing.
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            Fragment shown = getSupportFragmentManager().findFragmentByTag(tag);
            if (shown != null) transaction.remove(shown);
            hideSoftKeyboard();
        } else {
            container.setVisibility(View.VISIBLE);
            // Each opening puts a fresh fragment in the panel, so no search state carries over
            // between openings.
            transaction.replace(container.getId(), fragment, tag);
        }
        // Allowing state loss lets panels toggle even after the state is saved, for example from a
        // late callback; such a change may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void setGoFromHomeSearch(boolean goFromHomeSearch) {
        this.goFromHomeSearch = goFromHomeSearch;
    }

    public void showConnectionError() {
        // At most one dialog shows at a time, and none is shown while the activity is finishing.
        if (isFinishing() || (connectionErrorDialog != null && connectionErrorDialog.isShowing())) return;
        AnalyticsUtils.getInstance().sendConnectionErrorAlertScreen(this);
        connectionErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setMessage(R.string.noconnection_error)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // ** **** *********************
    // ** ** ******************************** Background and floor banner
    // ** **** *********************

    /** Plays the weather video behind the content; the image of the symbol shows if it fails. */
    public void showVideo(String filePath, ImageView fallback, String symbol) {
        videoBackground.setVisibility(View.VISIBLE);
        videoBackground.setListener(new VideoBackgroundView.Listener() {
            @Override
            public void onVideoPlaying() {
                // Once the video runs, the still image behind it is cleared.
                if (fallback != null) fallback.setImageDrawable(null);
            }

            @Override
            public void onVideoError() {
                showImageBackground(fallback, symbol);
            }
        });
        // The banner strip is made transparent so the video shows through under it.
        setFloorBannerBackgroundTransparent(true);
        videoBackground.play(filePath);
    }

    /** The still background of the weather symbol ("sfondow" + symbol). */
    public void showImageBackground(ImageView imageView, String symbol) {
        stopVideoBgPlayback();
        if (imageView == null) return;
        // The drawable is looked up by name; for example, symbol "3" gives "sfondow3", and an
        // unknown symbol clears the image instead of failing.
        int resId = getResources().getIdentifier("sfondow" + symbol, "drawable", getPackageName());
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public void stopVideoBgPlayback() {
        videoBackground.stop();
        videoBackground.setVisibility(View.GONE);
    }

    /** A custom advertising background replaces the weather background. */
    public void hideViewBg() {
        stopVideoBgPlayback();
    }

    public void setFloorBannerBackgroundTransparent(boolean transparent) {
        // 0 is a fully transparent colour; otherwise the header colour of the current light or
        // dark mode is used.
        floorBannerContainer.setBackgroundColor(transparent ? 0
                : getResources().getColor(ThemeUtils.isDarkModeOn(this) ? R.color.header_background_dark : R.color.header_background));
    }

    public void setBottomAdViewVisibile(boolean visible) {
        floorBannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A hidden banner is also stopped, so it does not keep refreshing while invisible.
        adView.forceStopBanner(!visible);
    }

    public MeteoBannerAdView getAdView() {
        return adView;
    }

    public View getFloorAdvCustomContainer() {
        return floorAdvCustomContainer;
    }

    public ImageView getFloorAdvCustomImage() {
        return floorAdvCustomImage;
    }

    // ** **** *********************
    // ** ** ******************************** Interstitials and user interaction
    // ** **** *********************

    /** The next return to this screen loads no interstitial (another screen of the app is opening). */
    public void setSkipLoadInterstitial(boolean skip) {
        skipLoadInterstitial = skip;
    }

    /**
     * The interstitial of a return to this screen: with the user's consent, without the purchase that
     * removes ads and past the pause after a new install (seconds); shown as soon as it loads.
     */
    private void loadInterstitial() {
        // The three gates are no ad-free purchase, consent that allows ads, and the pause after
        // install. For example, with a pause of 86400 from remote config and an install 3600 s
        // ago, 3600 < 86400 and nothing loads.
        if (BillingManager.getInstance(this).areAdsDisabled()
                || !UserMessagingPlatform.getConsentInformation(this).canRequestAds()
                || secondsSinceInstall() < FirebaseRemoteConfigManager.getInstance().getAdvInterstitialPauseAfterNewInstall()) {
            return;
        }
        AdManagerInterstitialAd.load(this, FirebaseRemoteConfigManager.getInstance().getAdvAdUnitInterstitial(),
                new AdManagerAdRequest.Builder().build(), new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitial) {
                        interstitialShown = true;
                        shownInterstitialOrMiddleSwipe = true;
                        // Its screen covers this one: coming back from it is no new return.
                        setSkipLoadInterstitial(true);
                        interstitial.show(MainActivity.this);
                    }
                });
    }

    private long secondsSinceInstall() {
        try {
            // The install time is in milliseconds, so the age is divided by 1000 to compare in
            // seconds.
            return (System.currentTimeMillis() - getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime) / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            // An unreadable install time counts as very old, so the pause gate never holds back
            // the interstitial.
            return Long.MAX_VALUE;
        }
    }

    public boolean isInterstitialShown() {
        return interstitialShown;
    }

    public boolean isShownInterstitialOrMiddleSwipe() {
        return shownInterstitialOrMiddleSwipe;
    }

    public void setShownInterstitialOrMiddleSwipe(boolean shown) {
        shownInterstitialOrMiddleSwipe = shown;
    }

    /** Lets the banners refresh: the user did something since their last request. */
    public void setUserInteraction() {
        if (canRegisterUserInteractionForBanner) {
            // The flag stays set until the banner code resets it through
            // setUserHasInteractedSinceLastBannerRequest.
            userHasInteractedSinceLastBannerRequest = true;
        }
        if (canRegisterUserInteractionForRectangleBanner) {
            userHasInteractedSinceLastRectangleBannerRequest = true;
        }
    }

    /** The home's notification widgets ask through here when the system blocks notifications. */
    @Override
    public void requestNotificationsOrOpenSettings() {
        NotificationPermissionHelper.requestOrOpenSettings(this, NOTIFICATION_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, as the request asks for the notification permission
        // alone; push is set up only when it is granted.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PushManager.initialize(this);
        }
    }

    // ** **** *********************
    // ** ** ******************************** Consent and limited mode
    // ** **** *********************

    /** In limited mode: offers the consent again (or the Extras), instead of the screen asked for. */
    public void showCmpFromLimitedMode() {
        if (isFinishing()) return;
        DialogCMPIntro intro = DialogCMPIntro.inflateAndLoad(this);
        // The dialog is built before the listener is attached, so both buttons can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(intro).show();
        intro.setListener(new DialogCMPIntro.DialogCMPInfoListener() {
            @Override
            public void subscribeButtonPressed() {
                dialog.dismiss();
                // Subscribing opens the Extras screen in place of the blocked one.
                FragmentsManager.getInstance().setContentFragment(new ExtrasFragment(), false);
            }

            @Override
            public void continueButtonPressed() {
                dialog.dismiss();
                // Continuing runs the consent step again and then reloads the home.
                handleCMPConsent(true, true);
            }
        });
    }

    /**
     * Runs the consent step (form, then the Extras offer) when showConsent is set; afterwards the
     * menu follows the new mode and, when reloadHome is set, the home opens again so its ads and
     * contents follow the answer.
     */
    public void handleCMPConsent(boolean showConsent, boolean reloadHome) {
        // The follow-up is wrapped in a Runnable so it can either run at once or be handed to the
        // consent step; it checks isFinishing because the activity may be closing by the time it
        // runs.
        Runnable done = () -> {
            if (isFinishing()) return;
            Fragment menu = FragmentsManager.getInstance().getActualMenuFragment();
            // The menu is reloaded only while its view exists, as a menu fragment without a view
            // has nothing to refresh.
            if (menu instanceof MenuFragment && menu.getView() != null) {
                ((MenuFragment) menu).reloadMenu();
            }
            if (reloadHome) {
                FragmentsManager.getInstance().setContentFragment(new HomeFragment(), true);
            }
        };
        if (showConsent) {
            OnboardingCmpStep.preload(this).show(done);
        } else {
            done.run();
        }
    }
}
