/*
 * Drives the position screen, which has three parts: a search field, a current-position card fed
 * by the device location, and a tabbed list of nearby, chronology and favourite locations. The
 * search field runs its queries on a single background executor and fills a results list. A
 * location lookup polls LocationManager every 500 ms, up to ten times, then asks WSManager for
 * locations near the coordinates; onWSResponse keeps the first one as currentPosition and the
 * whole list as nearbyLocations. updateLayout then loads the hourly forecast, either from the home
 * screen's Meteo or from the forecast webservice. While the search results card is visible,
 * bindLocationsList does nothing, so the tab list is rebuilt only once the query drops below two
 * characters. Choosing any location hands a HomeFragment to FragmentsManager and finishes the
 * activity.
 */
package com.calterel.android.calterel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.adapter.PositionLocationsAdapter;
import com.calterel.android.calterel.adapter.SearchAndChronolgyHomeAdapter;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.LocationChronology;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoLocation;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.HourlyForecastResolver;
import com.calterel.android.calterel.utils.KeyboardUtility;
import com.calterel.android.calterel.utils.LocationPermissionHelper;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.NotificationPermissionHelper;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;
import com.calterel.android.calterel.views.NotificationPermissionGate;
import com.calterel.android.calterel.views.NotificationsWidget;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The position screen.
 * <p>
 * The top of the screen shows a search bar: as soon as the user types two or more characters the
 * location search is run off of the main thread and the results fill the rest of the screen.
 * Below the search bar there is the current position card (only once the location permission has
 * been granted, otherwise a dedicated message is shown) and, underneath, a list of locations
 * grouped by tab: nearby, chronology and favourites.
 */
