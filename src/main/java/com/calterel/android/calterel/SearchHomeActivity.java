/*
 * Lets the user pick a weather location by typing a name, from a saved history, from favourites or
 * from the device position, and then either opens that place in the main screen or hands it back
 * to the caller as an activity result. Intent extras read in onCreate choose the mode: widget
 * setup, location dialog, notification settings and onboarding each change which views show and
 * whether goToHome returns a result or navigates. Typing two or more characters runs a database
 * search on a single background thread and swaps in a new adapter on the UI thread. Favourites
 * first appear as placeholders and are then filled in one network request at a time. The position
 * flow polls LocationManager every 500 ms, up to 10 times, then resolves coordinates to a location
 * through WSManager, whose replies come back to this activity's listener methods.
 */
package com.calterel.android.calterel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import java.util.Collections;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.adapter.SearchAndChronolgyHomeAdapter;
import com.calterel.android.calterel.adapter.SearchHomeFavouritesAdapter;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.fragment.FavouritesFragment;
import com.calterel.android.calterel.fragment.ForecastItalyFragment;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.fragment.RadarMapsNewFragment;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.LocationChronology;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoLocation;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.KeyboardUtility;
import com.calterel.android.calterel.utils.LocationPermissionHelper;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the WSManager listener for the position lookup, and as the favourite-toggle handler for
 * both the history adapter and the search-result adapter.
 */
public class SearchHomeActivity extends AppCompatActivity implements WSManager.WSManagerListener, SearchAndChronolgyHomeAdapter.OnFavouriteItemClick{

    public static final int SEARCH_REQUEST_CODE = 1002;

    private OnBackPressedCallback backPressedCallback;
    private ImageView backArrowImageView;
    private RecyclerView favouritesRecyclerView;
    private ImageView chronologyDeleteButton;
    private RecyclerView chronologyRecyclerView;
    private NestedScrollView nestedScrollView;

    private ImageButton locationStandardButton;
    private View onboardingCurrentPositionButton;
    private Switch onboardingCurrentPositionSwitch;
    private EditText searchPlaceEditText;
    private ImageView searchLensImageView;

    private ViewGroup searchListContainer;
    private ViewGroup deleteTextContainer;
    private RecyclerView searchListRecyclerView;

    /**
     * Mode flags copied from the starting Intent in onCreate; later code reads them to hide views
     * and to decide how a chosen place leaves the screen.
     */
    private boolean fromWidgetConfig = false;
    private boolean isFromLocationDialog = false;
    private boolean isFromOnboarding = false;
    private boolean isFromNotificationSettings = false;
    private boolean italianOnly = false;

    private String AUTOMATIC_LOCATION_KEY = "automatic_location";

    /**
     * Passed as the place name in onWSResponse when non-null; the shown code never assigns it, so
     * the position flow passes no name.
     */
    private String customUserPosition;
    private Address address;
    /**
     * Favourite type used in every DBUtils favourite call; it stays 0 here, matching the type "0"
     * filters applied to history and favourites.
     */
    private int currentType = 0;

    private CardView favouritesContainer;

    private CardView chronologyContainer;
    private ImageView favoritesButton;
    private TextView titleTv;
    private TextView searchExplanationTv;
    /**
     * Poll state for the position flow: the timer's task increments the count, and
     * stopLocationFetch cancels the timer and clears the field.
     */
    private int locationRetryCount = 0;
    private Timer locationRetryTimer;

    /**
     * Analytics event names sent by the onboarding position switch, one when the permission
     * request starts and one when it is permanently refused.
     */
    private static final String EVENT_ENABLE_POSITION = "onboarding_enable_position";
    private static final String EVENT_ENABLE_POSITION_DENIED = "onboarding_enable_position_denied";

