/*
 * Builds the app's side menu from the configured menu items and turns each tap into a content
 * screen, dialog or activity, mostly through the shared FragmentsManager singleton. The adapter,
 * the list view and a pending selection index make up the state, and a selection requested before
 * the adapter exists is kept and applied once the adapter is created. onItemClick runs its checks
 * in a fixed order: settings first, then the limited-mode gate, then per-location checks, then a
 * delayed highlight and a switch on the item type. showHome chooses its target from the saved
 * chronology, the current weather data or the last visited locality.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.LegendActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.PositionActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.MenuAdapter;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.fragment.search.SearchFragment;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.HighlightMenuTag;
import com.calterel.android.calterel.model.LocationChronology;
import com.calterel.android.calterel.model.MenuItem;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.VariantUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the list's click listener, so every row tap lands in onItemClick with the adapter
 * position.
 */
public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView and replaced in reloadMenu; it also holds the highlighted row, so
     * replacing it resets the highlight.
     */
    private MenuAdapter menuListAdapter;
    private ListView menuList;
    /**
     * Position waiting to be applied once the adapter exists; -1 means nothing is pending.
     */
    private int nextSelectedItem = -1;

    /**
     * Looks up the remote-config highlight tag for a menu id (callers pass the item type, or 0 for
     * settings) and marks it pressed; if no tag matches, nothing happens.
     */
    private void makeHighlightMenuTagPressed(int menuId) {
        HighlightMenuTag highlightMenuTag = FirebaseRemoteConfigManager.getInstance().getHighlightMenuTagByMenuId(menuId);
        if (highlightMenuTag == null) {
            return;
        }
        highlightMenuTag.setHighlightMenuTagPressed(getContext());
    }

    /**
     * Reads the highlight straight from the adapter, so it must not be called before onCreateView
     * or reloadMenu has created one.
     */
    public int getMenuItemSelected() {
        return menuListAdapter.getSelectedItemPosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        /* Set menu adapter */
        menuListAdapter = new MenuAdapter(getActivity(), AppConfiguration.getMenuItems(getActivity()));

        /* On tablet set background color */
        if (getResources().getBoolean(R.bool.isTablet)) {
            rootView.setBackgroundResource(R.color.header_background_dark);
        }

        // menuList is assigned only here, which is why reloadMenu depends on this method having
        // run first.
        menuList = (ListView) rootView.findViewById(R.id.menu_list);
        menuList.setAdapter(menuListAdapter);
        menuList.setOnItemClickListener(MenuFragment.this);

        // Applies a selection requested before the adapter existed, then resets it to -1 so it is
        // applied only once.
        if(nextSelectedItem!=-1) {
            setMenuItemSelected(nextSelectedItem);
            nextSelectedItem = -1;
        }

        ((ImageView) rootView.findViewById(R.id.header_img)).setOnClickListener(v -> showHome(true));

        // Logs an analytics event, then builds an app link if the Facebook app package is
        // installed; getPackageInfo throws when it is not, which switches to the web page intent.
        rootView.findViewById(R.id.menu_item_fb).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("social", "pagina facebook");
            Intent intent;
            try {
                getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
                intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/100000000000000"));
            } catch (Exception e) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/exampleweather"));
            }
            // A second try is needed because starting the activity can still fail, for example
            // when nothing handles the intent; the user then gets a toast instead of a crash.
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), "Non è possibile aprire la pagina facebook", Toast.LENGTH_SHORT).show();
            }
        });
        // Tries the Twitter app scheme first; if startActivity throws because nothing handles that
        // scheme, the catch opens the web profile instead.
        rootView.findViewById(R.id.menu_item_tw).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("social", "pagina twitter");
            try {
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleweather"));
                getContext().startActivity(twitterIntent);
            } catch (Exception e) {
                Intent webIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/exampleweather"));
                getContext().startActivity(webIntent);
            }
        });
        // Instagram, TikTok and WhatsApp skip any app check and open their web address directly.
        rootView.findViewById(R.id.menu_item_ig).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("social", "pagina instagram");
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/exampleweather"));
            getContext().startActivity(webIntent);
        });

        rootView.findViewById(R.id.menu_item_tiktok).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("social", "pagina tiktok");
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.tiktok.com/@exampleweather"));
            getContext().startActivity(webIntent);
        });

        rootView.findViewById(R.id.menu_item_wa).setOnClickListener(view -> {
            AnalyticsUtils.getInstance().sendEvent("social", "pagina whatsapp");
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.whatsapp.com/channel/EXAMPLE_CHANNEL_ID"));
            getContext().startActivity(webIntent);
        });

        return rootView;
    }

    /**
     * Checks run in order, and each early return also skips the delayed highlight and the
     * highlight-tag update further down.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        MenuItem item = (MenuItem) menuListAdapter.getItem(position);

        // Settings is handled before the limited-mode check, so it opens even in limited mode; it
        // also leaves the menu highlight unchanged.
        if (item.getType() == 0) {
            FragmentsManager.getInstance().setContentFragment(new SettingsFragment(),false);
            makeHighlightMenuTagPressed(0);
            return;
        }

        // In limited mode only a few menu items can be opened
        if(LimitedModeManager.isActive(getContext()) && item.getType() != 1 && item.getType() != 15
                && item.getType() != 6033 && item.getType() != 18 && item.getType() != 22) {
            // Blocked items change nothing in the menu: when the host is MainActivity the menu
            // closes and showCmpFromLimitedMode is called, otherwise the tap is ignored. Items
            // still allowed are types 1, 15, 6033, 18 and 22.
            if(getActivity() instanceof MainActivity) {
                ((MainActivity) MenuFragment.this.getActivity()).closeMenu();
                ((MainActivity) MenuFragment.this.getActivity()).showCmpFromLimitedMode();
            }
            return;
        }


        // Opens the EffemeridiFragment as a dialog on the child fragment manager, and only when
        // the current location type is "0"; otherwise a toast appears. Either way it returns
        // before the highlight step, so the selected row stays as it was.
        if (item.getType() == 6005) {

            Meteo meteoInfo = FragmentsManager.getInstance().getCurrentMeteoInfo();
            if (meteoInfo != null && meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
                EffemeridiFragment effemeridiFragment = new EffemeridiFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("meteo_info", meteoInfo);
                effemeridiFragment.setArguments(bundle);
                effemeridiFragment.show(getChildFragmentManager(), null);
            } else {
                Toast.makeText(getActivity(), R.string.effemeridi_error, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Reports need a current location whose type is one of "0", "1", "2", "4" or "10". For
        // example, type "3" shows the unavailable toast and stops, even though showHome does
        // accept type 3.
        if (item.getType() == 6) {
            Meteo meteoInfo = FragmentsManager.getInstance().getCurrentMeteoInfo();
            if (!(meteoInfo != null && (meteoInfo.getLocalita().get("type").equalsIgnoreCase("0") || meteoInfo.getLocalita().get("type").equalsIgnoreCase("1") ||
                    meteoInfo.getLocalita().get("type").equalsIgnoreCase("2") || meteoInfo.getLocalita().get("type").equalsIgnoreCase("4") || meteoInfo.getLocalita().get("type").equalsIgnoreCase("10")))) {
                Toast.makeText(getActivity(), R.string.report_list_unavailble, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Home always highlights row 0 whatever row was tapped; every other item highlights the
        // tapped position.
        final int sPos = item.getType() == 1 ? 0 : position;

        // Delay menu item selection
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMenuItemSelected(sPos);
            }
        }, 500);


        // Runs for every item that gets past the checks above, including types with no case in the
        // switch below.
        makeHighlightMenuTagPressed(item.getType());

        // A type with no matching case only gets the delayed highlight and the tag update.
        switch (item.getType()) {

            case 15:
                InfoFragment infoFragment = new InfoFragment();
                FragmentsManager.getInstance().setContentFragment(infoFragment, true);
                break;

            case 1:
                showHome(true);
                break;

            case 2:
                FavouritesFragment favouritesFragment = new FavouritesFragment();
                Bundle bundle0 = new Bundle();
                bundle0.putBoolean("from_menu", true);
                favouritesFragment.setArguments(bundle0);
                FragmentsManager.getInstance().setContentFragment(favouritesFragment, true);
                break;

            case 3:
                SearchFragment searchFragment = new SearchFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_menu", true);
                searchFragment.setArguments(bundle);
                FragmentsManager.getInstance().setContentFragment(searchFragment, true);
                break;

            // Uses the MainActivity held by FragmentsManager without a type check; interstitial
            // loading is switched off before PositionActivity starts.
            case 4:
                FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
                FragmentsManager.getInstance().getMainActivity().closeMenu();
                Intent openLocation = new Intent(getContext(), PositionActivity.class);
                startActivity(openLocation);

                break;

            case 5:
                ChronologyFragment chronologyFragment = new ChronologyFragment();
                FragmentsManager.getInstance().setContentFragment(chronologyFragment, true);
                break;

            case 6:
                showReportsList();
                break;

            case 7:
                FragmentsManager.getInstance().setContentFragment(new HomeNewsFragment(), true);
                break;


            case 8:
                EarthquakeFragment earthquakeFragment = new EarthquakeFragment();
                FragmentsManager.getInstance().setContentFragment(earthquakeFragment, true);
                break;

            case 9:
                SnowFragment snowFragment = new SnowFragment();
                FragmentsManager.getInstance().setContentFragment(snowFragment, true);
                break;

            // The remote-config flag chooses between a web-view video player loaded from a remote
            // URL and the native video list.
            case 10:
                if (FirebaseRemoteConfigManager.getInstance().isVideoWebviewPlayerEnabled()){
                    VideoSkyFragment videoSkyFragment = VideoSkyFragment.newInstance(FirebaseRemoteConfigManager.getInstance().getVideoWebviewPlayerUrl());
                    FragmentsManager.getInstance().setContentFragment(videoSkyFragment, true);
                }else{
                    VideoListFragment videoListFragment = new VideoListFragment();
                    FragmentsManager.getInstance().setContentFragment(videoListFragment, true);
                }
                break;

            // Shares the radar routing logic with showRadarInteractive.
            case 11:
                showRadarInteractive();
                break;

            // Unlike the interactive radar route, this passes show_forecasts=true to the radar map
            // fragment.
            case 6009:
                RadarMapsNewFragment newRadarMapsFragment = new RadarMapsNewFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("show_forecasts", true);
                newRadarMapsFragment.setArguments(bundle2);
                FragmentsManager.getInstance().setContentFragment(newRadarMapsFragment, true);
                break;

            case 6032:
                // The page address comes from remote config; the title is the radar menu label.
                Fragment webViewFragment = WebViewFragment.create(FirebaseRemoteConfigManager.getInstance().getRadarV2Url(), getString(R.string.menu_radar_new), true, false);
                FragmentsManager.getInstance().setContentFragment(webViewFragment, true);
                break;

            case 6033:
                showSupport();
                break;

            case 17:
                TrafficListFragment trafficListFragment = new TrafficListFragment();
                FragmentsManager.getInstance().setContentFragment(trafficListFragment,true);
                break;

            case 12:
                SatelliteListFragment satelliteListFragment = new SatelliteListFragment();
                FragmentsManager.getInstance().setContentFragment(satelliteListFragment,true);
                break;

            case 16:
                PolliniFragment polliniFragment = new PolliniFragment();
                FragmentsManager.getInstance().setContentFragment(polliniFragment,true);
                break;

            // Here the host is checked with instanceof before interstitial loading is switched
            // off, then LegendActivity starts.
            case 18:
                if(getActivity() instanceof MainActivity ) {
                    ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
                }
                Intent legendIntent = new Intent(getContext(), LegendActivity.class);
                startActivity(legendIntent);
                break;

            case 22:
                // Active extras open the extras list; otherwise the ExtrasFragment screen is
                // shown.
                if (BillingManager.getInstance(getContext()).isExtraActive()){
                    ExtrasListFragment extrasListFragment = new ExtrasListFragment();
                    FragmentsManager.getInstance().setContentFragment(extrasListFragment,true);
                }else{
                    ExtrasFragment extrasFragment = new ExtrasFragment();
                    FragmentsManager.getInstance().setContentFragment(extrasFragment,true);
                }

                break;

            case 6006:
                WebcamHomeFragment webcamHomeFragment = new WebcamHomeFragment();
                FragmentsManager.getInstance().setContentFragment(webcamHomeFragment,true);
                break;

                case 13:
                MeteoAlertFragment meteoAlertFragment = new MeteoAlertFragment();
                FragmentsManager.getInstance().setContentFragment(meteoAlertFragment, true);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment becomes visible.
        checkMeteoAlerts();
    }

    public void checkMeteoAlerts() {
    }

    /**
     * Redraws the existing rows without rebuilding the item list; it does nothing before an
     * adapter exists.
     */
    public void refreshAdapter() {
        if (menuListAdapter != null)
            menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the items from AppConfiguration and swaps in a new adapter, which loses the old
     * highlight. It checks only getActivity, so menuList must already be set by onCreateView.
     */
    public void reloadMenu() {
        if (getActivity() != null) {
            menuListAdapter = new MenuAdapter(getActivity(), AppConfiguration.getMenuItems(getActivity()));
            menuList.setAdapter(menuListAdapter);

            // Any pending selection is applied to the new adapter and then cleared.
            if(nextSelectedItem!=-1) {
                setMenuItemSelected(nextSelectedItem);
                nextSelectedItem = -1;
            }
        }
    }

    /**
     * With an adapter present it sets the highlight and redraws; before that, the position is
     * stored in nextSelectedItem and applied later by onCreateView or reloadMenu.
     */
    public void setMenuItemSelected(int position) {
        if (menuListAdapter != null) {
            menuListAdapter.setSelectedItemPosition(position);
            menuListAdapter.notifyDataSetChanged();
        }
        else
            nextSelectedItem = position;
    }

    /**
     * Highlights position 1 directly rather than looking up where the favourites item sits in the
     * list.
     */
    public void showFavouritesList() {
        setMenuItemSelected(1);
        FavouritesFragment favouritesFragment = new FavouritesFragment();
        FragmentsManager.getInstance().setContentFragment(favouritesFragment,false);
    }

    /**
     * Chooses a destination in three stages: the first chronology entry of type "0", then the
     * current weather data, then the last visited locality preferences.
     */
    public void showHome(boolean showFromChronology) {

        if(showFromChronology) {
            // loading chronology
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<LocationChronology>>() {
            }.getType();
            // With no "Chronology" value the default "" is parsed, and Gson returns null for empty
            // input, which the null check below handles.
            List<LocationChronology> chronology = gson.fromJson(prefs.getString("Chronology", ""), type);
            int localityOnChronology = -1;
            if (chronology != null && !chronology.isEmpty()) {
                // The first entry with type "0" wins; its lid string is parsed as an int and the
                // loop stops.
                for (LocationChronology c : chronology) {
                    if (c.getType().equalsIgnoreCase("0")) {
                        localityOnChronology = Integer.parseInt(c.getLid());
                        break;
                    }
                }
            }

            // A chronology match always opens HomeFragment with type 0 and returns, skipping the
            // weather-based routing.
            if(localityOnChronology != -1) {
                HomeFragment homeFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("lid", localityOnChronology);
                bundle.putInt("type", 0);
                homeFragment.setArguments(bundle);
                FragmentsManager.getInstance().setContentFragment(homeFragment, true);
                return;
            }
        }
        // end loading chronology


        Meteo meteoInfo = FragmentsManager.getInstance().getCurrentMeteoInfo();
        // With no current weather data, HomeFragment gets the saved lid and type (default 0) only
        // if a lid was stored; otherwise, or with no context, it is pushed with no arguments.
        if(meteoInfo==null) {
            HomeFragment homeFragment = new HomeFragment();
            if (getContext() != null) {
                SharedPreferences localityPreferences = getContext().getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
                int lid = localityPreferences.getInt("lid", -1);
                if(lid!=-1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("lid", lid);
                    bundle.putInt("type", localityPreferences.getInt("type", 0));
                    homeFragment.setArguments(bundle);
                }
            }
            FragmentsManager.getInstance().setContentFragment(homeFragment,true);

        } else {
            // A requested lid takes priority over the resolved one; for example requestedLid "123"
            // with lid "456" routes to 123.
            String requestedLid = meteoInfo.getLocalita().get("requestedLid");

            int lid = Integer.parseInt(requestedLid!=null ? requestedLid : meteoInfo.getLocalita().get("lid"));
            int type = Integer.parseInt(meteoInfo.getLocalita().get("type"));

            // Types 0 and 7 open the home screen; types 1 to 4 open the sea/snow screen; type 5
            // looks up a highway; any other type pushes nothing.
            if (type == 0 || type == 7) {
                HomeFragment homeFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("lid", lid);
                bundle.putInt("type", type);
                homeFragment.setArguments(bundle);
                FragmentsManager.getInstance().setContentFragment(homeFragment, true);
            } else if (type == 1 || type == 2 || type == 3 || type == 4) {
                SeaSnowFragment seaSnowFragment = new SeaSnowFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("lid", lid);
                bundle.putInt("type", type);
                seaSnowFragment.setArguments(bundle);
                FragmentsManager.getInstance().setContentFragment(seaSnowFragment, true);

            } else if (type == 5) {
                // Scans the highway list for an id equal to lid. Integer.valueOf is unboxed for
                // the == test, so the comparison is numeric. Without a match, nothing is shown.
                for (Map<String, String> h : DBUtils.getHighways(getActivity())) {
                    if (Integer.valueOf(h.get("id")) == lid) {
                        HighwayForecastFragment highwayForecastFragment = new HighwayForecastFragment();
                        Bundle bundle = new Bundle();
                        // The cast succeeds only if the map's runtime class implements
                        // Serializable.
                        bundle.putSerializable("highway", (Serializable) h);
                        highwayForecastFragment.setArguments(bundle);
                        FragmentsManager.getInstance().setContentFragment(highwayForecastFragment, true);

                        break;
                    }
                }
            }
        }
    }

    /**
     * The radar list is used whenever the build is the light variant or the remote flag is off.
     * For example, light=false with flag=true opens the radar map, without the show_forecasts
     * argument that case 6009 adds.
     */
    public void showRadarInteractive() {
        boolean enabledRemoteConfig = FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap();

        boolean isLightVersion = VariantUtils.isLightVersion();

        if (isLightVersion || !enabledRemoteConfig) {
            RadarListFragment radarListCustomFragment = new RadarListFragment();
            FragmentsManager.getInstance().setContentFragment(radarListCustomFragment,true);
        } else {
            RadarMapsNewFragment newRadarMapsFragment = new RadarMapsNewFragment();
            FragmentsManager.getInstance().setContentFragment(newRadarMapsFragment,true);
        }
    }

    /**
     * Passes whatever weather data is current; from onItemClick the type-6 check has already made
     * sure it is non-null, but other callers get no such check.
     */
    public void showReportsList() {
        Meteo meteoInfo = FragmentsManager.getInstance().getCurrentMeteoInfo();
        ReportsListFragment reportsListFragment = new ReportsListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("meteo_info", meteoInfo);
        reportsListFragment.setArguments(bundle);
        FragmentsManager.getInstance().setContentFragment(reportsListFragment, true);
    }

    /**
     * Unlike the menu search item, this sets add_to_fav instead of from_menu and passes false as
     * the second argument to setContentFragment.
     */
    public void showSearch() {
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("add_to_fav", true);
        searchFragment.setArguments(bundle);
        FragmentsManager.getInstance().setContentFragment(searchFragment,false);
    }

    /**
     * Logs both the analytics event and the push event before the contact screen opens;
     * requireContext throws if the fragment is not attached.
     */
    public void showSupport() {
        AnalyticsUtils.getInstance().sendEvent("contattaci", "invio segnalazione");
        PushManager.sendEvent(requireContext(), "contact");
        ContactUsFragment contactUsFragment = new ContactUsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_menu", true);
        contactUsFragment.setArguments(bundle);
        FragmentsManager.getInstance().setContentFragment(contactUsFragment,true);
    }
}