public class PositionActivity extends AppCompatActivity
        implements WSManager.WSManagerListener, SearchAndChronolgyHomeAdapter.OnFavouriteItemClick,
                   NotificationPermissionGate {


    /**
     * Tab indices double as positions in the tabs array built by setupTabs, so their order must
     * match that array: 0 nearby, 1 chronology, 2 favourites.
     */
    private static final int TAB_NEARBY = 0;
    private static final int TAB_CHRONOLOGY = 1;
    private static final int TAB_FAVOURITES = 2;

    /**
     * Measured on the trimmed text, e.g. " a " trims to "a", one character, so no search runs and
     * the tab list stays visible.
     */
    private static final int SEARCH_MIN_LENGTH = 2;

    /** Request code of the notifications permission request */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1002;

    /** Delay between GPS retries */
    private static final long LOCATION_RETRY_INTERVAL_MS = 500;
    /** Maximum amount of GPS retries */
    private static final int LOCATION_RETRY_LIMIT = 10;

    /** Amount of hours shown within the current position card */
    private static final int CURRENT_POSITION_HOURLY_COUNT = 5;

    /**
     * Shown while the device position is resolved; hidden by updateLayout, by an empty webservice
     * answer, by webservice errors, by the retry limit and by a refused permission.
     */
    private ProgressBar progressView;

    /**
     * Tapping the card opens the current position's home; updateLocationPermissionState makes it
     * clickable only while the permission is granted.
     */
    private View currentPositionCard;
    private TextView currentPositionCity;
    private LinearLayout currentPositionHourlyContainer;
    /** Views shown only when the location permission is granted (the card body) */
    private View[] currentPositionViews;
    /** Views shown only when the location permission is denied (the message and the permission button) */
    private View[] permissionViews;

    /** Container of the notifications widget, see {@link NotificationsWidget} */
    private ViewGroup notificationsContainer;

    private EditText searchEditText;
    /**
     * Clear button, set INVISIBLE rather than GONE while the trimmed text is empty, so its space
     * in the bar stays reserved.
     */
    private View searchClearContainer;
    private View searchResultsCard;
    private RecyclerView searchResultsList;

    /**
     * Card holding the tab list; hidden while search results are shown and restored by
     * bindLocationsList.
     */
    private View locationsCard;
    /**
     * Indexed by the TAB_ constants, so tabs[TAB_NEARBY] is the nearby tab view.
     */
    private View[] tabs;
    private PositionLocationsAdapter locationsAdapter;

    /** The current position of the user, null while the user's position is unknown */
    private Map<String, String> currentPosition;
    /**
     * Hourly forecast rows of currentPosition. Null means not loaded yet, which makes updateLayout
     * request them, and each new webservice position resets it to null.
     */
    private List<Map<String, String>> currentPositionHourly;
    /** Locations near the current position, resolved by the position webservice */
    private List<Map<String, String>> nearbyLocations;

    /**
     * Decides which rows bindLocationsList shows, whether situation icons appear, and which delete
     * dialog a long press opens.
     */
    private int selectedTab = TAB_NEARBY;

    /**
     * A single thread, so searches run one at a time in submission order; shut down with
     * interruption in onDestroy.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * The latest submitted search, cancelled with interruption when a newer query arrives or when
     * the results are hidden.
     */
    private Future<?> currentSearchTask;

    /** Latest situation symbol of every resolved location, used by the chronology and favourites rows */
    private final Map<Integer, String> situationSymbols = new HashMap<>();
    /** Locations whose situation symbol has already been requested, not to request them twice */
    private final Set<Integer> requestedSymbolLids = new HashSet<>();

    /**
     * Polling timer of fetchCurrentLocationWeather, kept in a field so stopLocationFetch can
     * cancel it from onPause or before a new fetch starts.
     */
    private Timer locationRetryTimer;
    /**
     * Polls that found no location so far; each fetch resets it to 0.
     */
    private int locationRetryCount = 0;
    /**
     * Set once the automatic lookup in onResume has started, so later resumes don't restart it;
     * taps on the location icon or the permission button still start a fetch.
     */
    private boolean autoLocationCheckDone = false;

    /**
     * Receives the result of the system permission dialog. A granted approximate location starts
     * the fetch, otherwise the spinner is hidden, and in both cases the card and tabs are switched
     * to the new permission state.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        if (LocationPermissionHelper.onApproximateResult(PositionActivity.this, permissions)) {
                            fetchCurrentLocationWeather();
                        } else {
                            progressView.setVisibility(View.GONE);
                        }
                        updateLocationPermissionState();
                    });

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is replaced before super receives it, so resources resolved by the activity
        // afterwards come from the wrapped context.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and the theme are set before super.onCreate and setContentView, so the
        // layout inflated below already uses them.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ThemeUtils.setCurrentTheme(this);

        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientationByDevice(this);
        setContentView(R.layout.activity_position);
        // Content draws behind the system bars; the insets listener on main_content_container
        // hands the insets to WindowInsetUtils.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container),
                WindowInsetUtils::setViewInsetForFullscreen);

        AnalyticsUtils.getInstance().sendScreenView(this, "posizione");

        progressView = findViewById(R.id.position_progress_view);

        currentPositionCard = findViewById(R.id.position_current_card);
        currentPositionCity = findViewById(R.id.position_current_city);
        currentPositionHourlyContainer = findViewById(R.id.position_current_hourly_container);
        currentPositionCard.setOnClickListener(v -> openCurrentPositionHome());
        // The location icon and the permission button run the same check, which either asks for
        // the permission or starts a fetch.
        findViewById(R.id.position_current_location_icon).setOnClickListener(v -> performLocationCheck());
        // Grouped so updateLocationPermissionState can show this set and hide permissionViews, or
        // the reverse, in one pass.
        currentPositionViews = new View[] {
                findViewById(R.id.position_current_label),
                currentPositionCity,
                findViewById(R.id.position_current_location_icon),
                currentPositionHourlyContainer
        };
        permissionViews = new View[] {
                findViewById(R.id.position_permission_message),
                findViewById(R.id.position_permission_button)
        };
        findViewById(R.id.position_permission_button).setOnClickListener(v -> performLocationCheck());

        // setupSearchBar must run before setupLocationsList, because the latter ends in selectTab
        // and bindLocationsList, which read searchResultsCard.
        setupNotificationsWidget();
        setupSearchBar();
        setupLocationsList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a search still running; the search's UI callback also checks
        // isFinishing before touching views.
        searchExecutor.shutdownNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the position is looked up automatically only once, if the permission is already granted
        if(LocationManager.getInstance() != null &&
                !autoLocationCheckDone &&
                LocationManager.isApproximateForegroundLocationEnabled(this)) {
            autoLocationCheckDone = true;
            fetchCurrentLocationWeather();
        }
        // The permission may have changed while the activity was paused, so the card, message and
        // tabs are refreshed on every resume.
        updateLocationPermissionState();
        // updateLayout(false) always rebinds the tab list and retries the hourly forecast if it is
        // still missing; without a position only the list is rebound, so chronology and favourites
        // are read again.
        if(currentPosition != null) {
            updateLayout(false);
        } else {
            bindLocationsList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling and the GPS updates while paused; once the automatic check has run,
        // onResume does not restart them.
        stopLocationFetch();
        if(searchEditText != null) {
            KeyboardUtility.HideKeyboard(this, searchEditText);
        }
    }

    @Override
    public void onFavouriteItemClick(Object objCitta) {
        // Only Map rows carry an id; any other object is ignored.
        if(objCitta instanceof Map) {

            int lid;
            // A missing, non-numeric or non-String id ends the toggle without changes.
            try {
                lid = Integer.parseInt(((Map<String, String>) objCitta).get("id"));
            } catch(NullPointerException | ClassCastException | NumberFormatException e) {
                return;
            }

            // Toggles the favourite: a location not yet saved is added, a saved one is removed,
            // unless it is the only favourite left.
            if(!DBUtils.isFavourites(this, lid, 0)){
                if(DBUtils.putFavourites(lid, this, false, 0)){

                    // The save and the add event happen only when putFavourites reports success.
                    MainActivity.saveFavourites();

                    PushManager.sendEvent(this, "add_favorite");
                }
            } else {
                // isLastFavourite counts all favourites, e.g. with one saved favourite the size is
                // 1, so removal is refused with a dialog and nothing changes.
                if(isLastFavourite()) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.meteo_alert_dialog_title);
                    adb.setMessage(R.string.can_not_delete_the_only_favourite_present);
                    adb.setPositiveButton("OK", (dialog, which) -> { });
                    adb.show();
                    return;
                }
                DBUtils.delFavourites(lid+"", this);
                MainActivity.saveFavourites();
            }
        }
    }

    @Override
    public void onWSResponse(Object response) {
        // Callback method with response of web service request
        if(isFinishing()) {
            return;
        }

        // The activity itself is the listener only of the getLocations call in
        // fetchCurrentLocationWeather; the other requests use their own listeners, so the response
        // here is a MeteoLocation.
        List<Map<String, String>> foundLocations = ((MeteoLocation) response).getLocations();

        if (foundLocations != null && !foundLocations.isEmpty()) {
            // With a device address, the nearest row is copied and relabelled: sublocality "A" and
            // locality "B" give the name "A - B", and without a sublocality the locality alone is
            // used. Without an address, the first row is used unchanged.
            Address address = LocationManager.getInstance().getCurrentAddressFromLocation(this);
            if (address != null) {
                String nome = address.getLocality();
                if(address.getSubLocality() != null){
                    nome = address.getSubLocality()+ " - "+address.getLocality();
                }
                Map<String, String> mapCurrentOSPosition = new HashMap<>();
                // the nearest location found, named after the device's address
                mapCurrentOSPosition.putAll(foundLocations.get(0));
                mapCurrentOSPosition.put("nome", nome);
                mapCurrentOSPosition.put("typesymbol", String.valueOf(R.drawable.location_player_interactive_radar));
                mapCurrentOSPosition.put("provincia", getString(R.string.current_position));
                // This marker makes openCurrentPositionHome pass the address-built name on to the
                // home screen.
                mapCurrentOSPosition.put("current_location", "1");
                currentPosition = mapCurrentOSPosition;
            } else {
                currentPosition = foundLocations.get(0);
            }
            nearbyLocations = foundLocations;
            // Clearing the hourly rows makes updateLayout fetch the forecast of the new position.
            currentPositionHourly = null;
            // true means the tab list is rebound only when the nearby tab is selected, since only
            // nearby rows changed.
            updateLayout(true);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWSConnectionError() {
        // Callback method with connection error of web service request
        if(isFinishing()) {
            return;
        }

        progressView.setVisibility(View.GONE);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The dialog can only be closed with its OK button.
        adb.setCancelable(false);
        adb.setMessage(R.string.noconnection_error);
        adb.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        adb.show();
    }

    @Override
    public void onWSError(Exception e) {
        // Callback method with parsing error of web service request
        if(isFinishing()) {
            return;
        }

        progressView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the notifications request code is handled here; location permission results arrive
        // through locationPermissionLauncher.
        if(requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted, so it is treated like
            // a refusal and push stays uninitialised.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PushManager.initialize(this);
            }
        }
    }

    @Override
    public void requestNotificationsOrOpenSettings() {
        NotificationPermissionHelper.requestOrOpenSettings(this, NOTIFICATION_PERMISSION_REQUEST_CODE);
    }

    private void setupNotificationsWidget() {
        notificationsContainer = findViewById(R.id.position_notifications_container);
        notificationsContainer.addView(NotificationsWidget.inflateAndLoad(this, notificationsContainer, NotificationsWidget.Host.POSITION));
    }

    private void setupSearchBar() {
        searchEditText = findViewById(R.id.position_search_edit_text);
        searchClearContainer = findViewById(R.id.position_search_clear_container);
        searchResultsCard = findViewById(R.id.position_search_results_card);
        searchResultsList = findViewById(R.id.position_search_results_list);
        searchResultsList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.position_search_back_arrow).setOnClickListener(v -> finish());

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* not used */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of the trim, spaces alone never count: "  " shows no clear button and no
                // results.
                String text = s.toString().trim();
                searchClearContainer.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                // Each qualifying keystroke submits a new search that cancels the previous one,
                // e.g. typing "rom" searches "ro" and then "rom".
                if(text.length() >= SEARCH_MIN_LENGTH) {
                    search(text);
                    showSearchResults(true);
                } else {
                    showSearchResults(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { /* not used */ }
        });

        // The search key only hides the keyboard, because the search has already run while typing;
        // other actions fall through to the default handling.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                KeyboardUtility.HideKeyboard(this, v);
                return true;
            }
            return false;
        });

        // Setting empty text fires onTextChanged, which hides the results and rebinds the tab
        // list.
        searchClearContainer.setOnClickListener(v -> searchEditText.setText(""));
    }

    private void setupLocationsList() {
        locationsCard = findViewById(R.id.position_locations_card);

        locationsAdapter = new PositionLocationsAdapter(this, (lid, locName) ->
                openLocationHome(lid, locName), this);

        RecyclerView list = findViewById(R.id.position_locations_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(locationsAdapter);

        // setupTabs selects the nearby tab, which binds the list right away.
        setupTabs();
    }

    private void setupTabs() {
        tabs = new View[] {
                findViewById(R.id.position_tab_nearby),
                findViewById(R.id.position_tab_chronology),
                findViewById(R.id.position_tab_favourites)
        };
        for(int i = 0; i < tabs.length; i++) {
            // A final copy of i for the lambda, so each tab selects its own index.
            final int tab = i;
            tabs[i].setOnClickListener(v -> selectTab(tab));
        }
        selectTab(TAB_NEARBY);
    }

    private void selectTab(int tab) {
        selectedTab = tab;
        for(int i = 0; i < tabs.length; i++) {
            // Only the clicked tab is selected; the others are cleared.
            tabs[i].setSelected(i == tab);
        }
        bindLocationsList();
    }

    private void performLocationCheck() {
        // Without a LocationManager instance the tap does nothing, not even show the spinner.
        if(LocationManager.getInstance() == null) {
            return;
        }
        // When the helper returns true the fetch starts at once; otherwise the answer comes back
        // through locationPermissionLauncher, and the passed callback hides the spinner.
        if(LocationPermissionHelper.requestApproximateLocationOrPrompt(
                this, locationPermissionLauncher, () -> progressView.setVisibility(View.GONE))) {
            fetchCurrentLocationWeather();
        }
    }

    private void fetchCurrentLocationWeather() {
        if(LocationManager.getInstance() == null) {
            return;
        }
        // Any previous polling timer is cancelled first, so two timers don't poll at the same
        // time.
        stopLocationFetch();
        LocationManager.getInstance().startLocationUpdates();
        progressView.setVisibility(View.VISIBLE);

        locationRetryCount = 0;
        // The task captures this local timer, so it cancels its own timer even after
        // locationRetryTimer points to a newer one or to null.
        Timer timer = new Timer();
        locationRetryTimer = timer;
        // Runs on the Timer's own thread, with the first poll at once and then one every 500 ms;
        // view changes therefore go through runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LocationManager locationManager = LocationManager.getInstance();
                if (locationManager == null || isFinishing()) {
                    timer.cancel();
                    return;
                }

                Location lastLocation = locationManager.getCurrentLocation();
                // The first available fix stops polling, and the location request is started on
                // the main thread; its answer arrives in onWSResponse.
                if (lastLocation != null) {
                    timer.cancel();
                    runOnUiThread(() -> new WSManager(PositionActivity.this, PositionActivity.this).getLocations(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            false));
                    return;
                }

                // With a limit of 10 and an interval of 500 ms, polls run at 0, 500, … 4500 ms;
                // the tenth miss, about 4.5 s after the start, gives up and hides the spinner.
                locationRetryCount++;
                if (locationRetryCount >= LOCATION_RETRY_LIMIT) {
                    timer.cancel();
                    runOnUiThread(() -> progressView.setVisibility(View.GONE));
                }
            }
        }, 0, LOCATION_RETRY_INTERVAL_MS);
    }

    private void updateLocationPermissionState() {
        // Card body and permission message are opposite sets: exactly one of them is visible at a
        // time.
        boolean granted = LocationManager.isApproximateForegroundLocationEnabled(this);

        for(View v : currentPositionViews) {
            v.setVisibility(granted ? View.VISIBLE : View.GONE);
        }
        for(View v : permissionViews) {
            v.setVisibility(granted ? View.GONE : View.VISIBLE);
        }
        currentPositionCard.setClickable(granted);

        // without the location permission there are no nearby locations to show
        tabs[TAB_NEARBY].setVisibility(granted ? View.VISIBLE : View.INVISIBLE);
        // If nearby was selected, the list moves to chronology, so no nearby rows stay listed
        // under an invisible tab.
        if(!granted && selectedTab == TAB_NEARBY) {
            selectTab(TAB_CHRONOLOGY);
        }
    }

    private void stopLocationFetch() {
        // Works whether or not a fetch is running, since a null timer is skipped.
        if(locationRetryTimer != null) {
            locationRetryTimer.cancel();
            locationRetryTimer = null;
        }
        if(LocationManager.getInstance() != null) {
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    private void search(String query) {
        // cancel(true) interrupts the running task. The task checks the flag before and after the
        // database query, so an older query's results are dropped if the interrupt arrives before
        // the second check.
        if(currentSearchTask != null) {
            currentSearchTask.cancel(true);
        }
        currentSearchTask = searchExecutor.submit(() -> {
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            List<Map<String, String>> results = DBUtils.searchLocations(this, query, null);
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            // Each result set gets a new adapter, wired for row taps and favourite toggles.
            runOnUiThread(() -> {
                // A result arriving after the activity began finishing is discarded.
                if(isFinishing()) {
                    return;
                }
                SearchAndChronolgyHomeAdapter adapter = new SearchAndChronolgyHomeAdapter(
                        this, results, (lid, locName) -> openLocationHome(lid, locName));
                adapter.setOnFavouriteClickListener(PositionActivity.this);
                searchResultsList.setAdapter(adapter);
            });
        });
    }

    private void showSearchResults(boolean show) {
        searchResultsCard.setVisibility(show ? View.VISIBLE : View.GONE);
        // Search results replace the card, the notifications and, below, the tab list; hiding them
        // restores all three.
        currentPositionCard.setVisibility(show ? View.GONE : View.VISIBLE);
        notificationsContainer.setVisibility(show ? View.GONE : View.VISIBLE);

        if(show) {
            locationsCard.setVisibility(View.GONE);
        } else {
            // leaving the search results, the locations list is shown again
            if(currentSearchTask != null) {
                currentSearchTask.cancel(true);
                currentSearchTask = null;
            }
            // Removing the adapter drops the old results, so the next search starts from an empty
            // list instead of the previous query's rows.
            searchResultsList.setAdapter(null);
            // Runs after the results card is hidden above, because bindLocationsList returns early
            // while that card is visible.
            bindLocationsList();
        }
    }

    private void bindLocationsList() {
        // While searching, the tab list stays hidden; showSearchResults(false) rebuilds it later.
        if(searchResultsCard.getVisibility() == View.VISIBLE) {
            return;
        }
        List<Map<String, String>> rows = rowsForSelectedTab();
        locationsCard.setVisibility(View.VISIBLE);
        // Long press is offered only on chronology and favourites; nearby rows get a null
        // listener.
        locationsAdapter.setOnLocationLongClickListener(selectedTab == TAB_NEARBY ? null : location ->
                onLocationLongPress(location));
        locationsAdapter.setLocations(rows);

        // the nearby rows show no situation icon
        boolean showSituation = selectedTab != TAB_NEARBY;
        locationsAdapter.setShowSituationIcon(showSituation);
        // The shared cache is passed each time; rows whose lid has no symbol yet get one when
        // loadMissingSituations' answer arrives.
        locationsAdapter.setSymbols(situationSymbols);
        if(showSituation) {
            loadMissingSituations(rows);
        }
    }

    private List<Map<String, String>> rowsForSelectedTab() {
        switch(selectedTab) {
            case TAB_CHRONOLOGY:
                return chronologyRows();
            case TAB_FAVOURITES:
                return favouriteRows();
            case TAB_NEARBY:
            default:
                // Before the first position answer, the nearby tab shows an empty list.
                return nearbyLocations != null ? nearbyLocations : new ArrayList<>();
        }
    }

    private List<Map<String, String>> chronologyRows() {
        List<Map<String, String>> rows = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The TypeToken keeps the generic element type, so Gson builds LocationChronology objects
        // rather than plain maps.
        Type listType = new TypeToken<ArrayList<LocationChronology>>() { }.getType();
        List<LocationChronology> chronology;
        try {
            // A missing key yields the empty default, for which Gson returns null, handled just
            // below; malformed JSON yields no rows.
            chronology = new Gson().fromJson(preferences.getString("Chronology", ""), listType);
        } catch(JsonSyntaxException e) {
            return rows;
        }
        if(chronology == null) {
            return rows;
        }
        for(LocationChronology item : chronology) {
            // only locations take part to the chronology of positions
            if(item == null || item.getType() == null || !item.getType().equalsIgnoreCase("0")) {
                continue;
            }
            // The database name is preferred, the stored name is the fallback, and locationRow
            // turns a null name into "".
            String localityName = DBUtils.getLocName(item.getLid(), item.getType(), this);
            rows.add(locationRow(item.getLid(), localityName != null ? localityName : item.getName()));
        }
        return rows;
    }

    private List<Map<String, String>> favouriteRows() {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Map<String, String>> favourites = DBUtils.getFavourites(this, false);
        for(Map<String, String> favourite : favourites) {
            // only locations (type 0 or no type) are listed here
            String type = favourite.get("type");
            // e.g. type null or "0" is kept, while "1" is skipped.
            if(type != null && !type.equals("0")) {
                continue;
            }
            rows.add(locationRow(favourite.get("id"), favourite.get("citta")));
        }
        return rows;
    }

    /**
     * Rows carry only id and nome, with no type key, so loadMissingSituations treats every
     * chronology and favourite row as a location.
     */
    private Map<String, String> locationRow(String lid, String name) {
        Map<String, String> row = new HashMap<>();
        row.put("id", lid);
        row.put("nome", name != null ? name : "");
        return row;
    }

    /** Long pressing a chronology or favourite location asks for its deletion */
    private boolean onLocationLongPress(Map<String, String> location) {
        String lid = location.get("id");
        // A row without an id can't be deleted, so false is returned and no dialog opens.
        if(lid == null || lid.isEmpty()) {
            return false;
        }
        switch(selectedTab) {
            case TAB_CHRONOLOGY:
                askDeleteChronologyItem(lid);
                return true;
            case TAB_FAVOURITES:
                askDeleteFavourite(lid);
                return true;
            default:
                // the nearby locations follow the user's position: there is nothing to delete
                return false;
        }
    }

    private void askDeleteChronologyItem(final String lid) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.attention);
        adb.setMessage(R.string.delete_single_chronology_alert);
        // "No" is a neutral button with no listener: it only closes the dialog, and deletion
        // happens only on "yes".
        adb.setNeutralButton(R.string.no, null);
        adb.setPositiveButton(R.string.yes, (dialog, which) -> {
            deleteChronologyItem(lid);
            // The list is rebuilt from the preferences just written.
            bindLocationsList();
        });
        adb.show();
    }

    private void deleteChronologyItem(String lid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Type listType = new TypeToken<ArrayList<LocationChronology>>() { }.getType();
        Gson gson = new Gson();
        List<LocationChronology> chronology;
        try {
            chronology = gson.fromJson(preferences.getString("Chronology", ""), listType);
        } catch(JsonSyntaxException e) {
            return;
        }
        if(chronology == null) {
            return;
        }
        // Keeps every item except type-"0" entries with the same lid, compared ignoring case; null
        // items are dropped too. e.g. for lid "12", {type "0", lid "12"} goes and {type "1", lid
        // "12"} stays.
        List<LocationChronology> newChronology = new ArrayList<>();
        for(LocationChronology item : chronology) {
            if(item != null && (item.getType() == null || !item.getType().equalsIgnoreCase("0") ||
                    !lid.equalsIgnoreCase(item.getLid()))) {
                newChronology.add(item);
            }
        }
        // apply updates the in-memory preferences at once, so the bindLocationsList that follows
        // already reads the new chronology.
        preferences.edit().putString("Chronology", gson.toJson(newChronology)).apply();
    }

    private void askDeleteFavourite(final String lid) {
        // Same guard as in onFavouriteItemClick: the only favourite left can't be removed from
        // this list either.
        if(isLastFavourite()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.meteo_alert_dialog_title);
            adb.setMessage(R.string.can_not_delete_the_only_favourite_present);
            adb.setPositiveButton("OK", (dialog, which) -> { });
            adb.show();
            return;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.attention);
        adb.setMessage(R.string.delete_single_favourite_alert);
        adb.setNeutralButton(R.string.no, null);
        adb.setPositiveButton(R.string.yes, (dialog, which) -> {
            DBUtils.delFavourites(lid, PositionActivity.this);
            MainActivity.saveFavourites();
            bindLocationsList();
        });
        adb.show();
    }

    private boolean isLastFavourite() {
        // Counts every favourite returned, whatever its type; an empty list also counts as last.
        return DBUtils.getFavourites(this, false).size() <= 1;
    }

    /** Requests the daily situation symbol of the listed locations not requested yet */
    private void loadMissingSituations(List<Map<String, String>> rows) {
        List<Integer> lids = new ArrayList<>();
        for(Map<String, String> row : rows) {
            // Rows with a type other than "0" get no symbol request.
            String type = row.get("type");
            if(type != null && !type.equals("0")) {
                continue;
            }
            try {
                int lid = Integer.parseInt(row.get("id"));
                // Set.add returns false for lids already asked, so each lid is requested once
                // until an error frees it; e.g. rows 5 and 7 with 5 already asked request only
                // [7].
                if(requestedSymbolLids.add(lid)) {
                    lids.add(lid);
                }
            } catch(NullPointerException | NumberFormatException e) {
                // nothing to ask the situation of
            }
        }
        if(lids.isEmpty()) {
            return;
        }
        // One batched request covers all new lids.
        new WSManager(this, new WSManager.WSManagerListener() {
            @Override
            public void onWSResponse(Object response) {
                if(isFinishing() || !(response instanceof List)) {
                    return;
                }
                for(Object item : (List<?>) response) {
                    if(!(item instanceof Meteo)) {
                        continue;
                    }
                    Meteo m = (Meteo) item;
                    try {
                        // A situation lacking the lid or the locality map is skipped; a missing
                        // symbol stores null for that lid.
                        situationSymbols.put(Integer.parseInt((String) m.getLocalita().get("lid")),
                                (String) m.getSituazione().get("simbolo"));
                    } catch(NullPointerException | NumberFormatException e) {
                        // a situation without lid does not help to show any symbol
                    }
                }
                // The adapter receives the whole cache again after each answer.
                locationsAdapter.setSymbols(situationSymbols);
            }

            @Override
            public void onWSError(Exception e) {
                // the list still shows the rows without their icons: they will be asked again later
                requestedSymbolLids.removeAll(lids);
            }

            @Override
            public void onWSConnectionError() {
                // Same as onWSError: the lids can be requested again on a later bind.
                requestedSymbolLids.removeAll(lids);
            }
        }).getSituationsDaily(lids, 0);
    }

    private void openLocationHome(int lid, String locName) {
        // Without FragmentsManager the activity just closes.
        if(FragmentsManager.getInstance() == null) {
            finish();
            return;
        }

        // Both flags are set on MainActivity before the fragment swap below.
        FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
        FragmentsManager.getInstance().getMainActivity().setGoFromHomeSearch(true);

        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("lid", lid);
        // Type 0 marks the target as a location.
        args.putInt("type", 0);
        if(locName != null) {
            // A name is passed only when given; the current position card gives one only for the
            // address-built position.
            args.putString("custom_user_position", locName);
        }
        fragment.setArguments(args);

        // Selects menu item 0, swaps the content fragment, then finishes to return to
        // MainActivity.
        FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
        FragmentsManager.getInstance().setContentFragment(fragment, true);
        finish();
    }

    private void openCurrentPositionHome() {
        if(currentPosition == null) {
            return;
        }
        int lid;
        try {
            lid = Integer.parseInt(currentPosition.get("id"));
        } catch(NullPointerException | NumberFormatException e) {
            return;
        }
        // Only a position carrying the current_location marker passes its address-built name; a
        // plain webservice row passes null.
        openLocationHome(lid, currentPosition.containsKey("current_location") ? currentPosition.get("nome") : null);
    }

    private void updateLayout(boolean showHourlyLoading) {
        progressView.setVisibility(View.GONE);

        // Redraws the card from the stored rows; with null hourly rows, bindHourlyRow leaves the
        // current cells untouched.
        currentPositionCity.setText(currentPosition.get("nome"));
        bindHourlyRow(currentPositionHourly);

        // a newly found position only changes the nearby list
        if(!showHourlyLoading || selectedTab == TAB_NEARBY) {
            bindLocationsList();
        }

        // Missing hourly rows are requested here, both for a new position and for retries from
        // onResume.
        if(currentPositionHourly == null) {
            loadCurrentPositionHourly();
        }
    }

    private void bindHourlyRow(@Nullable List<Map<String, String>> hourly) {
        if(hourly == null) {
            return;
        }
        // Cells are rebuilt from scratch, so repeated binds don't append to the old ones.
        currentPositionHourlyContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // At most five cells, e.g. three rows give three cells.
        int count = Math.min(CURRENT_POSITION_HOURLY_COUNT, hourly.size());
        int textColor = ThemeUtils.getTextBaseColor(this);
        for(int i = 0; i < count; i++) {
            Map<String, String> row = hourly.get(i);
            View itemView = inflater.inflate(R.layout.home_item_situation_hourly,
                    currentPositionHourlyContainer, false);
            // Width 0 with weight 1 makes the cells share the row width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            itemView.setLayoutParams(params);

            ImageView icon = itemView.findViewById(R.id.icon);
            icon.setImageResource(MeteoResourceUtil.getWeatherIcon(this, row.get("simbolo")));

            TextView hour = itemView.findViewById(R.id.hour);
            TextView divider = itemView.findViewById(R.id.divider);
            TextView minutes = itemView.findViewById(R.id.minutes);
            hour.setTextColor(textColor);
            divider.setTextColor(textColor);
            minutes.setTextColor(textColor);

            String ora = row.get("ora");
            // e.g. "9:30" gives "09" and "30"; "14" gives "14" and "00"; null gives "" and "00";
            // "9:30:00" is shown whole with "00".
            String[] time = ora == null ? new String[0] : ora.split(":");
            if(time.length == 2) {
                hour.setText(time[0].length() == 1 ? "0" + time[0] : time[0]);
                minutes.setText(time[1]);
            } else {
                hour.setText(ora != null ? ora : "");
                minutes.setText("00");
            }

            currentPositionHourlyContainer.addView(itemView);
        }
    }

    private void loadCurrentPositionHourly() {
        int lid;
        try {
            lid = Integer.parseInt(currentPosition.get("id"));
        } catch(NullPointerException | NumberFormatException e) {
            return;
        }

        // The home screen's Meteo is reused when it refers to this lid, avoiding a request;
        // otherwise the forecast webservice is called.
        Meteo meteo = homeMeteoOfCurrentPosition();
        if(meteo != null) {
            // bindCurrentPositionHourly drops the result if the position changed in the meantime.
            HourlyForecastResolver.resolve(this, meteo, lid, hourly ->
                    bindCurrentPositionHourly(lid, hourly));
        } else {
            loadCurrentPositionForecast();
        }
    }

    private void loadCurrentPositionForecast() {
        int lid;
        int type;
        try {
            lid = Integer.parseInt(currentPosition.get("id"));
            // A numeric type is required too; a position without one gets no hourly row.
            type = Integer.parseInt(currentPosition.get("type"));
        } catch(NullPointerException | NumberFormatException e) {
            return;
        }

        WSManager wsManager = new WSManager(this, new WSManager.WSManagerListener() {
            @Override
            public void onWSResponse(Object response) {
                if(isFinishing()) {
                    return;
                }
                HourlyForecastResolver.resolve(PositionActivity.this, (Meteo) response, lid,
                        hourly -> bindCurrentPositionHourly(lid, hourly));
            }

            @Override
            public void onWSError(Exception e) {
                /* the hourly row only enriches the position card: on error the row stays empty */
            }

            @Override
            public void onWSConnectionError() {
                /* the hourly row only enriches the position card: on error the row stays empty */
            }
        });
        wsManager.getForecast(lid, type, false);
    }

    private Meteo homeMeteoOfCurrentPosition() {
        if(FragmentsManager.getInstance() == null) {
            return null;
        }
        Meteo homeMeteo = FragmentsManager.getInstance().getCurrentMeteoInfo();
        // Only a Meteo matching the current position is returned; any other is treated as absent.
        return isCurrentPosition(homeMeteo) ? homeMeteo : null;
    }

    private boolean isCurrentPosition(Meteo meteo) {
        if(meteo == null || currentPosition == null) {
            return false;
        }
        int currentLid;
        try {
            currentLid = Integer.parseInt(currentPosition.get("id"));
        } catch(NullPointerException | NumberFormatException e) {
            return false;
        }
        // Matches on either requestedLid or lid; lidOf gives -1 when the key is missing or
        // non-numeric, which matches only an id of -1.
        return currentLid == lidOf(meteo, "requestedLid") || currentLid == lidOf(meteo, "lid");
    }

    private static int lidOf(Meteo meteo, String key) {
        try {
            return Integer.parseInt((String) meteo.getLocalita().get(key));
        } catch(NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    private void bindCurrentPositionHourly(int requestedLid, List<Map<String, String>> hourly) {
        if(isFinishing() || currentPosition == null) {
            return;
        }
        // the webservice forecast might take a while: the user could have changed the location
        // meantime, the result is only bound to the location it refers to
        try {
            if(requestedLid != Integer.parseInt(currentPosition.get("id"))) {
                return;
            }
        } catch(NullPointerException | NumberFormatException e) {
            return;
        }
        // Stored so that updateLayout, e.g. on the next resume, doesn't request the forecast
        // again.
        currentPositionHourly = hourly;
        bindHourlyRow(hourly);
    }
}
