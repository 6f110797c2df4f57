package com.calterel.android.calterel.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.manager.retrofit.FirebaseApi;
import com.calterel.android.calterel.model.LogApiResponse;
import com.calterel.android.calterel.utils.TinyLogInterceptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Uploads the app's log file (files/logs/app.log) with the app and device details through
 * FirebaseApi.uploadLog; the answer carries the id under which the log was stored.
 */
public class LogApiManager {

    public static final String LOG_DIRECTORY = "logs";
    public static final String LOG_FILE_NAME = "app.log";

    public interface LogCallback {
        void onError(String error);
        void onSuccess(LogApiResponse response);
    }

    public interface SendLogCallback {
        void onSuccess(String uniqueId);
        void onError(String message);
    }

    private static LogApiManager mInstance;
    private static Context appContext;

    public static LogApiManager getInstance() {
        if (mInstance == null) {
            mInstance = new LogApiManager();
        }
        return mInstance;
    }

    /**
     * The log file, or null when nothing has been logged yet.
     */
    public static File getLogFile(Context context) {
        appContext = context.getApplicationContext();
        File logFile = new File(new File(context.getFilesDir(), LOG_DIRECTORY), LOG_FILE_NAME);
        return logFile.exists() && logFile.length() > 0 ? logFile : null;
    }

    public void sendLog(File logFile, final LogCallback callback) {
        upload(logFile, new Callback<LogApiResponse>() {
            @Override
            public void onResponse(Call<LogApiResponse> call, Response<LogApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError("Error " + response.code());
                }
            }

            @Override
            public void onFailure(Call<LogApiResponse> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void sendLog(File logFile, final SendLogCallback callback) {
        sendLog(logFile, new LogCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(LogApiResponse response) {
                callback.onSuccess(response.getUniqueId());
            }
        });
    }

    private void upload(File logFile, Callback<LogApiResponse> callback) {
        String appVersion = "";
        String buildNumber = "";
        String uuid = "";
        if (appContext != null) {
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                appVersion = info.versionName != null ? info.versionName : "";
                buildNumber = String.valueOf(info.versionCode);
            } catch (Exception e) {
                // the version stays empty
            }
            uuid = PreferenceManager.getDefaultSharedPreferences(appContext).getString("user_uuid", "");
        }
        MediaType text = MediaType.parse("text/plain");
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("logFile", logFile.getName(),
                RequestBody.create(logFile, MediaType.parse("text/plain")));
        getApi().sendLog(RequestBody.create(appVersion, text), RequestBody.create(buildNumber, text),
                RequestBody.create("Android", text), RequestBody.create(Build.VERSION.RELEASE, text),
                RequestBody.create(Build.MODEL, text), RequestBody.create(uuid, text), filePart).enqueue(callback);
    }

    private FirebaseApi getApi() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new TinyLogInterceptor())
                .build();
        return new Retrofit.Builder()
                .baseUrl(FirebaseRemoteConfigManager.getInstance().getPushServiceApiBaseURL())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(FirebaseApi.class);
    }
}
