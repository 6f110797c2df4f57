/*
 * Retrofit declarations for the weather endpoints. Each weather call takes the full "Bearer ..."
 * value as its Authorization header, and the ephemerides, forecast and alert calls select the
 * place with the lid query parameter.
 */
package com.calterel.android.calterel.manager.retrofit;

import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.weather.Centralina;
import com.calterel.android.calterel.model.weather.Forecast;
import com.calterel.android.calterel.model.weather.WeatherAlert;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The weather REST API (base URL: remote weather_api_base_url, "Authorization: Bearer" token) and the climatic
 * averages files (base URL: remote climatic_average_api_base_url, no authorization).
 */
interface WeatherApiService {

    @GET("stations")
    Call<List<Centralina>> getCentraline(@Header("Authorization") String authorization);

    /**
     * fileName is resolved against the climatic averages base URL, so it names a file there; this
     * call sends no header.
     */
    @GET("{fileName}")
    Call<ClimaticAverages> getClimaticAverages(@Path("fileName") String fileName);

    @GET("ephemerides")
    Call<EphemerideLocation> getEphemerides(@Header("Authorization") String authorization, @Query("lid") int lid,
                                            @Query("day") int day, @Query("date") String date);

    /**
     * Each argument becomes one query parameter of the same name; Retrofit leaves out a parameter
     * whose value is null.
     */
    @GET("forecasts")
    Call<List<Forecast>> getForecasts(@Header("Authorization") String authorization, @Query("from") String from,
                                      @Query("to") String to, @Query("aggregation") String aggregation,
                                      @Query("source") String source, @Query("lid") int lid,
                                      @Query("fields") String fields);

    /**
     * maxEntries limits the number of alerts returned, and now is sent as given by the caller.
     */
    @GET("alerts")
    Call<List<WeatherAlert>> getWeatherAlerts(@Header("Authorization") String authorization, @Query("lid") int lid,
                                              @Query("now") String now, @Query("maxEntries") int maxEntries);
}
