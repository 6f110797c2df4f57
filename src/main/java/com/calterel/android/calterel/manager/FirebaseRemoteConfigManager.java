/*
 * Wraps the app's Firebase Remote Config parameters behind typed getters, so callers ask for a
 * feature flag, ad unit id, URL or numeric setting by method rather than by key string. Each
 * getter reads the shared FirebaseRemoteConfig instance at call time and caches nothing, so a
 * getter returns newer values as soon as that instance has activated them. This class never
 * fetches or activates values itself. Most getters map one key to one value. A few parse JSON
 * payloads (menu tags, highlighted lifts, an exclusion list, disclaimers, a lid list) and fall
 * back to null or false on empty or malformed data. The getters that swap in fixed development
 * endpoints or tokens need the context stored by init, so init must run before them.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.model.HighlightMenuTag;
import com.calterel.android.calterel.model.HighlightedLifts;
import com.calterel.android.calterel.utils.VariantUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance is reached through getInstance; it holds no remote values of its own,
 * only the key names and the application context.
 */
@SuppressWarnings("ALL")
public class FirebaseRemoteConfigManager {

    /**
     * Created lazily on the first getInstance call and reused for every later call; nothing in
     * this class ever clears it.
     */
    private static FirebaseRemoteConfigManager instance;

