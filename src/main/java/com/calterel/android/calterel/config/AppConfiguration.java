package com.calterel.android.calterel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.MenuItem;
import com.calterel.android.calterel.utils.VariantUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for the app overall configuration.
 */
public class AppConfiguration {

      // Default location
     public static int DEFAULT_LOCATION_ID = 5913;

    /**
     * Application internal storage folder path.
     */
    public static String DATA_PATH;

    /**
     * Database folder path.
     */
    public static String DATABASE_PATH;

    /**
     * Video BG folder path.
     */
    public static String VIDEO_BG_PATH;

    /**
     * The database name.
     */
    public static String DATABASE_NAME = "calterel.db";

    /**
     * File name for storing cached queries (e.g., gallery etc).
     */
    public static String CACHED_QUERIES_FILE_NAME = "cached_queries.txt";

    /**
     * Returns the Web Service API base URL, taking into account whether dev mode is enabled.
     *
     * @param context The application or activity context
     * @return The base URL string for API calls
     */
    public static String getWsBaseUrl(Context context) {
        // Both branches append "?" so callers can add query parameters directly; in dev mode the
        // URL becomes ".../ajax_app.php?".
        if (isDevMode(context)) {
            return com.calterel.android.calterel.config.DevConstants.WS_BASE_URL + "?";
        } else {
            return FirebaseRemoteConfigManager.getInstance().getWSBaseUrl() + "?";
        }
    }

    /**
     * Returns the Web Service API platform the app is using.
     */
    public static final String WS_PLATFORM = "android";

    /**
     * Returns the Web Service API key.
     */
    public static final String WS_X_KEY = "-mobileApp-";

    /**
     * Web Service API version used outside dev mode.
     */
    private static final String WS_VERSION = "5.4";

    /**
     * Returns the Web Service API version, taking into account whether dev mode is enabled.
     *
     * @param context The application or activity context
     * @return The API version string
     */
    public static String getWsVersion(Context context) {
        // Outside dev mode the fixed version is returned and any stored dev version is ignored.
        if (!isDevMode(context)) {
            return WS_VERSION;
        }
        String devVersion = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(com.calterel.android.calterel.config.DevConstants.PREF_DEV_WS_VERSION, null);
        // A null or empty stored value falls back to WS_VERSION, so clearing the dev field
        // restores "5.4".
        return (devVersion != null && !devVersion.isEmpty()) ? devVersion : WS_VERSION;
    }

    /**
     * Returns true if dev mode is activated via the dev settings screen.
     *
     * @param context The application or activity context
     * @return true if dev mode is enabled
     */
    public static boolean isDevMode(Context context) {
        // Dev flags live in the default SharedPreferences, not in METEO_PREFERENCES, and read as
        // false when never set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(com.calterel.android.calterel.config.DevConstants.PREF_DEV_MODE, false);
    }

