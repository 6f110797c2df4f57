/*
 * Keeps the app's log in a file and uploads it on request. init, called once at start, stores the
 * application context and sends tinylog's output to a file under the app's files directory.
 * getLogFile finds that file, and sendLog posts it as a multipart form: app version, build number,
 * "Android", OS release, device model, the stored user uuid and the file. A 2xx answer with a body
 * reaches onSuccess. Any other answer or a transport failure reaches onError with a fixed message.
 * The SendLogCallback overload hands over only the unique id from the answer.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.calterel.android.calterel.manager.retrofit.FirebaseApi;
import com.calterel.android.calterel.model.LogApiResponse;
import com.calterel.android.calterel.utils.TinyLogInterceptor;

import org.tinylog.configuration.Configuration;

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
 * The app log: init (at application start) has tinylog write to the log file, and sendLog uploads it with the
 * device data (uploadLog, base URL remote log_api_base_url); the answer carries the id the log is stored under,
 * which support is told. Callbacks come on the main thread.
 */
public class LogApiManager {

    /**
     * Remote config key whose value is the upload service's base URL.
     */
    private static final String LOG_API_BASE_URL = "log_api_base_url";
    /**
     * Relative to the files directory, so the log stays in app-private storage.
     */
    private static final String LOG_FILE = "logs/calterel.log";

    /**
     * Receives the whole parsed answer; errors arrive as the fixed texts set in sendLog.
     */
    public interface LogCallback {
        void onSuccess(LogApiResponse response);

        void onError(String error);
    }

    /**
     * Receives only the id the upload was stored under.
     */
    public interface SendLogCallback {
        void onSuccess(String uniqueId);

        void onError(String message);
    }

    private static LogApiManager instance;
    /**
     * Set by init and read by upload; while it is null, the version, build and uuid fields go out
     * empty.
     */
    private static Context appContext;

    /**
     * Points tinylog's file writer at the log file. Runs once, before anything logs.
     */
    public static synchronized void init(Context context) {
        // The application context lives as long as the process, so keeping it in a static field
        // holds no activity.
        appContext = context.getApplicationContext();
        File file = new File(appContext.getFilesDir(), LOG_FILE);
        // Creates the logs folder first, so the file writer can create its file inside it.
        file.getParentFile().mkdirs();
        try {
            // tinylog freezes its configuration once it has logged, and set then throws; the catch
            // below keeps init from failing when called late.
            Configuration.set("writer", "file");
            Configuration.set("writer.file", file.getAbsolutePath());
            Configuration.set("writer.append", "true");
            Configuration.set("writer.format", "{date:yyyy-MM-dd HH:mm:ss} {level} {message}");
        } catch (UnsupportedOperationException e) {
            // tinylog already wrote with its first configuration
        }
    }

    public static synchronized LogApiManager getInstance() {
        if (instance == null) {
            instance = new LogApiManager();
        }
        return instance;
    }

    /**
     * The log file, or null when nothing was logged yet.
     */
    public static File getLogFile(Context context) {
        File file = new File(context.getFilesDir(), LOG_FILE);
        return file.exists() ? file : null;
    }

    /**
     * Built again on every upload, so the base URL is the remote value current at that moment and
     * not one fixed earlier.
     */
    private FirebaseApi api() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new TinyLogInterceptor())
                .build();
        return new Retrofit.Builder()
                .baseUrl(FirebaseRemoteConfig.getInstance().getString(LOG_API_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(FirebaseApi.class);
    }

    /**
     * A null value becomes an empty part, so every form field is always sent.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(value != null ? value : "", MediaType.parse("text/plain"));
    }

    /**
     * Version and build stay "" when the package lookup fails; a missing uuid goes out as ""
     * through text().
     */
    private Call<LogApiResponse> upload(File logFile) {
        String version = "";
        String build = "";
        String uuid = null;
        if (appContext != null) {
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                version = info.versionName;
                // Combines versionCode and versionCodeMajor into one long, for example major 0 and
                // code 42 give "42".
                build = String.valueOf(androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(info));
            } catch (PackageManager.NameNotFoundException e) {
                // no version known
            }
            uuid = PreferenceManager.getDefaultSharedPreferences(appContext).getString("user_uuid", null);
        }
        // The form field name "logFile" and the text/plain type describe the file part to the
        // server.
        MultipartBody.Part file = MultipartBody.Part.createFormData("logFile", logFile.getName(),
                RequestBody.create(logFile, MediaType.parse("text/plain")));
        return api().sendLog(text(version), text(build), text("Android"), text(Build.VERSION.RELEASE),
                text(Build.MODEL), text(uuid), file);
    }

    public void sendLog(File logFile, final LogCallback callback) {
        upload(logFile).enqueue(new Callback<LogApiResponse>() {
            @Override
            public void onResponse(Call<LogApiResponse> call, Response<LogApiResponse> response) {
                // A 2xx answer whose body did not parse, or was empty, counts as an error, just
                // like a non-2xx answer.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError("Data parsing error");
                }
            }

            @Override
            public void onFailure(Call<LogApiResponse> call, Throwable t) {
                callback.onError("Connection error");
            }
        });
    }

    /**
     * Adapts the full-response callback: the message from the failing path is passed on unchanged.
     */
    public void sendLog(File logFile, final SendLogCallback callback) {
        sendLog(logFile, new LogCallback() {
            @Override
            public void onSuccess(LogApiResponse response) {
                callback.onSuccess(response.getUniqueId());
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
