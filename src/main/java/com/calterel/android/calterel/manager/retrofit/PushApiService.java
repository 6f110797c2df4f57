/*
 * Declares the three push-service POST endpoints, with paths relative to the base URL
 * PushApiManager takes from remote config. Each takes the API key as an x-api-key header and a
 * body serialized by the snake-case Gson converter. Every response is parsed into
 * PushApiBaseResponse.
 */
package com.calterel.android.calterel.manager.retrofit;

import com.calterel.android.calterel.model.push.AliveData;
import com.calterel.android.calterel.model.push.NotificationEventData;
import com.calterel.android.calterel.model.push.PushApiBaseResponse;
import com.calterel.android.calterel.model.push.SubscriptionEventData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface PushApiService {
    /**
     * The paths have no leading slash, so they are appended to the base URL's path rather than
     * replacing it.
     */
    @POST("apps/subscriptions/alive")
    Call<PushApiBaseResponse> sendAlive(@Header("x-api-key") String apiKey, @Body AliveData data);

    @POST("apps/notifications/event")
    Call<PushApiBaseResponse> sendNotificationEvent(@Header("x-api-key") String apiKey, @Body NotificationEventData data);

    @POST("apps/subscriptions/event")
    Call<PushApiBaseResponse> sendSubscriptionEvent(@Header("x-api-key") String apiKey, @Body SubscriptionEventData data);
}