    /**
     * Set only by init, and it stays null until init runs. Only the getters that check
     * AppConfiguration.isDevMode read it, so values from all other getters do not depend on init
     * having been called.
     */
    private Context context;
    /**
     * Each constant is a Remote Config parameter key and must match the server-side name exactly,
     * or the getter silently gets the library's empty or zero default. Several constant names
     * differ from their key text (SKI_INFO_REGION reads ski_info_regions,
     * AIR_QUALITY_WIDGET_CONFIG reads widget_air_quality_config, RECOMMENDED_APP_VERSION reads
     * app_recommended_version), so search by key string, not by constant name, when matching
     * against the console.
     */
    private final String SKI_INFO_RESORTS_MAP = "ski_info_resorts_map";
    private final String SKI_INFO_ENABLED = "ski_info_enabled";
    private final String SKI_INFO_REGION = "ski_info_regions";
    private final String SKI_INFO_HIGHLIGHTED_LIFTS = "ski_info_highlight_resorts";
    private final String SNOW_PROVIDER_URL = "snow_provider_url";
    private final String SNOW_PROVIDER_TOKEN = "snow_provider_token";
    private final String APP_MENU_HIGHLIGHT_TAGS = "app_menu_highlight_tags";
    private final String USER_WILL_START_SESSION_MORE_THAN_4 = "user_will_start_session_more_than_4";
    private final String USER_WILL_START_SESSION_MORE_THAN_2_W = "user_will_start_session_more_than_2_w";
    private final String INTERACTIVE_RADAR_ENABLED = "interactive_radar_enabled";
    private final String INTERACTIVE_RADAR_WIDGET_ENABLED = "interactive_radar_widget_enabled";
    private final String INTERACTIVE_AIR_QUALITY_ENABLED = "interactive_air_quality_enabled";
    private final String INTERACTIVE_AIR_QUALITY_MAPS_CHECK_URL = "interactive_air_quality_maps_check_url";
    private final String ADV_ADUNIT_320_50_FLOOR = "adv_adunit_320_50_floor";
    private final String ADV_ADUNIT_300_250_BASSO = "adv_adunit_300_250_basso";
    private final String ADV_ADUNIT_300_250_VIEW = "adv_adunit_300_250_view";
    private final String ADV_ADUNIT_300X250_HOME = "adv_adunit_300x250_home";
    private final String ADV_ADUNIT_300X600_MIDDLE2 = "adv_adunit_300x600_middle2";
    private final String ADV_MIDDLE2_TRIHORAL_MIN_WIDGETS = "adv_middle2_trihoral_min_widgets";
    private final String ADV_ADUNIT_INTERSTITIAL = "adv_adunit_interstitial";
    private final String ADV_ADUNIT_APP_OPEN = "adv_adunit_app_open";
    private final String ADV_ADUNIT_HOME_SFONDO_NATIVE = "adv_adunit_home_sfondo_native";
    private final String ADV_ADUNIT_NATIVE_HOME = "adv_adunit_native_home";
    private final String ADV_ADUNIT_NATIVE_DAY_DETAIL = "adv_adunit_native_day_detail";
    private final String ADV_ADUNIT_SPECIAL = "adv_adunit_special";
    private final String ADV_ADUNIT_PARASITE_INTERSTITIAL = "adv_adunit_parasite_interstitial";
    private final String ADV_OUTBRAIN_ENABLED = "adv_outbrain_enabled";
    private final String ADV_SFONDO_NATIVE_FREQ_CAP = "adv_sfondo_native_freq_cap";
    private final String ADV_APP_OPEN_FREQ_CAP = "adv_app_open_freq_cap";
    private final String ADV_INTERSTITIAL_PAUSE_AFTER_NEW_INSTALL = "adv_interstitial_pause_after_new_install";
    private final String ADV_INT_MAX = "adv_int_max";
    private final String ADV_INT_NO_TAP_RETRY_DELAY = "adv_int_no_tap_retry_delay";
    private final String ADV_INT_NO_TAP_RETRY_MAX = "adv_int_no_tap_retry_max";
    private final String ADV_INT_RETRY_DELAY = "adv_int_retry_delay";
    private final String ADV_INT_RETRY_MAX = "adv_int_retry_max";
    private final String ADV_INT_WAIT = "adv_int_wait";
    private final String VIDEO_WEBVIEW_PLAYER_URL = "video_webview_player_url";
    private final String VIDEO_WEBVIEW_PLAYER_ENABLED = "video_webview_player_enabled";
    private final String FORECAST_ITALY = "forecast_italy";
    private final String FORECAST_ITALY_LOW = "forecast_italy_low";
    private final String AIR_QUALITY_WIDGET_CONFIG = "widget_air_quality_config";
    private final String POLLINI_URL = "pollini_section_url";
    private final String WEATHER_ITALY_ENABLED = "weather_italy_enabled";
    private final String WS_CACHE_BASE_TTL = "ws_cache_base_ttl";
    private final String WS_GPS_LOCATION_CHANGE_HYSTERESIS = "ws_gps_location_change_hysteresis";
    private final String PRIVACY_POLICY_URL = "privacy_policy_url";
    private final String EULA_URL = "eula_url";
    private final String APP_FORECAST_HOURLY_THRESHOLD = "app_forecast_hourly_threshold";
    private final String INTERST_CLUSTER_ACTIVE = "interst_cluster_active";
    private final String INTERST_CLUSTER_FUNCTION_NAME = "interst_cluster_function_name";
    private final String WEBCAM_API_URL = "webcam_api_url";
    private final String WEBCAM_API_TOKEN = "webcam_api_token";
    private final String WEBCAM_WIDGET_ENABLED = "webcam_widget_enabled";
    private final String WEBCAM_FILTER_WIDGET_LOCALITIES_ENABLED = "webcam_filter_widget_localities_enabled";
    private final String WEBCAM_FILTER_WIDGET_LOCALITIES_LIST = "webcam_filter_widget_localities_list";
    private final String COMPARE_FORECASTS_ENABLED = "compare_forecasts_enabled";
    private final String COMPARE_FORECASTS_SOURCE_ECMWF = "compare_forecasts_source_ecmwf";
    private final String COMPARE_FORECASTS_SOURCE_UKMO = "compare_forecasts_source_ukmo";
    private final String COMPARE_FORECASTS_SOURCE_ETAGFS = "compare_forecasts_source_etagfs";
    private final String COMPARE_FORECASTS_SOURCE_ETAHD = "compare_forecasts_source_etahd";
    private final String COMPARE_FORECASTS_SOURCE_ICON2I = "compare_forecasts_source_icon2i";
    private final String COMPARE_FORECASTS_SOURCE_ICONWRF = "compare_forecasts_source_iconwrf";
    private final String WEATHER_API_BASE_URL = "weather_api_base_url";
    private final String WEATHER_API_TOKEN = "weather_api_token";
    private final String WEATHER_API_PRECIPITATION_COLOR_MAP = "weather_api_precipitation_color_map";
    private final String GEOLOC_LIDS_EXCLUSION_MAP = "geoloc_lids_exclusion_map";
    private final String ADV_DISPLAY_REFRESH = "adv_display_refresh";
    private final String ADV_REFRESH_AFTER_NO_FILL = "adv_refresh_after_no_fill";
    private final String ADV_300_250_INTERNAL_MIN_ROWS = "adv_300_250_internal_min_rows";
    private final String APP_MAX_BACKGROUND_TIME = "app_max_background_time";
    private final String EXTRA_INFO_TEXT = "extra_info_text";
    private final String VIDEO_BACKGROUND_CONFIG = "video_background_config";
    private final String ANALYTICS_ENABLED = "analytics_enabled";
    private final String ANALYTICS_SET_CONSENT_FROM_CMP = "analytics_set_consent_from_cmp";
    private final String ACCETTA_PAGHI_ENABLED = "accetta_o_paghi_enabled";
    private final String CMP_ALL_CONSENT_STRING = "cmp_all_consent_string";
    private final String GEOLOC_DISTANCE_THRESHOLD = "geoloc_distance_threshold";
    private final String FORCE_APP_UPDATE = "force_app_update";
    private final String APP_MINIMUM_VERSION = "app_minimum_version";
    private final String ADV_ADMOB_PB_320_50_FLOOR_ENABLED = "adv_admob_pb_320_50_floor_enabled";
    private final String ADV_ADMOB_PB_320_50_FLOOR_ADUNIT = "adv_admob_pb_320_50_floor_adunit";
    private final String ADV_ADMOB_PB_300_250_BASSO_ENABLED = "adv_admob_pb_300_250_basso_enabled";
    private final String ADV_ADMOB_PB_300_250_BASSO_ADUNIT = "adv_admob_pb_300_250_basso_adunit";
    private final String ADV_ADMOB_PB_300_250_HOME_ENABLED = "adv_admob_pb_300_250_home_enabled";
    private final String ADV_ADMOB_PB_300_250_HOME_ADUNIT = "adv_admob_pb_300_250_home_adunit";
    private final String ADV_ADMOB_PB_300_250_VIEW_ENABLED = "adv_admob_pb_300_250_view_enabled";
    private final String ADV_ADMOB_PB_300_250_VIEW_ADUNIT = "adv_admob_pb_300_250_view_adunit";
    private final String ADV_ADMOB_PB_INTERSTITIAL_FIRST_ENABLED = "adv_admob_pb_interstitial_first_enabled";
    private final String ADV_ADMOB_PB_INTERSTITIAL_FIRST_ADUNIT = "adv_admob_pb_interstitial_first_adunit";
    private final String ADV_ADMOB_PB_INTERSTITIAL_SECOND_ENABLED = "adv_admob_pb_interstitial_second_enabled";
    private final String ADV_ADMOB_PB_INTERSTITIAL_SECOND_ADUNIT = "adv_admob_pb_interstitial_second_adunit";
    private final String ADV_ADMOB_PB_INTERSTITIAL_PARASITE_ENABLED = "adv_admob_pb_interstitial_parasite_enabled";
    private final String ADV_ADMOB_PB_INTERSTITIAL_PARASITE_ADUNIT = "adv_admob_pb_interstitial_parasite_adunit";
    private final String ADV_OUTBRAIN_PB_320_50_FLOOR_ENABLED = "adv_outbrain_pb_320_50_floor_enabled";
    private final String ADV_OUTBRAIN_PB_320_50_FLOOR_ADUNIT = "adv_outbrain_pb_320_50_floor_adunit";
    private final String ADV_OUTBRAIN_PB_300_250_BASSO_ENABLED = "adv_outbrain_pb_300_250_basso_enabled";
    private final String ADV_OUTBRAIN_PB_300_250_BASSO_ADUNIT = "adv_outbrain_pb_300_250_basso_adunit_restyling";
    private final String ADV_OUTBRAIN_PB_300_250_HOME_ENABLED = "adv_outbrain_pb_300_250_home_enabled";
    private final String ADV_OUTBRAIN_PB_300_250_HOME_ADUNIT = "adv_outbrain_pb_300_250_home_adunit";
    private final String ADV_OUTBRAIN_PB_300_250_VIEW_ENABLED = "adv_outbrain_pb_300_250_view_enabled";
    private final String ADV_OUTBRAIN_PB_300_250_VIEW_ADUNIT = "adv_outbrain_pb_300_250_view_adunit";
    private final String ADV_OUTBRAIN_HOME_NATIVE_ENABLED = "adv_outbrain_home_native_enabled";
    private final String ADV_OUTBRAIN_HOME_NATIVE_ADUNIT = "adv_outbrain_home_native_adunit_restyling";
    private final String ADV_OUTBRAIN_DAY_0_NATIVE_ENABLED = "adv_outbrain_day_0_native_enabled";
    private final String ADV_OUTBRAIN_DAY_0_NATIVE_ADUNIT = "adv_outbrain_day_0_native_adunit_restyling";
    private final String ADV_GAM_NATIVE_HOME_ENABLED = "adv_gam_native_home_enabled";
    private final String ADV_GAM_NATIVE_DAY_DETAIL_ENABLED = "adv_gam_native_day_detail_enabled";
    private final String ADV_DAY_NATIVE_DETAIL_HOUR_THRESHOLD = "adv_day_native_detail_hour_threshold";
    private final String ADV_ADUNIT_300_250_SWIPE = "adv_adunit_300_250_swipe";
    private final String ADV_300_250_SWIPE_ENABLED = "adv_300_250_swipe_enabled";
    private final String ADV_300_250_SWIPE_WAIT = "adv_300_250_swipe_wait";
    private final String ADV_300_250_SWIPE_NOSCROLL_TIME = "adv_300_250_swipe_noscroll_time";
    private final String PUSH_SERVICE_API_BASE_URL = "push_service_api_base_url";
    private final String PUSH_SERVICE_API_KEY = "push_service_api_key";
    private final String PUSH_SERVICE_ENABLED = "push_service_enabled";
    private final String NEWS_WIDGET_ENABLED = "news_widget_enabled";
    private final String EPHEMERIDES_WIDGET_ENABLED = "ephemerides_widget_enabled";
    private final String RECOMMENDED_APP_UPDATE = "recommended_app_update";
    private final String RECOMMENDED_APP_VERSION = "app_recommended_version";
    private final String ADV_300_250_VIEW_MAX_NOFILL_BEFORE_HIDE = "adv_300_250_view_max_nofill_before_hide";
    private final String CLIMATIC_AVERAGES_BASE_URL = "climatic_average_api_base_url";
    private final String CLIMATIC_AVERAGES_WIDGET_ENABLED = "climatic_average_widget_enabled";
    private final String CLIMATIC_AVERAGES_DISCLAIMERS = "climatic_average_disclaimers";
    private final String RADAR_V2_ENABLED = "radar_v2_enabled";
    private final String RADAR_V1_CONFIG_JSON_URL = "radar_v1_config_json_url";
    private final String RADAR_V2_CONFIG_JSON_URL = "radar_v2_config_json_url";
    private final String BASE_AUTH_RADAR_V2_ENABLED = "base_auth_radar_v2_enabled";
    private final String BASE_AUTH_RADAR_V2_USERNAME = "base_auth_radar_v2_username";
    private final String BASE_AUTH_RADAR_V2_PASSWORD = "base_auth_radar_v2_password";
    private final String AIR_QUALITY_WIDGET_ENABLED = "widget_air_quality_enabled";
    private final String API_FORECASTS_USE_REALLID_ENABLED = "api_forecasts_use_reallid_enabled";
    private final String ADV_MAGNITE_ENABLED = "adv_magnite_enabled";
    private final String ADV_AMAZON_SCHAIN = "amazon_schain_url_attribute";
    private final String ADV_INTERSTITIAL_ASKING_REVIEW_DELAY = "adv_interstitial_asking_review_delay";
    private final String REVIEW_REQUEST_ENABLED = "review_request_enabled";
    private final String SUBSCRIPTIONS_GRACE_PERIOD = "sub_grace_period";

