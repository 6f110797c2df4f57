/*
 * Holds the HTTP status and the full body bytes that a DownloadTask read. When the status is 400
 * or more, the body comes from the error stream.
 */
package com.calterio.misc;

/**
 * Status code and body of a finished download.
 */
public class DownloadResponse {

    private final int statusCode;
    private final byte[] byteArray;

    public DownloadResponse(int statusCode, byte[] byteArray) {
        this.statusCode = statusCode;
        this.byteArray = byteArray;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
