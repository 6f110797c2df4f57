/*
 * Adapts a Retrofit callback to an ApiCallback, so every manager reports outcomes the same way.
 */
package com.calterel.android.calterel.manager.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bridges Retrofit callbacks to ApiCallback as WeatherApiManager does: "Connection error" when the call fails,
 * "Data parsing error" for a non-2xx answer, success otherwise; onComplete always last.
 */
class ApiCallbackHandler<T> implements Callback<T> {
    private final ApiCallback<T> listener;

    ApiCallbackHandler(ApiCallback<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        listener.failure("Connection error");
        listener.onComplete();
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            // Only the status decides: a 2xx answer with an empty body reaches success with null.
            listener.success(response.body());
        } else {
            listener.failure("Data parsing error");
        }
        // Runs after success or failure, so callers can end their loading state here.
        listener.onComplete();
    }
}
