/*
 * Logs every request passing through an OkHttp chain, once before it is sent and again when its
 * answer or failure comes back. The request line carries method and URL; the answer line carries
 * status, URL and elapsed milliseconds.
 */
package com.calterel.android.calterel.utils;

import org.tinylog.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each API request and its answer (method, URL, status, time) to the app log file through tinylog.
 */
public class TinyLogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // nanoTime is monotonic, so wall-clock changes do not distort the elapsed time.
        long start = System.nanoTime();
        Logger.info("--> {} {}", request.method(), request.url());
        try {
            Response response = chain.proceed(request);
            // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 42,700,000 ns logs as
            // 42 ms.
            Logger.info("<-- {} {} ({} ms)", response.code(), request.url(), (System.nanoTime() - start) / 1000000);
            return response;
        } catch (IOException e) {
            Logger.info("<-- HTTP FAILED {}: {}", request.url(), e.getMessage());
            // Rethrown so the caller still sees the failure; logging never swallows it.
            throw e;
        }
    }
}
