/*
 * Runs once per process before any screen. It calls MapsDynamiteCrashGuard first, sets the data
 * paths, then creates or opens the places database and runs its migrations. Next it sets up the
 * home widgets, remote config, backups, location, analytics, the image loader and
 * AppSDKNielsenManager, and calls PushManager.sendCrashEventIfNeeded last. It also holds the web
 * service cache lifetime behind a static getter and setter.
 */
package com.calterel.android.calterel;

import android.app.Application;

import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.manager.AppSDKNielsenManager;
import com.calterel.android.calterel.manager.BackupPrefsManager;
import com.calterel.android.calterel.manager.DataBaseHelper;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.MapsDynamiteCrashGuard;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: runs the process-wide set-up every screen relies on, before any of them starts.
 */
public class calteRelAppBase extends Application {

    /**
     * Cache lifetime of the legacy web service files, as the last parsed answer sent it; -1 until
     * an answer carried one (MeteoDataParse then uses its default).
     */
    private static int cacheExpirationTimeWS = -1;

    /**
     * The value is static and never stored, so every new process starts again from -1.
     */
    public static int getCacheExpirationTimeWS() {
        return cacheExpirationTimeWS;
    }

    public static void setCacheExpirationWS(int cacheExpirationTime) {
        cacheExpirationTimeWS = cacheExpirationTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before every other set-up step, so it is in place for all of them.
        MapsDynamiteCrashGuard.install(this);

        // Paths of the data folder, the databases and the video backgrounds.
        AppConfiguration.setDataPath(this);
        // The places database: made from the shipped script on the first start; then the fixes that each start
        // applies until they have succeeded once.
        new DataBaseHelper(this).getWritableDatabase().close();
        // These run after the database has been created or opened above, in this fixed order.
        DBUtils.migrateMultilangColumnsForNationsAndContinents(this);
        DBUtils.migrateMultilangColumnsForPreferiti();
        DBUtils.migrateMissingNations(this);
        DBUtils.refreshMultilangColumnsAvailable();
        // The home's widget layout (first run: the default one; later: its upgrades).
        HomeWidget.initDefaultWidgets(this);

        FirebaseRemoteConfigManager.getInstance().init(this);
        BackupPrefsManager.init(this);
        // the device position for the screens that use it (search, position, radar, home)
        LocationManager.init(this);
        // Gives the analytics helper the application context, which outlives every activity.
        AnalyticsUtils.getInstance().setApplicationContext(this);
        // the screens show remote images (news, webcams, videos) through the shared ImageLoader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppSDKNielsenManager.getInstance().initAppSDK(this);

        // Runs last, after every manager above has been set up.
        PushManager.sendCrashEventIfNeeded(this);
    }
}
