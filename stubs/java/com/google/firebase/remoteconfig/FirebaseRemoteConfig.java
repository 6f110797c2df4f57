// Stand-in for Firebase Remote Config (firebase-config is not usable here): the values the app sets as defaults,
// overlaid by the values "the service" serves, read from the properties file named by the system property
// calterel.remoteconfig (when set; read again when the file changes). Missing keys give Firebase's static defaults ("", false, 0).
package com.google.firebase.remoteconfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private String loadedFrom;
    private long loadedStamp;
    private final Map<String, String> served = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Defaults the app sets; served values take precedence over them. */
    public synchronized void setDefaultsAsync(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Applied at once, whereas Firebase's setDefaultsAsync returns a Task and applies the
            // defaults asynchronously.
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    private synchronized Map<String, String> values() {
        String path = System.getProperty("calterel.remoteconfig");
        long stamp = path != null ? new File(path).lastModified() : 0;
        // A changed file is served at the next read, with no fetch or activate step as Firebase
        // needs.
        if (path == null ? loadedFrom != null : !path.equals(loadedFrom) || stamp != loadedStamp) {
            served.clear();
            loadedFrom = path;
            loadedStamp = stamp;
            if (path != null) {
                Properties p = new Properties();
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException e) {
                    // no file: nothing served
                }
                for (String k : p.stringPropertyNames()) {
                    served.put(k, p.getProperty(k));
                }
            }
        }
        Map<String, String> all = new HashMap<>(defaults);
        all.putAll(served);
        return all;
    }

    public String getString(String key) {
        String v = values().get(key);
        return v != null ? v : DEFAULT_VALUE_FOR_STRING;
    }

    public boolean getBoolean(String key) {
        String v = values().get(key);
        return v != null ? FirebaseRemoteConfigValue.toBoolean(v) : DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public long getLong(String key) {
        String v = values().get(key);
        // A value that is not a number throws IllegalArgumentException here, whereas Firebase's
        // getLong falls back to the default and then to 0.
        return v != null ? FirebaseRemoteConfigValue.toLong(v) : DEFAULT_VALUE_FOR_LONG;
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> e : values().entrySet()) {
            all.put(e.getKey(), new FirebaseRemoteConfigValue(e.getValue()));
        }
        return all;
    }
}
