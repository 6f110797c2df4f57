package com.calterel.android.calterel.config;

/**
 * Central registry of hardcoded development configuration values.
 *
 * NOTE: Constants in this file are fixed at compile time. Values configurable at runtime
 * via the dev mode settings screen are read through the SharedPreferences keys below.
 */
public final class DevConstants {

    /**
     * Holds constants only and is never instantiated.
     */
    private DevConstants() {}

    // ─── Dev Mode Activation ──────────────────────────────────────────────────

    /**
     * Code used to enable dev mode.
     */
    public static final String DEV_MODE_CODE = "YOUR_DEV_MODE_CODE";

    // ─── SharedPreferences Keys (Dev Settings Screen) ─────────────────────────

    public static final String PREF_DEV_MODE = "dev_mode_enabled";
    /**
     * AppConfiguration reads these keys from the default SharedPreferences. Renaming a key drops
     * the value already stored under it.
     */
    public static final String PREF_DEV_WS_VERSION = "dev_ws_version";
    public static final String PREF_BETA_FEATURES = "beta_features_enabled";
    public static final String PREF_ADV_DISABLED = "adv_disabled";

    // ─── Web Service: Development environment ────────────────────────────────

    public static final String WS_BASE_URL = "https://iphone-dev2.weather-service.example/ajax_app.php";
    /**
     * getWsVersion falls back to its own WS_VERSION, not this one.
     */
    public static final String WS_VERSION = "5.4";

    // ─── Microservices: Development environment ───────────────────────────────

    public static final String PUSH_NOTIFICATION_API_URL = "https://api-push-dev.weather-service.example/v1/";
    public static final String PUSH_NOTIFICATION_API_TOKEN = "YOUR_PUSH_NOTIFICATION_API_TOKEN";

    public static final String WEBCAM_API_URL = "https://dev2.weather-service.example/webcam/api/";
    public static final String WEBCAM_API_TOKEN = "YOUR_WEBCAM_API_TOKEN";

    public static final String SNOW_PROVIDER_API_URL = "https://snow-provider.v2-prod.weather-service.example";
    public static final String SNOW_PROVIDER_API_TOKEN = "YOUR_SNOW_PROVIDER_API_TOKEN";

    // ─── Forced values for development ────────────────────────────────────────

    public static final String FORCE_CLIMATIC_AVERAGES_DISCLAIMER_TYPE = "type_0";
    public static final boolean FORCE_CLIMATIC_AVERAGES_RECORDS_ENABLED = true;
    public static final int FORCE_METEOGRAM_PRECIPITATION_SAMPLE_LID = 1;

}
