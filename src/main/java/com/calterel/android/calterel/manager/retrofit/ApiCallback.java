/*
 * Callback contract for one API call, with a completion signal.
 */
package com.calterel.android.calterel.manager.retrofit;

/**
 * Result of one API call: exactly one of success or failure, then onComplete.
 */
public interface ApiCallback<T> {
    void success(T response);

    void failure(String errorMessage);

    void onComplete();
}
