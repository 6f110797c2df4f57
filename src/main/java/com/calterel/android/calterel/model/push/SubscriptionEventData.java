/*
 * Mutable holder for an event name and a unique id; its system field is fixed to "android" at
 * construction and no method reads or changes it.
 */
package com.calterel.android.calterel.model.push;

public class SubscriptionEventData {

    private String event;
    private final String system;
    private String uniqueId;

    public SubscriptionEventData() {
        this.system = "android";
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getUniqueID() {
        return uniqueId;
    }

    public void setUniqueID(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
