/*
 * Holds string-keyed values in insertion order and converts them to and from org.json objects.
 * Decoding Base64-decodes every incoming value into a String, while encoding writes values as
 * stored.
 */
package com.calrolin.bdarenaconnector.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDParams extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;


    /**
     * Each value is Base64-decoded into a String using the platform charset, so "aGk=" becomes
     * "hi". Any read or decode failure returns null for the whole result rather than a partial
     * map.
     */
    public static BDParams decodeFromJSonObject(JSONObject jsonObject) {
        Iterator<String> it;
        it = jsonObject.keys();
        BDParams params = new BDParams();
        while (it.hasNext()) {
            String key = it.next();
            try {
                params.put(key, new String(BDBase64.decode(jsonObject.getString(key))));
            } catch (IOException e) {
                return null;
            } catch (JSONException e) {
                return null;
            }
        }

        return params;

    }

    /**
     * Nested BDParams become nested objects and an ArrayList becomes a JSONArray; every other
     * value goes in unchanged.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject config = new JSONObject();
        for (String key : this.keySet()) {
            Object o = this.get(key);

            if (o instanceof String) {
                config.put(key, o);
            } else if (o instanceof Boolean) {
                config.put(key, o);
            } else if (o instanceof Integer) {
                config.put(key, o);
            } else if (o instanceof BDParams) {
                config.put(key, ((BDParams) o).getJSONObject());
            } else if (o instanceof ArrayList<?>) {
                config.put(key, new JSONArray((ArrayList<?>) o));
            } else {
                config.put(key, o);
            }

        }
        return config;
    }

    /**
     * Returns null instead of throwing when conversion fails, for example on a NaN Double.
     */
    public String getAsString() {
        try {
            return this.getJSONObject().toString();
        } catch (JSONException ex) {
            return null;
        }
    }

}