    /**
     * Launcher for the permission request triggered by the onboarding current-position
     * Switch. If fine location is denied and the system no longer shows a rationale,
     * open the app-details page so the user can enable the permission from system settings.
     */
    private final ActivityResultLauncher<String[]> onboardingLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean fineGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                if (Boolean.TRUE.equals(fineGranted)) {
                    returnCurrentPositionToOnboarding();
                    return;
                }
                // Puts the switch back to off without running its listener, so the refusal does
                // not start a new permission request.
                setOnboardingPositionSwitchCheckedSilently(false);
                if (isLocationPermissionPermanentlyDenied()) {
                    AnalyticsUtils.getInstance().sendEvent(EVENT_ENABLE_POSITION_DENIED, null);
                    openLocationSettings();
                }
            });

    /** Approximate-first location permission launcher. */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The helper decides whether the grant is enough; a positive answer starts the
                // same poll that the button starts when permission is already present.
                if (LocationPermissionHelper.onApproximateResult(this, result)) {
                    startLocationUpdatesAndFetch();
                }
            });

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before super sees it, so every resource lookup in this activity
        // uses the app's font scale.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    /**
     * Registers an always-enabled callback that routes back presses into this class's
     * onBackPressed, so the location-dialog check runs on every back press.
     */
    private void registerOnBackPressedCallback() {
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Calls the override below instead of the dispatcher, which would otherwise call
                // this callback again.
                SearchHomeActivity.this.onBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public void onBackPressed() {
        // In location-dialog mode back is ignored, so the caller gets a result only after a place
        // is picked.
        if (isFromLocationDialog)
            return;
        exitViaSystemBack();
    }

    /**
     * Turns the callback off for a moment so that the dispatcher falls through to the default back
     * handling. Without this the dispatcher would call the callback again and loop. The callback
     * is turned back on afterwards so later back presses are still intercepted.
     */
    private void exitViaSystemBack() {
        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(false);
        }
        getOnBackPressedDispatcher().onBackPressed();
        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();
        // Lets the window draw its own status bar background, and drops translucent status so that
        // the bar colour applies.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        fromWidgetConfig = getIntent().getBooleanExtra("from_widget_config", false);
        isFromLocationDialog = getIntent().getBooleanExtra("from_location_dialog", false);
        isFromOnboarding = getIntent().getBooleanExtra("from_onboarding", false);
        isFromNotificationSettings = getIntent().getBooleanExtra("from_notification_settings", false);
        italianOnly = getIntent().getBooleanExtra("italian_only", false);
        // The theme must be set before super.onCreate inflates anything. Onboarding always uses
        // the light theme, while other modes use the user's chosen theme.
        if (isFromOnboarding) {
            setTheme(R.style.calteRel_Theme_Light);
        } else {
            ThemeUtils.setCurrentTheme(this);
        }

        super.onCreate(savedInstanceState);
        registerOnBackPressedCallback();

        ScreenUtils.setOrientationByDevice(this);
        setContentView(R.layout.activity_search_home);

        // Goes edge to edge; the insets listener then pads the main container so content stays
        // clear of the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container),
                (view, insets) -> WindowInsetUtils.setViewInsetForFullscreen(view, insets));

        final View mainContentView = findViewById(R.id.main_content_container);

        searchPlaceEditText = findViewById(R.id.searchPlaceEditText);
        searchLensImageView = findViewById(R.id.searchLensImageView);

        backArrowImageView = findViewById(R.id.arrowBackImageView);
        favouritesRecyclerView = findViewById(R.id.favouritesRecyclerView);
        chronologyRecyclerView = findViewById(R.id.chronologyRecyclerView);
        searchListRecyclerView = findViewById(R.id.searchListRecyclerView);
        searchListContainer = findViewById(R.id.searchListContainer);
        deleteTextContainer = findViewById(R.id.deleteTextContainer);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        chronologyDeleteButton = findViewById(R.id.chronology_trash_button);

        favoritesButton = findViewById(R.id.favorites_button);

        favouritesContainer = findViewById(R.id.favouritesContainer);
        chronologyContainer = findViewById(R.id.chronology_container);

        titleTv = findViewById(R.id.title);
        searchExplanationTv = findViewById(R.id.searching_explanation);

        // Widget setup needs only a place, so the history trash button and the shortcut to
        // favourites are removed.
        if (fromWidgetConfig) {
            chronologyDeleteButton.setVisibility(View.GONE);
            favoritesButton.setVisibility(View.GONE);
        }

        searchPlaceEditText.requestFocus();

        searchPlaceEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The clear button shows only while the trimmed text is non-empty. In onboarding the
            // lens icon takes its place when the field is empty.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = s.toString().trim();
                if (searchText.length() == 0) {
                    deleteTextContainer.setVisibility(View.INVISIBLE);
                    if (isFromOnboarding)
                        searchLensImageView.setVisibility(View.VISIBLE);
                } else {
                    deleteTextContainer.setVisibility(View.VISIBLE);
                    if (isFromOnboarding)
                        searchLensImageView.setVisibility(View.GONE);
                }
                // A search starts at two trimmed characters: "R" hides the result list, and "Ro"
                // queries the database. The untrimmed text is what gets passed to search.
                if (s.toString().trim().length() >= 2) {
                    search(s.toString());
                    searchListContainer.setVisibility(View.VISIBLE);
                } else {
                    searchListContainer.setVisibility(View.GONE);
                }
            }
        });
        searchPlaceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key only closes the keyboard and consumes the action,
                // because results already follow each keystroke.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtility.HideKeyboard(SearchHomeActivity.this, v);
                    return true;
                }
                return false;
            }


        });

        backArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchHomeActivity.this.finish();
            }
        });

        // Favourites scroll horizontally in one row; fixed size lets RecyclerView skip
        // re-measuring when the items change.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        favouritesRecyclerView.setLayoutManager(llm);
        favouritesRecyclerView.setHasFixedSize(true);
        favouritesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Once the last favourite is no longer fully visible, the adapter is told to hide
                // the divider after the last item.
                if (!isLastVisible()) {
                    SearchHomeFavouritesAdapter adapter = (SearchHomeFavouritesAdapter) favouritesRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.hideLastItemDivider();
                    }
                }
            }
        });

        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes first, then asks the shared FragmentsManager, when it exists, to show
                // the favourites screen in the main activity.
                SearchHomeActivity.this.finish();
                if (FragmentsManager.getInstance() == null) {
                    return;
                }
                FavouritesFragment fragment = new FavouritesFragment();
                FragmentsManager.getInstance().setContentFragment(fragment, false);
            }
        });

        chronologyRecyclerView.setLayoutManager(new LinearLayoutManager(SearchHomeActivity.this));
        // With nested scrolling off, the history list scrolls as part of the NestedScrollView
        // instead of on its own.
        chronologyRecyclerView.setNestedScrollingEnabled(false);

        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // A drag inside the scroll view closes the keyboard. Returning false leaves the
                // event to the view, so scrolling still happens.
                if (action == MotionEvent.ACTION_MOVE) {
                    KeyboardUtility.HideKeyboard(SearchHomeActivity.this, nestedScrollView);
                }
                return false;
            }
        });

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Any vertical scroll change closes the keyboard; a horizontal-only change leaves
                // it open.
                if ((oldScrollY != scrollY)) {
                    KeyboardUtility.HideKeyboard(SearchHomeActivity.this, v);
                }
            }
        });

        chronologyDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteChronology();
            }
        });

        searchListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        deleteTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with an empty string, which hides the
                // clear button and the result list.
                searchPlaceEditText.setText("");
            }
        });

        TextView forecastItalyButton = findViewById(R.id.forecastItalyButton);

        // Posting waits until the button is attached, so the layout listener and originalY refer
        // to its laid-out position.
        forecastItalyButton.post(() -> {

            // Aggiungi un OnGlobalLayoutListener per rilevare quando il layout è stato completamente calcolato
            forecastItalyButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Rimuovi il listener per evitare chiamate multiple
                    forecastItalyButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Salva la posizione originale della vista
                    float originalY = forecastItalyButton.getY();

                    // Aggiungi un listener per osservare l'altezza dell'IME (tastiera)
                    ViewCompat.setOnApplyWindowInsetsListener(forecastItalyButton, (v, insets) -> {
                        // Ottieni l'altezza della tastiera
                        int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

                        // Calcola la posizione del bordo inferiore del pulsante sommata all'altezza della tastiera
                        int[] location = new int[2];
                        // Screen coordinates are used so that the button's bottom edge can be
                        // compared with the root view's height.
                        v.getLocationOnScreen(location);
                        int buttonBottomPosition = location[1] + v.getHeight() + keyboardHeight;

                        // Calcola di quanto spostare il pulsante
                        int screenHeight = v.getRootView().getHeight();
                        // For example, a button at screen y 1800 with height 120 and a keyboard of
                        // 900 gives a bottom of 2820. On a 2400 root that is an offset of 420, so
                        // the button moves to originalY minus 440. A zero or negative offset
                        // restores originalY.
                        int offset = buttonBottomPosition - screenHeight;

                        // Se offset è maggiore di 0, significa che il pulsante è coperto dalla tastiera
                        if (offset > 0) {
                            // Sposta la View verso l'alto della stessa quantità dell'offset
                            v.setY(originalY - offset - 20f); // sposta di altri 20px verso l'alto per un padding
                        } else {
                            // Lascia la View nella posizione originale se non è coperta
                            v.setY(originalY);
                        }
                        // Returning the insets unchanged leaves them available to the rest of the
                        // view tree.
                        return insets;
                    });
                }
            });

            // Forza la visualizzazione della tastiera
            forecastItalyButton.postDelayed(() -> {
                searchPlaceEditText.requestFocus();
                // The 100 ms delay lets the focus request settle before the keyboard is shown.
                KeyboardUtility.ShowKeyboard(this);
            }, 100);
        });

        // The shortcut shows only in normal navigation mode and only when remote config enables
        // it. The full variant relabels it as the interactive radar, and goToForecastItaly chooses
        // the screen on the same variant check.
        if (!fromWidgetConfig && !isFromLocationDialog && FirebaseRemoteConfigManager.getInstance().isWeatherItalyEnabled()) {
            if (!VariantUtils.isLightVersion())
                forecastItalyButton.setText(R.string.menu_interactive_radar_new);
            ViewCompat.setElevation(forecastItalyButton, 15);
            forecastItalyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToForecastItaly();
                }
            });
        } else {
            forecastItalyButton.setVisibility(View.GONE);
        }
        locationStandardButton = findViewById(R.id.locationStandardButton);
        onboardingCurrentPositionButton = findViewById(R.id.onboardingCurrentPositionButton);
        onboardingCurrentPositionSwitch = findViewById(R.id.switch_onboarding_current_position);

        // In location-dialog mode the screen becomes a plain picker with a title and an
        // explanation, and with no history, favourites, position button or back arrow.
        if (isFromLocationDialog) {
            chronologyContainer.setVisibility(View.GONE);
            favouritesContainer.setVisibility(View.GONE);
            locationStandardButton.setVisibility(View.GONE);
            backArrowImageView.setVisibility(View.GONE);
            titleTv.setVisibility(View.VISIBLE);
            searchExplanationTv.setVisibility(View.VISIBLE);
        }

        // Notification settings hide the standard position button; the adapters there also get
        // their bell click disabled.
        if (isFromNotificationSettings) {
            locationStandardButton.setVisibility(View.GONE);
        }

        if (isFromOnboarding) {
            mainContentView.setBackgroundResource(R.drawable.onboarding_background);
            backArrowImageView.setVisibility(View.GONE);
            searchPlaceEditText.setHint(R.string.onboarding_search_hint);

            View searchInputBackground = findViewById(R.id.searchInputBackground);
            searchInputBackground.setBackgroundResource(R.drawable.onboarding_search_bar_white_background);
            ViewGroup.LayoutParams bgParams = searchInputBackground.getLayoutParams();
            // Heights are given in dp and converted to pixels: at density 3.0, 52 dp becomes 156
            // px and the 100 dp top margin below becomes 300 px.
            bgParams.height = (int) (52 * getResources().getDisplayMetrics().density);
            searchInputBackground.setLayoutParams(bgParams);

            searchLensImageView.setVisibility(View.VISIBLE);

            View searchInputContainer = findViewById(R.id.searchInputContainer);
            ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) searchInputContainer.getLayoutParams();
            containerParams.topMargin = (int) (100 * getResources().getDisplayMetrics().density);
            searchInputContainer.setLayoutParams(containerParams);

            locationStandardButton.setVisibility(View.GONE);
            chronologyContainer.setVisibility(View.GONE);
            favouritesContainer.setVisibility(View.GONE);
            titleTv.setVisibility(View.GONE);
            searchExplanationTv.setVisibility(View.GONE);

            onboardingCurrentPositionButton.setVisibility(View.VISIBLE);
            // Tapping the row checks the switch, which runs the toggle listener; an already
            // checked switch is left alone.
            onboardingCurrentPositionButton.setOnClickListener(unused -> {
                if (!onboardingCurrentPositionSwitch.isChecked()) {
                    onboardingCurrentPositionSwitch.setChecked(true);
                }
            });
            onboardingCurrentPositionSwitch.setOnCheckedChangeListener(this::onOnboardingCurrentPositionToggled);
        }

        // The default result is cancelled; only goToHome in result mode or the onboarding position
        // path replace it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    /**
     * Rebuilds the favourites row from the database on each resume and after each toggle. Only
     * type-0 entries are kept, each as a Meteo placeholder that holds just the lid and the name
     * with an empty situation map. The network fill then runs in the background.
     */
    private void setFavourites() {
        List<Map<String, String>> l_itemsTmp = DBUtils.getFavourites(this, false);
        ArrayList<Meteo> l_items = new ArrayList<>();
        try {
            for (Map<String, String> m : l_itemsTmp) {
                // If any entry throws while being parsed, the catch below ends the loop, and only
                // the entries already added are shown.
                if (Integer.parseInt(m.get("type")) == 0) {
                    Meteo favourite = new Meteo();
                    HashMap<String, String> loc = new HashMap<>();
                    loc.put("lid", m.get("id"));
                    loc.put("nome", m.get("citta"));
                    favourite.setLocalita(loc);
                    favourite.setSituazione(new HashMap<>());
                    l_items.add(favourite);
                }
            }
        } catch (Exception e) {
        }

        // The click handler reads the lid and name back out of the placeholder map, so the lid
        // must stay a numeric string.
        SearchHomeFavouritesAdapter adapterFavourites = new SearchHomeFavouritesAdapter(l_items, item -> goToHome(Integer.parseInt((String) item.getLocalita().get("lid")), (String) item.getLocalita().get("nome")));
        favouritesRecyclerView.setAdapter(adapterFavourites);

        if (l_items.isEmpty()) {
            favouritesContainer.setVisibility(View.GONE);
        }

        loadFavoriteSituation(l_items, 0);
    }

    /**
     * Fills favourites one by one, in order. Each request's callback starts the next index,
     * whether it succeeds or fails, so a failure only leaves that item as a placeholder. The chain
     * ends when index reaches the list size.
     */
    private void loadFavoriteSituation(final ArrayList<Meteo> l_items, final int index) {
        if (l_items == null) {
            return;
        }
        if (index < l_items.size()) {
            WSManager manager = new WSManager(this, new WSManager.WSManagerListener() {
                @Override
                public void onWSConnectionError() {
                    loadFavoriteSituation(l_items, index + 1);
                }

                @Override
                public void onWSError(Exception e) {
                    loadFavoriteSituation(l_items, index + 1);
                }

                @Override
                public void onWSResponse(Object res) {
                    // The first returned Meteo replaces the placeholder at the same index, which
                    // keeps the row order. The whole adapter is then refreshed.
                    ArrayList<Meteo> l_meteo = (ArrayList<Meteo>) res;
                    Meteo meteo = l_meteo.get(0);
                    l_items.remove(index);
                    l_items.add(index, meteo);
                    SearchHomeFavouritesAdapter adapter = (SearchHomeFavouritesAdapter) favouritesRecyclerView.getAdapter();
                    adapter.setFavourites(l_items);
                    adapter.notifyDataSetChanged();
                    loadFavoriteSituation(l_items, index + 1);
                }
            });
            // Requests the situation for this single lid, parsed from the placeholder's "lid"
            // entry.
            manager.getSituations(Collections.singletonList(Integer.parseInt((String) l_items.get(index).getLocalita().get("lid"))), 0);
        }
    }

    @Override
    public void onFavouriteItemClick(Object object) {
        if (object instanceof LocationChronology) {
            LocationChronology item = (LocationChronology) object;

            int lid = Integer.parseInt(item.getLid());
            if (DBUtils.isFavourites(this, lid, currentType)) {
                DBUtils.delFavourites(lid + "", this);
                MainActivity.saveFavourites();
                setFavourites();
            } else {
                if (DBUtils.putFavourites(lid, this, false, currentType)) {
                    MainActivity.saveFavourites();
                    PushManager.sendEvent(this, "add_favorite");
                    setFavourites();
                }
            }
        } else if (object instanceof Map) {
            Map<String, String> favourite = (Map<String, String>) object;

            int lid = Integer.parseInt(favourite.get("id"));
            if (!DBUtils.isFavourites(this, lid, currentType)) {
                if (DBUtils.putFavourites(lid, this, false, currentType)) {
                    MainActivity.saveFavourites();
                    PushManager.sendEvent(this, "add_favorite");
                    setFavourites();
                }
            } else {
                DBUtils.delFavourites(lid + "", this);
                MainActivity.saveFavourites();
                setFavourites();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the position poll and the location updates, so no timer task or WS lookup outlives
        // a paused screen.
        stopLocationFetch();
        if (searchPlaceEditText != null) {
            KeyboardUtility.HideKeyboard(this, searchPlaceEditText);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFavourites();
        setChronology();

        // The listener is attached on each resume. When the helper reports that permission is
        // usable, the poll starts now. Otherwise updates stop, and locationPermissionLauncher
        // starts the poll if the user grants access.
        locationStandardButton.setOnClickListener(view -> {
            if (LocationManager.getInstance() == null) {
                return;
            }
            if (LocationPermissionHelper.requestApproximateLocationOrPrompt(
                    this, locationPermissionLauncher, null)) {
                startLocationUpdatesAndFetch();
            } else {
                LocationManager.getInstance().stopLocationUpdates();
            }
        });

    }

    /**
     * Only switching on acts. Disabled location services revert the switch and show a dialog. An
     * existing foreground permission returns at once. Otherwise both fine and coarse are
     * requested, and the launcher callback takes over.
     */
    private void onOnboardingCurrentPositionToggled(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) return;

        if (!LocationManager.isLocationServicesEnabled(this)) {
            setOnboardingPositionSwitchCheckedSilently(false);
            LocationPermissionHelper.showLocationServicesDisabledDialog(this);
            return;
        }

        if (LocationManager.isForegroundLocationPermissionEnabled(this)) {
            returnCurrentPositionToOnboarding();
            return;
        }

        AnalyticsUtils.getInstance().sendEvent(EVENT_ENABLE_POSITION, null);
        onboardingLocationPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    // Flipping the switch from the listener must not retrigger the dialog from inside the callback.
    private void setOnboardingPositionSwitchCheckedSilently(boolean checked) {
        onboardingCurrentPositionSwitch.setOnCheckedChangeListener(null);
        onboardingCurrentPositionSwitch.setChecked(checked);
        onboardingCurrentPositionSwitch.setOnCheckedChangeListener(this::onOnboardingCurrentPositionToggled);
    }

    /**
     * True when no rationale should be shown for either permission. This is checked only after a
     * denial, where it means the system will no longer show its request dialog.
     */
    private boolean isLocationPermissionPermanentlyDenied() {
        return !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void openLocationSettings() {
        // Opens this app's details page in system settings, identified by a package URI built from
        // its own package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private void returnCurrentPositionToOnboarding() {
        // The caller reads "use_current_position" from the result; finishing here delivers it at
        // once.
        Intent result = new Intent();
        result.putExtra("use_current_position", true);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Clears any earlier poll, starts location updates, then checks the cached location every 500
     * ms starting immediately. The first non-null location stops the timer and asks WSManager for
     * the matching place on the UI thread.
     */
    private void startLocationUpdatesAndFetch() {
        stopLocationFetch();
        LocationManager.getInstance().startLocationUpdates();
        locationRetryCount = 0;
        // The task cancels the local timer it belongs to, not the field, so a later restart that
        // replaces the field does not break it.
        final Timer timer = new Timer();
        locationRetryTimer = timer;
        locationRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Location cached = LocationManager.getInstance().getCurrentLocation();
                if (cached != null) {
                    timer.cancel();
                    // The lookup's reply arrives in this activity's onWSResponse, which opens the
                    // first matching location.
                    runOnUiThread(() ->
                            new WSManager(SearchHomeActivity.this, SearchHomeActivity.this)
                                    .getLocations(cached.getLatitude(), cached.getLongitude(), true));
                    return;
                }
                // Runs happen at 0, 500, ... 4500 ms; the tenth empty run brings the count to 10,
                // cancels the timer and shows the error toast, so the wait lasts about 4.5
                // seconds.
                if (++locationRetryCount >= 10) {
                    timer.cancel();
                    runOnUiThread(SearchHomeActivity.this::showLocationError);
                }
            }
        }, 0L, 500L);
    }

    /**
     * Safe to call when nothing is running; both checks allow for a missing timer or a missing
     * LocationManager instance.
     */
    private void stopLocationFetch() {
        if (locationRetryTimer != null) {
            locationRetryTimer.cancel();
            locationRetryTimer = null;
        }
        if (LocationManager.getInstance() != null) {
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    private void showLocationError() {
        // Resets the retry count so that the next attempt starts from zero.
        locationRetryCount = 0;
        Toast.makeText(this, R.string.no_location_found, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWSConnectionError() {
        // Connection errors and other WS errors show the same no-connection toast.
        Toast.makeText(this, R.string.noconnection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWSError(Exception e) {
        Toast.makeText(this, R.string.noconnection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWSResponse(Object res) {
        // Only MeteoLocation replies are handled. The first location's id opens the home screen.
        // An empty list, or an id that fails to parse, ends in the no-location toast.
        if (res instanceof MeteoLocation) {
            MeteoLocation l_meteo = (MeteoLocation) res;
            if (l_meteo.getLocations().size() > 0) {
                Map<String, String> location = (Map<String, String>) l_meteo.getLocations().get(0);

                try {
                    if (customUserPosition != null)
                        goToHome(Integer.parseInt(location.get("id")), customUserPosition);
                    else
                        goToHome(Integer.parseInt(location.get("id")), null);
                } catch (Exception e) {
                    showLocationError();
                }
            } else {
                showLocationError();
            }
        }
    }

    /**
     * Loads the history from the "Chronology" preference as JSON. An empty string makes Gson
     * return null, which gives an empty list. Only type "0" rows are kept, and the adapter gets
     * both an open action and a single-row delete action.
     */
    private void setChronology() {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<LocationChronology>>() {
        }.getType();
        // Gson's TypeToken keeps the generic element type, so the rows come back as
        // LocationChronology objects, not maps.
        ArrayList<LocationChronology> items_temp = gson.fromJson(settings.getString("Chronology", ""), listType);
        final ArrayList<LocationChronology> items = new ArrayList<>();
        if (items_temp != null && !items_temp.isEmpty())
            for (LocationChronology chronologyLocation : items_temp)
                if (chronologyLocation.getType().equalsIgnoreCase("0"))
                    items.add(chronologyLocation);

        SearchAndChronolgyHomeAdapter adapter = new SearchAndChronolgyHomeAdapter(this, items,
                (lid, lname) -> goToHome(lid, lname),
                lid -> deleteSingleChronologyItem(lid));

        adapter.setOnFavouriteClickListener(this);
        // The same bell and favourite settings are applied here as to search results, so both
        // lists behave alike in notification-settings mode.
        adapter.setDisableBellClick(isFromNotificationSettings);
        chronologyRecyclerView.setAdapter(adapter);
    }

    /**
     * Each call cancels the previous task with interruption, so only the newest query is likely to
     * reach the screen. The single-thread executor runs queries one after another. The interrupt
     * checks before and after the database call drop stale work, and the new adapter is installed
     * on the UI thread.
     */
    private void search(String text) {
        if (currentSearchTask != null) {
            currentSearchTask.cancel(true);
        }

        currentSearchTask = searchExecutor.submit(() -> {
            if (Thread.currentThread().isInterrupted()) return;
            // lastSearchNids is passed to the search; isLocationItalian later reads the same map
            // before falling back to its own query.
            List items = DBUtils.searchLocations(this, text, lastSearchNids);
            if (Thread.currentThread().isInterrupted()) return;
            runOnUiThread(() -> {
                final SearchAndChronolgyHomeAdapter adapter = new SearchAndChronolgyHomeAdapter(SearchHomeActivity.this, items, (lid, lname) -> goToHome(lid, lname)
                );
                adapter.setOnFavouriteClickListener(SearchHomeActivity.this);

                adapter.setDisableBellClick(isFromNotificationSettings);
                // During onboarding, search rows hide their favourite button because the
                // favourites views are hidden there.
                adapter.setHideFavouriteButton(isFromOnboarding);
                searchListRecyclerView.setAdapter(adapter);

            });
        });
    }

    /**
     * When italianOnly is set, places outside the accepted countries stop here with a toast.
     * Result modes (widget, location dialog, notification settings) return name, id and type 0 as
     * RESULT_OK. Normal mode opens HomeFragment through FragmentsManager, or just finishes when no
     * manager exists.
     */
    private void goToHome(int lid, String locationName) {
        if (italianOnly && !isLocationItalian(lid)) {
            Toast.makeText(this, R.string.notifications_settings_alerts_italian_only, Toast.LENGTH_SHORT).show();
            return;
        }

        if (fromWidgetConfig || isFromLocationDialog || isFromNotificationSettings) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("place_name", locationName);
            resultIntent.putExtra("place_id", lid);
            resultIntent.putExtra("place_type", 0);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            if (FragmentsManager.getInstance() == null) {
                SearchHomeActivity.this.finish();
            } else {
                // The flags tell the main activity that this navigation came from search; they are
                // set before the fragment swap that reads them.
                FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
                FragmentsManager.getInstance().getMainActivity().setGoFromHomeSearch(true);
                HomeFragment homeFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("lid", lid);
                bundle.putInt("type", 0);
                if (locationName != null)
                    bundle.putString("custom_user_position", locationName);
                homeFragment.setArguments(bundle);
                FragmentsManager.getInstance().setContentFragment(homeFragment, true);
                SearchHomeActivity.this.finish();
            }
        }
    }

    /**
     * Opens the radar screen in the full variant and the Italy forecast in the light variant, with
     * the same interstitial flag set as in goToHome, then finishes.
     */
    private void goToForecastItaly() {
        if (FragmentsManager.getInstance() == null) {
            SearchHomeActivity.this.finish();
            return;
        }
        FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);

        if (!VariantUtils.isLightVersion()) {
            RadarMapsNewFragment fragment = new RadarMapsNewFragment();
            FragmentsManager.getInstance().setContentFragment(fragment, true);
        } else {
            ForecastItalyFragment fragment = new ForecastItalyFragment();
            FragmentsManager.getInstance().setContentFragment(fragment);
        }

        SearchHomeActivity.this.finish();
    }

    /**
     * Compares the last fully visible position with the last index. For 5 items, position 4 gives
     * true and 3 gives false. A null adapter or null layout manager gives false.
     */
    boolean isLastVisible() {
        LinearLayoutManager layoutManager =
                ((LinearLayoutManager) favouritesRecyclerView.getLayoutManager());
        if (layoutManager != null) {
            int pos = layoutManager.findLastCompletelyVisibleItemPosition();
            if (favouritesRecyclerView.getAdapter() == null) return false;
            return pos >= favouritesRecyclerView.getAdapter().getItemCount() - 1;
        }
        return false;
    }

    /**
     * After a yes, the whole history is cleared by storing an empty string, which setChronology
     * reads back as an empty list. No leaves it unchanged.
     */
    private void deleteChronology() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.attention));

        alertDialogBuilder
                .setMessage(getString(R.string.delete_chronology_alert));

        alertDialogBuilder.setNeutralButton(getString(R.string.no), null);

        alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SearchHomeActivity.this).edit();
            editor.putString("Chronology", "");
            editor.apply();
            setChronology();
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Removes only type "0" rows whose lid matches, keeping every other row. For lid "12", a
     * type-0 row with lid "12" is dropped, while a type-1 row with lid "12" stays. The list is
     * written back as JSON and reloaded.
     */
    private void deleteSingleChronologyItem(final String lid) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.attention));

        alertDialogBuilder
                .setMessage(getString(R.string.delete_single_chronology_alert));

        alertDialogBuilder.setNeutralButton(getString(R.string.no), null);

        alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<LocationChronology>>() {
            }.getType();
            ArrayList<LocationChronology> items = gson.fromJson(settings.getString("Chronology", ""), listType);
            ArrayList<LocationChronology> newItems = new ArrayList<>();

            for (LocationChronology row : items) {
                if (!(row.getType().equalsIgnoreCase("0")) || (!row.getLid().equalsIgnoreCase(lid)))
                    newItems.add(row);
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("Chronology", gson.toJson(newItems));
            editor.apply();
            setChronology();
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Uses the cached country code first, fetches it from the database on a miss and caches a
     * found value. A lid whose code cannot be found is allowed. Otherwise only "IT" and "SM" pass,
     * in any letter case.
     */
    private boolean isLocationItalian(int lid) {
        String nid = lastSearchNids.get(lid);
        if (nid == null) {
            nid = fetchNidForLid(lid);
            if (nid != null)
                lastSearchNids.put(lid, nid);
        }
        if (nid == null) return true;
        return nid.equalsIgnoreCase("IT") || nid.equalsIgnoreCase("SM");
    }

    /**
     * Reads the country code for one lid from the bundled database, opened read-only, with the lid
     * bound as a query argument. A missing row or any exception gives null. Cursor and database
     * are closed in finally on every path.
     */
    private String fetchNidForLid(int lid) {
        android.database.sqlite.SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                    null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("SELECT nid FROM localita WHERE _id = ? LIMIT 1", new String[]{ String.valueOf(lid) });
            if (cursor.moveToFirst()) return cursor.getString(0);
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    /**
     * Maps lid to country code; search passes it to DBUtils, and isLocationItalian reads and
     * extends it.
     */
    private final Map<Integer, String> lastSearchNids = new HashMap<>();
    /**
     * A single worker thread keeps searches in order, and currentSearchTask holds the latest one
     * so that the next search can cancel it.
     */
    private final java.util.concurrent.ExecutorService searchExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private java.util.concurrent.Future<?> currentSearchTask;

}
