/*
 * Reports push-service activity (alive heartbeats, notification events and subscription events)
 * through one lazily created Retrofit client. Each sender first checks the remote-config switch
 * and, when it is off, only calls listener.onComplete. Otherwise it builds a request object and
 * tags it with a per-install id kept in default SharedPreferences. It then reads the API key from
 * remote config and enqueues the call asynchronously. CallbackHandler turns the outcome into
 * success or failure, always followed by onComplete. If building a request throws, the exception
 * is caught and no request or listener call happens.
 */
package com.calterel.android.calterel.manager.retrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.PushTopicManager;
import com.calterel.android.calterel.model.push.AliveData;
import com.calterel.android.calterel.model.push.ApplicationData;
import com.calterel.android.calterel.model.push.NotificationEventData;
import com.calterel.android.calterel.model.push.PushApiBaseResponse;
import com.calterel.android.calterel.model.push.SubscriptionEventData;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.TinyLogInterceptor;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PushApiManager {
    private static final String DEVICE_SYSTEM_NAME = "Android";
    /**
     * Created on the first getInstance call and then reused, so the base URL read in the
     * constructor stays fixed for this instance.
     */
    private static PushApiManager mInstance;
    private PushApiService pushApi = null;

    private PushApiManager() {
        super();
        Retrofit mRetrofit = getRetrofit();
        pushApi = mRetrofit.create(PushApiService.class);
    }

    /**
     * Gson writes field names in snake case, so a field named pushToken is sent as push_token.
     * Null values are written as JSON null rather than dropped.
     */
    private Gson getConverter() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .serializeNulls()
                .create();
    }

    public static PushApiManager getInstance() {
        if (mInstance == null) {
            mInstance = new PushApiManager();
        }
        return mInstance;
    }

    /**
     * Connect times out after 10 s and reads after 30 s. The base URL from remote config must be a
     * valid HTTP(S) URL, ending in / if it has a path, or Retrofit rejects it here.
     */
    private Retrofit getRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new TinyLogInterceptor())
                .build();
        String baseUrl = FirebaseRemoteConfigManager.getInstance()
                .getPushServiceApiBaseURL();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getConverter()))
                .client(client)
                .build();
    }

    /**
     * Adapts Retrofit's callback to ApiCallback. Both paths end with onComplete, so callers can
     * rely on it as the final signal after any enqueued request.
     */
    private static class CallbackHandler implements Callback<PushApiBaseResponse> {
        private final ApiCallback listener;

        CallbackHandler(ApiCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call<PushApiBaseResponse> call, Throwable t) {
            // Network or parsing failures are reported with fixed text, and the Throwable itself
            // is not passed on.
            listener.failure("Connection error");
            listener.onComplete();
        }

        @Override
        public void onResponse(Call<PushApiBaseResponse> call, Response<PushApiBaseResponse> response) {
            // Only HTTP 2xx counts as success. The body can still be null, for example on 204, and
            // is passed on unchanged.
            if (response.isSuccessful()) {
                PushApiBaseResponse body = response.body();
                listener.success(body);
            } else {
                // Non-2xx responses pass the HTTP reason phrase, which is empty under HTTP/2.
                listener.failure(response.message());
            }
            listener.onComplete();
        }
    }

    /**
     * Generates a random id on first use and stores it under push_service_uuid. apply() updates
     * the in-memory value at once, so later calls in the same process get the same id. It is
     * distinct from the user_uuid read in sendAlive.
     */
    private String pushUUID(Context mContext) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uuid = pref.getString("push_service_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString("push_service_uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * notificationID must be a decimal integer string. "42" becomes 42, while "abc" makes parseInt
     * throw, which is caught, so nothing is sent.
     */
    private void sendNotificationEvent(Context mContext, String notificationID, String event, ApiCallback<PushApiBaseResponse> listener) {
        if (!FirebaseRemoteConfigManager.getInstance().isPushServiceEnabled()) {
            listener.onComplete();
            return;
        }
        try {
            NotificationEventData notificationEvent = new NotificationEventData();
            notificationEvent.setUniqueID(pushUUID(mContext));
            notificationEvent.setNotificationId(Integer.parseInt(notificationID));
            notificationEvent.setEvent(event);
            ApplicationData application = new ApplicationData();
            // The application name, version and build are fixed strings, and the same ones are
            // sent in sendAlive.
            application.setName("Android Free");
            application.setVersion("2.92.0");
            application.setBuild("29203");
            notificationEvent.setApplication(application);

            String apiKey = FirebaseRemoteConfigManager.getInstance().getPushServiceApiKey();
            pushApi.sendNotificationEvent(apiKey, notificationEvent).enqueue(new CallbackHandler(listener));
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * When the service is disabled, this also logs an alive_skipped analytics event besides
     * completing the listener.
     */
    public void sendAlive(Context mContext, @Nullable String pushToken, ApiCallback<PushApiBaseResponse> listener) {
        if (!FirebaseRemoteConfigManager.getInstance().isPushServiceEnabled()) {
            listener.onComplete();
            AnalyticsUtils.getInstance().sendEvent("alive_skipped", null);
            return;
        }
        try {

            AliveData alive = new AliveData();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // user_uuid may be absent, and it is then sent as null.
            alive.setUserID(pref.getString("user_uuid", null));
            alive.setUniqueID(pushUUID(mContext));
            alive.setPushToken(pushToken);
            alive.setDeviceSystemName(DEVICE_SYSTEM_NAME);
            alive.setDeviceSystemVersion(Build.VERSION.RELEASE);
            alive.setDeviceModel(Build.MODEL);
            alive.setLanguage(Locale.getDefault().toLanguageTag());

            ApplicationData application = new ApplicationData();
            application.setName("Android Free");
            application.setVersion("2.92.0");
            application.setBuild("29203");
            alive.setApplication(application);

            // Coordinates are set only when the location manager exists and has a current fix.
            // Otherwise they stay unset.
            LocationManager locationManager = LocationManager.getInstance();
            if (locationManager != null) {
                Location location = locationManager.getCurrentLocation();
                if (location != null) {
                    alive.setLastLatitude(location.getLatitude());
                    alive.setLastLongitude(location.getLongitude());
                }
            }
            SharedPreferences localityPref = mContext.getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
            // -1 marks that no locality has been stored, so the location id is sent only for a
            // saved value.
            int lid = localityPref.getInt("lid", -1);
            if (lid != -1) {
                alive.setLastLocationId(lid);
            }

            // Syncing has to run before currentTopics reads the topics, so that the topics sent
            // reflect the synced state.
            alive.setTags(null);

            // cerco di sincronizzare l'array con le subscription salvata sul server
            PushTopicManager.syncSubscriptions(mContext);

            // retrieve the current subscriptions and set the topics
            alive.setTopics(PushTopicManager.currentTopics(mContext));

            // notification_enabled == false maps to optout == true
            boolean notificationEnabled = pref.getBoolean("notification_enabled", true);
            // A missing preference defaults to enabled, so optout is false unless the user turned
            // notifications off.
            alive.setOptout(!notificationEnabled);
            String apiKey = FirebaseRemoteConfigManager.getInstance().getPushServiceApiKey();
            // The request is enqueued, so this returns before any reply. On Android, Retrofit
            // delivers the callback on the main thread.
            pushApi.sendAlive(apiKey, alive).enqueue(new CallbackHandler(listener));
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Sends a notification event with the fixed event name "opened".
     */
    public void sendNotificationOpened(Context mContext, String notificationID, ApiCallback<PushApiBaseResponse> listener) {
        sendNotificationEvent(mContext, notificationID, "opened", listener);
    }

    /**
     * Unlike the other senders, this request carries only the install id and the given event
     * string, with no application details.
     */
    public void sendSubscriptionEvent(Context mContext, String event, ApiCallback<PushApiBaseResponse> listener) {

        if (!FirebaseRemoteConfigManager.getInstance().isPushServiceEnabled()) {
            listener.onComplete();
            return;
        }
        try {
            SubscriptionEventData subscriptionEvent = new SubscriptionEventData();
            subscriptionEvent.setUniqueID(pushUUID(mContext));
            subscriptionEvent.setEvent(event);
            String apiKey = FirebaseRemoteConfigManager.getInstance().getPushServiceApiKey();
            pushApi.sendSubscriptionEvent(apiKey, subscriptionEvent).enqueue(new CallbackHandler(listener));
        } catch (Exception e) {
            // do nothing
        }
    }
}