    /**
     * Keys in this block back getters that may apply built-in fallbacks or cross-key naming: the
     * slot id getters below replace an empty value with a fixed id, and the X40 getters pair an
     * adv_gam_* flag with an adv_adunit_* id.
     */
    private final String ADV_AMAZON_FLOOR_ADUNIT = "adv_amazon_floor_adunit";
    private final String ADV_AMAZON_INTERSTITIAL_1ST_ADUNIT = "adv_amazon_interstitial_1st_adunit";
    private final String ADV_AMAZON_INTERSTITIAL_2ND_ADUNIT = "adv_amazon_interstitial_2nd_adunit";
    private final String ADV_AMAZON_INTERSTITIAL_PARASITE_ADUNIT = "adv_amazon_interstitial_parasite_adunit";
    private final String ADV_AMAZON_MIDDLE_ADUNIT = "adv_amazon_middle_adunit";
    private final String ADV_AMAZON_MIDDLE_HOME_ADUNIT = "adv_amazon_middle_home_adunit";
    private final String ADV_AMAZON_MIDDLE_SWIPE_ADUNIT = "adv_amazon_middle_swipe_adunit";
    private final String ADV_AMAZON_MIDDLE_VIEW_ADUNIT = "adv_amazon_middle_view_adunit";
    private final String ADV_AMAZON_MIDDLE2_ADUNIT = "adv_amazon_middle2_adunit";
    private final String ADV_GAM_X40_HOME_ENABLED = "adv_gam_x40_home_enabled";
    private final String ADV_X40_HOME_ADUNIT = "adv_adunit_x40_home";
    private final String ADV_GAM_X40_DETAIL_ENABLED = "adv_gam_x40_detail_enabled";
    private final String ADV_X40_DETAIL_ADUNIT = "adv_adunit_x40_detail";
    private final String ACCESSIBILITY_URL = "accessibility_url";
    private final String WS_BASE_URL = "ws_base_url";
    private final String MAP_GL_CRASH_GUARD_ENABLED = "map_gl_crash_guard_enabled";
    private final String ADV_MELSADEX_SDK_ENABLED = "adv_melsadex_sdk_enabled";
    private final String RELIABILITY_INDEX_HIDDEN_COLOR = "reliability_index_hidden_color";
    private final String RADAR_WEBMAP_URL = "radar_webmap_url";
    private final String ADV_NATIVE_FULLSCREEN_ENABLED = "adv_native_fullscreen_enabled";
    private final String ADV_NATIVE_FULLSCREEN_WAIT = "adv_native_fullscreen_wait";
    private final String ADV_NATIVE_FULLSCREEN_ADUNIT = "adv_native_fullscreen_adunit";

    /**
     * Holds a JSON array of lids; isSkiInfoAltosangroLid parses it on every call rather than once.
     */
    private final String SKI_INFO_ALTOSANGRO_LIDS = "ski_info_altosangro_lids";

    /**
     * Lazy singleton: the first call builds the instance and later calls return the same object.
     * Calling init is a separate step and is not triggered here.
     */
    public static FirebaseRemoteConfigManager getInstance(){
        if (instance == null){
            instance = new FirebaseRemoteConfigManager();
        }

        return instance;
    }

    /**
     * Keeps the application context rather than the passed one, so an Activity handed in here is
     * not held for the life of the singleton. Later calls replace the stored context.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean getUserWillAStartSessionMoreThan4() {
        // getBoolean yields false when the key has no value, so an unset flag reads as "no".
        return FirebaseRemoteConfig.getInstance().getBoolean(USER_WILL_START_SESSION_MORE_THAN_4);
    }

    public boolean getUserWillAStartSessionMoreThan2Weekly() {
        return FirebaseRemoteConfig.getInstance().getBoolean(USER_WILL_START_SESSION_MORE_THAN_2_W);
    }

    /**
     * Linear search over a freshly parsed list, so every call re-reads and re-parses the whole tag
     * payload. Returns the first tag whose menu id matches, or null when the payload is empty,
     * malformed or holds no entry for menuId.
     */
    public HighlightMenuTag getHighlightMenuTagByMenuId(int menuId){
        HighlightMenuTag highlightMenuTag = null;
        ArrayList<HighlightMenuTag> highlightMenuTags = getHighlightMenuTags();

        if(highlightMenuTags == null){
            return null;
        }

        for (HighlightMenuTag _highlightMenuTag : highlightMenuTags){
            if(_highlightMenuTag.getMenuId() == menuId){
                highlightMenuTag = _highlightMenuTag;
                break;
            }
        }

        return highlightMenuTag;
    }

