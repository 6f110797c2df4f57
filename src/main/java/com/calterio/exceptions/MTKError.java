/*
 * Value object for a player error: an integer code plus named string parameters, which toString
 * prints after the code.
 */
package com.calterio.exceptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error reported by the player: a code and named parameters such as "description".
 */
public class MTKError {

    private final int code;
    /**
     * Keeps parameters in the order they were added. Adding a key that already exists replaces its
     * value but keeps its position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public MTKError(int code) {
        this.code = code;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "MTKError " + code + " " + params;
    }
}
