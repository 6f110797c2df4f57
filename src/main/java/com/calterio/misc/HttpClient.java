package com.calterio.misc;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP requests of the player.
 */
public class HttpClient {

    private static final String USER_AGENT = "MTKVastPlayer";

    public static HttpGet initializeHttpGet(String url) {
        HttpGet get = new HttpGet(url);
        get.addHeader("User-Agent", USER_AGENT);
        return get;
    }

    /**
     * A client that follows redirects, for one download.
     */
    public static CloseableHttpClient create() {
        return HttpClients.custom().setUserAgent(USER_AGENT).build();
    }
}