    /**
     * Expects a JSON object whose keys are numeric menu ids and whose values are tag bodies, e.g.
     * {"12":{...},"40":{...}} gives two tags with ids 12 and 40. An empty value or JSONException
     * gives null, while "{}" gives an empty list, so callers must handle both.
     */
    public ArrayList<HighlightMenuTag> getHighlightMenuTags(){
        String mappedTags = FirebaseRemoteConfig.getInstance().getString(APP_MENU_HIGHLIGHT_TAGS);

        // if we don't have any remote config data
        if (mappedTags.isEmpty()) {
            return null;
        }

        try {

            ArrayList<HighlightMenuTag> highlightMenuTags = new ArrayList<>();
            // Trimmed first so stray whitespace around the payload in the console does not break
            // parsing.
            JSONObject mappedTagsJsonObject = new JSONObject(mappedTags.trim());

            // Tags come out in the order the JSON object's key iterator yields them; callers
            // should not rely on console order.
            Iterator<String> menuIds = mappedTagsJsonObject.keys();
            while(menuIds.hasNext()){

                String menuId = menuIds.next();
                // getString turns a nested object value into its JSON text, which is what Gson
                // needs on the next line.
                String tagBodyJson = mappedTagsJsonObject.getString(menuId);
                // A new Gson is built for each entry; the body's field mapping is defined by
                // HighlightMenuTag.HighlightMenuTagBody.
                HighlightMenuTag.HighlightMenuTagBody tagBody = new Gson().fromJson(tagBodyJson, HighlightMenuTag.HighlightMenuTagBody.class);

                // The key text becomes the int id, e.g. key "12" gives menu id 12, which
                // getHighlightMenuTagByMenuId compares against.
                HighlightMenuTag tag = new HighlightMenuTag(Integer.parseInt(menuId), tagBody);

                highlightMenuTags.add(tag);
            }

            return highlightMenuTags;

        } catch (JSONException e) {
            // Any JSON error drops the whole list, not just the bad entry; execution falls through
            // to the null return.
            e.printStackTrace();
        }

        return null;
    }

    public String getSkiinfoResortMap() {
        // Returned raw and unparsed; "" when the key has no value.
        return FirebaseRemoteConfig.getInstance().getString(SKI_INFO_RESORTS_MAP);
    }

    public String getSkiinfoRegions() {
        return FirebaseRemoteConfig.getInstance().getString(SKI_INFO_REGION);
    }

    public String getSnowProviderUrl() {
        FirebaseRemoteConfig rmc = FirebaseRemoteConfig.getInstance();
        // In dev mode the remote value is ignored and a fixed endpoint is returned, which relies
        // on init having stored a context.
        if(AppConfiguration.isDevMode(context)){
            return "https://snow-provider.weather-prod.example";
        }
        return rmc.getString(SNOW_PROVIDER_URL);
    }

    public String getSnowProviderToken() {

        FirebaseRemoteConfig rmc = FirebaseRemoteConfig.getInstance();
        // Same dev-mode switch as getSnowProviderUrl, so URL and token are swapped together and
        // stay a matching pair.
        if(AppConfiguration.isDevMode(context)){
            return "YOUR_SNOW_PROVIDER_DEV_TOKEN";
        }
        return rmc.getString(SNOW_PROVIDER_TOKEN);
    }

    public boolean isSkiinfoEnabled() {
        // Compares against the exact string "1", unlike the getBoolean flags, so a value such as
        // "true" here reads as disabled.
        return "1".equals(FirebaseRemoteConfig.getInstance().getString(SKI_INFO_ENABLED));
    }

    public ArrayList<HighlightedLifts> getHighlightedLifts() {
        // Expects a JSON array of HighlightedLifts objects; the element type comes from the
        // TypeToken because Gson cannot see generic types at runtime.
        String listString = FirebaseRemoteConfig.getInstance().getString(SKI_INFO_HIGHLIGHTED_LIFTS);

        Type type = new TypeToken<ArrayList<HighlightedLifts>>(){}.getType();
        // Gson returns null for an empty string, so an unset key yields null rather than an empty
        // list.
        return new Gson().fromJson(listString, type);
    }

    public boolean isEnabledInteractiveRadarMap() {
        // These interactive map flags are independent keys; enabling the widget variant does not
        // imply the full map is enabled.
        return FirebaseRemoteConfig.getInstance().getBoolean(INTERACTIVE_RADAR_ENABLED);
    }

    public boolean isEnabledInteractiveRadarWidgetMap() {
        return FirebaseRemoteConfig.getInstance().getBoolean(INTERACTIVE_RADAR_WIDGET_ENABLED);
    }

    public boolean isEnabledInteractiveAirQualityMap() {
        return FirebaseRemoteConfig.getInstance().getBoolean(INTERACTIVE_AIR_QUALITY_ENABLED);
    }

