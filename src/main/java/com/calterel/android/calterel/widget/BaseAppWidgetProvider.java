/*
 * Base class for home-screen weather widget providers: it turns system and custom broadcasts into
 * jobs for WidgetUpdateWorker, and the worker calls runUpdates to refresh a round of widgets. For
 * each widget, runUpdates resolves a place: a device fix, else the stored last position, else the
 * configured place or the first favourite. It then fetches the forecast through WSManager and has
 * the subclass draw it with updateWidgetWithMeteoData. Per-instance counters (pendingUpdates,
 * manualRefreshInProgress, completionListener) track one round. The static maps renderedWidgetIds
 * and lastDrawnMeteo outlive instances within the process and feed needsUpdate and
 * redrawAllWithLastData.
 */
package com.calterel.android.calterel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoLocation;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.services.ServicesAvailability;
import com.calterel.android.calterel.utils.MoonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply the two abstract drawing methods. setBackground and
 * createSettingsPendingIntent branch on the concrete clock and mini widget subclasses, so adding a
 * clock-style widget means touching both checks.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    /**
     * Carried by the refresh button's broadcast PendingIntent together with EXTRA_APPWIDGET_ID;
     * onReceive routes it to onManualRefreshRequested.
     */
    public final static String ACTION_MANUAL_REFRESH =
            "com.calterel.android.calterel.widget.MANUAL_REFRESH";

    /**
     * onReceive answers this action only by queuing a due-update job with the worker; nothing is
     * drawn directly.
     */
    public final static String ACTION_AUTO_UPDATE =
            "com.calterel.android.calterel.widget.AUTO_UPDATE";

    /**
     * Used only by the ephemerides logging in fetchAndApplyEphemerides.
     */
    private static final String TAG = "WidgetEphemerides";

    // Minimum time a manual refresh keeps its "updating" feedback before the result is drawn.
    private static final long MIN_REFRESH_FEEDBACK_MILLIS = 1000L;
    /**
     * Reset at the start of each runUpdates round and set only by automatic (non-manual) failures;
     * passed to the completion listener when the round ends.
     */
    private boolean anyUpdateFailed;
    /**
     * Static, so it is shared by every provider subclass in the process and emptied when the
     * process dies; after a restart needsUpdate treats every widget as not yet rendered. HashSet
     * is not synchronized.
     */
    private static final Set<Integer> renderedWidgetIds = new HashSet<>();

    /**
     * Last forecast drawn per widget id, kept so redrawAllWithLastData can repaint without a
     * network call; entries are dropped in onDeleted.
     */
    private static final Map<Integer, Meteo> lastDrawnMeteo = new ConcurrentHashMap<>();
    /**
     * Delayed renders for manual refreshes are posted here, so they run on the main thread.
     */
    private final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Widgets in the current round that have not yet reached completeUpdate; when it returns to
     * zero the round's listener is notified.
     */
    private int pendingUpdates;
    private boolean manualRefreshInProgress;
    /**
     * elapsedRealtime value taken when a manual round starts, used by completeUpdate to hold the
     * "updating" message for MIN_REFRESH_FEEDBACK_MILLIS.
     */
    private long manualRefreshStartTime;
    /**
     * Set by runUpdates and consumed once in notifyUpdatesFinished.
     */
    private WidgetUpdateWorker.UpdateCompletionListener completionListener;
    /**
     * Cache of the three button intents, rebuilt by prepareButtonsIntent only when the widget id
     * or the location key changes.
     */
    private PendingIntent refreshButtonIntent;
    private PendingIntent openAppButtonIntent;
    private PendingIntent settingsButtonIntent;
    private boolean buttonsIntentReady;
    /**
     * Starts at 0 with buttonsIntentReady false, so the first prepareButtonsIntent call always
     * builds the intents.
     */
    private int buttonsIntentWidgetId = 0;
    private String buttonsIntentLocation;

    /**
     * Number of widgets actually scheduled in the current round; stays 0 when nothing was due.
     */
    private int roundWidgetCount;

    /**
     * Records that this widget has been drawn at least once since the process started; needsUpdate
     * reads this.
     */
    private void markRendered(int appWidgetId) {
        renderedWidgetIds.add(appWidgetId);
    }

    /**
     * A widget needs work if it has not been drawn in this process, has no stored data time, or
     * its settings report an update as due. For example, a widget drawn earlier with a stored time
     * and not yet due returns false and is skipped in mode 0.
     */
    private boolean needsUpdate(Context context, int appWidgetId) {
        return !renderedWidgetIds.contains(appWidgetId)
                || WidgetUpdateSettings.getDataTime(context, appWidgetId) == null
                || WidgetUpdateSettings.isUpdateDue(context, appWidgetId);
    }

    /**
     * Adds the round's widget count before any widget is dispatched; a count of zero or less
     * changes nothing. A manual round also stores its start time for the feedback delay.
     */
    private void beginUpdates(int count, boolean manualRefresh) {
        if (count <= 0) {
            return;
        }
        pendingUpdates += count;
        if (manualRefresh) {
            manualRefreshInProgress = true;
            manualRefreshStartTime = android.os.SystemClock.elapsedRealtime();
        }
    }

    /**
     * Delays the paint so a manual refresh shows its "updating" message for at least one second.
     * Example: start at 10,000 ms, now 10,300 gives a 700 ms post; now 11,200 gives a negative
     * value clamped to 0, so it renders at once. Automatic rounds always wait 0.
     */
    private void completeUpdate(Runnable paintWork) {
        long waitMillis = 0L;
        if (manualRefreshInProgress) {
            long elapsed = android.os.SystemClock.elapsedRealtime() - manualRefreshStartTime;
            waitMillis = Math.max(0L, (long) (MIN_REFRESH_FEEDBACK_MILLIS - elapsed));
        }
        if (waitMillis <= 0L) {
            runRender(paintWork);
        } else {
            mainHandler.postDelayed(() -> runRender(paintWork), waitMillis);
        }
    }

    /**
     * Exceptions from the paint are reported and swallowed so that onUpdateFinished still runs;
     * otherwise pendingUpdates would never reach zero and the listener would not fire.
     */
    private void runRender(Runnable paintWork) {
        try {
            paintWork.run();
        } catch (Exception exception) {
            reportSuppressed(exception);
        }
        onUpdateFinished();
    }

    /**
     * Crash reporting is wrapped so a failure there cannot escape into widget code.
     */
    private void reportSuppressed(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception ignored) {
            // Crash reporting must never break a widget update.
        }
    }

    /**
     * The guard keeps the counter from going negative if a completion arrives after the round is
     * already over. With 3 pending, the first two calls only decrement, and the third triggers
     * notifyUpdatesFinished.
     */
    private void onUpdateFinished() {
        if (pendingUpdates > 0) {
            pendingUpdates--;
        }
        if (pendingUpdates > 0) {
            return;
        }
        notifyUpdatesFinished();
    }

    /**
     * Clears the listener before calling it, so a repeated notify cannot report twice, and ends
     * any manual feedback state. An exception from the listener is reported, not rethrown.
     */
    private void notifyUpdatesFinished() {
        WidgetUpdateWorker.UpdateCompletionListener listener = completionListener;
        completionListener = null;
        manualRefreshInProgress = false;
        if (listener == null) {
            return;
        }
        try {
            listener.onUpdatesFinished(anyUpdateFailed, roundWidgetCount);
        } catch (Exception exception) {
            reportSuppressed(exception);
        }
    }

    /**
     * Builds a "lid|type|nome" key from the forecast's place map, used to decide whether cached
     * button intents still match. Missing entries concatenate as "null". A null forecast, a null
     * map or any exception gives "".
     */
    private static String locationKey(Meteo meteo) {
        try {
            if (meteo == null || meteo.getLocalita() == null) {
                return "";
            }
            return meteo.getLocalita().get("lid") + "|"
                    + meteo.getLocalita().get("type") + "|"
                    + meteo.getLocalita().get("nome");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reuses the cached intents when both the widget id and the location key match the last call;
     * otherwise it rebuilds all three. The settings intent can come back null if building it
     * throws.
     */
    private void prepareButtonsIntent(Context context, int appWidgetId, Meteo meteo) {
        String location = locationKey(meteo);
        if (buttonsIntentReady
                && appWidgetId == buttonsIntentWidgetId
                && location.equals(buttonsIntentLocation)) {
            return;
        }
        buttonsIntentWidgetId = appWidgetId;
        buttonsIntentLocation = location;
        buttonsIntentReady = true;
        refreshButtonIntent = createManualRefreshPendingIntent(context, appWidgetId);
        openAppButtonIntent = createOpenAppPendingIntent(context, appWidgetId, meteo);
        settingsButtonIntent = createSettingsPendingIntent(context, appWidgetId, meteo);
    }

    /**
     * An invalid id from the broadcast is ignored. The "updating" message is drawn before the
     * worker job is queued, so the tap shows feedback at once.
     */
    private void onManualRefreshRequested(Context context, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidgetWithMessage(context, appWidgetManager, appWidgetId,
                context.getString(R.string.widget_updating));

        WidgetUpdateWorker.enqueueManualRefresh(context, getClass(), appWidgetId);
    }

    /**
     * Queues a forced update for a single widget.
     */
    void requestForcedUpdate(Context context, int appWidgetId){
        WidgetUpdateWorker.enqueueForcedUpdate(context, getClass(), new int[]{appWidgetId});
    }

    /**
     * Runs one update round: mode 0 takes only widgets that needsUpdate accepts, mode 2 is a
     * manual refresh of every listed widget, and any other mode forces every listed widget. With
     * ids 5 and 7 in mode 0 and only 5 due, only 5 is updated and roundWidgetCount becomes 1.
     */
    void runUpdates(
            Context context,
            int updateMode,
            int[] appWidgetIds,
            WidgetUpdateWorker.UpdateCompletionListener listener
    ) {
        // The listener and flags are set before any early return, so even an empty round notifies
        // the caller.
        completionListener = listener;
        anyUpdateFailed = false;
        roundWidgetCount = 0;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // A null or empty id array means every widget currently placed for this concrete provider
        // class.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
            appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        }

        // Mode 2 is a manual refresh, mode 0 only updates widgets that are due
        boolean manualRefresh = updateMode == 2;

        List<Integer> widgetIdsToUpdate = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            if (updateMode != 0
                    || needsUpdate(context, appWidgetId)) {
                widgetIdsToUpdate.add(appWidgetId);
            }
        }

        // Nothing to update: the listener is told at once, with no failure and a count of 0.
        if (widgetIdsToUpdate.isEmpty()) {
            notifyUpdatesFinished();
            return;
        }

        // beginUpdates must count all widgets before the loop starts. Some paths, such as a
        // missing location permission in an automatic round, complete synchronously, and without
        // the full count the round would finish after the first widget.
        roundWidgetCount = widgetIdsToUpdate.size();
        beginUpdates(widgetIdsToUpdate.size(), manualRefresh);
        for (int appWidgetId : widgetIdsToUpdate) {
            updateWidget(context, appWidgetManager, appWidgetId, manualRefresh);
        }
    }

    /**
     * Location option 0 means follow the device position; every other value goes straight to the
     * stored or favourite place.
     */
    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final boolean manualRefresh) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int locationOption = sharedPreferences.getInt("widget_location_option_" + appWidgetId, 0);

        if(locationOption == 0) {
            getCurrentLocation(context, appWidgetManager, appWidgetId, manualRefresh);
        }else {
            updateWidgetWithPredefinedLocation(context, appWidgetManager, appWidgetId, manualRefresh);
        }
    }

    /**
     * Without foreground permission the widget is drawn in its no-location state and marked
     * rendered. With Google services it asks for a fresh fix when allowed, else the last known
     * one; with Huawei services it uses the last known location; with neither it passes null so
     * handleLocation falls back.
     */
    private void getCurrentLocation(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetID, final boolean manualRefresh){
        if (!LocationManager.isForegroundLocationPermissionEnabled(context)) {
            completeUpdate(() -> {
                updateWidgetWithNoLocation(context, appWidgetManager, appWidgetID);
                markRendered(appWidgetID);
            });
            return;
        }

        // From Android 10 a fresh fix in the background needs the background location permission
        boolean canRequestCurrentLocation = Build.VERSION.SDK_INT < 29
                || LocationManager.isBackGroundLocationPermissionEnabled(context);

        if (ServicesAvailability.isGoogleServicesAvailable(context)) {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            // Both the success and failure listeners end in handleLocation, so a failed fix still
            // continues with a null location.
            if (canRequestCurrentLocation) {
                // 102: balanced power accuracy
                fusedLocationProviderClient.getCurrentLocation(102, new CancellationTokenSource().getToken())
                        .addOnSuccessListener(location -> handleLocation(context, appWidgetManager, appWidgetID, location, manualRefresh))
                        .addOnFailureListener(e -> handleLocation(context, appWidgetManager, appWidgetID, null, manualRefresh));
                return;
            }
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(location -> handleLocation(context, appWidgetManager, appWidgetID, location, manualRefresh))
                    .addOnFailureListener(e -> handleLocation(context, appWidgetManager, appWidgetID, null, manualRefresh));
            return;
        }

        if (ServicesAvailability.isHuaweiServicesAvailable(context)) {
            com.huawei.hms.location.LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                    .addOnSuccessListener(location -> handleLocation(context, appWidgetManager, appWidgetID, location, manualRefresh))
                    .addOnFailureListener(e -> handleLocation(context, appWidgetManager, appWidgetID, null, manualRefresh));
            return;
        }

        // No location service available: handleLocation gets null and uses the stored position or
        // the configured place.
        handleLocation(context, appWidgetManager, appWidgetID, null, manualRefresh);
    }

    /**
     * Turns a position into a place. It reverse-looks-up the coordinates with
     * WSManager.getLocations and uses the first result's id and type for the forecast. No results,
     * a parse error or a web-service error all fall back to the configured place.
     */
    private void handleLocation(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetID, Location location, final boolean manualRefresh) {
        // Fall back to the last position the app has stored
        if (location == null) {
            // The fallback is read from the "user_location" preferences.
            SharedPreferences shared = context.getSharedPreferences("user_location", Context.MODE_PRIVATE);
            float latitude = shared.getFloat("last_location_latitude", 0F);
            float longitude = shared.getFloat("last_location_longitude", 0F);
            // Both coordinates must be non-zero, so a stored point exactly on the equator or the
            // prime meridian is treated as absent.
            if (latitude != 0F && longitude != 0F) {
                location = new Location("calterel");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
            }
        }

        if(location != null) {
            WSManager wsManager = new WSManager(context, new WSManager.WSManagerListener() {
                @Override
                public void onWSResponse(Object response) {
                    MeteoLocation meteoLocation = (MeteoLocation) response;

                    try {
                        int lid;
                        int type;

                        if(meteoLocation.getLocations().size() > 0) {
                            // This local map shadows the Location parameter of the same name.
                            Map<String, String> location = (Map<String, String>) meteoLocation.getLocations().get(0);
                            // A non-numeric or missing id or type throws NumberFormatException,
                            // which the catch below turns into the configured-place path.
                            lid = Integer.parseInt(location.get("id"));
                            type = Integer.parseInt(location.get("type"));

                            getMeteoSituation(context, appWidgetManager, appWidgetID, lid, type, manualRefresh);
                        }else{
                            updateWidgetWithPredefinedLocation(context, appWidgetManager, appWidgetID, manualRefresh);
                        }
                    } catch (Exception e) {
                        updateWidgetWithPredefinedLocation(context, appWidgetManager, appWidgetID, manualRefresh);
                    }
                }

                @Override
                public void onWSError(Exception exception) {
                    updateWidgetWithPredefinedLocation(context, appWidgetManager, appWidgetID, manualRefresh);
                }

                @Override
                public void onWSConnectionError() {
                    updateWidgetWithPredefinedLocation(context, appWidgetManager, appWidgetID, manualRefresh);
                }
            });
            wsManager.getLocations(location.getLatitude(), location.getLongitude(), true);
        }else{
            updateWidgetWithPredefinedLocation(context, appWidgetManager, appWidgetID, manualRefresh);
        }
    }

    /**
     * Reads the configured place id and type for this widget; missing preferences give 0 and 0,
     * which are passed on unchanged. Options 3 and 4 replace them with the first favourite when
     * the list is non-empty; any error leaves the configured values in place.
     */
    private void updateWidgetWithPredefinedLocation(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final boolean manualRefresh) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int locationOption = sharedPreferences.getInt("widget_location_option_" + appWidgetId, 0);
        int lid = sharedPreferences.getInt("widget_place_id_" + appWidgetId, 0);
        int type = sharedPreferences.getInt("widget_place_type_" + appWidgetId, 0);

        if(locationOption == 3 || locationOption == 4){
            try {
                List<Map<String, String>> places = DBUtils.getFavourites(context, true);
                if(places.size()> 0){
                    Map<String, String> selectedPlace = places.get(0);
                    lid = Integer.parseInt(selectedPlace.get("id"));
                    type = Integer.parseInt(selectedPlace.get("type"));
                }
            }catch (Exception ignored){}
        }

        getMeteoSituation(context, appWidgetManager, appWidgetId, lid, type, manualRefresh);
    }

    /**
     * Fetches the forecast for a place id and type, passing manualRefresh on to
     * WSManager.getForecast. Both error callbacks go to onUpdateFailed, so every outcome reaches
     * completeUpdate.
     */
    private void getMeteoSituation(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetID, int lid, int type, final boolean manualRefresh) {
        WSManager wsManager = new WSManager(context, new WSManager.WSManagerListener() {
            @Override
            public void onWSResponse(Object response) {
                Meteo meteo = (Meteo) response;
                // The data time is stored immediately, not inside the delayed paint, so
                // setContainerVisible can show it when the subclass draws.
                WidgetUpdateSettings.setDataTime(context, appWidgetID, meteo.getLastUpdate());
                completeUpdate(() -> {
                    updateWidgetWithMeteoData(context, appWidgetManager, appWidgetID, meteo);
                    lastDrawnMeteo.put(appWidgetID, meteo);
                    // A forecast served from a stale cache is drawn but does not advance the
                    // last-refresh time.
                    if (!meteo.isServedFromStaleCache()) {
                        WidgetUpdateSettings.setLastRefresh(context, appWidgetID,
                                System.currentTimeMillis());
                    }
                    markRendered(appWidgetID);
                });
            }

            @Override
            public void onWSError(Exception exception) {
                onUpdateFailed(context, appWidgetManager, appWidgetID, manualRefresh);
            }

            @Override
            public void onWSConnectionError() {
                onUpdateFailed(context, appWidgetManager, appWidgetID, manualRefresh);
            }
        });
        wsManager.getForecast(lid, type, false, true, manualRefresh);
    }

    /**
     * Automatic failures only mark the round as failed and leave the widget as it was drawn.
     * Manual failures replace the widget with the failure message instead, and do not set the
     * flag. completeUpdate runs in both cases to count the widget down.
     */
    private void onUpdateFailed(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetID, final boolean manualRefresh) {
        if (!manualRefresh) {
            anyUpdateFailed = true;
        }
        completeUpdate(() -> {
            if (manualRefresh) {
                updateWidgetWithMessage(context, appWidgetManager, appWidgetID, context.getString(R.string.widget_update_failed));
            }
        });
    }

    /**
     * Builds a fresh RemoteViews from the widget's initial layout, so the message replaces the
     * whole widget, and a tap anywhere triggers a manual refresh. A widget with no provider info
     * is skipped, and any exception is swallowed.
     */
    private void updateWidgetWithMessage(Context context, AppWidgetManager appWidgetManager, int appWidgetId, CharSequence message) {
        try {
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo != null) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), appWidgetInfo.initialLayout);
                setMessage(rv, message);
                rv.setOnClickPendingIntent(R.id.widget, createManualRefreshPendingIntent(context, appWidgetId));
                WidgetTextScale.apply(context, rv);
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Subclasses draw the forecast here; it is called from the delayed paint and from
     * redrawAllWithLastData.
     */
    abstract void updateWidgetWithMeteoData(Context context, AppWidgetManager appWidgetManager, int appWidgetID, Meteo meteo);

    /**
     * Called when foreground location permission is missing.
     */
    abstract void updateWidgetWithNoLocation(Context context, AppWidgetManager appWidgetManager, int appWidgetID);

    /**
     * Shows the data views, hides the loader and sets the "last update" label from the stored data
     * time.
     */
    void setContainerVisible(Context context, RemoteViews rv, int appWidgetID){
        rv.setViewVisibility(R.id.widget_loader, View.GONE);
        rv.setViewVisibility(R.id.widget_logo, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_settings, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_container, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_temp_container, View.VISIBLE);
        setLastUpdateLabel(context, rv, appWidgetID);
    }

    /**
     * The no-location message opens the settings screen without place extras when tapped.
     */
    void setNoLocationMessage(Context context, RemoteViews rv,int appWidgetId ) {
        setMessage(rv, context.getText(R.string.widget_no_location_message));
        PendingIntent settings = createSettingsPendingIntent(context, appWidgetId, null);
        rv.setOnClickPendingIntent(R.id.widget, settings);
    }

    /**
     * The clock container is set INVISIBLE rather than GONE, so it keeps its space in the layout
     * while the message is shown.
     */
    private void setMessage(RemoteViews rv, CharSequence message) {
        rv.setTextViewText(R.id.widget_loader, message);
        rv.setViewVisibility(R.id.widget_loader, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_container, View.GONE);
        rv.setViewVisibility(R.id.widget_temp_container, View.GONE);
        rv.setViewVisibility(R.id.widget_last_update, View.GONE);
        rv.setViewVisibility(R.id.clock_container, View.INVISIBLE);
        rv.setViewVisibility(R.id.background_numbers, View.GONE);
        rv.setViewVisibility(R.id.LinearLayoutHostTemp, View.GONE);
    }

    /**
     * A null or empty stored time hides the label instead of showing an empty one.
     */
    private void setLastUpdateLabel(Context context, RemoteViews rv, int appWidgetId) {
        String timestamp = WidgetUpdateSettings.getDataTime(context, appWidgetId);
        if (timestamp == null || timestamp.isEmpty()) {
            rv.setViewVisibility(R.id.widget_last_update, View.GONE);
            return;
        }

        rv.setTextViewText(R.id.widget_last_update, timestamp);
        rv.setViewVisibility(R.id.widget_last_update, View.VISIBLE);
    }

    /**
     * Parses the forecast's local date ("dd/MM/yyyy HH:mm") and lid, then requests ephemerides. On
     * success it writes HH:mm times into the forecast's ephemerides map and runs onComplete.
     * onComplete runs only on that success path; an API failure, null data or an exception before
     * the call means it never runs.
     */
    protected void fetchAndApplyEphemerides(final android.content.Context context, int appWidgetID, final Meteo meteo, final Runnable onComplete) {
        try {
            android.util.Log.d(TAG, "fetchAndApplyEphemerides: localDate=" + meteo.getLocalDate() + ", lid=" + meteo.getLocalita().get("lid"));
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            SimpleDateFormat sdfIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdfHm = new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat sdfHms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // A date that does not match the pattern throws here and is only logged by the outer
            // catch.
            Date parsedDate = sdfDate.parse(meteo.getLocalDate());
            int lidInt = Integer.parseInt(meteo.getLocalita().get("lid"));
            android.util.Log.d(TAG, "fetchAndApplyEphemerides: calling API with lid=" + lidInt + ", date=" + parsedDate);
            WeatherApiManager.getInstance().getEphemerides(context, lidInt, parsedDate, 1, new ApiCallback<EphemerideLocation>() {
                @Override
                public void failure(String message) {
                    android.util.Log.w(TAG, "fetchAndApplyEphemerides: failure=" + message);
                }

                @Override
                public void success(EphemerideLocation data) {
                    android.util.Log.d(TAG, "fetchAndApplyEphemerides: success, data=" + data);
                    if (data == null || data.getEphemerides() == null) {
                        android.util.Log.w(TAG, "fetchAndApplyEphemerides: data or ephemerides is null");
                        return;
                    }
                    MoonUtils.setFullMoon(data.getEphemerides());
                    // Format sun times
                    String sunriseStr = "-";
                    try {
                        // Sun times arrive as ISO timestamps and moon times as HH:mm:ss. Each is
                        // cut to HH:mm, for example 21:05:30 becomes "21:05". An empty list, a
                        // null value or a parse failure leaves "-".
                        Date d = sdfIso.parse(data.getEphemerides().get(0).getSunRise());
                        if (d != null) sunriseStr = sdfHm.format(d);
                    } catch (Exception ignored) {}
                    String sunsetStr = "-";
                    try {
                        Date d = sdfIso.parse(data.getEphemerides().get(0).getSunSet());
                        if (d != null) sunsetStr = sdfHm.format(d);
                    } catch (Exception ignored) {}
                    // Format moon times
                    String moonriseStr = "-";
                    try {
                        Date d = sdfHms.parse(data.getEphemerides().get(0).getMoonRise());
                        if (d != null) moonriseStr = sdfHm.format(d);
                    } catch (Exception ignored) {}
                    String moonsetStr = "-";
                    try {
                        Date d = sdfHms.parse(data.getEphemerides().get(0).getMoonSet());
                        if (d != null) moonsetStr = sdfHm.format(d);
                    } catch (Exception ignored) {}
                    android.util.Log.d(TAG, "fetchAndApplyEphemerides: sun=" + sunriseStr + "/" + sunsetStr + ", moon=" + moonriseStr + "/" + moonsetStr);
                    // Store the formatted times in the existing Meteo object
                    try {
                        // Times are stored under the existing map keys so the subclass drawing
                        // code finds them as it would forecast data.
                        meteo.getEffemeridi().put("sole_sorge", sunriseStr);
                        meteo.getEffemeridi().put("sole_tramonta", sunsetStr);
                        meteo.getEffemeridi().put("luna_leva", moonriseStr);
                        meteo.getEffemeridi().put("luna_cala", moonsetStr);

                        if (onComplete != null) {
                            onComplete.run();
                        }
                    } catch (Exception e) {
                        reportSuppressed(e);
                    }
                }

                @Override
                public void onComplete() {}
            });
        } catch (Exception e) {
            android.util.Log.e(TAG, "fetchAndApplyEphemerides: exception", e);
        }
    }

    /**
     * Each click binding is wrapped separately, so a failure on one button does not prevent the
     * others from being set.
     */
    void setButtonsIntent(Context context, RemoteViews rv, int appWidgetId, Meteo meteo) {
        prepareButtonsIntent(context, appWidgetId, meteo);

        try {
            rv.setOnClickPendingIntent(R.id.widget_refresh, refreshButtonIntent);
        } catch (Exception ignored) {}

        try {
            rv.setOnClickPendingIntent(R.id.widget, openAppButtonIntent);
        } catch (Exception ignored) {}

        try {
            rv.setOnClickPendingIntent(R.id.widget_settings, settingsButtonIntent);
        } catch (Exception ignored) {}

        setBatteryRestrictionButton(context, rv);
    }

    /**
     * The battery-restriction button is shown only while restricted and reuses the cached settings
     * intent, so prepareButtonsIntent must have run first.
     */
    private void setBatteryRestrictionButton(Context context, RemoteViews rv) {
        if (!WidgetBatteryRestriction.isRestricted(context)) {
            rv.setViewVisibility(R.id.widget_battery_restriction, View.GONE);
            return;
        }
        rv.setViewVisibility(R.id.widget_battery_restriction, View.VISIBLE);
        rv.setOnClickPendingIntent(R.id.widget_battery_restriction, settingsButtonIntent);
    }

    /**
     * The widget id is the request code, so each widget gets its own PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes the extras when the same widget's intent is rebuilt.
     */
    private PendingIntent createManualRefreshPendingIntent(Context context, int appWidgetId) {
        Intent refreshIntent = new Intent(ACTION_MANUAL_REFRESH, null, context, getClass());
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(
                context,
                appWidgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The place extras are added only when lid and type parse. A null forecast or bad values are
     * caught, and the intent then just opens MainActivity.
     */
    private PendingIntent createOpenAppPendingIntent(Context context, int appWidgetId, Meteo meteo) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setPackage(context.getPackageName());
        try {
            int lid = Integer.parseInt(meteo.getLocalita().get("lid"));
            int type = Integer.parseInt(meteo.getLocalita().get("type"));
            mainIntent.putExtra("widget_place_id", lid);
            mainIntent.putExtra("widget_place_type", type);
        } catch (Exception ignored) {
        }
        return PendingIntent.getActivity(
                context,
                appWidgetId,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Adding or removing the last widget of a provider changes what background work is needed, so
     * both hooks reschedule it.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetWorkScheduler.reschedule(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetWorkScheduler.reschedule(context);
    }

    /**
     * Clears stored settings and both in-memory caches for each removed widget before rescheduling
     * work.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            WidgetUpdateSettings.clear(context, appWidgetId);
            renderedWidgetIds.remove(appWidgetId);
            lastDrawnMeteo.remove(appWidgetId);
        }
        WidgetWorkScheduler.reschedule(context);
    }

    /**
     * super.onReceive runs first so the standard widget broadcasts still reach onUpdate, onDeleted
     * and the other hooks. All exceptions are reported and swallowed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            super.onReceive(context, intent);
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
                    WidgetUpdateWorker.enqueueDueUpdate(context, getClass());
                    return;
                }

                if (intent.getAction().equals(ACTION_MANUAL_REFRESH)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    onManualRefreshRequested(context, appWidgetId);
                }
            }
        } catch (Exception exception) {
            reportSuppressed(exception);
        }
    }

    /**
     * Drawing is not done here; the ids are handed to the worker as a forced update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        WidgetUpdateWorker.enqueueForcedUpdate(context, getClass(), appWidgetIds);
    }

    /**
     * Background type 0 picks a weather drawable named "sfondow" plus the forecast's background
     * symbol. getIdentifier returns 0 when no such drawable exists, and a null forecast keeps
     * black. Other types map colours 1–5 and fall back to black.
     */
    void setBackground(Context context, RemoteViews rv, int appWidgetID, Meteo meteo) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int backgroundResId = R.drawable.widget_background_black;
        boolean isClockWidget = this instanceof calteRelClockMediumWidget || this instanceof calteRelClockWidget || this instanceof calteRelMiniWidget;

        int backgroundType = sharedPreferences.getInt("widget_bg_type_" + appWidgetID, 0);
        int backgroundColor = sharedPreferences.getInt("widget_bg_color_" + appWidgetID, 0);

        float backgroundAlpha = 1f;
        // Default alpha is 1, or 0.3 for type 1 and for clock widgets; a stored per-widget alpha
        // overrides either.
        if (backgroundType == 1 || isClockWidget) {
            backgroundAlpha = 0.3f;
        }
        backgroundAlpha = sharedPreferences.getFloat("widget_bg_color_alpha_" + appWidgetID, backgroundAlpha);

        if(backgroundType == 0){
            if (meteo != null) {
                String situazioneBackgroundSymbol = meteo.getSituazioneBackgroundSymbol();
                backgroundResId = context.getResources().getIdentifier("sfondow" + situazioneBackgroundSymbol, "drawable", context.getPackageName());
            }
        }else{
            switch (backgroundColor) {
                case 1:
                    backgroundResId = R.drawable.widget_background_white;
                    break;
                case 2:
                    backgroundResId = R.drawable.widget_background_blue;
                    break;
                case 3:
                    backgroundResId = R.drawable.widget_background_azure;
                    break;
                case 4:
                    backgroundResId = R.drawable.widget_background_red;
                    break;
                case 5:
                    backgroundResId = R.drawable.widget_background_green;
            }
        }

        // Alpha is scaled to 0–255 and truncated, so 0.3 becomes 76.
        rv.setInt(R.id.backgroundWidget, "setImageAlpha", (int) (backgroundAlpha * 255));
        rv.setImageViewResource(R.id.backgroundWidget,  backgroundResId);
    }

    /**
     * Exact class comparison, unlike setBackground's instanceof: the three clock and mini widget
     * classes open NoWeatherBGConfigurationActivity, and all others open ConfigurationActivity.
     * Place extras are added only with a forecast. Any exception, such as a non-numeric lid, makes
     * this return null.
     */
    private PendingIntent createSettingsPendingIntent(Context context, int appWidgetId, Meteo meteo) {
        try {
            Intent settingsIntent;

            if(this.getClass() ==  calteRelClockMediumWidget.class || this.getClass() == calteRelClockWidget.class || this.getClass() == calteRelMiniWidget.class) {
                settingsIntent = new Intent(context, NoWeatherBGConfigurationActivity.class);
            }else{
                settingsIntent = new Intent(context, ConfigurationActivity.class);
            }
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            if (meteo != null) {
                settingsIntent.putExtra("place_id", Integer.parseInt(meteo.getLocalita().get("lid")));
                settingsIntent.putExtra("place_name", meteo.getLocalita().get("nome"));
                settingsIntent.putExtra("place_type", Integer.parseInt(meteo.getLocalita().get("type")));
            }
            settingsIntent.putExtra("editing", true);

            return PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    settingsIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Repaints every widget of each listed provider class from lastDrawnMeteo without fetching
     * anything, using a new instance created through the class's no-argument constructor. Widgets
     * with no cached forecast, or whose redraw throws, are collected and sent to the worker as a
     * forced update. The cache is process-local, so after a restart every widget goes to the
     * worker.
     */
    public static void redrawAllWithLastData(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (String providerClassName : WidgetNotification.getProviderClassNames()) {
            try {
                // A class that fails to load, cast or instantiate is reported and skipped; the
                // other providers are still processed.
                Class<?> providerClass = Class.forName(providerClassName);
                BaseAppWidgetProvider provider = (BaseAppWidgetProvider)
                        providerClass.getDeclaredConstructor().newInstance();
                int[] widgetIds = appWidgetManager.getAppWidgetIds(
                        new ComponentName(context, providerClass));
                List<Integer> missingData = new ArrayList<>();
                for (int appWidgetId : widgetIds) {
                    Meteo meteo = lastDrawnMeteo.get(appWidgetId);
                    if (meteo == null) {
                        missingData.add(appWidgetId);
                        continue;
                    }
                    try {
                        provider.updateWidgetWithMeteoData(
                                context, appWidgetManager, appWidgetId, meteo);
                    } catch (Exception exception) {
                        missingData.add(appWidgetId);
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
                // The boxed list is copied into an int array because enqueueForcedUpdate takes int
                // ids.
                int[] widgetIdsToForce = new int[missingData.size()];
                for (int i = 0; i < widgetIdsToForce.length; i++) {
                    widgetIdsToForce[i] = missingData.get(i);
                }
                WidgetUpdateWorker.enqueueForcedUpdate(context, providerClass, widgetIdsToForce);
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }
}
