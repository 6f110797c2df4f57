/*
 * Stores one recently viewed place in the form Gson writes it. The no-argument constructor lets
 * deserialization create instances, and renaming a field would stop lists already stored from
 * reading back.
 */
package com.calterel.android.calterel.model;

/**
 * One place of the recently viewed list (pref "Chronology", stored with Gson: the field names are the JSON keys).
 */
public class LocationChronology {
    private String lid;
    private String name;
    private String type;

    public LocationChronology() {
    }

    public LocationChronology(String lid, String name, String type) {
        this.lid = lid;
        this.name = name;
        this.type = type;
    }

    public String getLid() {
        return lid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
