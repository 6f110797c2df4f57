/*
 * Builds the detail screen for one location from a serialized Meteo passed in the arguments: name,
 * place info, today's date, coordinates, altitude, current conditions and sun and moon times. The
 * ephemerides are fetched asynchronously through WeatherApiManager and cached in fields, so a
 * recreated view can refill its labels without another request. When the request or a parse fails,
 * the labels fall back to the ephemeris map carried inside Meteo. Each action button first calls
 * blockedInLimitedMode, and several buttons are hidden depending on the app variant, a remote
 * config flag or the location data. The embedded radar map is built lazily by
 * startAnimationMapRadar and stopped by stopAnimationMapRadar; both rely on meteoInfo and the view
 * that onCreateView sets up.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.EphemeridesActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.model.radar.RadarMetadata;
import com.calterel.android.calterel.model.radar.RadarTileInfo;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.MoonPhasesEnum;
import com.calterel.android.calterel.utils.MoonUtils;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.utils.VariantUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationDetailFragment extends Fragment {
    /**
     * Rebound to the newest view on every updateEphemerides call, so a late API response writes
     * into the labels currently on screen.
     */
    private TextView sunLabel;
    private TextView moonLabel;
    private TextView moonPhaseLabel;

    private Meteo meteoInfo;

    /**
     * Parsed from the location map in onCreateView and used as the key for the ephemeris request,
     * the favourites lookup, the geo lookup and the webcam locality.
     */
    private int currentLid;
    private int currentType;
    private EphemerideLocation ephemerideLocation;
    private OverlayTileRadarMapFragment overlayTileRadarMapFragment;

    /**
     * Filled only by a successful API response, each as "HH:mm" or "-". A null sunRiseString is
     * how updateEphemerides knows it still has to fetch.
     */
    private String sunRiseString;
    private String sunSetString;
    private String moonRiseString;
    private String moonSetString;

    public LocationDetailFragment() {
    }

    /**
     * Returns false when limited mode is off. Otherwise it returns true and, only if the host is a
     * MainActivity, calls showCmpFromLimitedMode. Every click handler here returns early on true,
     * so no navigation happens in limited mode.
     */
    private boolean blockedInLimitedMode() {
        if (!LimitedModeManager.isActive(getContext())) {
            return false;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showCmpFromLimitedMode();
        }
        return true;
    }

    /**
     * Parsing the local date can throw before any request is made, and the exception reaches
     * updateEphemerides, which shows the fallback values. The sun times arrive as date-time text
     * and the moon times as plain "HH:mm:ss", so two input formats are used, and both are written
     * out as "HH:mm", for example "06:42:10" becoming "06:42".
     */
    private void fetchEphemeridesFromWeatherApi() throws Exception {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The parsed date uses the device default locale, the same as the three formatters above.
        Date date = df.parse(meteoInfo.getLocalDate());
        WeatherApiManager.getInstance().getEphemerides(getContext(), currentLid, date, 1, new ApiCallback<EphemerideLocation>() {
            @Override
            public void success(EphemerideLocation ephemerideLocationLocal) {
                ephemerideLocation = ephemerideLocationLocal;
                // Runs before the detached check below, so setFullMoon is applied even when no
                // label is updated.
                if (ephemerideLocation != null) MoonUtils.setFullMoon(ephemerideLocation.getEphemerides());
                // The response can arrive after the fragment has been detached, so this returns
                // before any view or resource is touched. The response is still stored above, but a
                // later updateEphemerides fetches again since no values were filled.
                if (getContext() == null) {
                    return;
                }
                // When the list is null, the labels keep their layout text. sunRiseString also
                // stays null, so the next view creation fetches again.
                if (ephemerideLocation == null || ephemerideLocation.getEphemerides() == null) {
                    return;
                }
                // Each time is parsed in its own try so one bad value only turns that value into
                // "-". An empty list makes get(0) throw, and that is caught here too, giving "-".
                try {
                    Date sunriseDate = sdf.parse(ephemerideLocation.getEphemerides().get(0).getSunRise());
                    if (sunriseDate == null) sunRiseString = "-";
                    else sunRiseString = sdf1.format(sunriseDate);
                } catch (Exception e) {
                    sunRiseString = "-";
                }
                try {
                    Date sunsetDate = sdf.parse(ephemerideLocation.getEphemerides().get(0).getSunSet());
                    if (sunsetDate == null) sunSetString = "-";
                    else sunSetString = sdf1.format(sunsetDate);
                } catch (Exception e) {
                    sunSetString = "-";
                }
                // eye_menu_item is a format string that takes two arguments, the rise time and the
                // set time.
                sunLabel.setText(String.format(getResources().getString(R.string.eye_menu_item), sunRiseString, sunSetString));
                try {
                    // Moon times are parsed with sdf2 because they carry no date part, for example
                    // "19:05:33" becoming "19:05".
                    Date moonRiseDate = sdf2.parse(ephemerideLocation.getEphemerides().get(0).getMoonRise());
                    if (moonRiseDate == null) moonRiseString = "-";
                    else moonRiseString = sdf1.format(moonRiseDate);
                } catch (Exception ignored) {
                    moonRiseString = "-";
                }
                try {
                    Date moonSetDate = sdf2.parse(ephemerideLocation.getEphemerides().get(0).getMoonSet());
                    if (moonSetDate == null) moonSetString = "-";
                    else moonSetString = sdf1.format(moonSetDate);
                } catch (Exception ignored) {
                    moonSetString = "-";
                }
                moonLabel.setText(String.format(getResources().getString(R.string.eye_menu_item), moonRiseString, moonSetString));

                // The phase label is hidden when the list is empty or the entry has no phase type.
                // Nothing in this class makes it visible again for this view.
                if (!ephemerideLocation.getEphemerides().isEmpty() && getMoonPhaseFromStrings(ephemerideLocation.getEphemerides().get(0)) != null) {
                    moonPhaseLabel.setText(getMoonPhaseFromStrings(ephemerideLocation.getEphemerides().get(0)));
                } else {
                    moonPhaseLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void failure(String errorMessage) {
                // This path is used when the request fails. If the ephemeris map lacks a key,
                // string concatenation prints "null" for that part.
                if (getContext() == null) {
                    return;
                }
                sunLabel.setText(meteoInfo.getEffemeridi().get("sole_sorge") + " / " + meteoInfo.getEffemeridi().get("sole_tramonta"));
                moonLabel.setText(meteoInfo.getEffemeridi().get("luna_leva") + " / " + meteoInfo.getEffemeridi().get("luna_cala"));
                moonPhaseLabel.setText(meteoInfo.getEffemeridi().get("fase_lunare"));
            }
        });
    }

    /**
     * Returns null when the entry has no moon phase type, and callers use that null to hide the
     * phase label. Otherwise it returns the localized text of the enum's resource id.
     */
    private String getMoonPhaseFromStrings(Ephemerides ephemerides) {
        MoonPhasesEnum moonPhasesEnum = ephemerides.getMoonPhaseType();
        if (moonPhasesEnum == null) return null;
        int idLabel = moonPhasesEnum.getResId();
        return getResources().getString(idLabel);
    }

    /**
     * The three labels must be bound before the fetch starts, because the asynchronous callback
     * writes into these fields.
     */
    private void updateEphemerides(View view) {
        sunLabel = view.findViewById(R.id.sun_label);
        moonLabel = view.findViewById(R.id.moon_label);
        moonPhaseLabel = view.findViewById(R.id.moon_phase_label);

        try {
            // The fetch happens only while no response has been applied; otherwise recreating the
            // view fills the labels from the stored values without calling the API again.
            if (ephemerideLocation == null || sunRiseString == null) {
                fetchEphemeridesFromWeatherApi();
            } else {
                sunLabel.setText(String.format(getResources().getString(R.string.eye_menu_item), sunRiseString, sunSetString));
                moonLabel.setText(String.format(getResources().getString(R.string.eye_menu_item), moonRiseString, moonSetString));
                if (!ephemerideLocation.getEphemerides().isEmpty() && getMoonPhaseFromStrings(ephemerideLocation.getEphemerides().get(0)) != null) {
                    moonPhaseLabel.setText(getMoonPhaseFromStrings(ephemerideLocation.getEphemerides().get(0)));
                } else {
                    moonPhaseLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            sunLabel.setText(meteoInfo.getEffemeridi().get("sole_sorge") + " / " + meteoInfo.getEffemeridi().get("sole_tramonta"));
            moonLabel.setText(meteoInfo.getEffemeridi().get("luna_leva") + " / " + meteoInfo.getEffemeridi().get("luna_cala"));
            moonPhaseLabel.setText(meteoInfo.getEffemeridi().get("fase_lunare"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_location_detail, container, false);

        // The arguments must hold a Meteo under "meteo_info" whose location map has numeric "lid"
        // and "type" values, because parseInt throws on anything else.
        meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
        currentLid = Integer.parseInt(meteoInfo.getLocalita().get("lid"));
        currentType = Integer.parseInt(meteoInfo.getLocalita().get("type"));

        ImageButton favButton = result.findViewById(R.id.fav_button);
        ((FrameLayout) result.findViewById(R.id.ephemeridesContainer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host is a MainActivity. The skip flag is set before the new
                // activity starts, and the intent carries the lid, the full Meteo and the "moon"
                // widget type.
                if (blockedInLimitedMode()) return;
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
                Intent i = new Intent(getContext(), EphemeridesActivity.class);
                i.putExtra("latestLid", currentLid);
                i.putExtra("meteo_info", meteoInfo);
                i.putExtra("widget_type", "moon");
                if (getContext() != null) {
                    getContext().startActivity(i);
                }
            }
        });
        // The favourite icon is chosen once at creation from the database lookup on lid and type.
        if (DBUtils.isFavourites(getActivity(), currentLid, currentType)) {
            favButton.setImageResource(R.drawable.header_fav_icon_new_sel);
        } else {
            favButton.setImageResource(R.drawable.header_fav_icon_new);
        }

        // This is the same condition that gates initInterativeMap in startAnimationMapRadar, so
        // the container and the map appear together.
        if (!VariantUtils.isLightVersion() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap()) {
            View containerInteractiveRadar = result.findViewById(R.id.containerInteractiveRadar);
            containerInteractiveRadar.setVisibility(View.VISIBLE);
            result.findViewById(R.id.interactiveMapTouch).setOnClickListener(view -> {
                if (blockedInLimitedMode()) return; // limited mode not allowed
                // Commas are turned into dots before parsing, so "45,46" becomes 45.46f.
                float latitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
                float longitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));
                FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(latitude, longitude, meteoInfo.getLocalita().get("nome")));
            });
        }

        result.findViewById(R.id.report_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blockedInLimitedMode()) {
                    return;
                }
                // This reads the Meteo currently held by FragmentsManager rather than this
                // fragment's own copy. A null value makes the tap do nothing.
                Meteo meteo = FragmentsManager.getInstance().getCurrentMeteoInfo();
                if (meteo != null) {
                    Fragment fragment = new ReportsListFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("meteo_info", meteo);
                    fragment.setArguments(args);
                    FragmentsManager.getInstance().setContentFragment(fragment, false);
                }
            }
        });

        View btnWebcam = result.findViewById(R.id.webcam_button);
        // The webcam button stays visible when the location has no "nid" or its "nid" is "IT" in
        // any letter case. Otherwise it is hidden.
        if (meteoInfo.getLocalita().get("nid") == null || meteoInfo.getLocalita().get("nid").equalsIgnoreCase("IT")) {
            btnWebcam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blockedInLimitedMode()) {
                        return;
                    }
                    Meteo meteo = FragmentsManager.getInstance().getCurrentMeteoInfo();
                    if (meteo != null) {
                        AnalyticsUtils.getInstance().sendEvent("occhiello", "apertura webcam", "città-" + currentLid);
                        Locality locality = new Locality(currentLid, meteo.getLocalita().get("nome"));
                        Fragment webcamLocationDetailFragment = WebcamLocationFragment.create(locality);

                        FragmentsManager.getInstance().setContentFragment(webcamLocationDetailFragment, false);
                    }
                }
            });
        } else {
            btnWebcam.setVisibility(View.GONE);
        }

        View btnAirQuality = result.findViewById(R.id.air_quality_button);
        if (VariantUtils.isLightVersion()) {
            btnAirQuality.setVisibility(View.GONE);
        } else {
            // The index stays -1 when the first forecast entry is missing or any lookup throws.
            // The button is shown only for a positive index, so an index of 0 hides it too.
            int airQualityIndex = -1;
            try {
                airQualityIndex = StringUtils.parseIntSafely(meteoInfo.getForecast().get(0).get(0).get("aria_iqa_index"));
            } catch (Exception ignored) {
            }
            if (airQualityIndex > 0) {
                btnAirQuality.setOnClickListener(v -> {
                    if (blockedInLimitedMode()) return; // limited mode not allowed
                    Fragment airQualityDetailPagerFragment = new AirQualityDetailPagerFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("meteo_info", meteoInfo);
                    // The pager opens on day index 0, the same day whose index was checked above.
                    args.putInt("selected_day_index", 0);
                    airQualityDetailPagerFragment.setArguments(args);
                    FragmentsManager.getInstance().setContentFragment(airQualityDetailPagerFragment);
                });
            } else {
                btnAirQuality.setVisibility(View.GONE);
            }
        }

        View btnArchive = result.findViewById(R.id.archive_button);
        // The archive URL comes from the current Meteo in FragmentsManager. A null URL makes the
        // tap do nothing.
        if (MeteoResourceUtil.isLocationItalian(meteoInfo)) {
            btnArchive.setOnClickListener(v -> {
                if (blockedInLimitedMode()) return; // limited mode not allowed

                String archiveReportUrl = MeteoResourceUtil.getWeatherArchiveURL(FragmentsManager.getInstance().getCurrentMeteoInfo());
                if (archiveReportUrl == null) {
                    return;
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
                }
                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                intent.putExtra("WEATHER_ARCHIVE_URL", archiveReportUrl);
                startActivity(intent);
            });
        } else {
            btnArchive.setVisibility(View.GONE);
        }

        ((TextView) result.findViewById(R.id.location_label)).setText(meteoInfo.getLocalita().get("nome"));
        // Each non-empty geo part adds its own separator. For example, prov "MI", region
        // "Lombardia", nation "Italia", cap "20100" and inhabitants "1000" give "MI, Lombardia,
        // Italia\nCAP 20100, 1000 abitanti". Without a nation value there is no line break.
        String sublocation = "";
        Map<String, String> geo = DBUtils.getLocationGeoInfo(getActivity(), currentLid + "");
        if (geo.get("prov_sigla") != null && !geo.get("prov_sigla").isEmpty())
            sublocation += geo.get("prov_sigla") + ", ";
        if (geo.get("regione") != null && !geo.get("regione").isEmpty())
            sublocation += geo.get("regione") + ", ";
        if (geo.get("nazione") != null && !geo.get("nazione").isEmpty())
            sublocation += geo.get("nazione") + "\n";

        if (meteoInfo.getLocalita().get("cap") != null && !meteoInfo.getLocalita().get("cap").equalsIgnoreCase(""))
            sublocation += "CAP " + meteoInfo.getLocalita().get("cap") + ", ";

        if (meteoInfo.getLocalita().get("abitanti") != null && !meteoInfo.getLocalita().get("abitanti").equalsIgnoreCase(""))
            sublocation += meteoInfo.getLocalita().get("abitanti") + " abitanti";

        ((TextView) result.findViewById(R.id.location_info_label)).setText(sublocation);

        // No locale is passed, so the day, month and year text follows the device default locale.
        // The output is the day, a space, the month name passed through UpCase, a space, and the
        // year.
        DateFormat dateFormat = new SimpleDateFormat("d ");
        DateFormat monthFormat = new SimpleDateFormat("MMMM ");
        DateFormat yearFormat = new SimpleDateFormat("yyyy");
        Date curDate = new Date();
        String currentDateString = dateFormat.format(curDate) + DBUtils.UpCase(monthFormat.format(curDate)) + yearFormat.format(curDate);
        ((TextView) result.findViewById(R.id.date_label)).setText(currentDateString);

        ((TextView) result.findViewById(R.id.coordinate_label)).setText("Lat: " + meteoInfo.getLocalita().get("lat") + "º Lon: " + meteoInfo.getLocalita().get("lon") + "º");

        // Either starts the asynchronous fetch or refills the labels from the cached strings. A
        // response can therefore arrive after onCreateView has returned.
        updateEphemerides(result);

        ((TextView) result.findViewById(R.id.altitude_label)).setText(meteoInfo.getLocalita().get("alt") + " metri s.l.m.");
        ((TextView) result.findViewById(R.id.situation_time_label)).setText("Situazione ore " + meteoInfo.getLastUpdate());
        ((TextView) result.findViewById(R.id.situation_label)).setText(DBUtils.UpCase(meteoInfo.getDescrizione()));

        // Any exception stops the remaining current-condition labels from being set, and they keep
        // their layout defaults.
        try {
            Map<String, String> currentSituation = meteoInfo.getSituazione();
            ((ImageView) result.findViewById(R.id.situation_image)).setImageResource(MeteoResourceUtil.getWeatherIcon(getActivity(), currentSituation.get("simbolo")));
            ((TextView) result.findViewById(R.id.temp_label)).setText(MeteoResourceUtil.getPrefferedTemp(getActivity(), currentSituation, "temperatura"));
            ((TextView) result.findViewById(R.id.hum_label)).setText(currentSituation.get("umidita"));
            ((TextView) result.findViewById(R.id.pressure_label)).setText(currentSituation.get("pressione"));
            ((TextView) result.findViewById(R.id.wind_label)).setText(MeteoResourceUtil.getPrefferedWind(getActivity(), currentSituation, "wind"));

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Tile type 1 and the latest-tile-only flag are set before the child fragment is attached.
     * commitNow runs the transaction synchronously, so the child is in place before its listeners
     * are set and before startAnimationMapRadar calls startAnimation.
     */
    private void initInterativeMap() {
        overlayTileRadarMapFragment = new OverlayTileRadarMapFragment();
        overlayTileRadarMapFragment.setTileType(1);
        overlayTileRadarMapFragment.setShowOnlyLatestRadarTile(true);

        try {
            getChildFragmentManager().beginTransaction().replace(R.id.interactiveRadarMapFragmentContainer1, overlayTileRadarMapFragment).commitNow();
            // centers the map on the location once it is ready, or hides it when the location is outside the radar area
            overlayTileRadarMapFragment.setOnMapListener(new OverlayTileRadarMapFragment.MapListener() {
                @Override
                public void onMapReady(RadarMetadata metadata) {
                    try {
                        if (meteoInfo.getLocalita() != null) {
                            float localityLatitude = Float.parseFloat(meteoInfo.getLocalita().get("lat").replaceAll(",", "."));
                            float localityLongitude = Float.parseFloat(meteoInfo.getLocalita().get("lon").replaceAll(",", "."));
                            // A missing bounding box counts as in bounds. An inside location is
                            // centered at zoom 8. An outside location hides the whole radar
                            // container and returns before setEyeMenuSettings is called.
                            if (metadata.getBoundingBox() == null || metadata.getBoundingBox().locationIsInBound(localityLatitude, localityLongitude)) {
                                overlayTileRadarMapFragment.setCenterMap(localityLatitude, localityLongitude, 8f, true, meteoInfo.getLocalita().get("nome"));
                            } else {
                                View containerView = getView().findViewById(R.id.containerInteractiveRadar);
                                containerView.setVisibility(View.GONE);
                                return;
                            }

                        }
                    } catch (NumberFormatException e) {
                    }
                    // This is also reached after a NumberFormatException on the coordinates, so
                    // the menu settings are applied even when the map is not centered.
                    overlayTileRadarMapFragment.setEyeMenuSettings();
                }

                @Override
                public void onTileLayerChanged(ArrayList<String> layerList, RadarTileInfo radarTileInfo) {
                }
            });

            // shows the latest radar tile once prefetching has finished
            overlayTileRadarMapFragment.setOnAnimationListener(new OverlayTileRadarMapFragment.AnimationListener() {
                @Override
                public void onPlay(int currentPosition) {

                }

                @Override
                public void onPositionChange(String currentLayerName, int currentPosition) {

                }

                @Override
                public void onPause(int currentPosition) {

                }

                @Override
                public void onPrefetchFinished() {
                    overlayTileRadarMapFragment.showLatestRadarTile();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check keeps the map to a single initialization per fragment instance. In the light
     * variant, or with the remote flag off, the field stays null and the call does nothing.
     */
    public void startAnimationMapRadar() {
        if (overlayTileRadarMapFragment == null && !VariantUtils.isLightVersion() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap()) {
            initInterativeMap();
        }
        if (overlayTileRadarMapFragment != null) overlayTileRadarMapFragment.startAnimation();
    }

    /**
     * Does nothing when the map was never created.
     */
    public void stopAnimationMapRadar() {
        if (overlayTileRadarMapFragment != null) overlayTileRadarMapFragment.stopAnimation();
    }
}
