/*
 * Builds GET requests that carry the player's fixed User-Agent header, which DownloadTask copies
 * onto its connection.
 */
package com.calterio.misc;

import org.apache.http.client.methods.HttpGet;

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
}
