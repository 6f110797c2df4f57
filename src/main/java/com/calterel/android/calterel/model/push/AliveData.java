/*
 * Write-only request body: it has setters and no getters, so its content leaves the object only
 * when Gson serializes it. Position and place id are boxed so an unknown value is sent as null
 * rather than 0. optout always has a value, false by default.
 */
package com.calterel.android.calterel.model.push;

import java.util.List;

/**
 * Body of the push service "alive" call (Gson, snake_case keys; unset values go as null).
 */
public class AliveData {
    private String userId;
    private String uniqueId;
    private String pushToken;
    private String deviceSystemName;
    private String deviceSystemVersion;
    private String deviceModel;
    private String language;
    /**
     * Nested object serialized inside the body; it is built separately with its own setters.
     */
    private ApplicationData application;
    private Double lastLatitude;
    private Double lastLongitude;
    private Integer lastLocationId;
    /**
     * Tags and topics are sent as given, so null and an empty list produce different values in the
     * body.
     */
    private List<String> tags;
    private List<String> topics;
    private boolean optout;

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setDeviceSystemName(String deviceSystemName) {
        this.deviceSystemName = deviceSystemName;
    }

    public void setDeviceSystemVersion(String deviceSystemVersion) {
        this.deviceSystemVersion = deviceSystemVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setApplication(ApplicationData application) {
        this.application = application;
    }

    public void setLastLatitude(Double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public void setLastLongitude(Double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public void setLastLocationId(Integer lastLocationId) {
        this.lastLocationId = lastLocationId;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public void setOptout(boolean optout) {
        this.optout = optout;
    }

    /**
     * Setter names end in ID while the fields are userId and uniqueId; the serialized keys follow
     * the field names.
     */
    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void setUniqueID(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
