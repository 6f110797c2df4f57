package com.calterel.android.calterel.utils;

import android.content.Context;

import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;

import java.util.List;
import java.util.Map;

/**
 * Resolves the hourly forecast slots for a Meteo snapshot.
 * Depends only on WSManager + Meteo model — no Activity/Fragment coupling.
 *
 * Hourly-forecast decision tree:
 * - If radar forecast present → use first N radar slots (5 by default).
 * - Else if daily forecast available:
 *     - If the first day's slots are a multiple of 3 hours apart → fetch a new forecast
 *     - Else → use first N slots from the 1st day
 * - Else → the listener is not invoked
 *
 * Callers pass a Listener to receive the resolved hourly slots.
 */
public class HourlyForecastResolver {

    /** Default number of hourly slots taken from the top of a sampled forecast. */
    public static final int DEFAULT_HOURS_COUNT = 5;
    /**
     * Forecast type code passed to WSManager.getForecast for the replacement fetch.
     */
    private static final int FORECAST_TYPE_HOURLY = 10;

    /** Callback receiving the resolved hourly slots. */
    public interface Listener {
        void onHourlyForecastResolved(List<Map<String, String>> hoursForecast);
    }

    private HourlyForecastResolver() {
        // utility class
    }

    /** Picks the first {@code count} slots of a full forecast list. */
    private static List<Map<String, String>> firstHours(List<Map<String, String>> source, int count) {
        // Returns a view backed by source, not a copy, and clamps count to the list size: count 5
        // on a 3-slot list gives 3 slots.
        return source.subList(0, Math.min(count, source.size()));
    }

    /**
     * Resolve hourly forecast slots for the given meteo snapshot, using DEFAULT_HOURS_COUNT slots.
     * If a network call is required (3h-sampled daily forecast), it is made asynchronously
     * and the listener is invoked with the freshly-fetched slots; otherwise the listener
     * is invoked synchronously.
     */
    public static void resolve(final Context context, final Meteo meteo, final int locationId,
            final Listener listener) {
        resolve(context, meteo, locationId, DEFAULT_HOURS_COUNT, listener);
    }

    /** Parametrized variant: callers can request a different number of hourly slots. */
    public static void resolve(final Context context, final Meteo meteo, final int locationId,
            final int hoursCount, final Listener listener) {

        // With no snapshot the listener is never invoked.
        if (meteo == null) {
            return;
        }

        // 1) Radar forecast takes priority when present and non-empty.
        List<Map<String, String>> radarForecast = meteo.getRadarForecast();
        // An empty radar list falls through to the daily checks, the same as a missing one.
        if (radarForecast != null && !radarForecast.isEmpty()) {
            listener.onHourlyForecastResolved(firstHours(radarForecast, hoursCount));
            return;
        }

        // 2) No daily forecast at all → nothing to resolve.
        if (meteo.getDaily() == null) {
            // The listener is not invoked here.
            return;
        }

        // 3) If the daily forecast is sampled every 3h, fetch an hourly forecast to replace it.
        try {
            // The interval comes from the "ora" values of the first two slots of day 0; for
            // example 9 and 12 give 3. An interval of 0 or 21 also passes the modulo test below. A
            // missing day or slot, a null map, or a non-numeric hour is caught below and ends
            // without invoking the listener.
            int hour0 = Integer.parseInt(meteo.getForecast().get(0).get(0).get("ora"));
            int hour1 = Integer.parseInt(meteo.getForecast().get(0).get(1).get("ora"));
            int sampleInterval = Math.abs(hour0 - hour1);

            if (sampleInterval % 3 == 0) {
                WSManager wsManager = new WSManager(context, new WSManager.WSManagerListener() {
                    @Override
                    public void onWSResponse(Object data) {
                        // Only the first day of the fetched snapshot is used, trimmed to
                        // hoursCount.
                        Meteo newMeteo = (Meteo) data;
                        listener.onHourlyForecastResolved(firstHours(newMeteo.getForecast().get(0), hoursCount));
                    }

                    @Override
                    public void onWSError(Exception exception) {
                        // Fallback: use the 3h sample if the hourly fetch fails.
                        listener.onHourlyForecastResolved(firstHours(meteo.getForecast().get(0), hoursCount));
                    }

                    // On a connection error the listener is never invoked, unlike onWSError.
                    @Override
                    public void onWSConnectionError() {
                        // No-op.
                    }
                });
                // The listener fires later from one of the callbacks above, not during this call.
                wsManager.getForecast(locationId, FORECAST_TYPE_HOURLY, false, false);
            } else {
                // Non-3h spacing means day 0 is already hourly, so it is used directly.
                listener.onHourlyForecastResolved(firstHours(meteo.getForecast().get(0), hoursCount));
            }
        } catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException ignored) {
            // Silently ignore parsing errors.
        }
    }
}
