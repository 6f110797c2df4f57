/*
 * Holds one alert as the meteoAlert service exchanges it, with every field kept as text.
 * MeteoAlertListHandler builds instances from the answer through setFromAttributes, and screens
 * edit them through the setters. getDictionaryParams then turns the set fields back into the form
 * posted for add or edit.
 */
package com.calterel.android.calterel.model;

import android.content.Context;
import com.calterel.android.calterel.R;
import java.io.Serializable;
import java.util.TreeMap;

/**
 * One user-defined weather alert of the meteoAlert web service.
 */
public class MeteoAlert implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has no setter: an alert built by hand has no id, so getDictionaryParams sends none and the
     * post is an add.
     */
    private String id;
    private String name;
    private String location;
    private String locationType;
    private String type;
    private String state;
    private String m;
    private String q;
    private String t;
    private String v;
    private String z;
    private String noticeTime;
    private String noticeType;
    /**
     * Dates and times are passed through as the service sent them; nothing here parses them.
     */
    private String dateStart;
    private String dateEnd;
    /**
     * auto and next have no setters and are not posted; they only carry values read from the
     * answer.
     */
    private String auto;
    private String next;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getZ() {
        return z;
    }

    public void setZ(String z) {
        this.z = z;
    }

    public String getNoticeTime() {
        return noticeTime;
    }

    public void setNoticeTime(String noticeTime) {
        this.noticeTime = noticeTime;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getAuto() {
        return auto;
    }

    public String getNext() {
        return next;
    }

    /**
     * Fills the alert from the attributes of one "alert" element of the meteoAlert answer; the attribute names are
     * the field names, as posted by getDictionaryParams.
     */
    void setFromAttributes(java.util.Map<String, String> attributes) {
        // Every field is overwritten, so an attribute missing from the element sets its field to
        // null even if it had a value before.
        id = attributes.get("id");
        name = attributes.get("name");
        location = attributes.get("location");
        locationType = attributes.get("locationType");
        type = attributes.get("type");
        state = attributes.get("state");
        m = attributes.get("m");
        q = attributes.get("q");
        t = attributes.get("t");
        v = attributes.get("v");
        z = attributes.get("z");
        noticeTime = attributes.get("noticeTime");
        noticeType = attributes.get("noticeType");
        dateStart = attributes.get("dateStart");
        dateEnd = attributes.get("dateEnd");
        auto = attributes.get("auto");
        next = attributes.get("next");
    }

    /**
     * The form fields of this alert for the meteoAlert POST (op add/edit): every field that is set, by field name,
     * and the app language. The id goes along only once the alert has one (edit).
     */
    public TreeMap<String, String> getDictionaryParams(Context context) {
        // A TreeMap keeps the keys in alphabetical order, so the parameters always come out in the
        // same order whatever was set.
        TreeMap<String, String> params = new TreeMap<>();
        // Null fields are left out entirely rather than sent empty.
        if (id != null)
            params.put("id", id);
        if (name != null)
            params.put("name", name);
        if (location != null)
            params.put("location", location);
        if (locationType != null)
            params.put("locationType", locationType);
        if (type != null)
            params.put("type", type);
        if (state != null)
            params.put("state", state);
        if (m != null)
            params.put("m", m);
        if (q != null)
            params.put("q", q);
        if (t != null)
            params.put("t", t);
        if (v != null)
            params.put("v", v);
        if (z != null)
            params.put("z", z);
        if (noticeTime != null)
            params.put("noticeTime", noticeTime);
        if (noticeType != null)
            params.put("noticeType", noticeType);
        if (dateStart != null)
            params.put("dateStart", dateStart);
        if (dateEnd != null)
            params.put("dateEnd", dateEnd);
        // The language is always added from the app's languageid string, so the context must be
        // able to read resources.
        params.put("lang", context.getString(R.string.languageid));
        return params;
    }
}
