/*
 * Lazily builds one Retrofit client for the webcam API and exposes one method per endpoint. Each
 * method reads the bearer token afresh, starts the call asynchronously and wraps the listener in
 * ApiCallbackHandler, so results follow its success/failure-then-onComplete order on the main
 * thread. The base URL, by contrast, is read only once, when getInstance first builds the
 * instance.
 */
package com.calterel.android.calterel.manager.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.webcam.HighlightedWebcams;
import com.calterel.android.calterel.model.webcam.LocalitiesList;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Webcam;
import com.calterel.android.calterel.utils.TinyLogInterceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Singleton front end for the webcam API (base URL remote webcam_api_url, "Authorization: Bearer" with remote
 * webcam_api_token, read on every call). Every call reports through the ApiCallback, onComplete last.
 */
public class WebcamApiManager {

    /**
     * Paths are relative to the base URL, which Retrofit requires to end in "/".
     */
    interface WebcamApiService {
        @GET("webcams/{lid}")
        Call<List<Webcam>> getWebcams(@Header("Authorization") String authorization, @Path("lid") int lid);

        @GET("webcams/{lid}/nearby")
        Call<List<Locality>> getNearbyWebcams(@Header("Authorization") String authorization, @Path("lid") int lid);

        @GET("highlighted")
        Call<HighlightedWebcams> getHighlightedWebcams(@Header("Authorization") String authorization);

        @GET("provinces/{province}/localities")
        Call<LocalitiesList> getLocalitiesForProvince(@Header("Authorization") String authorization, @Path("province") String province);

        /**
         * Sent as an application/x-www-form-urlencoded POST; Void means any body in the answer is
         * ignored and success receives null.
         */
        @FormUrlEncoded
        @POST("report")
        Call<Void> sendReport(@Header("Authorization") String authorization, @Field("lid") int lid,
                              @Field("locality") String localityName, @Field("email") String email,
                              @Field("video_url") String videoUrl, @Field("domain") String domain,
                              @Field("name") String name, @Field("description") String description);
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static WebcamApiManager mInstance;

    private final WebcamApiService webcamApi;

    private WebcamApiManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new TinyLogInterceptor())
                .build();
        // The base URL is read once here; a remote change afterwards only applies to an instance
        // built later.
        webcamApi = new Retrofit.Builder()
                .baseUrl(FirebaseRemoteConfigManager.getInstance().getWebcamApiURL())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // the callers touch their views in the callbacks: they come on the main thread, as Retrofit does on a device
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(WebcamApiService.class);
    }

    /**
     * The base URL is fixed when the first instance is built.
     */
    public static WebcamApiManager getInstance() {
        if (mInstance == null) {
            mInstance = new WebcamApiManager();
        }
        return mInstance;
    }

    /**
     * Reading the token per call lets a refreshed remote value take effect without rebuilding the
     * client.
     */
    private static String authorization() {
        return "Bearer " + FirebaseRemoteConfigManager.getInstance().getWebcamApiToken();
    }

    /**
     * lid fills the {lid} segment of the path, for example 12 requests "webcams/12".
     */
    public void getWebcams(int lid, ApiCallback<List<Webcam>> listener) {
        webcamApi.getWebcams(authorization(), lid).enqueue(new ApiCallbackHandler<>(listener));
    }

    public void getNearbyWebcams(int lid, ApiCallback<List<Locality>> listener) {
        webcamApi.getNearbyWebcams(authorization(), lid).enqueue(new ApiCallbackHandler<>(listener));
    }

    public void getHighlightedWebcams(ApiCallback<HighlightedWebcams> listener) {
        webcamApi.getHighlightedWebcams(authorization()).enqueue(new ApiCallbackHandler<>(listener));
    }

    /**
     * province fills the {province} segment; Retrofit URL-encodes it as a path segment.
     */
    public void getLocalitiesForProvince(String province, ApiCallback<LocalitiesList> listener) {
        webcamApi.getLocalitiesForProvince(authorization(), province).enqueue(new ApiCallbackHandler<>(listener));
    }

    public void sendReport(int lid, String localityName, String email, String videoUrl, String domain, String name,
                           String description, ApiCallback<Void> listener) {
        // Every argument becomes one form field named as in the service; Retrofit leaves out a
        // field whose value is null.
        webcamApi.sendReport(authorization(), lid, localityName, email, videoUrl, domain, name, description)
                .enqueue(new ApiCallbackHandler<>(listener));
    }
}
