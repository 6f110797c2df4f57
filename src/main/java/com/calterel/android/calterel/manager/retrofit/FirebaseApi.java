/*
 * Declares a single Retrofit multipart POST to the relative path uploadLog. It sends app and
 * device details as named text parts plus one log file part, and the reply is parsed into
 * LogApiResponse.
 */
package com.calterel.android.calterel.manager.retrofit;

import com.calterel.android.calterel.model.LogApiResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FirebaseApi {
    @Multipart
    @POST("uploadLog")
    Call<LogApiResponse> sendLog(@Part("appVersion") RequestBody appVersion,
                                 @Part("buildNumber") RequestBody buildNumber,
                                 @Part("deviceSystemName") RequestBody deviceSystemName,
                                 @Part("deviceSystemVersion") RequestBody deviceSystemVersion,
                                 @Part("deviceModel") RequestBody deviceModel,
                                 @Part("uuid") RequestBody uuid,
                                 @Part MultipartBody.Part logFile);
}
