/*
 * Makes GET calls to services whose complete addresses come from FirebaseRemoteConfigManager, on
 * one OkHttp client that logs through TinyLogInterceptor. The snow calls join the remote base URL
 * with a path and send a bearer token. The region call parses its JSON object entry by entry
 * itself instead of going through ApiCallbackHandler. The radar call picks its config URL and
 * optional basic credentials from remote flags. The availability check turns any HTTP answer into
 * a boolean. Every path calls the listener's onComplete after its success or failure.
 */
package com.calterel.android.calterel.manager.retrofit;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.radar.RadarMetadata;
import com.calterel.android.calterel.model.snow.Skiinfo;
import com.calterel.android.calterel.model.snow.SkiinfoMap;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.utils.TinyLogInterceptor;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

/**
 * The calls to the services whose addresses remote config gives in full: the snow provider (remote
 * snow_provider_url, "Authorization: Bearer" with snow_provider_token), the radar config JSON (v1, or v2 with
 * optional basic authentication) and the air-quality maps check. Every call reports through the ApiCallback,
 * onComplete last.
 */
public class RetrofitManager {

    interface UrlService {
        @GET
        Call<SkiinfoReport> getSkiinfoReport(@Url String url, @Header("Authorization") String authorization);

        @GET
        Call<JsonObject> getJsonObject(@Url String url, @Header("Authorization") String authorization);

        @GET
        Call<RadarMetadata> getRadarMetadata(@Url String url, @Header("Authorization") String authorization);

        /**
         * Raw body, so the availability check never parses what it gets.
         */
        @GET
        Call<ResponseBody> get(@Url String url);
    }

    private final UrlService service;

    public RetrofitManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new TinyLogInterceptor())
                .build();
        // Every call passes its full URL; the base only satisfies Retrofit.
        service = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(UrlService.class);
    }

    /**
     * Adds a slash only when the base lacks one, so base "b" and base "b/" with "resorts/12" both
     * give "b/resorts/12".
     */
    private static String snowUrl(String path) {
        String base = FirebaseRemoteConfigManager.getInstance().getSnowProviderUrl();
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    /**
     * The token is read on every call, so a refreshed remote value applies to the next request.
     */
    private static String snowAuthorization() {
        return "Bearer " + FirebaseRemoteConfigManager.getInstance().getSnowProviderToken();
    }

    /**
     * The report of one ski resort, tagged with the lid it was asked for.
     */
    public void getCombinedReportSkiinfo(final int resortLid, final ApiCallback<SkiinfoReport> listener) {
        service.getSkiinfoReport(snowUrl("resorts/" + resortLid), snowAuthorization()).enqueue(new ApiCallbackHandler<>(new ApiCallback<SkiinfoReport>() {
            @Override
            public void success(SkiinfoReport report) {
                // The lid is written into the report so callers can tell which resort an answer
                // belongs to; a null report is passed on unchanged.
                if (report != null) {
                    report.setLid(resortLid);
                }
                listener.success(report);
            }

            @Override
            public void failure(String errorMessage) {
                listener.failure(errorMessage);
            }

            @Override
            public void onComplete() {
                listener.onComplete();
            }
        }));
    }

    /**
     * The resorts of a region: an object keyed by meteo id, each value a resort as in remote
     * ski_info_resorts_map.
     */
    public void getBatchReportSkiinfo(String regionId, final ApiCallback<ArrayList<Skiinfo>> listener) {
        // Uses its own callback because the answer is a map, not a list: each key becomes a
        // Skiinfo together with its parsed value.
        service.getJsonObject(snowUrl("regions/" + regionId), snowAuthorization()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ArrayList<Skiinfo> resorts = new ArrayList<>();
                    Gson gson = new Gson();
                    try {
                        for (Map.Entry<String, JsonElement> entry : response.body().entrySet()) {
                            // For example, an entry "123": {...} becomes new Skiinfo("123", value
                            // parsed as SkiinfoMap).
                            resorts.add(new Skiinfo(entry.getKey(), gson.fromJson(entry.getValue(), SkiinfoMap.class)));
                        }
                        listener.success(resorts);
                    } catch (RuntimeException e) {
                        listener.failure("Data parsing error");
                    }
                } else {
                    listener.failure("Data parsing error");
                }
                // Reached on every answer, success or not, so onComplete always follows exactly
                // one outcome.
                listener.onComplete();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                listener.failure("Connection error");
                listener.onComplete();
            }
        });
    }

    /**
     * The radar frames: remote radar v2 config when radar v2 is enabled (with basic authentication when that is
     * enabled), else the v1 config. tileType is the layer the caller shows; the config lists every layer's frames.
     */
    public void getRadarTiles(ApiCallback<RadarMetadata> listener, int tileType) {
        FirebaseRemoteConfigManager config = FirebaseRemoteConfigManager.getInstance();
        String url;
        // When it stays null, Retrofit leaves the Authorization header out, so v1 and v2 without
        // authentication send no header.
        String authorization = null;
        if (config.isRadarV2Enabled()) {
            url = config.getRadarV2ConfigURL();
            if (config.isRadarV2BaseAuthEnabled()) {
                // Credentials.basic builds the "Basic " header from the user name and password
                // joined with a colon.
                authorization = Credentials.basic(config.getRadarV2BaseAuthUsername(), config.getRadarV2BaseAuthPassword());
            }
        } else {
            url = config.getRadarV1ConfigURL();
        }
        service.getRadarMetadata(url, authorization).enqueue(new ApiCallbackHandler<>(listener));
    }

    /**
     * Whether the air-quality maps are there: true when the check URL answers 2xx, false for any other answer.
     */
    public void getAirQualityMapsAvailability(String url, final ApiCallback<Boolean> listener) {
        service.get(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is not read, so it is closed to release the connection back to OkHttp.
                if (response.body() != null) {
                    response.body().close();
                }
                // A non-2xx answer is reported as success(false); failure is reserved for calls
                // that got no answer at all.
                listener.success(response.isSuccessful());
                listener.onComplete();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.failure("Connection error");
                listener.onComplete();
            }
        });
    }
}