    /**
     * Returns true if beta features are enabled via the dev settings screen.
     *
     * @param context The application or activity context
     * @return true if beta features are enabled
     */
    public static boolean isBetaFeaturesEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(com.calterel.android.calterel.config.DevConstants.PREF_BETA_FEATURES, false);
    }

    /**
     * Returns true if advertising is disabled via the dev settings screen.
     *
     * @param context The application or activity context
     * @return true if advertising is disabled
     */
    public static boolean isAdvDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(com.calterel.android.calterel.config.DevConstants.PREF_ADV_DISABLED, false);
    }

    /**
     * SharedPreferences file name used by the app.
     */
    public static final String METEO_PREFERENCES = "meteo_pref";

    /**
     * Path configuration.
     *
     * @param context Activity or application context for accessing internal storage.
     */
    public static void setDataPath(Context context) {
        // The parent of the files folder is the app data folder. Every path ends with a separator
        // so file names can be appended. These fields stay null until this method has run.
        DATA_PATH = context.getFilesDir().getParent() + File.separator;
        DATABASE_PATH = DATA_PATH + "databases/";
        VIDEO_BG_PATH = DATA_PATH + "video_bg/";
    }

    /**
     * Returns true if the location dialog has already been shown.
     *
     * @param context Activity or application context for accessing SharedPreferences.
     */
    public static boolean permissionGeoDialogShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppConfiguration.METEO_PREFERENCES,
                Context.MODE_PRIVATE);
        // Defaults to false, so on a fresh install the dialog counts as not yet shown.
        return settings.getBoolean("permission_geodialog_shown", false);
    }

    /**
     * Used to set the location dialog shown status
     *
     * @param context Activity or application context for accessing SharedPreferences.
     */
    public static void setPermissionGeoDialogShown(Context context, boolean shown) {
        SharedPreferences settings = context.getSharedPreferences(AppConfiguration.METEO_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("permission_geodialog_shown", shown);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }

    /**
     * Gets the user's default location and type id from sharedpreferences.
     *
     * @param context Activity or application context for accessing SharedPreferences.
     * @return Map with the user's default location id ("id") and type id ("type").
     */
    public static Map<String, String> getDefaultLocation(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppConfiguration.METEO_PREFERENCES,
                Context.MODE_PRIVATE);
        Map<String, String> locationParams = new HashMap<>();
        // Each key falls back on its own: with nothing stored, the id is DEFAULT_LOCATION_ID as
        // text ("5913") and the type is "0".
        locationParams.put("id", settings.getString("location_id", DEFAULT_LOCATION_ID + ""));
        locationParams.put("type", settings.getString("location_type", "0"));
        return locationParams;
    }

    /**
     * Sets the user's default location id in sharedpreferences.
     *
     * @param context        Activity or application context for accessing SharedPreferences.
     * @param locationId     User's default location id.
     * @param typeLocationId User's default location type id.
     */
    public static void setDefaultLocation(Context context, String locationId, String typeLocationId) {
        SharedPreferences settings = context.getSharedPreferences(AppConfiguration.METEO_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Id and type are written in one commit so they are stored as a pair.
        editor.putString("location_id", locationId);
        editor.putString("location_type", typeLocationId);
        editor.commit();
    }

    /**
     * Returns a list of Menu Items that shape the navigation drawer menu.
     *
     * @return An ArrayList whose item order determines the ordering of the menu.
     */
    public static ArrayList<MenuItem> getMenuItems(Context context) {
        // Case-insensitive check of the language resource, used only for the pollini item.
        boolean isLanguageIta = context.getString(R.string.languageid).equalsIgnoreCase("ita");
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // The order of add calls is the drawer order, and MenuItem.section() entries split it into
        // groups.
        menuItems.add(new MenuItem(0, R.drawable.menu_settings,
                context.getString(R.string.menu_settings)));
        menuItems.add(new MenuItem(6033, R.drawable.menu_support,
                context.getString(R.string.menu_support)));
        // The light variant leaves out tutorial, Italy forecast, snow and news, and always uses
        // the plain radar label.
        if (!VariantUtils.isLightVersion()) {
            menuItems.add(new MenuItem(18, R.drawable.menu_tutorial,
                    context.getString(R.string.menu_tutorial)));
        }
        menuItems.add(MenuItem.section());
        menuItems.add(new MenuItem(1, R.drawable.menu_home,
                context.getString(R.string.menu_home)));

        if (!VariantUtils.isLightVersion()) {
            if (FirebaseRemoteConfigManager.getInstance().isWeatherItalyEnabled()) {
                menuItems.add(new MenuItem(6009, R.drawable.menu_italy_forecast,
                        context.getString(R.string.menu_italy_forecast)));
            }
        }

        menuItems.add(new MenuItem(2, R.drawable.menu_favourite_new,
                context.getString(R.string.menu_favourite)));
        menuItems.add(new MenuItem(3, R.drawable.menu_search,
                context.getString(R.string.menu_search)));
        // The position item is hidden whenever the device manufacturer is exactly "Amazon".
        if(!isInstalledOnAmazonDevice()){
            menuItems.add(new MenuItem(4, R.drawable.menu_position,
                    context.getString(R.string.menu_position)));
        }
        menuItems.add(new MenuItem(6006, R.drawable.menu_webcam,
                context.getString(R.string.menu_webcam)));
        menuItems.add(MenuItem.section());
        String extraText = context.getString(R.string.menu_extra);
        if (BillingManager.getInstance(context).isExtraActive()) {
            // Only the label changes when Extra is active; the item keeps the same id, 22.
            extraText = "Plus"; // the string is the same for all languages (may be added in string file if needed)
        }

        menuItems.add(new MenuItem(22, R.drawable.menu_extra,
                extraText));
        menuItems.add(MenuItem.section());

        String radarText = context.getString(R.string.menu_radar);
        if (!VariantUtils.isLightVersion()) {
            // The radar entry keeps id 11 either way, and remote config only switches its label.
            if (FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap()) {
                radarText = context.getString(R.string.menu_interactive_radar_new);
            }
        }
        menuItems.add(new MenuItem(11, R.drawable.menu_radar, radarText));
        // The beta entry reuses the radar icon but has its own id, 6032.
        if (isBetaFeaturesEnabled(context)) {
            menuItems.add(new MenuItem(6032, R.drawable.menu_radar,
                    context.getString(R.string.menu_radar_new)));
        }
        if (!VariantUtils.isLightVersion()) {
            menuItems.add(new MenuItem(9, R.drawable.menu_reports_snow,
                    context.getResources().getString(R.string.menu_snow)));
        }
        menuItems.add(new MenuItem(12, R.drawable.menu_satellite,
                context.getString(R.string.menu_satellite)));
        if (!VariantUtils.isLightVersion()) {
            menuItems.add(new MenuItem(7, R.drawable.menu_news,
                    context.getResources().getString(R.string.menu_news)));
        }
        menuItems.add(new MenuItem(8, R.drawable.menu_earthquakes,
                context.getResources().getString(R.string.menu_earthquake)));
        // Pollini appears only in the light variant and only for Italian.
        if (isLanguageIta && VariantUtils.isLightVersion()) {
            menuItems.add(new MenuItem(16, R.drawable.menu_pollini,
                    context.getString(R.string.menu_pollini)));
        }
        menuItems.add(new MenuItem(17, R.drawable.menu_traffico,
                context.getString(R.string.menu_traffico)));
        menuItems.add(MenuItem.section());
        menuItems.add(new MenuItem(15, R.drawable.menu_info_white,
                context.getString(R.string.menu_info)));

        return menuItems;
    }

    public static boolean isInstalledFromAmazon(Context context){

        // When no installer is recorded the name is null and equals throws; the catch turns that,
        // and any other failure, into false.
        try {
            final String installer = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());

            if (installer.equals("com.amazon.venezia")) {  //Amazon is the installer
                return true;
            }

        } catch (Exception ignored) {

        }

        return false;
    }


    public static boolean isInstalledOnAmazonDevice() {
        String KEY_AMAZON = "Amazon";

        // A case-sensitive exact match on the manufacturer string.
        if (Build.MANUFACTURER.equals(KEY_AMAZON)) {
            return true;
        }

        return false;
    }
}
