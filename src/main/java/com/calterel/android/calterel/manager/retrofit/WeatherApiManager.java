/*
 * Holds one lazily created Retrofit client for the weather API and sends asynchronous requests for
 * getCentraline, ephemerides, forecasts and weather alerts, plus a separately built client for
 * climatic-average files. Each location-based method maps the location id through DBUtils when a
 * Context is given, reads the bearer token from FirebaseRemoteConfigManager, and enqueues the call
 * with a CallbackHandler. That handler turns the Retrofit outcome into success or failure, always
 * followed by onComplete. Forecast and alert lists are unwrapped by DataDeserializer, and alert
 * results lose their hidden entries before reaching the caller.
 */
package com.calterel.android.calterel.manager.retrofit;

import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.weather.Centralina;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.model.weather.WeatherAlert;
import com.calterel.android.calterel.utils.TinyLogInterceptor;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WeatherApiManager {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static WeatherApiManager mInstance;
    /**
     * Unwraps responses shaped as a JSON array whose first object carries the payload under
     * dataField, optionally one level deeper under innerDataField; e.g. [{"forecasts":[...]}]
     * yields the inner array parsed as the registered list type.
     */
    private static class DataDeserializer<T> implements JsonDeserializer<T> {
        private final String dataField;
        private final String innerDataField;

        DataDeserializer(final String dataField) {
            this(dataField, null);
        }

        DataDeserializer(final String dataField, final String innerDataField) {
            this.dataField = dataField;
            this.innerDataField = innerDataField;
        }

        @Override
        public T deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Only the first array element is read; an empty array or a response that is not an
            // array makes these calls throw rather than return null.
            final JsonObject root = element.getAsJsonArray().get(0).getAsJsonObject();
            JsonElement content = root.get(dataField);
            if (innerDataField != null) {
                // When innerDataField is set, dataField must name a JSON object, otherwise
                // getAsJsonObject throws.
                content = root.get(dataField).getAsJsonObject().get(innerDataField);
            }
            // A fresh Gson without the registered adapters is used, so parsing the content as the
            // same list type does not re-enter this deserializer and recurse.
            final Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .create();
            return gson.fromJson(content, type);
        }
    }

    /**
     * Adapts Retrofit's Callback to ApiCallback: every outcome calls exactly one of success or
     * failure, then onComplete.
     */
    private static class CallbackHandler<T> implements Callback<T> {
        private final ApiCallback<T> listener;

        CallbackHandler(final ApiCallback<T> listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            listener.failure("Connection error");
            this.listener.onComplete();
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Non-2xx responses are reported with the parsing message, while network errors and
            // body conversion exceptions reach onFailure and are reported as a connection error.
            if (response.isSuccessful()) {
                listener.success(response.body());
            } else {
                listener.failure("Data parsing error");
            }
            this.listener.onComplete();
        }
    }
    private WeatherApiService weatherApi = null;
    /** Logger interceptor */
    private HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Log.d("Retrofit", message))
            .setLevel(HttpLoggingInterceptor.Level.BODY);


    /**
     * The base URL is read from remote config once, here, so later config changes do not reach the
     * shared service.
     */
    private WeatherApiManager() {
        final Retrofit retrofit = getRetrofit();
        weatherApi = retrofit.create(WeatherApiService.class);
    }

    /**
     * Returns a new list without entries whose isHidden is true; null input stays null, so the
     * caller sees the same null body the server produced.
     */
    private List<WeatherAlert> filterHiddenWeatherAlerts(final List<WeatherAlert> input) {
        if (input == null) {
            return null;
        }

        final List<WeatherAlert> alerts = new ArrayList<>();
        for (final WeatherAlert alert : input) {
            if (!alert.isHidden()) {
                alerts.add(alert);
            }
        }

        return alerts;
    }

    /**
     * For example "abc" and 42 give "abc___42_stats.json".
     */
    private String formatClimaticAveragesFileName(final String fileNameLid, final int lid) {
        return fileNameLid + "___" + lid + "_stats.json";
    }

    private String getAuthorizationValue(final String token) {
        return "Bearer " + token;
    }

    /**
     * Registers DataDeserializer for the two list types so the converter unwraps forecasts from
     * "forecasts" and alerts from "contents"; other response types, such as List<Centralina> and
     * EphemerideLocation, are parsed directly with JSON names matching field names as-is.
     */
    private Gson getConverter() {
        return new GsonBuilder()
                .registerTypeAdapter(new TypeToken<List<Forecast>>(){}.getType(), new DataDeserializer<List<Forecast>>("forecasts"))
                .registerTypeAdapter(new TypeToken<List<WeatherAlert>>(){}.getType(), new DataDeserializer<List<WeatherAlert>>("contents"))
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
    }

    public static WeatherApiManager getInstance() {
        if (mInstance == null) {
            mInstance = new WeatherApiManager();
        }
        return mInstance;
    }


    private Retrofit getRetrofit() {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)  // 30 seconds
                .connectTimeout(10, TimeUnit.SECONDS);  // 10 seconds

        // we add interceptor to log request and responses.
        httpClient.addInterceptor(new TinyLogInterceptor());

        final OkHttpClient client = httpClient.build();
        // Retrofit rejects a base URL whose path does not end with a slash, so the remote config
        // value must keep one.
        return new Retrofit.Builder()
                .baseUrl(FirebaseRemoteConfigManager.getInstance().getWeatherApiURL())
                .addConverterFactory(GsonConverterFactory.create(getConverter()))
                .client(client)
                .build();
    }

    /**
     * Sends only the authorization header; no location id is resolved, so no Context is needed.
     */
    public void getCentraline(final ApiCallback<List<Centralina>> listener) {
        final String token = FirebaseRemoteConfigManager.getInstance().getWeatherApiToken();

        final Call<List<Centralina>> call = weatherApi.getCentraline(getAuthorizationValue(token));
        call.enqueue(new CallbackHandler(listener));
    }

    /**
     * Climatic averages are fetched as per-location files from another base URL, so a one-off
     * client with the default Gson converter is built per call and no token is sent.
     */
    public void getClimaticAverages(final Context context, final int itemLID, final ApiCallback<ClimaticAverages> listener) {
        String nomeFile = null;
        int climaticAveragesLid = -1;
        // Without a Context the DB can't be queried, so nomeFile stays null and the request fails
        // early.
        if (context != null) {
            // Passes false here where the ephemerides, forecast and alert requests pass true.
            climaticAveragesLid = DBUtils.getRealLidByLID(itemLID, context, false);
            nomeFile = DBUtils.getNomeFileByLid(climaticAveragesLid, context);
        }

        // Reports failure and then onComplete synchronously on the calling thread, in the same
        // order CallbackHandler uses.
        if (nomeFile == null || climaticAveragesLid == -1) {
            listener.failure("Climatic averages not available for this location");
            listener.onComplete();
            return;
        }

        final String fileName = formatClimaticAveragesFileName(nomeFile, climaticAveragesLid);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS);
        final OkHttpClient client = builder.build();

        final WeatherApiService api = new Retrofit.Builder()
                .baseUrl(FirebaseRemoteConfigManager.getInstance().getClimaticAveragesBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(WeatherApiService.class);

        final Call<ClimaticAverages> call = api.getClimaticAverages(fileName);
        call.enqueue(new CallbackHandler<ClimaticAverages>(listener));
    }

    public void getEphemerides(final Context context, final int lid, final Date date, final int day, final ApiCallback<EphemerideLocation> listener) {
        // Uses fixed US-locale formatting, e.g. "yyyy-MM-dd" for the day.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Falls back to the raw lid when no Context is available.
        int ephemeridesLid = lid;
        if (context != null) {
            ephemeridesLid = DBUtils.getRealLidByLID(lid, context, true);
        }

        final String access_token = FirebaseRemoteConfigManager.getInstance().getWeatherApiToken();
        final String dataGiorno = df.format(date);

        // Both forms of the day are sent: the formatted date string and the day int passed through
        // unchanged.
        final Call<EphemerideLocation> call = weatherApi.getEphemerides(getAuthorizationValue(access_token), ephemeridesLid, day, dataGiorno);
        call.enqueue(new CallbackHandler<EphemerideLocation>(listener));
    }

    public void getForecasts(final Context context, final Date fromDate, final Date toDate, final boolean trihoral, final String source, final int lid, final String fields, final ApiCallback<List<Forecast>> listener) {
        int forecastLid = lid;
        if (context != null) {
            forecastLid = DBUtils.getRealLidByLID(lid, context, true);
        }

        // Minutes and seconds are literal zeros, so both bounds are truncated to the hour in the
        // device time zone; 14:37:12 becomes 14:00:00.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00", Locale.US);
        final String fromQuery = df.format(fromDate);
        final String toQuery = df.format(toDate);
        // The boolean only selects which aggregation name the API receives.
        final String aggregation = trihoral ? "trihoral" : "hourly";
        final String access_token = FirebaseRemoteConfigManager.getInstance().getWeatherApiToken();

        final Call<List<Forecast>> call = weatherApi.getForecasts(getAuthorizationValue(access_token), fromQuery, toQuery, aggregation, source, forecastLid, fields);
        call.enqueue(new CallbackHandler<List<Forecast>>(listener));
    }

    public void getWeatherAlerts(final Context context, final int lid, final ApiCallback<List<WeatherAlert>> listener) {
        int weatherAlertsLid = lid;
        if (context != null) {
            weatherAlertsLid = DBUtils.getRealLidByLID(lid, context, true);
        }

        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00", Locale.US);
        // The query starts at the current hour, truncated the same way as the forecast bounds.
        final String nowQuery = df.format(new Date());

        final String access_token = FirebaseRemoteConfigManager.getInstance().getWeatherApiToken();
        // At most 8 alerts are requested; removing hidden ones afterwards can leave fewer.
        final int maxEntries = 8;

        final Call<List<WeatherAlert>> call = weatherApi.getWeatherAlerts(getAuthorizationValue(access_token), weatherAlertsLid, nowQuery, maxEntries);
        // Wraps the caller's listener so success data is filtered before delivery, while failure
        // and onComplete pass through unchanged.
        call.enqueue(new CallbackHandler<List<WeatherAlert>>(new ApiCallback<List<WeatherAlert>>() {
            @Override
            public void failure(String errorMessage) {
                listener.failure(errorMessage);
            }

            @Override
            public void onComplete() {
                listener.onComplete();
            }

            @Override
            public void success(List<WeatherAlert> data) {
                listener.success(filterHiddenWeatherAlerts(data));
            }
        }));
    }
}