    public String getInteractiveAirQualityMapsCheckURL() {
        return FirebaseRemoteConfig.getInstance().getString(INTERACTIVE_AIR_QUALITY_MAPS_CHECK_URL);
    }
    //adv
    public String getAdvAdUnitFloor() {
        // Ad unit getters return the raw id string; an unset key yields "", with no fallback
        // unlike the slot id getters further down.
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_320_50_FLOOR);
    }
    public String getAdvAdUnitRectangle() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_300_250_BASSO);
    }
    public String getAdvAdUnitRectangleView() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_300_250_VIEW);
    }
    public String getAdvAdUnitRectangleHome() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_300X250_HOME);
    }
    public String getAdvAdUnitMiddle2() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_300X600_MIDDLE2);
    }
    public long getAdvMiddle2TrihoralMinWidgets() {
        // getLong yields 0 when the key has no value, so callers see zero widgets as the minimum.
        return FirebaseRemoteConfig.getInstance().getLong(ADV_MIDDLE2_TRIHORAL_MIN_WIDGETS);
    }
    public String getAdvAdUnitInterstitial() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_INTERSTITIAL);
    }
    public String getAdvAdUnitAppOpen() { return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_APP_OPEN); }
    public String getAdvAdUnitSfondoNative() { return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_HOME_SFONDO_NATIVE); }
    public String getAdvAdUnitNativeHome() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_NATIVE_HOME);
    }
    public String getAdvAdUnitNativeDayDetail() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_NATIVE_DAY_DETAIL);
    }
    public String getAdvAdUnitSpecial() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_SPECIAL);
    }
    public String getAdvAdUnitParasiteInterstitial() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_PARASITE_INTERSTITIAL);
    }

    public int getAdvDisplayRefresh() {
        // The long is narrowed to int, keeping only the low 32 bits: 30 stays 30, but 3000000000
        // would become -1294967296. The same cast applies to every int getter here.
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_DISPLAY_REFRESH);
    }

    public int getAdvDisplayRefreshAfterNoFill() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_REFRESH_AFTER_NO_FILL);
    }

    public int getAdvInternalMinRows() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_300_250_INTERNAL_MIN_ROWS);
    }

    public boolean isAdvOutbrainEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_ENABLED);
    }

    public boolean isAdvMelsadexSdkEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_MELSADEX_SDK_ENABLED);
    }

    public String getAdvOutbrainPB320x50Adunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_OUTBRAIN_PB_320_50_FLOOR_ADUNIT);
    }
    public String getAdvOutbrainPB300x250BassoAdunit() {
        return  FirebaseRemoteConfig.getInstance().getString(ADV_OUTBRAIN_PB_300_250_BASSO_ADUNIT);
    }
    public String getAdvOutbrainPB300x250HomeAdunit() {
        return  FirebaseRemoteConfig.getInstance().getString(ADV_OUTBRAIN_PB_300_250_HOME_ADUNIT);
    }
    public String getAdvOutbrainPB300x250ViewAdunit() {
        return  FirebaseRemoteConfig.getInstance().getString(ADV_OUTBRAIN_PB_300_250_VIEW_ADUNIT);
    }
    public String getAdvOutbrainPBNativeHomeAdunit() {
        return  FirebaseRemoteConfig.getInstance().getString(ADV_OUTBRAIN_HOME_NATIVE_ADUNIT);
    }
    public String getAdvOutbrainPBNativeDay0Adunit() {
        return  FirebaseRemoteConfig.getInstance().getString(ADV_OUTBRAIN_DAY_0_NATIVE_ADUNIT);
    }

    public long frequencyCapSfondoNative() {
        // Returned as long with no cast or scaling; units are whatever the caller assumes.
        return FirebaseRemoteConfig.getInstance().getLong(ADV_SFONDO_NATIVE_FREQ_CAP);
    }

    public long getAdvAppOpenFrequencyCap() {
        return FirebaseRemoteConfig.getInstance().getLong(ADV_APP_OPEN_FREQ_CAP);
    }

    public long getAdvInterstitialPauseAfterNewInstall() {
        return FirebaseRemoteConfig.getInstance().getLong(ADV_INTERSTITIAL_PAUSE_AFTER_NEW_INSTALL);
    }

    public int getAdvIntMax() {
        // Interstitial limits, retry delays and waits are all narrowed to int like the other int
        // getters; none is clamped, so a negative console value passes through.
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INT_MAX);
    }

    public int getAdvIntNoTapRetryDelay() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INT_NO_TAP_RETRY_DELAY);
    }

    public int getAdvIntNoTapRetryMax() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INT_NO_TAP_RETRY_MAX);
    }

    public int getAdvIntRetryDelay() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INT_RETRY_DELAY);
    }

    public int getAdvIntRetryMax() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INT_RETRY_MAX);
    }

    public int getAdvIntWait() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INT_WAIT);
    }

    //Video player
    public String getVideoWebviewPlayerUrl() {
        // Returns the player URL whether or not isVideoWebviewPlayerEnabled is true; callers check
        // the flag separately.
        return FirebaseRemoteConfig.getInstance().getString(VIDEO_WEBVIEW_PLAYER_URL);
    }

    public boolean isVideoWebviewPlayerEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(VIDEO_WEBVIEW_PLAYER_ENABLED);
    }

    //Allerte
    public String getForecastItalyLocationsMap() {
        // Both location maps are returned as raw strings; parsing happens in the caller.
        return FirebaseRemoteConfig.getInstance().getString(FORECAST_ITALY);
    }

    public String getForecastItalyLocationsMapLow() {
        return FirebaseRemoteConfig.getInstance().getString(FORECAST_ITALY_LOW);
    }

    public String getAirWidgetConfig() {
        return FirebaseRemoteConfig.getInstance().getString(AIR_QUALITY_WIDGET_CONFIG);
    }

    public String getPolliniUrl(){
        return FirebaseRemoteConfig.getInstance().getString(POLLINI_URL);
    }

    public boolean isWeatherItalyEnabled(){
        return FirebaseRemoteConfig.getInstance().getBoolean(WEATHER_ITALY_ENABLED);
    }

    public int getWSCacheTTL() {
        // Narrowed to int; 0 when unset.
        return (int) FirebaseRemoteConfig.getInstance().getLong(WS_CACHE_BASE_TTL);
    }

    public int getLocationChangeHysteresis() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(WS_GPS_LOCATION_CHANGE_HYSTERESIS);
    }

    public String getEulaURL() { return FirebaseRemoteConfig.getInstance().getString(EULA_URL); }

    public String getPrivacyPolicyUrl(){ return FirebaseRemoteConfig.getInstance().getString(PRIVACY_POLICY_URL); }

    public long getAppForecastHourlyThreshold(){
        // Kept as long, not narrowed like the similar thresholds.
        return FirebaseRemoteConfig.getInstance().getLong(APP_FORECAST_HOURLY_THRESHOLD);
    }

    public boolean isAdvNativeFullscreenEnabled() {
        // The fullscreen flag, wait and ad unit are separate keys; callers combine them.
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_NATIVE_FULLSCREEN_ENABLED);
    }

    /**
     * Seconds to wait after a shown fullscreen native ad before requesting another.
     */
    public long getAdvNativeFullscreenWait() {
        return FirebaseRemoteConfig.getInstance().getLong(ADV_NATIVE_FULLSCREEN_WAIT);
    }

    public String getAdvNativeFullscreenAdUnit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_NATIVE_FULLSCREEN_ADUNIT);
    }

    public boolean isInterstitialClusterEnabled(){
        // Flag and function name are independent; the name is returned even when the flag is off.
        return FirebaseRemoteConfig.getInstance().getBoolean(INTERST_CLUSTER_ACTIVE);
    }

    public String getInterstitialClusterFunctionName(){
        return FirebaseRemoteConfig.getInstance().getString(INTERST_CLUSTER_FUNCTION_NAME);
    }

    public String getWebcamApiURL() {
        // Dev mode overrides the remote value with a fixed endpoint; needs init to have stored a
        // context.
        if(AppConfiguration.isDevMode(context)){
            return "https://dev2.weather.example/webcam/api/";
        }
        return FirebaseRemoteConfig.getInstance().getString(WEBCAM_API_URL);
    }

    public String getWebcamApiToken() {
        // Switches under the same condition as getWebcamApiURL, so both come from the same
        // environment.
        if(AppConfiguration.isDevMode(context)){
            return "YOUR_WEBCAM_API_DEV_TOKEN";
        }
        return FirebaseRemoteConfig.getInstance().getString(WEBCAM_API_TOKEN);
    }

    public boolean isWebcamWidgetEnabled(){
        return FirebaseRemoteConfig.getInstance().getBoolean(WEBCAM_WIDGET_ENABLED);
    }

    public boolean isWebcamFilterWidgetLocalitiesEnabled(){
        // The locality filter flag and its list are separate keys; the list is returned raw even
        // when filtering is off.
        return FirebaseRemoteConfig.getInstance().getBoolean(WEBCAM_FILTER_WIDGET_LOCALITIES_ENABLED);
    }

    public String getWebcamFilterWidgetLocalitiesList(){
        return FirebaseRemoteConfig.getInstance().getString(WEBCAM_FILTER_WIDGET_LOCALITIES_LIST);
    }

    public boolean isCompareForecastsEnabled(){
        // The light variant is checked before Remote Config is read, so no console value can turn
        // comparison on there.
        if(VariantUtils.isLightVersion()){
            return false;
        }
        return FirebaseRemoteConfig.getInstance().getBoolean(COMPARE_FORECASTS_ENABLED);
    }

    public String getCompareForecastsSourceECMWF(){
        // Each source getter returns its raw string; an unset key gives "".
        return FirebaseRemoteConfig.getInstance().getString(COMPARE_FORECASTS_SOURCE_ECMWF);
    }

    public String getCompareForecastsSourceUKMO(){
        return FirebaseRemoteConfig.getInstance().getString(COMPARE_FORECASTS_SOURCE_UKMO);
    }

    public String getCompareForecastsSourceETAGFS(){
        return FirebaseRemoteConfig.getInstance().getString(COMPARE_FORECASTS_SOURCE_ETAGFS);
    }

    public String getCompareForecastsSourceETAHD(){
        return FirebaseRemoteConfig.getInstance().getString(COMPARE_FORECASTS_SOURCE_ETAHD);
    }

    public String getCompareForecastsSourceICON2I(){
        return FirebaseRemoteConfig.getInstance().getString(COMPARE_FORECASTS_SOURCE_ICON2I);
    }

    public String getCompareForecastsSourceICONWRF(){
        return FirebaseRemoteConfig.getInstance().getString(COMPARE_FORECASTS_SOURCE_ICONWRF);
    }

    public String getWeatherApiURL() {
        // Unlike the webcam and push endpoints, these weather API values have no dev-mode
        // override.
        return FirebaseRemoteConfig.getInstance().getString(WEATHER_API_BASE_URL);
    }

    public String getWeatherApiToken() {
        return FirebaseRemoteConfig.getInstance().getString(WEATHER_API_TOKEN);
    }

    public String getWeatherApiPrecipitationColorMap() {
        return FirebaseRemoteConfig.getInstance().getString(WEATHER_API_PRECIPITATION_COLOR_MAP);
    }

    public String getExtraInfoText(){
        return FirebaseRemoteConfig.getInstance().getString(EXTRA_INFO_TEXT);
    }

    /**
     * Returned as long, 0 when unset.
     */
    public long getAppMaxBackgroundTime() { return FirebaseRemoteConfig.getInstance().getLong(APP_MAX_BACKGROUND_TIME); }

    /**
     * Expects a JSON array; elements are read with getString, so [101,"x"] becomes ["101","x"]. An
     * empty value or malformed JSON gives null, while "[]" gives an empty list.
     */
    public List<String> getGeoLocLidsExclusionMap() {

        String rawString = FirebaseRemoteConfig.getInstance().getString(GEOLOC_LIDS_EXCLUSION_MAP);

        if (rawString.isEmpty()) {
            return null;
        }

        try {

            List<String> excludedIdsList = new ArrayList<>();

            // No trim here, unlike the JSON object parsers in this class.
            JSONArray excludedIdsJson = new JSONArray(rawString);
            for (int i = 0; i < excludedIdsJson.length(); i++) {
                excludedIdsList.add(excludedIdsJson.getString(i));
            }

            return excludedIdsList;

        } catch (JSONException e) {
            // ignore error
        }

        // Reached on JSON errors, giving the same null as an unset key.
        return null;
    }

    public String getVideoBackgroundConfig(){
        return FirebaseRemoteConfig.getInstance().getString(VIDEO_BACKGROUND_CONFIG);
    }

    public boolean isFirebaseAnalyticsEnabled(){
        // Both analytics flags default to false when unset.
        return FirebaseRemoteConfig.getInstance().getBoolean(ANALYTICS_ENABLED);
    }

    public boolean isFirebaseAnalyticsSetConsentEnabled(){
        return FirebaseRemoteConfig.getInstance().getBoolean(ANALYTICS_SET_CONSENT_FROM_CMP);
    }

    public String getCMPAllConsentString(){
        return FirebaseRemoteConfig.getInstance().getString(CMP_ALL_CONSENT_STRING);
    }

    public long getGeolocDistanceThreshold() {
        // The stored number is multiplied by 1000L, so a console value of 5 returns 5000 and an
        // unset key returns 0.
        return FirebaseRemoteConfig.getInstance().getLong(GEOLOC_DISTANCE_THRESHOLD) * 1000L;
    }

    public int getForceAppUpdate() {
        // Returned as int; interpretation of the value is left to the caller.
        return (int) FirebaseRemoteConfig.getInstance().getLong(FORCE_APP_UPDATE);
    }

    public String getAppMinimumVersion(){
        return FirebaseRemoteConfig.getInstance().getString(APP_MINIMUM_VERSION);
    }

    /**
     * Snapshot of every parameter the library currently reports, each turned into its string form.
     */
    public Map<String, String> getAllConfigs() {

        Map<String, FirebaseRemoteConfigValue> firebaseConfigs = FirebaseRemoteConfig.getInstance().getAll();
        // TreeMap keeps the keys in sorted order, e.g. adv_* entries come before ws_* entries.
        Map<String, String> result = new TreeMap<>();

        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : firebaseConfigs.entrySet()) {
            // asString gives the string form even for numeric or boolean parameters, so "5" and
            // "true" come back as text.
            result.put(entry.getKey(),entry.getValue().asString());
        }

        return result;
    }

    public boolean isAdvAdMobPB320x50Enabled() {
        // Enabled flag and ad unit id come in pairs per placement; the id is returned even when
        // its flag is false.
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_320_50_FLOOR_ENABLED);
    }
    public String getAdvAdMobPB320x50Adunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_320_50_FLOOR_ADUNIT);
    }

    public boolean isAdvAdMobPB300x250BassoEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_300_250_BASSO_ENABLED);
    }
    public String getAdvAdMobPB300x250BassoAdunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_300_250_BASSO_ADUNIT);
    }

    public boolean isAdvAdMobPB300x250HomeEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_300_250_HOME_ENABLED);
    }
    public String getAdvAdMobPB300x250HomeAdunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_300_250_HOME_ADUNIT);
    }

    public boolean isAdvAdMobPB300x250ViewEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_300_250_VIEW_ENABLED);
    }
    public String getAdvAdMobPB300x250ViewAdunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_300_250_VIEW_ADUNIT);
    }

    public boolean isAdvAdMobPBInterstitialFirstEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_INTERSTITIAL_FIRST_ENABLED);
    }
    public String getAdvAdMobPBInterstitialFirstAdunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_INTERSTITIAL_FIRST_ADUNIT);
    }

    public boolean isAdvAdMobPBInterstitialSecondEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_INTERSTITIAL_SECOND_ENABLED);
    }
    public String getAdvAdMobPBInterstitialSecondAdunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_INTERSTITIAL_SECOND_ADUNIT);
    }

    public boolean isAdvAdMobPBInterstitialParasiteEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_ADMOB_PB_INTERSTITIAL_PARASITE_ENABLED);
    }
    public String getAdvAdMobPBInterstitialParasiteAdunit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADMOB_PB_INTERSTITIAL_PARASITE_ADUNIT);
    }

    public boolean isAdvOutbrainPB320x50Enabled() {
        // Only the flags are grouped here; their matching ad unit getters sit earlier in the
        // class.
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_PB_320_50_FLOOR_ENABLED);
    }

    public boolean isAdvOutbrainPB300x250BassoEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_PB_300_250_BASSO_ENABLED);
    }

    public boolean isAdvOutbrainPB300x250HomeEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_PB_300_250_HOME_ENABLED);
    }

    public boolean isAdvOutbrainPB300x250ViewEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_PB_300_250_VIEW_ENABLED);
    }

    public boolean isAdvOutbrainPBNativeHomeEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_HOME_NATIVE_ENABLED);
    }

    public boolean isAdvOutbrainPBNativeDay0Enabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_OUTBRAIN_DAY_0_NATIVE_ENABLED);
    }

    public boolean isAdvGAMNativeHomeEnabled() {
        // Each native placement has its own flag; home and day detail can be toggled
        // independently.
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_GAM_NATIVE_HOME_ENABLED);
    }

    public boolean isAdvGAMNativeDayDetailEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_GAM_NATIVE_DAY_DETAIL_ENABLED);
    }

    public int getAdvDayNativeDetailHourThreshold() {
        // Narrowed to int; 0 when unset.
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_DAY_NATIVE_DETAIL_HOUR_THRESHOLD);
    }

    public boolean isAdvMiddleSwipeEnabled() {
        // The swipe flag, wait, no-scroll time and ad unit are separate keys read independently.
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_300_250_SWIPE_ENABLED);
    }

    public int getAdvMiddleSwipeWait() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_300_250_SWIPE_WAIT);
    }

    public int getAdvMiddleSwipeNoScrollTime() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_300_250_SWIPE_NOSCROLL_TIME);
    }

    public String getAdvMiddleSwipeAdUnit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_ADUNIT_300_250_SWIPE);
    }

    public boolean isPushServiceEnabled() {
        // Unlike getPushServiceApiBaseURL, the enabled flag and API key have no dev-mode override.
        return FirebaseRemoteConfig.getInstance().getBoolean(PUSH_SERVICE_ENABLED);
    }

    public String getPushServiceApiBaseURL() {
        FirebaseRemoteConfig rmc = FirebaseRemoteConfig.getInstance();

        // In dev mode a fixed base URL replaces the remote one; requires init to have set the
        // context.
        if(AppConfiguration.isDevMode(context)){
            return "https://api-push-dev.weather.example/v1/";
        }

        return rmc.getString(PUSH_SERVICE_API_BASE_URL);
    }

    public String getPushServiceApiKey() {
        return FirebaseRemoteConfig.getInstance().getString(PUSH_SERVICE_API_KEY);
    }

    public boolean isNewsWidgetEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(NEWS_WIDGET_ENABLED);
    }

    public boolean isEphemeridesWidgetEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(EPHEMERIDES_WIDGET_ENABLED);
    }

    public int getAdv300250ViewMaxNofillBeforeHide(){
        // Narrowed to int; 0 when unset.
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_300_250_VIEW_MAX_NOFILL_BEFORE_HIDE);
    }

    public int getAppRecommendedVersion(){
        // Both update values are narrowed to int, so version comparisons in callers work on int
        // values.
        return (int) FirebaseRemoteConfig.getInstance().getLong(RECOMMENDED_APP_VERSION);
    }

    public int getOptionalAppUpdate() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(RECOMMENDED_APP_UPDATE);
    }

    public String getClimaticAveragesBaseUrl() {
        return FirebaseRemoteConfig.getInstance().getString(CLIMATIC_AVERAGES_BASE_URL);
    }

    public boolean isClimaticAveragesWidgetEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(CLIMATIC_AVERAGES_WIDGET_ENABLED);
    }

    /**
     * Expects {"code":{"lang":"text",...},...}. For code "x" with device language "it",
     * {"x":{"it":"A","en":"B"}} gives "A"; {"x":{"en":"B"}} gives "B"; {"x":{"de":"C"}} gives "C";
     * {"x":{}} gives null.
     */
    public String getClimaticAveragesDisclaimer(String disclaimerCode) {

        // validations
        if (disclaimerCode == null || disclaimerCode.isEmpty()) {
            // A null or empty code returns before Remote Config is read.
            return null;
        }

        String disclaimerJson = FirebaseRemoteConfig.getInstance().getString(CLIMATIC_AVERAGES_DISCLAIMERS);

        // if we don't have any remote config data
        if (disclaimerJson.isEmpty()) {
            return null;
        }

        try {

            // Trimmed so surrounding whitespace in the console value does not break parsing.
            JSONObject jsonObject = new JSONObject(disclaimerJson.trim());

            // if this is not the requested disclaimer
            if (!jsonObject.has(disclaimerCode)) {
                return null;
            }

            // Throws JSONException when the entry is not an object, which the catch turns into
            // null.
            JSONObject whatDisclaimerJsonObject = jsonObject.getJSONObject(disclaimerCode);

            // get the disclaimer translation
            String locale = Locale.getDefault().getLanguage();
            // Locale.getDefault().getLanguage() gives just the language code, such as "it", so
            // region variants share one translation.
            if (whatDisclaimerJsonObject.has(locale)) {
                return whatDisclaimerJsonObject.getString(locale);
            } else if (whatDisclaimerJsonObject.has("en")) {
                return whatDisclaimerJsonObject.getString("en");
            } else {
                // Last resort: the first key the iterator yields, which need not be the first one
                // written in the console.
                Iterator<String> keys = whatDisclaimerJsonObject.keys();
                if (keys.hasNext()) {
                    return whatDisclaimerJsonObject.getString(keys.next());
                }
            }

        } catch (JSONException e) {
            // Any parse error ends in the shared null return below.
            e.printStackTrace();
        }

        // Reached on parse failure and when the entry has no keys at all.
        return null;
    }

    public boolean isRadarV2Enabled(){
        // Radar settings are separate keys; the v1 and v2 URLs are both readable whatever this
        // flag says.
        return FirebaseRemoteConfig.getInstance().getBoolean(RADAR_V2_ENABLED);
    }

    public String getRadarV1ConfigURL(){
        return FirebaseRemoteConfig.getInstance().getString(RADAR_V1_CONFIG_JSON_URL);
    }

    public String getRadarV2ConfigURL(){
        return FirebaseRemoteConfig.getInstance().getString(RADAR_V2_CONFIG_JSON_URL);
    }

    public boolean isRadarV2BaseAuthEnabled(){
        // Base auth flag, username and password are independent reads; callers decide whether to
        // use the credentials.
        return FirebaseRemoteConfig.getInstance().getBoolean(BASE_AUTH_RADAR_V2_ENABLED);
    }

    public String getRadarV2BaseAuthUsername(){
        return FirebaseRemoteConfig.getInstance().getString(BASE_AUTH_RADAR_V2_USERNAME);
    }

    public String getRadarV2BaseAuthPassword(){
        return FirebaseRemoteConfig.getInstance().getString(BASE_AUTH_RADAR_V2_PASSWORD);
    }

    public boolean isAirQualityWidgetEnabled(){
        return FirebaseRemoteConfig.getInstance().getBoolean(AIR_QUALITY_WIDGET_ENABLED);
    }

    public boolean isApiForecastsUseReallidEnabled() {
        // Defaults to false when unset.
        return FirebaseRemoteConfig.getInstance().getBoolean(API_FORECASTS_USE_REALLID_ENABLED);
    }

    public boolean isMagniteEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_MAGNITE_ENABLED);
    }

    public String getAmazonSchainAttribute() {
        // Returned raw; "" when unset.
        return FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_SCHAIN);
    }

    public boolean isAccettaPaghiEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ACCETTA_PAGHI_ENABLED);
    }

    public int getMinimumDelayFromInterstitialBeforeAskingForReview(){
        // Narrowed to int; 0 when unset, meaning no delay is enforced by this getter.
        return (int) FirebaseRemoteConfig.getInstance().getLong(ADV_INTERSTITIAL_ASKING_REVIEW_DELAY);
    }

    public boolean isReviewRequestEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(REVIEW_REQUEST_ENABLED);
    }

    public int getSubscriptionsGracePeriod() {
        // Narrowed to int; 0 when unset.
        return (int) FirebaseRemoteConfig.getInstance().getLong(SUBSCRIPTIONS_GRACE_PERIOD);
    }

    public String getAmazonFloorAdunit() {
        // An empty remote value is replaced by a built-in slot id, so this getter and the ones
        // after it never return "". A non-empty value is returned as-is, untrimmed.
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_FLOOR_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_FLOOR_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonInterstitial1stAdunit() {
        // The first and second interstitial getters share the same built-in fallback id.
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_INTERSTITIAL_1ST_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_INTERSTITIAL_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonInterstitial2ndAdunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_INTERSTITIAL_2ND_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_INTERSTITIAL_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonInterstitialParasiteAdunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_INTERSTITIAL_PARASITE_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_INTERSTITIAL_PARASITE_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonMiddleAdunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_MIDDLE_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_MIDDLE_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonMiddleHomeAdunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_MIDDLE_HOME_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_MIDDLE_HOME_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonMiddleSwipeAdunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_MIDDLE_SWIPE_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_MIDDLE_SWIPE_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonMiddleViewAdunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_MIDDLE_VIEW_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_MIDDLE_VIEW_SLOT_UUID" : whAdunit ;
    }

    public String getAmazonMiddle2Adunit() {
        String whAdunit = FirebaseRemoteConfig.getInstance().getString(ADV_AMAZON_MIDDLE2_ADUNIT);
        return whAdunit.isEmpty() ? "YOUR_AMAZON_MIDDLE2_SLOT_UUID" : whAdunit ;
    }

    public boolean getGamX40HomeEnabled() {
        // Each flag pairs with the ad unit getter after it, which reads an adv_adunit_* key rather
        // than an adv_gam_* one.
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_GAM_X40_HOME_ENABLED);
    }

    public String getGamX40HomeAdUnit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_X40_HOME_ADUNIT);
    }

    public boolean getGamX40DetailEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ADV_GAM_X40_DETAIL_ENABLED);
    }

    public String getGamX40DetailAdUnit() {
        return FirebaseRemoteConfig.getInstance().getString(ADV_X40_DETAIL_ADUNIT);
    }

    public String getAccessibiltyUrl() {
        // Returned raw; "" when unset.
        return FirebaseRemoteConfig.getInstance().getString(ACCESSIBILITY_URL);
    }

    public String getWSBaseUrl() {
        return FirebaseRemoteConfig.getInstance().getString(WS_BASE_URL);
    }

    public boolean isMapGlCrashGuardEnabled() {
        // Defaults to false when unset.
        return FirebaseRemoteConfig.getInstance().getBoolean(MAP_GL_CRASH_GUARD_ENABLED);
    }

    public String getReliabilityIndexHiddenColor() {
        // A value that is empty or only whitespace falls back to "#FFFFFF"; any other value is
        // returned untrimmed and unchecked as a color.
        String color = FirebaseRemoteConfig.getInstance().getString(RELIABILITY_INDEX_HIDDEN_COLOR);
        if(color == null || color.trim().isEmpty()){
            return "#FFFFFF";
        }
        return color;
    }

    public String getRadarV2Url() {
        // Reads RADAR_WEBMAP_URL, a different key from the one getRadarV2ConfigURL reads.
        return FirebaseRemoteConfig.getInstance().getString(RADAR_WEBMAP_URL);
    }

    public String getSkiInfoAltosangroLids() {
        // The raw JSON array text that isSkiInfoAltosangroLid parses.
        return FirebaseRemoteConfig.getInstance().getString(SKI_INFO_ALTOSANGRO_LIDS);
    }

    /**
     * True only if some array element equals lid, e.g. ["101","202"] or [101,202] with lid 202
     * returns true. An empty value, malformed JSON or no match gives false.
     */
    public boolean isSkiInfoAltosangroLid(int lid) {
        String altoSangroLids = getSkiInfoAltosangroLids();
        if(altoSangroLids != null && !altoSangroLids.isEmpty()) {
            try {
                // Parsed on every call; no result is cached.
                JSONArray lidsArray = new JSONArray(altoSangroLids);
                for (int i = 0; i < lidsArray.length(); i++) {
                    // optInt converts numeric strings too, so "202" matches 202; elements it
                    // cannot convert give -1.
                    if(lidsArray.optInt(i, -1) == lid) {
                        return true;
                    }
                }
            } catch (JSONException e) { }
        }

        // Shared exit for an unset key, a parse error and a lid that is not listed.
        return false;
    }
}
