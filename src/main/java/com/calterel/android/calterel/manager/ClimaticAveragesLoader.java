/*
 * Loads climatic averages and a one-week composite forecast for the location held in a Meteo
 * object, and hands both to a listener. A cached pair in FragmentsManager is returned at once when
 * its lid matches. Otherwise listeners are grouped per lid in a static map, so concurrent calls
 * for the same lid share one chain of requests: the averages request first, then the forecasts
 * request, then one dispatch to every waiting listener. Any parse failure, invalid averages or
 * averages error ends the chain with null for both values.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.model.compare.ForecastSource;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClimaticAveragesLoader {

    /**
     * Called exactly once per load call, with nulls when loading fails or the averages are
     * invalid.
     */
    public interface Listener {
        void onLoaded(@Nullable ClimaticAverages climaticAverages, @Nullable List<Forecast> forecasts);
    }

    // Keyed by lid. Ensures that only one request is active per lid; extra listeners wait for the same result.
    private static final Map<Integer, List<Listener>> pendingListeners = new HashMap<>();

    /**
     * Returns early without a request when the input cannot be read or a matching cache entry
     * exists; otherwise the listener is answered later from dispatch.
     */
    public static void load(Context context, Meteo meteo, Listener listener) {
        final int lid;
        final Date forecastsStartDate;
        try {
            // Any missing entry, wrong type or unparsable text here, including a non-numeric lid,
            // falls into the catch and the listener gets nulls at once, without joining the
            // pending map.
            lid = Integer.parseInt((String) meteo.getLocalita().get("lid"));
            String data = (String) ((Map<?, ?>) meteo.getDaily().get(0)).get("data");
            // The first daily entry's "data" is read as day/month/year and becomes the start of
            // the forecast window.
            forecastsStartDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(data);
        } catch (Exception e) {
            listener.onLoaded(null, null);
            return;
        }

        ClimaticAverages cached = FragmentsManager.getInstance().getClimaticAverages();
        List<Forecast> cachedForecasts = FragmentsManager.getInstance().getForecasts();
        if (cached != null && cached.getLid() == lid && cachedForecasts != null) {
            listener.onLoaded(cached, cachedForecasts);
            return;
        }

        // Request already in progress for this lid: attach the listener and wait.
        List<Listener> listeners = pendingListeners.get(lid);
        if (listeners != null) {
            listeners.add(listener);
            return;
        }

        // The first caller for a lid creates the list and triggers the request; later callers only
        // join the list above.
        listeners = new ArrayList<>();
        listeners.add(listener);
        pendingListeners.put(lid, listeners);

        final Context appContext = context.getApplicationContext();
        WeatherApiManager.getInstance().getClimaticAverages(appContext, lid, new ApiCallback<ClimaticAverages>() {
            @Override
            public void success(ClimaticAverages averages) {
                if (!isValid(averages)) {
                    dispatch(lid, null, null);
                    return;
                }

                // Dispatch is deferred to the forecasts callback, so waiting listeners receive the
                // averages and forecasts together.
                loadForecasts(appContext, lid, forecastsStartDate, averages);
            }

            @Override
            public void failure(String errorMessage) {
                dispatch(lid, null, null);
            }

            @Override
            public void onComplete() {
                // Nothing to do here: dispatch is called from success/failure
            }
        });
    }

    /**
     * The start date is truncated to midnight, and the end date comes from DateUtils one week
     * later, so the window covers whole days.
     */
    private static void loadForecasts(Context context,
                                      int lid,
                                      Date startDate,
                                      ClimaticAverages climaticAverages) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        Date endDate = DateUtils.getDateOneWeekFromGivenDate(startCalendar.getTime());
        ForecastSource compositeForecastSource = new ForecastSource(
                "COMPOSITE",
                "calteRel",
                null,
                null,
                R.drawable.composite_logo
        );

        WeatherApiManager.getInstance().getForecasts(context,
                startCalendar.getTime(),
                endDate,
                false,
                compositeForecastSource.getName(),
                lid,
                "ENABLED",
                new ApiCallback<List<Forecast>>() {
                    // Stays null unless success gets a non-null response, so onComplete dispatches
                    // null forecasts after a failure.
                    private List<Forecast> forecasts = null;

                    @Override
                    public void success(List<Forecast> response) {
                        if (response != null) {
                            forecasts = response;
                            // Only forecasts are stored in FragmentsManager here; the averages are
                            // passed on to listeners.
                            FragmentsManager.getInstance().setForecasts(response);
                        }
                    }

                    @Override
                    public void failure(String errorMessage) {
                        // On forecast error proceed anyway with null forecasts
                    }

                    @Override
                    public void onComplete() {
                        // The request completed: return climaticAverages + forecasts (null on error)
                        dispatch(lid, climaticAverages, forecasts);
                    }
                });
    }

    /**
     * The two record maps are required only when records are enabled; with records disabled, null
     * record fields still pass.
     */
    private static boolean isValid(@Nullable ClimaticAverages averages) {
        return averages != null
                && averages.getHistoryMinMax() != null
                && averages.getHours() != null
                && averages.getDays() != null
                && averages.getMonths() != null
                && averages.getDailyMinMaxForYear() != null
                && (!averages.isRecordsEnabled()
                || (averages.getAbsoluteRecordsForMonth() != null
                && averages.getAbsoluteRecordsForDay() != null));
    }

    private static void dispatch(int lid, @Nullable ClimaticAverages climaticAverages, @Nullable List<Forecast> forecasts) {
        // The entry is removed before listeners run, so a listener that calls load again for the
        // same lid starts a new request rather than joining a finished list.
        List<Listener> pending = pendingListeners.remove(lid);
        if (pending != null) {
            for (Listener pendingListener : pending) {
                pendingListener.onLoaded(climaticAverages, forecasts);
            }
        }
    }
}
