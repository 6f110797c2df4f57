/*
 * Shows the forecast home screen for one location and keeps its collapsing header, background and
 * scrolling list in step with the loaded data. onCreateView picks the location from the arguments,
 * then the first favourite, then the last visited place, then the configured default. onStart asks
 * WSManager for the forecast with this fragment as listener. onWSResponse stores the Meteo,
 * rebuilds every widget's data from the saved customization JSON and remote-config flags, and
 * calls updateLayout. updateLayout fills the header, background and ticker, then calls
 * updateAdapter, which builds the mixed homeArray rendered by HomeDayAdapter. Click handlers map
 * list positions back to day indexes using the same header and ad-position fields that
 * updateAdapter sets, and onOffsetChanged shares header-height fields with the hourly-box resize
 * methods.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.EphemeridesActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.SearchHomeActivity;
import com.calterel.android.calterel.WeatherAlertsActivity;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.adapter.HomeSituationBoxGridAdapter;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.config.AppIndexing;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.AirQualityManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.VideoBackgroundManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.CustomizeHomeButton;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.HighlightMenuTag;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineWidgetForecast;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsHomeList;
import com.calterel.android.calterel.model.WebcamWidgetData;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.model.weather.WeatherAlert;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.utils.ActionButton;
import com.calterel.android.calterel.utils.AdUtils;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.HourlyForecastResolver;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.views.HomeChartsWidget;
import com.calterel.android.calterel.views.HomeTickerView;
import com.calterel.android.calterel.views.HomeWebcamsWidget;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements the list, adapter, ticker, web-service, app-bar and hour-grid callback interfaces, so
 * every one of those sources calls back into this single instance and reads or changes the same
 * fields.
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener, WSManager.WSManagerListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, HomeDayAdapter.HomeWidgetsListener, HomeDayAdapter.HomeDayAdapterCompareForecastsListener, AppBarLayout.OnOffsetChangedListener, HomeDayAdapter.HeaderRowsListener, HomeTickerView.HomeTickerViewListener, HomeSituationBoxGridAdapter.OnItemHourBoxClick {
    private static final String TAG = "HomeFragment";

    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressView;
    private ImageView weatherBG;
    /**
     * Day index from the "dayIndex" argument, or -1 for none. The first updateLayout after data
     * arrives uses it once to open the day detail instead of drawing the home, then resets it to
     * -1.
     */
    private int dayIndexToOpen = -1;
    private ImageView headerWeatherIcon, flagIcon, homeHeaderHourlyCloseButton, homeHeaderHourlyShowButton;
    private TextView headerLocation, headerSituation;
    private GridView gridView;

    private LinearLayout homeHeaderHourlyContainer, boxInfoComplete, boxHour;

    private ActivityResultLauncher<Intent> defaultLocationSearchLauncher;

    private RelativeLayout homeSituationContainer;

    private String appIndexUrl;

    private ListView daysList;
    /**
     * Stays null until the first forecast arrives. onStart uses null to decide between requesting
     * data and redrawing from this cached copy, and most handlers do nothing while it is null.
     */
    private Meteo meteoInfo = null;
    private SkiinfoReport skiinfoReport = null;
    private AirQuality airQualityInfo = null;
    private HomeChartsWidget.HomeChartsData chartsDataInfo;
    private MarineWidgetForecast marineForecastInfo;
    private InteractiveRadarMapWidget radarMapWidget;
    private WebcamWidgetData webcamsWidgetData;
    private EphemeridesWidgetData ephemeridesWidgetData;
    private ClimaticAveragesWidgetData climaticAveragesWidgetData;
    private MeteoNewsHomeList meteoNewsHomeListWidget;

    /**
     * Location id and type for every request. Types 0 and 10 get the normal menu, right drawer and
     * "last visited" saving. Type 7, which the code treats as a highway, gets no widgets, no
     * collapsing header and no customize button. Type 0 becomes 10 when the "detail_hour_three"
     * preference is off.
     */
    private int currentLid;
    private int currentType;

    /**
     * hasHeaderInList is true when the first row of homeArray is a header item (news list, custom
     * background campaign or radar map). The click handlers then subtract one to reach the day
     * index. showNewsInHeader is flipped by the news callbacks.
     */
    private boolean hasHeaderInList = false, showNewsInHeader = false;
    private boolean isCustomAdvLoaded = false;
    private List<MeteoNews> newsList = null;
    /**
     * hasWidgets is true when onWSResponse built at least one widget data object. It switches
     * updateAdapter into widget mode: ads are appended instead of placed between days, and the
     * widget rows and native-ad marker are added. widgets holds the user's ordering, parsed from
     * JSON on each response.
     */
    private boolean hasWidgets = false;
    private ArrayList<HomeWidget> widgets;

    /**
     * Both ad views are cached in FragmentsManager, so a rebuild of the list reuses an already
     * loaded ad. onStop clears the cache, so the next visible session creates them again.
     */
    private MeteoRectangleAdView adView = null, nestedAdView = null;
    private boolean isADCustomClick = false;
    private boolean isFooterAdLoading = false;
    /**
     * Raw list mixing day Maps, marker Strings, widget data objects, ad views and a
     * CustomizeHomeButton. HomeDayAdapter decides how to draw each element from its class or
     * value, so the order built here is the order on screen.
     */
    private ArrayList homeArray = null;
    private int previousVisibleItemIndex = -1;
    /**
     * advPos is the list index of the Middle2 ad once added. nestedAdvPos starts as the server's
     * "pos" value and, after adjustment in updateAdapter, is the index where the rectangle ad was
     * inserted; the click handlers compare against it.
     */
    private int advPos = 0, nestedAdvPos = 0;
    private HomeTickerView tickerView;
    private TextView temperature, fahrenheitLabel;
    private TextView hour, minute;

    /**
     * Screen diagonal in inches, rounded to one decimal and passed to HomeDayAdapter. It stays 0.0
     * if the measurement in onCreateView throws.
     */
    private double screenInches = 0.0;

    HomeDayAdapter daysAdapter = null;

    /**
     * Set once a video background is playing, so onResume can reapply the transparent status bar
     * after returning from another screen.
     */
    private boolean showVideoBg = false;
    /**
     * True while the list shows at most seven days. The adapter's update-layout callback toggles
     * it, and a swipe refresh or widget change resets it to true.
     */
    boolean isFirstSevenDays = true;

    /**
     * Header collapse
     */
    private AppBarLayout appBarLayout;
    private View collapsingLayoutView;      // CollapsingToolbarLayout whose min height follows the hourly box
    /**
     * Header height and collapsing-layout minimum height captured the first time
     * resizeHeaderForHourlyBox runs. Zero means not captured yet. All later sizes are computed
     * from these, so they must hold the values before any resize.
     */
    private int appBarBaseHeight = 0;
    private int appBarBaseMinHeight = 0;
    private View homeTickerContainer;
    /**
     * Whether the ticker strip currently takes space in the header. hiddenTickerReduction and the
     * resize code subtract the ticker height when this is false.
     */
    private boolean tickerShownInHeader = true;
    /**
     * Fixed at the first positive total scroll range seen. Translations in onOffsetChanged keep
     * this scale even after the header later grows or shrinks for the hourly box.
     */
    private float scrollRange = -1f;
    private int hourlyBoxFullHeight = 0;            // natural (unclamped) hourly container height, captured while open
    private int hourlyBoxExtra = 0;                 // extra height the expanded hourly box needs vs the normal header
    private boolean applyingHeaderResize = false;   // guards appBar/minHeight updates to avoid re-entrant offset loops

    /**
     * Listener whose three callbacks do nothing. It is handed out through getWsManagerListener
     * when a WSManager needs a listener but its results should be ignored.
     */
    private final WSManager.WSManagerListener WSManagerThirdPartyTrackerListener = new WSManager.WSManagerListener() {
        @Override
        public void onWSConnectionError() {}

        @Override
        public void onWSError(Exception e) {}

        @Override
        public void onWSResponse(Object response) {}
    };

    /**
     * Public no-argument constructor, which the Android framework needs to recreate the fragment.
     * Location and options come from arguments, not constructor parameters.
     */
    public HomeFragment() {
    }

    // The custom background campaign's handler (HomeFragmentAdvCustomListener) reaches the fragment through these.

    static void setAdvCustomBackgroundLoaded(HomeFragment homeFragment, boolean loaded) {
        homeFragment.isCustomAdvLoaded = loaded;
    }

    static ImageView getBackgroundView(HomeFragment homeFragment) {
        return homeFragment.weatherBG;
    }

    static ListView getRecyclerView(HomeFragment homeFragment) {
        return homeFragment.daysList;
    }

    static WSManager.WSManagerListener getWsManagerListener(HomeFragment homeFragment) {
        return homeFragment.WSManagerThirdPartyTrackerListener;
    }

    static void setFooterAdLoading(HomeFragment homeFragment, boolean loading) {
        homeFragment.isFooterAdLoading = loading;
    }

    static void setAdvCustomBackgroundClicked(HomeFragment homeFragment, boolean clicked) {
        homeFragment.isADCustomClick = clicked;
    }

    /**
     * Image span that centres its drawable on the vertical middle of the text instead of sitting
     * on the baseline. upBias then raises it by that fraction of the drawable's own height.
     */
    private static class CenteredImageSpan extends ImageSpan {
        private final float upBias; // >0 shifts image upward

        CenteredImageSpan(Context ctx, int drawableResId, float upBias) {
            super(ctx, drawableResId);
            this.upBias = upBias;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text,
                         int start, int end, float x, int top, int y, int bottom,
                         @NonNull Paint paint) {

            Drawable d = getDrawable();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();

            // y is the baseline; ascent is negative and descent positive, so half their sum is the
            // offset from the baseline to the middle of the glyph box. With ascent -40 and descent
            // 10 the centre is y - 15.
            int lineCenter = y + (fm.ascent + fm.descent) / 2;
            int drawableH = d.getBounds().height();

            // A 40px drawable with upBias 0.18 gives drawTop = lineCenter - 20 - round(7.2) =
            // lineCenter - 27, i.e. centred and then 7px higher.
            int drawTop = lineCenter - (drawableH / 2) - Math.round(drawableH * upBias);

            // save/restore confines the translate to this drawable, so text drawn after the span
            // is not shifted.
            canvas.save();
            canvas.translate(x, drawTop);
            d.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any custom-background click state left from a previous view of this fragment.
        isADCustomClick = false;

        // Diagonal from the real display size: pixels divided by dpi in float for each axis, then
        // Pythagoras. For example, 1080x2340 at 440 dpi gives sqrt(2.45² + 5.32²) ≈ 5.857, rounded
        // to 5.9. Any exception leaves screenInches at 0.0 and creation continues.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

            screenInches = Math.sqrt(x + y);

            // Multiplying by 10, rounding and dividing by 10 keeps one decimal: 5.857 → 58.57 → 59
            // → 5.9.
            screenInches = Math.round(screenInches * 10);
            screenInches = screenInches / 10;

            Log.d(getString(R.string.app_name).toUpperCase(), "Screen inches: " + screenInches);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without this, onCreateOptionsMenu is not called and the drawer and favourite actions do
        // not appear.
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(Color.parseColor("#78757d"));

        Toolbar toolbar = FragmentsManager.getInstance().getMainActivity().getToolbar();
        // Runs after the toolbar's pending work so the menu icon replaces whatever the previous
        // screen set. The context check skips it if the fragment was detached before the post ran.
        toolbar.post(() -> {
            if (getContext() == null) return;
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            toolbar.setNavigationIcon(R.drawable.header_menu_icon);
            toolbar.setNavigationContentDescription("Menu");
        });

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        Bundle args = getArguments();
        // A "lid" argument selects the location directly. "dayIndex" is removed after reading, so
        // a later view creation from the same arguments does not reopen the day detail.
        if(args != null && args.containsKey("lid")){
            currentLid = args.getInt("lid", AppConfiguration.DEFAULT_LOCATION_ID);
            currentType = args.getInt("type", 0);
            dayIndexToOpen = args.getInt("dayIndex",-1);
            args.remove("dayIndex");
            if(args.getBoolean("backButtonShow",false))FragmentsManager.getInstance().getMainActivity().showBackButton();
        } else {
            // Fallback order: the first favourite, then the last locality saved by onStart, then
            // the app default. Each id and type is parsed from its String with Integer.parseInt.
            List<Map<String, String>> favs = DBUtils.getFavourites(getActivity(), true);
            SharedPreferences savedPlace = getActivity().getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
            int lid = savedPlace.getInt("lid", -1);
            if (favs != null && favs.size() > 0) {
                currentLid = Integer.parseInt(favs.get(0).get("id"));
                currentType = Integer.parseInt(favs.get(0).get("type"));
            } else if (lid != -1) {
                currentLid = lid;
                currentType = savedPlace.getInt("type", 0);
            } else {
                Map<String, String> defaultLocation = AppConfiguration.getDefaultLocation(getActivity());
                currentLid = Integer.parseInt(defaultLocation.get("id"));
                currentType = Integer.parseInt(defaultLocation.get("type"));
            }
        }

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Swipe refresh hides the list and resets to the seven-day view, then issues a new
        // request. onWSResponse via updateLayout, or either error callback, stops the spinner and
        // shows the list again.
        refreshLayout.setOnRefreshListener(() -> {
            daysList.setVisibility(View.GONE);
            isFirstSevenDays = true;
            new WSManager(getActivity(), this).getForecast(currentLid, currentType);
        });

        progressView = (ProgressBar) rootView.findViewById(R.id.home_progress);
        weatherBG = (ImageView) rootView.findViewById(R.id.background_weather);
        headerWeatherIcon = (ImageView) rootView.findViewById(R.id.home_header_weather_icon);
        flagIcon = rootView.findViewById(R.id.flag_icon);
        headerLocation = (TextView) rootView.findViewById(R.id.home_header_location_label);
        headerSituation = (TextView) rootView.findViewById(R.id.home_header_situation_label);
        daysList = (ListView) rootView.findViewById(R.id.home_days_list);
        daysList.setNestedScrollingEnabled(true);

        boxInfoComplete = rootView.findViewById(R.id.boxIcon);
        boxHour = rootView.findViewById(R.id.boxHour);

        // Runs before onStart issues the first request, so type 10 is what the server request, the
        // menu choice and the last-visited record all see.
        if (currentType == 0) {
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("detail_hour_three", true))
                currentType = 10;
        }

        headerWeatherIcon.setOnClickListener(v -> onWeatherIconLocationNameClick());
        headerLocation.setOnClickListener(v -> onWeatherIconLocationNameClick());

        homeSituationContainer = rootView.findViewById(R.id.home_situation_container);
        homeHeaderHourlyContainer = rootView.findViewById(R.id.home_header_hourly_container);
        homeHeaderHourlyCloseButton = rootView.findViewById(R.id.home_header_hourly_close_button);
        homeHeaderHourlyShowButton = rootView.findViewById(R.id.home_header_hourly_show_button);
        // The close and show buttons swap the header between the situation box and the hourly box.
        // showHeaderHourlyBox also re-anchors the ticker and resizes the app bar.
        homeHeaderHourlyCloseButton.setOnClickListener(v -> showHeaderHourlyBox(false));
        homeHeaderHourlyShowButton.setOnClickListener(v -> showHeaderHourlyBox(true));

        appBarLayout = rootView.findViewById(R.id.header_layout);
        // Registers onOffsetChanged, which drives every header scale, fade and resize during
        // collapse.
        appBarLayout.addOnOffsetChangedListener(this);
        tickerShownInHeader = true;

        Dips.setTabletColumnWidth(appBarLayout);
        Dips.setTabletColumnWidth(rootView.findViewById(R.id.swipe_container));

        gridView =  rootView.findViewById(R.id.home_situation_minutes);

        temperature = rootView.findViewById(R.id.temperature);
        fahrenheitLabel = rootView.findViewById(R.id.fahrenheit_label);
        hour = rootView.findViewById(R.id.hour);
        minute = rootView.findViewById(R.id.minutes);

        return rootView;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        // Undoes onResume, which hid the activity's fake action bar background. It is restored to
        // visible, themed and fully opaque for the next screen.
        super.onDestroyView();
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setAlpha(1.0f);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets the adapter is reattached so every row is recreated with the new
        // configuration's resources, not just rebound.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (daysList != null && daysAdapter != null) {
                daysList.setAdapter(daysAdapter);
                daysAdapter.notifyDataSetChanged();
            }
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Types 0 and 10 get the full home menu; any other type gets the alternative menu.
        if (currentType == 0 || currentType == 10) {
            inflater.inflate(R.menu.home_actions, menu);
        } else {
            inflater.inflate(R.menu.home_alternative_actions, menu);
        }

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("");
        // The drawer item or its action view can be missing in the inflated menu; the
        // NullPointerException is swallowed so the rest of the menu still sets up.
        try {
            ActionButton actionButton = (ActionButton) menu.findItem(R.id.action_drawer).getActionView();
            actionButton.setMenuData(menu, R.id.action_drawer);
        } catch (NullPointerException e) {
            // Do nothing
        }

        try {
            ActionButton actionButton = (ActionButton) menu.findItem(R.id.action_favourite).getActionView();
            actionButton.setMenuData(menu, R.id.action_favourite);

            // The favourite button's icon shows whether this lid and type pair is already stored
            // as a favourite.
            if (DBUtils.isFavourites(getActivity(), currentLid, currentType)) {
                actionButton.setIcon(R.drawable.header_fav_icon_new_menu);
            } else {
                actionButton.setIcon(R.drawable.header_fav_icon_new);
            }
        } catch (NullPointerException e) {
            // Do nothing
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_drawer:
                // The drawer opens only once meteoInfo is loaded, because updateLayout installs
                // the right drawer fragment from that data. For other types the item is hidden
                // instead.
                if (currentType == 0 || currentType == 10) {
                    if (meteoInfo != null) {
                        AnalyticsUtils.getInstance().sendEvent("occhiello", "apertura occhiello", "città-"+ meteoInfo.getLocalita().get("lid"));

                        ((MainActivity) getActivity()).openRightDrawer();
                    }
                } else {
                    item.setVisible(false);
                }
                break;
            case R.id.action_favourite:
                // Tapping favourite on a place not yet saved stores it, saves favourites and
                // switches the icon. On a place already saved it opens the favourites list in the
                // menu and does not remove it.
                if (!DBUtils.isFavourites(getActivity(), currentLid, currentType)) {
                    if (DBUtils.putFavourites(currentLid, getActivity(), false, currentType)) {
                        MainActivity.saveFavourites();
                        PushManager.sendEvent(getActivity(), "add_favorite");
                        ((ActionButton) item.getActionView()).setIcon(R.drawable.header_fav_icon_new_menu);
                    }
                } else {
                    MenuFragment menuFragment = FragmentsManager.getInstance().getActualMenuFragment();
                    if (menuFragment != null){
                        menuFragment.showFavouritesList();
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden while this screen shows, so the header and background reach the top;
        // onDestroyView shows it again.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
        if (showVideoBg) {
            changeSystemUIWhilePlayingBackgroundVideo();
        }
        ((MainActivity) getActivity()).getTabBarView().setHomeSelected();
        if (currentType == 0 || currentType == 10 || currentType == 7) {
            ((MainActivity) getActivity()).updateSearchButtonVisibility(true);
        }

        // Called here and again from updateLayout. An action that needs meteoInfo is kept until
        // the forecast has loaded.
        handleDeepLink();

        // Another screen sets this flag after the widget layout changes. It is cleared before
        // reloading so the reload happens only once per change.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("customize_widget_has_changes", false)){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("customize_widget_has_changes", false);
            editor.apply();

            refreshLayout.setRefreshing(true);
            daysList.setVisibility(View.GONE);
            isFirstSevenDays = true;
            new WSManager(getActivity(), this).getForecast(currentLid, currentType);
        }
    }

    /**
     * Handles a one-shot "action" argument and removes it afterwards. "warnings" and "effemeridi"
     * return early while meteoInfo is null, leaving the action in place; updateLayout calls this
     * method again once data is loaded. "compareForecasts" is removed even when the button cannot
     * be shown.
     */
    private void handleDeepLink(){
        Bundle args = getArguments();
        if(args != null && args.getString("action") != null){
            switch (args.getString("action")){
                case "rightMenu":
                    FragmentsManager.getInstance().openRightMenu();
                    break;
                case "radar":
                    FragmentsManager.getInstance().setContentFragment(new RadarMapsNewFragment());
                    break;
                case "warnings":
                    if(meteoInfo == null)return;
                    openWarningsForCurrentLocation();
                    break;
                case "compareForecasts":
                    if (meteoInfo != null && canShowCompareForecastsButton()) {
                        compareForecastsClicked(false);
                    }
                    break;
                case "centraline":
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_centraline",true);
                    RadarMapsNewFragment rm = new RadarMapsNewFragment();
                    rm.setArguments(bundle);
                    FragmentsManager.getInstance().setContentFragment(rm);
                    break;
                case "effemeridi":
                    if(meteoInfo == null)return;
                    // Sets the skip-interstitial flag before starting another activity, the same
                    // as the other launches in this class.
                    if(getContext() instanceof MainActivity) ((MainActivity)getContext()).setSkipLoadInterstitial(true);
                    Intent intent = new Intent(getContext(), EphemeridesActivity.class);
                    intent.putExtra("latestLid", currentLid);
                    intent.putExtra("meteo_info", meteoInfo);
                    intent.putExtra("widget_type", "sun");
                    intent.putExtra("selected_date", new Date());
                    if(getContext() != null) getContext().startActivity(intent);
                    break;
            }
            args.remove("action");
        }
    }

    /**
     * Context and location name are captured before the asynchronous call, so the callback does
     * not read fields that may change meanwhile. The alerts screen opens only for a non-empty
     * list; failures are ignored.
     */
    private void openWarningsForCurrentLocation() {
        if (meteoInfo == null || getContext() == null) return;

        Context context = getContext();
        String locationName = meteoInfo.getLocalita().get("nome");
        WeatherApiManager.getInstance().getWeatherAlerts(context, currentLid, new ApiCallback<List<WeatherAlert>>() {
            @Override
            public void success(List<WeatherAlert> alerts) {
                if (alerts != null && !alerts.isEmpty()) {
                    if (context instanceof MainActivity) ((MainActivity) context).setSkipLoadInterstitial(true);
                    WeatherAlertsActivity.startActivity(context, locationName, new ArrayList<WeatherAlert>(alerts));
                }
            }

            @Override
            public void failure(String message) {}

            @Override
            public void onComplete() {}
        });
    }

    /**
     * Both the header icon and the location name open the search screen, after setting the
     * skip-interstitial flag.
     */
    private void onWeatherIconLocationNameClick() {
        if(getContext() instanceof MainActivity) ((MainActivity)getContext()).setSkipLoadInterstitial(true);
        Intent i = new Intent(getContext(), SearchHomeActivity.class);
        startActivity(i);
    }

    /**
     * While a background video plays, the status bar is transparent and, in light mode only, its
     * icons are switched to light so they stay visible over the video. Needs both an activity and
     * a view.
     */
    private void changeSystemUIWhilePlayingBackgroundVideo() {
        if (getActivity() != null && getView() != null) {
            ((MainActivity) getActivity()).setFloorBannerBackgroundTransparent(true);
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_transparent));
            if (!ThemeUtils.isDarkModeOn(getContext())) {
                WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getView());
                if(windowInsetsController != null) {
                    windowInsetsController.setAppearanceLightStatusBars(false);
                }
            }
        }
    }

    /**
     * Restores the themed status bar colour and dark icons that the video background changed. It
     * detaches this fragment from the campaign manager and drops both cached ad views, so the next
     * updateAdapter builds new ones.
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().setStatusBarColor(ThemeUtils.getHeaderColor(getContext()));
        if (!ThemeUtils.isDarkModeOn(getContext())) {
            WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getView());
            if(windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(true);
            }
        }

        AdvCustomBackgroundManager.getInstance().setListener(null);
        AdvCustomBackgroundManager.getInstance().setCampaignListener(null);
        FragmentsManager.getInstance().setNestedRectAdView(null);
        FragmentsManager.getInstance().setHomeMiddle2AdView(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only types 0 and 10 are saved as "last_locality_visited", which is the second fallback
        // in onCreateView.
        if (currentType == 0 || currentType == 10) {
            if (getContext() != null) {
                SharedPreferences sp = getContext().getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("lid", currentLid).putInt("type", currentType).apply();
            }
        }

        // The first start fetches the forecast. Later starts, for example returning from a detail
        // screen, redraw from the cached meteoInfo without a network call.
        if (meteoInfo == null) {
            new WSManager(getActivity(), this).getForecast(currentLid, currentType);
        } else {
            updateLayout();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is kept: the bundle is emptied, so a recreated fragment picks its location again
        // from arguments or stored preferences.
        outState.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the app-indexing view that updateLayout started with appIndexUrl. It then hides the
        // floor container and back button, removes the right drawer fragment set by updateLayout,
        // and releases the adapter's native ad.
        AppIndexing.getInstance(getActivity()).stopAppView(getActivity(), appIndexUrl);
        ((MainActivity) getActivity()).getFloorAdvCustomContainer().setVisibility(View.GONE);
        if (FragmentsManager.getInstance().getMainActivity() != null) {
            FragmentsManager.getInstance().getMainActivity().hideBackButton();
        }
        ((MainActivity) getActivity()).setFloorBannerBackgroundTransparent(false);
        FragmentsManager.getInstance().removeRightDrawerFragment();

        if (daysAdapter != null) {
            daysAdapter.destroyNativeAd();
        }
    }

    /**
     * Requires meteoInfo to be non-null, since it is dereferenced throughout. It is called from
     * onWSResponse and from onStart when data is cached.
     */
    private void updateLayout() {

        if (getActivity() == null) return;

        handleDeepLink();

        // Screen opening
        if (dayIndexToOpen != -1) {
            Fragment fragment = new DayDetailPagerFragment();
            Bundle args = new Bundle();
            args.putSerializable("meteo_info", meteoInfo);
            args.putInt("selected_day_index", dayIndexToOpen);
            fragment.setArguments(args);
            FragmentsManager.getInstance().setContentFragment(fragment);
            dayIndexToOpen = -1;
            return;
        }

        // App indexing and screen view analytics
        if (appIndexUrl == null) {
            String locationName = meteoInfo.getLocalita().get("nome");
            boolean isItalian = MeteoResourceUtil.isLocationItalian(meteoInfo);
            AppIndexing.Builder builder = new AppIndexing.Builder("city/")
                    .addParam("nome", locationName)
                    .addParam("lid", "" + currentLid);
            appIndexUrl = builder.buildDeepUrl();
            String webUrl = builder.buildWebUrl();
            AppIndexing.getInstance(getActivity()).startAppView(getActivity(), locationName, appIndexUrl, webUrl);
        }
        if (getActivity() != null) {
            // Screen name is "meteo.<location name>.home".
            StringBuilder builder = new StringBuilder(100);// set the initial capacity
            builder.append("meteo.").append(meteoInfo.getLocalita().get("nome")).append(".home");
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), builder.toString());
        }

        // Menu
        if (currentType == 0 || currentType == 10) {
            FragmentsManager.getInstance().removeRightDrawerFragment();
            Fragment fragment = new LocationDetailFragment();
            Bundle args = new Bundle();
            args.putSerializable("meteo_info", meteoInfo);
            fragment.setArguments(args);
            FragmentsManager.getInstance().setRightDrawerFragment(fragment);
        }

        // Matches the loading mode: the initial load hides the progress bar, while a swipe refresh
        // stops the spinner and reveals the list that the refresh listener hid.
        if (!refreshLayout.isRefreshing()) {
            progressView.setVisibility(View.GONE);
        } else {
            refreshLayout.setRefreshing(false);
            daysList.setVisibility(View.VISIBLE);
        }

        createBackground();

        // Header
        if (currentType == 7) {
            headerWeatherIcon.setImageResource(R.drawable.cartelloautostrada);

            TextView highwayCode = (TextView) getView().findViewById(R.id.highway_header_code);
            highwayCode.setText(meteoInfo.getLocalita().get("sigla"));
            highwayCode.setVisibility(View.VISIBLE);

            stopHeaderCollapse();
        } else if (meteoInfo.getSituazione() != null) {
            headerWeatherIcon.setImageResource(MeteoResourceUtil.getWeatherIcon(getActivity(), meteoInfo.getSituazione().get("simbolo")));

            // The flag icon appears only when the situation has a non-blank "flag" value;
            // otherwise it is hidden.
            if (meteoInfo.getSituazione().get("flag") != null && !meteoInfo.getSituazione().get("flag").isBlank()) {
                flagIcon.setVisibility(View.VISIBLE);

                flagIcon.setImageResource(MeteoResourceUtil.getFlagIcon(getActivity(), meteoInfo.getSituazione().get("flag")));

            } else {
                flagIcon.setVisibility(View.GONE);
            }
        }
        String name = meteoInfo.getLocalita().get("nome") ;
        // Two spaces are appended and the first one is covered by the search icon span, leaving
        // the second as a gap. For "Rome" (length 4) the span covers index 4 to 5.
        SpannableString spannable = new SpannableString(name + "  ");
        spannable.setSpan(new CenteredImageSpan(getContext(), R.drawable.search_icon_new, 0.18f), name.length(),name.length() + 1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        headerLocation.setText(spannable);

        String text = "" + StringUtils.capitalizeFirstLetter(meteoInfo.getDescrizione());

        // The flag's description is appended to the capitalised situation text only when both the
        // flag and its description are non-blank. Any exception while looking them up falls back
        // to the plain text.
        try {
            if (meteoInfo.getSituazione().get("flag") != null && !meteoInfo.getSituazione().get("flag").isBlank()) {
                if (meteoInfo.getFlagDescriptions().get(meteoInfo.getSituazione().get("flag")) != null && !meteoInfo.getFlagDescriptions().get(meteoInfo.getSituazione().get("flag")).isBlank()) {
                    text += " " + meteoInfo.getFlagDescriptions().get(meteoInfo.getSituazione().get("flag"));
                    headerSituation.setText(text);
                } else {
                    headerSituation.setText(text);
                }
            } else {
                headerSituation.setText(text);
            }

        } catch (Exception e) {
            headerSituation.setText(text);
        }
            // The hour grid is filled asynchronously; the callback creates a new adapter each
            // time, with this fragment as the click listener.
            HourlyForecastResolver.resolve(getContext(), meteoInfo, currentLid, hoursList -> {
                HomeSituationBoxGridAdapter adapter = new HomeSituationBoxGridAdapter(getContext(), hoursList);

                adapter.setOnItemHourBoxClickListener(this);
                gridView.setAdapter(adapter);
            });

            // The last-update value is split on ":" and shown only when it has exactly two parts,
            // e.g. "14:35" → "14" and "35"; any other shape leaves the previous text.
            String lu  = meteoInfo.getLastUpdate();

            String[] parti = lu.split(":");

            if (parti.length == 2) {
                String ore = parti[0];
                String minuti = parti[1];

                hour.setText(ore);
                minute.setText(minuti);

            }


        boxHour.setVisibility(View.VISIBLE);


        temperature.setText(MeteoResourceUtil.getPrefferedTemp(getActivity(), meteoInfo.getSituazione(), "temperatura"));

        // A new ticker is inflated on every layout pass, and its onTickerLoaded callback decides
        // whether the header keeps room for it.
        ViewGroup tickerContainer = (ViewGroup) getView().findViewById(R.id.home_ticker_container);
        // Remove the previous ticker in case of reloading
        tickerContainer.removeAllViews();
        tickerView = HomeTickerView.inflateAndLoad(getContext(), tickerContainer, currentLid, meteoInfo, this);


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The hourly-box button appears only when the preference is on and the location is
        // European. Otherwise the box is also closed, which resets the header height.
        if (settings.getBoolean("home_short_term_enabled", true) && MeteoResourceUtil.isLocationEuropean(getContext(), meteoInfo)) {
            homeHeaderHourlyShowButton.setVisibility(View.VISIBLE);
        } else {
            homeHeaderHourlyShowButton.setVisibility(View.GONE);
            showHeaderHourlyBox(false);
        }

        // INVISIBLE, not GONE, keeps the label's space so the temperature does not shift when the
        // unit changes.
        if (settings.getString("temp_unit", "c").equalsIgnoreCase("f")) {
            fahrenheitLabel.setVisibility(View.VISIBLE);
        } else {
            fahrenheitLabel.setVisibility(View.INVISIBLE);
        }
        updateAdapter(false);
    }

    /**
     * Disables the collapse of the header
     */
    private void stopHeaderCollapse() {
        // Scroll flags set to 0 and the behaviour removed: the app bar no longer reacts to list
        // scrolling and stays fully expanded.
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) getView().findViewById(R.id.collapsing_layout);
        AppBarLayout.LayoutParams params=(AppBarLayout.LayoutParams)collapsingToolbarLayout.getLayoutParams();
        params.setScrollFlags(0);
        collapsingToolbarLayout.setLayoutParams(params);

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        lp.setBehavior(null);
        appBarLayout.setLayoutParams(lp);
    }

    /**
     * Rebuilds homeArray from the current fields and hands it to the adapter. allDays only decides
     * whether the list jumps back to the top afterwards.
     */
    private void updateAdapter(boolean allDays) {
        // The Middle2 ad is reused from FragmentsManager when cached, otherwise created and
        // cached. A new request is issued either way; any failure leaves adView null, so the list
        // is built without it.
        String unit = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitMiddle2();
        try {
            // Reuse a previously loaded ad if available
            adView = FragmentsManager.getInstance().getHomeMiddle2AdView();
            if (adView == null) {
                adView = new MeteoRectangleAdView(getActivity(), AdapterView.INVALID_POSITION,
                        unit, "Home Middle2 300x600", true, true, true);
                FragmentsManager.getInstance().setHomeMiddle2AdView(adView);
            } else {
                adView.setDayIndex(AdapterView.INVALID_POSITION);
            }
            adView.performSingleRequest();

        } catch (Exception e) {
            adView = null;
        }

        // home banner rectangle
        HashMap<String,String> customPlace = (HashMap<String,String>) meteoInfo.getAdvUnits().get("DFP_HOME_AD_UNIT");
        String unitRectangle = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitRectangleHome();

        nestedAdvPos = Integer.parseInt(customPlace.get("pos"));
        String perc  = customPlace.get("perc");

        // nextInt(101) returns 0 to 100. With perc "30", the ad is requested when random is 0 to
        // 29. When widgets are shown, perc is set to "100" before the check.
        int random = new Random().nextInt(101);

        if (hasWidgets)perc = "100";

        if (perc != null && !perc.isEmpty() && (random < Integer.parseInt(perc))) {
            try {
                // Reuse a previously loaded ad if available
                nestedAdView = FragmentsManager.getInstance().getNestedRectAdView();
                if (nestedAdView == null) {
                    nestedAdView = new MeteoRectangleAdView(getActivity(), AdapterView.INVALID_POSITION, unitRectangle,
                            "Home 300x250 home", true, true);
                    FragmentsManager.getInstance().setNestedRectAdView(nestedAdView);
                } else {
                    nestedAdView.setDayIndex(AdapterView.INVALID_POSITION);
                }
                nestedAdView.performSingleRequest();
            } catch (Exception e) {
                nestedAdView = null;
            }
        } else {
            nestedAdView = null;
        }

        // Build order: at most one header item, the days, the day-toggle and notifications
        // markers, then ads, widgets and the customize button.
        homeArray = new ArrayList();
        hasHeaderInList = false;
        // Only one header row is used, chosen in priority order: news, then the custom background
        // campaign, then a radar map marked for the header.
        if (showNewsInHeader && newsList != null) {
            MeteoNewsHomeList meteoNewsHomeList = new MeteoNewsHomeList(newsList);
            meteoNewsHomeList.setInHeader(true);
            
            homeArray.add(meteoNewsHomeList);
            hasHeaderInList = true;
        } else if (isCustomAdvLoaded) {
            homeArray.add(AdvCustomBackgroundManager.getInstance());
            hasHeaderInList = true;
        } else if (radarMapWidget != null && radarMapWidget.isInHeader()) {
            homeArray.add(radarMapWidget);
            hasHeaderInList = true;
        }

        // Days are capped at seven only in seven-day mode and only when there are at least seven;
        // shorter forecasts show every day. Each day Map gets its index written into it, and this
        // changes the map inside meteoInfo.
        if (meteoInfo != null && meteoInfo.getDaily() != null && !meteoInfo.getDaily().isEmpty()) {
            int daysCount = meteoInfo.getDaily().size();
            if (isFirstSevenDays && daysCount >= 7) {
                daysCount = 7;
            }
            for (int i=0; i<daysCount; i++) {
                Map day = meteoInfo.getDaily().get(i);
                day.put("index", "" + i);

                homeArray.add(day);
            }
            // The marker's string tells the adapter whether to draw the button that expands to all
            // days or the one that shrinks back.
            if (isFirstSevenDays) {
                homeArray.add("next_days_button");
            } else {
                homeArray.add("less_days_button");
            }
            homeArray.add("notifications_widget");
        }
        // The rectangle ad is placed only if its position is before the last row. "pos" counts the
        // header row, so without a header it moves one earlier: pos 3 with no header becomes index
        // 2. In widget mode it is appended after the notifications marker instead.
        if (!isCustomAdvLoaded && nestedAdView != null && nestedAdvPos < homeArray.size() - 1) {
            if (!hasHeaderInList && nestedAdvPos > 0) {
                nestedAdvPos--;
            }
            if (!hasWidgets) {
                homeArray.add(nestedAdvPos, nestedAdView);
            } else {
                homeArray.add(nestedAdView);
            }
        }
        // Without widgets, the Middle2 ad goes right after the day section, and advPos is read
        // back from the list.
        if (!isCustomAdvLoaded && adView != null) {
            if (!hasWidgets) {
                homeArray.add(adView);

                // compute real advPos
                advPos = homeArray.indexOf(adView);
            }
        }

        // Widgets are added in the user's saved order, skipping disabled ones and those with no
        // data. position counts only widgets actually added. The native-ad marker goes in once,
        // right after the second added widget (the first in the light version), and not at all
        // while a custom campaign is loaded.
        if (hasWidgets) {
            int nativeAdPos = 2;
            boolean nativeAdIsAdded = false;
            if (VariantUtils.isLightVersion()) {
                nativeAdPos = 1;
            }

            int position = 0;

            for(HomeWidget widget : widgets) {
                if (!widget.isEnabled()) continue;

                // air quality
                if (widget.getType() == 1 && airQualityInfo != null) {
                    // The air-quality item is flagged for marine or mountain when a marine
                    // forecast exists, or when there is no marine forecast but a valid ski report.
                    if (marineForecastInfo == null && skiinfoReport != null && skiinfoReport.isValid()) {
                        airQualityInfo.setMarineOrMountain(true);
                    } else if (marineForecastInfo != null) {
                        airQualityInfo.setMarineOrMountain(true);
                    }

                    homeArray.add(airQualityInfo);
                    position++;
                }

                // charts
                if (widget.getType() == 2 && chartsDataInfo != null) {
                    homeArray.add(chartsDataInfo);
                    position++;
                }
                // marine
                if (widget.getType() == 3 && marineForecastInfo != null) {
                    homeArray.add(marineForecastInfo);
                    position++;
                }
                // radar
                if (widget.getType() == 4 && radarMapWidget != null && !radarMapWidget.isInHeader()) {
                    homeArray.add(radarMapWidget);
                    position++;
                }
                // skiinfo
                if (widget.getType() == 5 && skiinfoReport != null) {
                    skiinfoReport.setLid(currentLid);
                    homeArray.add(skiinfoReport);
                    position++;
                }

                // webcams
                if (widget.getType() == 6 && webcamsWidgetData != null) {
                    homeArray.add(webcamsWidgetData);
                    position++;
                }

                // news
                if (widget.getType() == 7 && meteoNewsHomeListWidget != null && !showNewsInHeader) {
                    homeArray.add(meteoNewsHomeListWidget);
                    position++;
                }

                // ephemerides
                if (widget.getType() == 8 && ephemeridesWidgetData != null) {
                    homeArray.add(ephemeridesWidgetData);
                    position++;
                }

                // climatic averages
                if (widget.getType() == 9 && climaticAveragesWidgetData != null) {
                    homeArray.add(climaticAveragesWidgetData);
                    position++;
                }

                // For example, with air quality and charts both enabled and available, position
                // reaches 2 after charts, so "native_ad_widget" follows the charts row.
                if (!isCustomAdvLoaded && position == nativeAdPos && !nativeAdIsAdded) {
                    nativeAdIsAdded = true;
                    homeArray.add("native_ad_widget");
                }
            }

            // In widget mode the Middle2 ad closes the widget section, and advPos is taken from
            // its final index.
            if (!isCustomAdvLoaded && adView != null) {
                homeArray.add(adView);

                // compute real advPos
                advPos = homeArray.indexOf(adView);
            }
        }

        // no customize button for highways
        if (currentType != 7) homeArray.add(new CustomizeHomeButton());

        // The adapter is created once and then refilled, so the ListView keeps its adapter and
        // scroll state. The listeners are set again on every rebuild.
        if (daysAdapter == null) {
            daysAdapter = new HomeDayAdapter(getActivity(), homeArray, screenInches);
        } else {
            daysAdapter.setHomeArray(homeArray);
            daysAdapter.notifyDataSetChanged();
        }
        daysAdapter.setCompareForecastsListener(this);

        // The day-toggle button flips between seven and all days and rebuilds. When switching back
        // to seven days the list also jumps to the top.
        daysAdapter.setUpdateLayoutListener(() -> {
            isFirstSevenDays = !isFirstSevenDays;
            updateAdapter(isFirstSevenDays);
        });
        if (hasWidgets) daysAdapter.setWidgetsListener(this);
        if (radarMapWidget != null) {

            daysAdapter.setChildFragmentManager(getChildFragmentManager());
            daysAdapter.setHeaderRowsListener(this);
        }
        if (nestedAdView != null) {
            daysAdapter.setNestedAdView(nestedAdView);
        }

        if (adView != null) {
            daysAdapter.setAdView(adView);
        }
        // Attached only the first time; later rebuilds are delivered through setHomeArray and
        // notifyDataSetChanged.
        if (daysList.getAdapter() == null) {
            daysList.setAdapter(daysAdapter);
        }
        daysList.setOnItemClickListener(this);
        daysList.setOnScrollListener(this); // abilitato
        daysList.setLongClickable(true);    // abilitato
        daysList.setOnItemLongClickListener(this);  // abilitato
        if(allDays)daysList.setSelectionAfterHeaderView();

        // The in-app message event fires only when no interstitial is on screen.
        if (getActivity() != null && !((MainActivity) getActivity()).isInterstitialShown()) {
            FirebaseInAppMessaging.getInstance().triggerEvent("centraline");
        }


    }

    /**
     * Frequency cap for the custom background request, compared in seconds. Last request 1000, now
     * 1500 and cap 600 gives 500 < 600, so no request. A missing timestamp (0) allows one. Test
     * locations always pass.
     */
    private boolean shouldBeMadeNativeAdRequest() {
        if (AdUtils.isTestLocation()) {
            return true;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        long lastRequestTime = settings.getLong("frequency_cap_native_ad", 0L); // lastRequestTime expressed in seconds
        long frequencyCap = FirebaseRemoteConfigManager.getInstance().frequencyCapSfondoNative();  // frequencyCap expressed in seconds
        return (System.currentTimeMillis() / 1000 - lastRequestTime) >= frequencyCap;
    }

    /**
     * Maps a list row to a day index: minus one for a header row, and minus one more for rows
     * after an inserted rectangle ad (never in widget mode). With a header and the ad at index 3,
     * position 5 gives day 3. Every row opens the day pager, whatever kind of row it is.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int dayIndex = position;
        if (hasHeaderInList) dayIndex--;
        if (nestedAdView != null && !hasWidgets && position > nestedAdvPos) dayIndex--;

        if (meteoInfo != null) {

            Fragment fragment = new DayDetailPagerFragment();
            Bundle args = new Bundle();
            args.putSerializable("meteo_info", meteoInfo);
            args.putInt("selected_day_index", dayIndex);
            fragment.setArguments(args);

            FragmentsManager.getInstance().setContentFragment(fragment);
        }
    }

    /**
     * Tapping the header hour grid opens the day detail at the first day.
     */
    @Override
    public void onItemHourBoxClick() {
        if (meteoInfo != null) {
            Fragment fragment = new DayDetailPagerFragment();
            Bundle args = new Bundle();
            args.putSerializable("meteo_info", meteoInfo);
            args.putInt("selected_day_index", 0);
            fragment.setArguments(args);

            FragmentsManager.getInstance().setContentFragment(fragment);
        }
    }

    /**
     * Only Meteo responses are handled. Each one resets all widget data before rebuilding, so a
     * widget disabled since the last load disappears.
     */
    @Override
    public void onWSResponse(Object response) {
        if (getActivity() == null) return;

        if (response instanceof Meteo) {
            meteoInfo = (Meteo) response;

            // A "custom_user_position" argument replaces the displayed name and keeps the database
            // name under "nome_db". If the nearest database location has a different name, an
            // analytics event records both names and the device coordinates.
            if (getArguments() != null && getArguments().getString("custom_user_position") != null) {
                String userLocation = getArguments().getString("custom_user_position").trim();
                headerLocation.setText(userLocation);
                HashMap<String,String> localitaPrecedente= meteoInfo.getLocalita();
                localitaPrecedente.put("nome_db", meteoInfo.getLocalita().get("nome"));
                localitaPrecedente.put("nome", userLocation);
                meteoInfo.setLocalita(localitaPrecedente);

                // Check if userLocation corresponds to nearest database location
                final Location currentLocation = LocationManager.getInstance().getCurrentLocation();
                Map<String, String> nearestLocation = WSManager.getNearestLocation(getContext(), currentLocation);
                if (nearestLocation != null  && !nearestLocation.get("nome").equalsIgnoreCase(userLocation)) {
                    final String dbNearestLocationName = nearestLocation.get("nome");

                    Bundle bundle = new Bundle();
                    bundle.putString("location_name", userLocation);
                    bundle.putString("db_nearest_location_name", dbNearestLocationName);
                    bundle.putDouble("user_latitude", currentLocation.getLatitude());
                    bundle.putDouble("user_longitude", currentLocation.getLongitude());
                    AnalyticsUtils.getInstance().sendEventWithBundle("automatic_location_not_in_db", bundle);
                }

            }

            // Shared through FragmentsManager, where other screens can read the current forecast.
            FragmentsManager.getInstance().setCurrentMeteoInfo(meteoInfo);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HomeWidget>>() {}.getType();

            // The widget order and enabled state come from JSON in preferences.
            widgets = gson.fromJson(settings.getString("widget_customization_settings", ""), type);
            hasWidgets = false;
            airQualityInfo = null;
            chartsDataInfo = null;
            marineForecastInfo = null;
            radarMapWidget = null;
            skiinfoReport = null;
            webcamsWidgetData = null;
            ephemeridesWidgetData = null;
            climaticAveragesWidgetData = null;
            meteoNewsHomeListWidget = null;

            // highways have no widgets
            if (currentType == 7) {
                updateLayout();
                return;
            }

            // Each widget needs to be enabled by the user, and for most widgets a remote-config
            // switch as well. hasWidgets becomes true only when the widget's data object is
            // actually created.
            if (HomeWidget.isWidgetEnabled(widgets, 7)) {
                if (FirebaseRemoteConfigManager.getInstance().isNewsWidgetEnabled()) {
                    // The news widget starts with no items; onNewsListLoaded later supplies the
                    // list for the header variant.
                    meteoNewsHomeListWidget = new MeteoNewsHomeList(null);
                    hasWidgets = true;
                }
            }

            if (HomeWidget.isWidgetEnabled(widgets, 1)) {
                if (FirebaseRemoteConfigManager.getInstance().isAirQualityWidgetEnabled()) {
                    airQualityInfo = AirQualityManager.getAirQualityWidgetInfo(getContext(), meteoInfo);
                    if (airQualityInfo != null) {
                        hasWidgets = true;
                    }
                }
            }

            if (HomeWidget.isWidgetEnabled(widgets, 2)) {
                chartsDataInfo = new HomeChartsWidget.HomeChartsData();
                chartsDataInfo.setMeteoInfo(meteoInfo);
                chartsDataInfo.setLid(currentLid);
                hasWidgets = true;
            }

            if (HomeWidget.isWidgetEnabled(widgets, 3)) {
                marineForecastInfo = MarineWidgetForecast.buildFromMeteoInfo(getContext(), meteoInfo);
                if (marineForecastInfo != null) {
                    hasWidgets = true;
                }
            }

            if (HomeWidget.isWidgetEnabled(widgets, 6)) {
                if (HomeWebcamsWidget.canShowWebcamsWidget(getContext(), currentLid, meteoInfo)) {
                    webcamsWidgetData = new WebcamWidgetData(currentLid, meteoInfo.getLocalita().get("nome"));
                    hasWidgets = true;
                }
            }

            if (HomeWidget.isWidgetEnabled(widgets, 8)) {
                if (FirebaseRemoteConfigManager.getInstance().isEphemeridesWidgetEnabled()) {
                    ephemeridesWidgetData = new EphemeridesWidgetData(meteoInfo, 0);
                    hasWidgets = true;
                }
            }

            // Climatic averages are offered only for Italian locations.
            if (MeteoResourceUtil.isLocationItalian(meteoInfo) && HomeWidget.isWidgetEnabled(widgets, 9)) {
                if (FirebaseRemoteConfigManager.getInstance().isClimaticAveragesWidgetEnabled()) {
                    climaticAveragesWidgetData = new ClimaticAveragesWidgetData(meteoInfo, 0);
                    hasWidgets = true;
                }
            }

            if (HomeWidget.isWidgetEnabled(widgets, 4)) {
                if (FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarWidgetMap()) {

                    // Coordinates may use a comma as the decimal separator, so it is replaced with
                    // a dot before parsing. A parse failure leaves radarMapWidget null.
                    try {
                        if ( meteoInfo.getLocalita() != null
                                && meteoInfo.getLocalita().get("lat") != null && meteoInfo.getLocalita().get("lon") != null) {
                            float lat = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",","."));
                            float lon = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",","."));
                            radarMapWidget = new InteractiveRadarMapWidget(lat, lon, meteoInfo.getLocalita().get("nome"));

                            // The map goes in the header when the merged real-time data has
                            // "apri_mappa_radar" equal to "1" or a non-empty "precipitazioni".
                            // Otherwise it is a normal widget. The header case does not set
                            // hasWidgets.
                            if (meteoInfo.getMergedRealTime() != null && (meteoInfo.getMergedRealTime().get("apri_mappa_radar") != null && meteoInfo.getMergedRealTime().get("apri_mappa_radar").equalsIgnoreCase("1") || meteoInfo.getMergedRealTime().get("precipitazioni") != null && !meteoInfo.getMergedRealTime().get("precipitazioni").isEmpty())) {
                                radarMapWidget.setInHeader(true);
                            } else {
                                hasWidgets = true;
                            }
                        }
                    }catch (NumberFormatException e){}
                }
            }

            // The ski report is created empty here and counts as a widget whenever both the switch
            // and the user setting allow it.
            if (FirebaseRemoteConfigManager.getInstance().isSkiinfoEnabled() && HomeWidget.isWidgetEnabled(widgets, 5)) {
                skiinfoReport = new SkiinfoReport();
                hasWidgets = true;
            }

            updateLayout();

            // Favourites are saved once, until the "meteo_alert" preferences record "saved"; any
            // exception is ignored.
            try {
                if(!getActivity().getSharedPreferences("meteo_alert", Context.MODE_PRIVATE).getBoolean("saved", false)){
                    MainActivity.saveFavourites();
                }
            }catch (Exception e){}
        }
    }

    /**
     * Rebuilds the list from the fields already loaded, without a new request.
     */
    public void reloadNewsPagerAdapter() {
        updateAdapter(false);
    }

    /**
     * refreshLayout is non-null only after onCreateView, so the background is redrawn only once
     * views exist.
     */
    public void refreshMainContent() {
        if (refreshLayout != null) {
            createBackground();
        }
    }

    public void showRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Replaces the data without redrawing. The marine forecast is rebuilt only if one already
     * existed, so a location without it does not gain the widget here.
     */
    public void updateMeteoInfo(Meteo meteoInfo) {
        this.meteoInfo = meteoInfo;
        if (marineForecastInfo != null && getContext() != null) {
            marineForecastInfo = MarineWidgetForecast.buildFromMeteoInfo(getContext(), this.meteoInfo);
        }
    }

    /**
     * Restores the same loading UI as updateLayout. The connection error screen appears only if
     * nothing was ever loaded; otherwise the cached forecast stays visible.
     */
    @Override
    public void onWSConnectionError() {
        if (getActivity() == null) return;
        if (!refreshLayout.isRefreshing()) {
            progressView.setVisibility(View.GONE);
        } else {
            refreshLayout.setRefreshing(false);
            daysList.setVisibility(View.VISIBLE);
        }

        if (meteoInfo == null && getActivity() != null) {
            ((MainActivity) getActivity()).showConnectionError();
        }
    }

    /**
     * Unlike a connection error, a parse error always shows a toast and sends an analytics screen,
     * even when older data is on screen.
     */
    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null) return;
        if (!refreshLayout.isRefreshing()) {
            progressView.setVisibility(View.GONE);
        } else {
            refreshLayout.setRefreshing(false);
            daysList.setVisibility(View.VISIBLE);
        }

        AnalyticsUtils.getInstance().sendConnectionErrorAlertScreen(getActivity());

        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same position-to-day mapping as onItemClick. With a header, position 0 gives -1,
     * which passes the size check, so it is rejected separately and returns false. Rows beyond the
     * days show no dialog but still return true, consuming the press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int dayIndex = position;
        if (hasHeaderInList) dayIndex--;
        if (nestedAdView != null && !hasWidgets && position > nestedAdvPos) dayIndex--;

        HomeDayDialogFragment homeDayDialogFragment = new HomeDayDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("meteo_info", meteoInfo);
        args.putInt("selected_day_index", dayIndex);
        homeDayDialogFragment.setArguments(args);
        if (meteoInfo != null && meteoInfo.getDaily() != null && dayIndex < meteoInfo.getDaily().size()) {
            if (hasHeaderInList && position == 0) return false;
            homeDayDialogFragment.show(getChildFragmentManager(), "homeDayDialogFragment");
        }
        return true;
    }

    /**
     * Requires a European location and the remote-config switch. A true result also fires the
     * in-app message event whenever no interstitial is showing, so each call can trigger it.
     */
    @Override
    public boolean canShowCompareForecastsButton() {
        if (getActivity() == null) return false;

        boolean canShow = MeteoResourceUtil.isLocationEuropean(getContext(), meteoInfo) &&
                FirebaseRemoteConfigManager.getInstance().isCompareForecastsEnabled();
        if (canShow && !((MainActivity) getActivity()).isInterstitialShown()) {
            FirebaseInAppMessaging.getInstance().triggerEvent("compare-forecasts");
        }
        return canShow;
    }

    /**
     * The button is marked new while the highlight tag for this menu id exists and is active.
     */
    @Override
    public boolean isCompareForecastsButtonNew() {
        int compareFcId = 6031;
        HighlightMenuTag compareFcHt = FirebaseRemoteConfigManager.getInstance().getHighlightMenuTagByMenuId(compareFcId);

        return compareFcHt != null && compareFcHt.isHighlightedActive(getContext());
    }

    /**
     * Marks the highlight tag as pressed before opening, so isCompareForecastsButtonNew then
     * reflects it. The fragment opens only with loaded data.
     */
    @Override
    public void compareForecastsClicked(boolean fromHeader) {
        int compareFcId = 6031;
        HighlightMenuTag compareFcHt = FirebaseRemoteConfigManager.getInstance().getHighlightMenuTagByMenuId(compareFcId);
        if (compareFcHt != null) compareFcHt.setHighlightMenuTagPressed(getContext());

        if (meteoInfo != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean detailHourThree = settings.getBoolean("detail_hour_three", true);
            CompareForecastsFragment fragment = CompareForecastsFragment.create(meteoInfo, -1, fromHeader, detailHourThree);
            FragmentsManager.getInstance().setContentFragment(fragment);
        }
    }

    /**
     * On activation it stores the time in seconds for shouldBeMadeNativeAdRequest (only when a cap
     * is configured), shows the floor container and rebuilds the list with the campaign as the
     * header row. On deactivation it hides the container and clears the flag without rebuilding,
     * so the header row stays until the next updateAdapter.
     */
    private final AdvCustomBackgroundManager.AdvCustomBackgroundManagerCampaignListener onADVCustomNativeBackgroundListener = new AdvCustomBackgroundManager.AdvCustomBackgroundManagerCampaignListener() {
        @Override
        public void onCampaignActived() {
            if (FirebaseRemoteConfigManager.getInstance().frequencyCapSfondoNative() > 0) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                settings.edit().putLong("frequency_cap_native_ad", System.currentTimeMillis() / 1000).apply(); // frequencyCap expressed in seconds
            }

            if (getActivity() != null) {
                ((MainActivity) getActivity()).getFloorAdvCustomContainer().setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).setFloorBannerBackgroundTransparent(true);
            }

            isCustomAdvLoaded = true;
            updateAdapter(false);

        }

        @Override
        public void onCampaignDeactived() {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).getFloorAdvCustomContainer().setVisibility(View.GONE);
                ((MainActivity) getActivity()).setFloorBannerBackgroundTransparent(false);
            }

            isCustomAdvLoaded = false;
        }
    };

    /**
     * Requests the custom background campaign when the frequency cap allows, then applies one of
     * three modes from preferences: video, still image, or no background.
     */
    private void createBackground(){

        if (meteoInfo == null || getContext() == null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        MainActivity mainActivity = (MainActivity) getActivity();
        if (shouldBeMadeNativeAdRequest()) {
            AdvCustomBackgroundManager.getInstance().setCampaignListener(onADVCustomNativeBackgroundListener);
            AdvCustomBackgroundManager.getInstance().startRequest(getContext(), meteoInfo, new HomeFragmentAdvCustomListener(this));
        }

        if (!AdvCustomBackgroundManager.getInstance().isCampaignActive()) {
            mainActivity.getFloorAdvCustomContainer().setVisibility(View.GONE);
        }

        if (settings.getBoolean("show_weather_bg", true)) {
            if (settings.getBoolean("show_weather_video_bg", true)) {                 // Video background
                try {
                    final String currentSymbol = meteoInfo.getSituazioneBackgroundSymbol();
                    VideoBackgroundManager vbm = VideoBackgroundManager.getInstance(getActivity());
                    // The symbol check ignores a download that finishes after the weather symbol
                    // has changed, so an older video does not replace the current one.
                    String localPath = vbm.getVideo(currentSymbol, new VideoBackgroundManager.VideoBackgroundManagerLister() {
                        @Override
                        public void videoDownloadFinished(String mSymbol, String filePath) {
                            if (mSymbol != null && mSymbol.equals(currentSymbol)) {
                                showVideoBg = true;
                                changeSystemUIWhilePlayingBackgroundVideo();
                                mainActivity.showVideo(filePath, weatherBG, meteoInfo.getSituazioneBackgroundSymbol());
                            }
                        }

                        @Override
                        public void videoDownloadError(String mSymbol) {
                            if (mSymbol != null && mSymbol.equals(currentSymbol)) {
                                mainActivity.showImageBackground(weatherBG, meteoInfo.getSituazioneBackgroundSymbol());
                            }
                        }
                    });

                    if (localPath != null) {
                        showVideoBg = true;
                        changeSystemUIWhilePlayingBackgroundVideo();
                        mainActivity.showVideo(localPath, weatherBG, meteoInfo.getSituazioneBackgroundSymbol());
                    } else {
                        // No local video yet: playback stops and a still image is shown whose
                        // drawable name is the video file name without folders and extension, e.g.
                        // "videos/rain.mp4" → "rain". Any exception falls back to the activity's
                        // image background.
                        mainActivity.stopVideoBgPlayback();
                        String relativePath = vbm.getVideoPath(currentSymbol);
                        String[] components = relativePath.split("/");
                        relativePath = components[components.length - 1];
                        relativePath = relativePath.replaceAll(".mp4", "");
                        int resId = getResources().getIdentifier(relativePath, "drawable", getActivity().getPackageName());

                        weatherBG.setImageResource(resId);
                    }
                } catch (Exception ex) {
                    mainActivity.showImageBackground(weatherBG, meteoInfo.getSituazioneBackgroundSymbol());
                }
            } else {                                                    // Image background
                // Image and no-background modes clear showVideoBg, so onResume stops forcing the
                // transparent status bar.
                showVideoBg = false;
                mainActivity.setFloorBannerBackgroundTransparent(false);
                mainActivity.showImageBackground(weatherBG, meteoInfo.getSituazioneBackgroundSymbol());
            }
        } else {
            showVideoBg = false;
            weatherBG.setImageDrawable(null);
            mainActivity.setFloorBannerBackgroundTransparent(false);
            mainActivity.stopVideoBgPlayback();
        }
    }

    /**
     * The widget tap opens air-quality details at the first day.
     */
    @Override
    public void onAirQualityWidgetClick() {
        onAirQualityWidgetDayClick(0);
    }

    @Override
    public void onAirQualityWidgetDayClick(int day) {
        if (meteoInfo != null) {
            Fragment fragment = new AirQualityDetailPagerFragment();
            Bundle args = new Bundle();
            args.putSerializable("meteo_info", meteoInfo);
            args.putInt("selected_day_index", day);
            fragment.setArguments(args);
            FragmentsManager.getInstance().setContentFragment(fragment);
        }
    }

    /**
     * Opens the alerts screen for the current location name with the list the widget supplies.
     */
    @Override
    public void onAlertDistressClick(ArrayList<WeatherAlert> alerts) {
        if (getContext() == null) return;
        if (getContext() instanceof MainActivity) ((MainActivity) getContext()).setSkipLoadInterstitial(true);
        WeatherAlertsActivity.startActivity(getContext(), meteoInfo.getLocalita().get("nome"), alerts);
    }

    @Override
    public void onWebcamWidgetClick(Locality locality) {
        WebcamLocationFragment fragment = WebcamLocationFragment.create(locality);
        FragmentsManager.getInstance().setContentFragment(fragment);
    }

    /**
     * Only stores the list; it is used at the next updateAdapter if the news is then shown in the
     * header.
     */
    @Override
    public void onNewsListLoaded(List<MeteoNews> newsList) {
        this.newsList = newsList;
    }

    /**
     * We open news fragment in the content of the container
     */
    @Override
    public void onOpenNewsListClick() {
        HomeNewsFragment homeNewsFragment = new HomeNewsFragment();
        homeNewsFragment.setFromHome(true);
        FragmentsManager.getInstance().setContentFragment(homeNewsFragment, false);
    }

    /**
     * Toggles the news header row and rebuilds; hasHeaderInList must follow so click positions
     * stay aligned.
     */
    @Override
    public void onNewsClick() {
        showNewsInHeader = !showNewsInHeader;
        hasHeaderInList = showNewsInHeader;
        updateAdapter(false);
    }

    /**
     * normalizedOffset runs from 0 (expanded) to 1 (collapsed) and remainingSpace from 1 to 0.5.
     * At half collapse, 0.5 and 0.75 give: info box scale 0.675, weather icon 0.9, location scale
     * 0.8, and the situation label half faded. currentScrollRange scales the translations by the
     * first captured range.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        float totalScrollRange = appBarLayout.getTotalScrollRange();
        // A zero range (e.g. after stopHeaderCollapse or before layout) would divide by zero, so
        // the callback stops.
        if (totalScrollRange <= 0) return;
        if (scrollRange <= 0) { scrollRange = totalScrollRange; }
        float normalizedOffset = Math.abs(verticalOffset) / totalScrollRange;
        float currentScrollRange = scrollRange * normalizedOffset;
        float remainingSpace = 1f - (normalizedOffset * 0.5f);

        // Info box
        boxInfoComplete.setScaleX(0.3f + (0.5f * remainingSpace));
        boxInfoComplete.setScaleY(0.3f + (0.5f * remainingSpace));
        // Moves the box down as the header scrolls away, keeping it visible inside the shrinking
        // header.
        boxInfoComplete.setTranslationY(1.6f * remainingSpace * currentScrollRange);

        // Weather icon 20% max dimension
        float weatherIconScale = 1.0f - (0.2f * normalizedOffset);
        headerWeatherIcon.setScaleX(weatherIconScale);
        headerWeatherIcon.setScaleY(weatherIconScale);

        // Location
        headerLocation.setScaleX(0.2f + (0.8f * remainingSpace) );
        headerLocation.setScaleY(0.2f + (0.8f * remainingSpace) );
        headerLocation.setTranslationY(1.1f * remainingSpace * currentScrollRange);

        // Description disappears
        headerSituation.setAlpha(1-normalizedOffset);
        headerSituation.setScaleX(1-normalizedOffset);
        headerSituation.setScaleY(1-normalizedOffset);
        headerSituation.setTranslationY(1 * (1-normalizedOffset) * currentScrollRange);

        // Temperature and hour box
        temperature.setTranslationY(0 * (1-normalizedOffset) * currentScrollRange);
        boxHour.setScaleX(1-normalizedOffset);
        boxHour.setScaleY(1-normalizedOffset);

        homeHeaderHourlyShowButton.setAlpha(1-normalizedOffset);
        homeHeaderHourlyShowButton.setScaleX(1-normalizedOffset);
        homeHeaderHourlyShowButton.setScaleY(1-normalizedOffset);
        homeHeaderHourlyShowButton.setTranslationY(1 * (1-normalizedOffset) * currentScrollRange);

        // Shrink and fade the hourly box as the header collapses; skip re-layouts smaller
        // than 4px unless the collapse is at either end.
        boolean hourlyVisible = homeHeaderHourlyContainer.getVisibility() == View.VISIBLE;
        boolean finished = normalizedOffset <= 0f || normalizedOffset >= 1f;
        // Without a measured full height the box keeps WRAP_CONTENT. Otherwise its height follows
        // the collapse: full 300px at offset 0.25 gives 225px.
        if (hourlyVisible && hourlyBoxFullHeight > 0) {
            ViewGroup.LayoutParams hp = homeHeaderHourlyContainer.getLayoutParams();
            int target = Math.round(hourlyBoxFullHeight * (1f - normalizedOffset));
            if (hp.height != target && (finished || Math.abs(hp.height - target) >= 4)) {
                hp.height = target;
                homeHeaderHourlyContainer.setLayoutParams(hp);
            }
        }
        homeHeaderHourlyContainer.setAlpha(1-normalizedOffset);
        homeHeaderHourlyContainer.setTranslationY(0 * (1-normalizedOffset) * currentScrollRange);

        // As the header collapses, give back the extra height added for the hourly box
        if (hourlyVisible && hourlyBoxExtra > 0 && !applyingHeaderResize) {
            int grow = Math.round(hourlyBoxExtra * normalizedOffset);
            int subtractionForTicker = hiddenTickerReduction();
            int targetHeaderHeight = appBarBaseHeight - subtractionForTicker + hourlyBoxExtra - grow;
            int minHeight = appBarBaseMinHeight - subtractionForTicker + hourlyBoxExtra - grow;

            ViewGroup.LayoutParams appParams = appBarLayout.getLayoutParams();
            if (appParams.height != targetHeaderHeight && (finished || Math.abs(appParams.height - targetHeaderHeight) >= 4)) {
                applyingHeaderResize = true;
                appParams.height = targetHeaderHeight;
                appBarLayout.setLayoutParams(appParams);
                if (collapsingLayoutView != null) collapsingLayoutView.setMinimumHeight(minHeight);
                applyingHeaderResize = false;
            }
        }

        // Looked up lazily because the callback can run before updateLayout fills the ticker
        // container.
        if (homeTickerContainer == null && getView() != null) {
            homeTickerContainer = getView().findViewById(R.id.home_ticker_container);
        }

        // Ticker translation
        if(homeTickerContainer != null) {
            homeTickerContainer.setTranslationY(0 * (1 - normalizedOffset) * currentScrollRange);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * Tracks the index of the last visible item of the list.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (visibleItemCount == 0) return;
        int currItem = firstVisibleItem + visibleItemCount - 1;
        if (currItem > totalItemCount - 1) {
            currItem = totalItemCount - 1;
        }
        if (currItem == previousVisibleItemIndex) return;
        previousVisibleItemIndex = currItem;
    }

    /**
     * Closing the news header also tells the ticker to change its news state before the list is
     * rebuilt without the header row.
     */
    @Override
    public void homeHeaderNewsCloseButtonClicked() {
        showNewsInHeader = false;
        hasHeaderInList = false;
        tickerView.changeNewsTickerStatus();
        updateAdapter(false);
    }

    /**
     * Clears the radar map's header flag; on the rebuild it is listed as a type-4 widget, if
     * widget mode is on.
     */
    @Override
    public void homeHeaderRadarCloseButtonClicked() {
        radarMapWidget.setInHeader(false);
        updateAdapter(false);
    }

    /**
     * A failed load drops the ticker reference and hides the strip, which reclaims its height in
     * the header.
     */
    @Override
    public void onTickerLoaded(boolean loaded) {
        if (loaded) {
            showTickerView(true);
        } else {
            tickerView = null;
            showTickerView(false);
        }

    }

    /**
     * The header is resized only when the ticker's visibility actually changes, because both
     * resize paths read tickerShownInHeader.
     */
    private void showTickerView(boolean show) {
        if (getView() == null) return;

        View ticker = getView().findViewById(R.id.home_ticker_container);
        if (ticker != null) {
            ticker.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (tickerShownInHeader != show) {
            tickerShownInHeader = show;

            View hourly = homeHeaderHourlyContainer;
            if (hourly != null && hourly.getVisibility() == View.VISIBLE) {
                // If the hourly box is showing, re-layout the header for it.
                showHeaderHourlyBox(true);
            } else {
                // Else just resize the header for the ticker toggle.
                resizeHeaderForHourlyBox(false);
            }
        }
    }

    /**
     * Moves the home_ticker_container between below the situation outer container
     * and the bottom of the header, depending on whether the hourly forecast box is shown.
     * Clears the opposite rule and adds the desired one on the live LayoutParams.
     */
    private void anchorTickerToBottom(boolean bottom) {
        View ticker = (getView() != null) ? getView().findViewById(R.id.home_ticker_container) : null;
        // Only RelativeLayout parameters support these rules, so any other parent leaves the
        // ticker unchanged.
        if (ticker == null || !(ticker.getLayoutParams() instanceof RelativeLayout.LayoutParams)) return;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ticker.getLayoutParams();
        if (bottom) {
            lp.removeRule(RelativeLayout.BELOW);                 // cleared so the bottom rule takes effect
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.BELOW, R.id.home_situation_outer_container);
        }
        ticker.setLayoutParams(lp);
    }

    /**
     * Show or hide the hourly forecast box in the header.
     * The situation container is shown when the hourly box is hidden and vice-versa.
     */
    private void showHeaderHourlyBox(boolean showHourlyBox) {
        // Reset to WRAP_CONTENT because onOffsetChanged writes fixed pixel heights into these
        // parameters. hourlyBoxFullHeight is 0 until the posted measurement, which pauses the
        // collapse shrinking until then.
        if (getContext() == null) return;

        if (showHourlyBox) {
            // Let the box wrap its content so its natural height can be measured once laid out.
            ViewGroup.LayoutParams hp = homeHeaderHourlyContainer.getLayoutParams();
            hp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            homeHeaderHourlyContainer.setLayoutParams(hp);
            hourlyBoxFullHeight = 0;                                    // re-measure on next open
            homeHeaderHourlyContainer.setVisibility(View.VISIBLE);
            homeSituationContainer.setVisibility(View.GONE);
        } else {
            homeHeaderHourlyContainer.setVisibility(View.GONE);
            homeSituationContainer.setVisibility(View.VISIBLE);
        }

        // Anchor the ticker to the header bottom only while the hourly box is shown.
        anchorTickerToBottom(showHourlyBox);

        resizeHeaderForHourlyBox(showHourlyBox);
    }

    /**
     * Resize the header (AppBarLayout height, collapsing-toolbar min-height and the ticker
     * top margin) between the base configuration (situation box visible) and the expanded
     * configuration (hourly forecast box visible inside the header).
     */
    private void resizeHeaderForHourlyBox(boolean extendHeaderForHourlyBox) {
        // Base values are captured only when the stored value is still zero or less. A negative
        // layout size such as WRAP_CONTENT (-2) is not kept, and the capture is tried again on the
        // next call.
        if (appBarLayout == null) return;

        ViewGroup.LayoutParams appBarParams = appBarLayout.getLayoutParams();

        // Capture the unmodified base values once (before any resize is applied).
        if (appBarBaseHeight <= 0) appBarBaseHeight = appBarParams.height;

        collapsingLayoutView = (getView() != null) ? getView().findViewById(R.id.collapsing_layout) : null;
        if (collapsingLayoutView != null && appBarBaseMinHeight <= 0) {
            appBarBaseMinHeight = collapsingLayoutView.getMinimumHeight();
        }

        // Ticker top margin: only when the hourly box is shown together with the ticker.
        int subtractionForHourly = (extendHeaderForHourlyBox && tickerShownInHeader) ? getResources().getDimensionPixelSize(R.dimen.home_widget_margin_vertical) : 0;

        // Top margin of ticker container
        View ticker = (getView() != null) ? getView().findViewById(R.id.home_ticker_container) : null;
        if (ticker != null && ticker.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams tLp = (ViewGroup.MarginLayoutParams) ticker.getLayoutParams();
            tLp.topMargin = subtractionForHourly;
            ticker.setLayoutParams(tLp);
        }

        // With the ticker hidden, the header goes back to its full base height before the box is
        // measured, so the measurement is taken in an unreduced header.
        if (extendHeaderForHourlyBox) {
            if (!tickerShownInHeader) {
                appBarParams.height = appBarBaseHeight;
                appBarLayout.setLayoutParams(appBarParams);
            }
            final View collapsingView = collapsingLayoutView;
            // The hourly box height is only known after it has been laid out.
            homeHeaderHourlyContainer.post(() -> {
                if (appBarLayout == null || homeHeaderHourlyContainer.getVisibility() != View.VISIBLE) return;

                hourlyBoxFullHeight = homeHeaderHourlyContainer.getHeight();

                // Extra header height: hourly box height minus 28dp plus the ticker top margin.
                int peek = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, getResources().getDisplayMetrics());
                int lhsManner = hourlyBoxFullHeight - peek + subtractionForHourly;
                if (lhsManner < 0) lhsManner = 0;
                // With the ticker hidden, make sure the whole hourly box fits in the reduced header.
                int normalScrollRange = hiddenTickerReduction();
                if (normalScrollRange > 0) {
                    lhsManner = Math.max(lhsManner, hourlyBoxFitExtra(appBarBaseHeight - normalScrollRange, getResources().getDimensionPixelSize(R.dimen.home_widget_margin_vertical)));
                }
                hourlyBoxExtra = lhsManner;

                ViewGroup.LayoutParams expanded = appBarLayout.getLayoutParams();
                // The header becomes base minus the ticker reduction plus the extra, and the
                // collapsing layout's minimum height grows by the same amount. onOffsetChanged
                // later gives this back as the header collapses.
                expanded.height = appBarBaseHeight - normalScrollRange + hourlyBoxExtra;
                appBarLayout.setLayoutParams(expanded);
                if (collapsingView != null) {
                    collapsingView.setMinimumHeight(appBarBaseMinHeight - normalScrollRange + hourlyBoxExtra);
                }
                // Start expanded; onOffsetChanged handles the collapse.
                appBarLayout.setExpanded(true, false);
            });
            return;
        }

        // Hourly box closed: header and minimum height return to their base values, minus the
        // ticker strip and its bottom margin when the ticker is hidden.
        int hideFactor = hiddenTickerReduction();
        appBarParams.height = appBarBaseHeight - hideFactor;
        appBarLayout.setLayoutParams(appBarParams);

        if (collapsingLayoutView != null) {
            collapsingLayoutView.setMinimumHeight(appBarBaseMinHeight - hideFactor);
        }
    }

    /**
     * Total height reduction (ticker + its bottom margin) subtracted from the header
     * when the ticker strip is hidden. 0 if the ticker is currently shown in the header.
     */
    private int hiddenTickerReduction() {
        if (tickerShownInHeader) return 0;
        return getResources().getDimensionPixelSize(R.dimen.home_ticker_height) + getResources().getDimensionPixelSize(R.dimen.home_ticker_margin_bottom);
    }

    /**
     * Extra header height needed to reveal the hourly box's whole content: the box bottom
     * (offset by its parent and grandparent tops, the grandparent's bottom margin and
     * {@code contentBottomPadding}) beyond {@code headerHeight}. Returns 0 when the
     * grandparent is not available.
     */
    private int hourlyBoxFitExtra(int headerHeight, int contentBottomPadding) {
        View frame = (View) homeHeaderHourlyContainer.getParent();
        View nestedScroll = frame != null ? (View) frame.getParent() : null;
        if (nestedScroll == null) return 0;

        int nestedMarginBottom = nestedScroll.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) nestedScroll.getLayoutParams()).bottomMargin : 0;
        int tableBottomInsideHeader = nestedScroll.getTop() + frame.getTop() + homeHeaderHourlyContainer.getBottom() + contentBottomPadding + nestedMarginBottom;
        return Math.max(0, tableBottomInsideHeader - headerHeight);
    }

}
