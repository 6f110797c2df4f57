/*
 * Reads ski-resort and highlighted-lift data from remote configuration held by
 * FirebaseRemoteConfigManager and filters it. getSkiinfo parses the resort map JSON on every call.
 * Each lookup or filter method calls it, or getHighlightedLifts, afresh and scans the whole list,
 * so no parsed state is kept between calls.
 */
package com.calterel.android.calterel.manager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.model.HighlightedLifts;
import com.calterel.android.calterel.model.snow.Skiinfo;
import com.calterel.android.calterel.model.snow.SkiinfoMap;
import com.calterel.android.calterel.model.snow.SkiinfoRegion;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SkiinfoManager {

    public static ArrayList<HighlightedLifts> getHighlightedLifts() {
        FirebaseRemoteConfigManager remoteConfigManager = FirebaseRemoteConfigManager.getInstance();
        return remoteConfigManager.getHighlightedLifts();
    }

    public static ArrayList<HighlightedLifts> getHighlightedLiftsByRegionName(String regionName) {
        ArrayList<HighlightedLifts> highlightedLifts = getHighlightedLifts();
        ArrayList<HighlightedLifts> highlightedLiftsCurrentRegion = new ArrayList<>();
        for (HighlightedLifts hl : highlightedLifts) {
            // The region match here is exact and case-sensitive, unlike in getListFromRegion.
            if (hl.getRegionId().equals(regionName)) {
                highlightedLiftsCurrentRegion.add(hl);
            }
        }

        return highlightedLiftsCurrentRegion;
    }

    /**
     * Returns the first highlighted entry with this lid, or null when none matches.
     */
    public static HighlightedLifts getHighlightedliftsByLid(int lid) {
        ArrayList<HighlightedLifts> highlightedLifts = getHighlightedLifts();

        for (HighlightedLifts hl : highlightedLifts) {
            if (hl.getLid() == lid) {
                return hl;
            }
        }

        return null;
    }

    /**
     * Defaults to at most 5 results.
     */
    public static ArrayList<Skiinfo> getListFromLocalityName(String filterString) {
        return getListFromLocalityName(filterString, 5);
    }

    public static ArrayList<Skiinfo> getListFromRegion(String name) {
        ArrayList<Skiinfo> skiinfoFiltered = new ArrayList<>();
        ArrayList<Skiinfo> skiinfoList = SkiinfoManager.getSkiinfo();
        for (Skiinfo s : skiinfoList) {
            // Compares region ids ignoring case, so "Alps" matches "alps".
            if (s.getSkiinfoMap().getRegionId().toLowerCase().equals(name.toLowerCase())) {
                skiinfoFiltered.add(s);
            }
        }

        return skiinfoFiltered;
    }

    /**
     * Parses a JSON object whose keys become each Skiinfo's first argument and whose values Gson
     * decodes into SkiinfoMap. A bad entry is logged and skipped while the rest are kept. If the
     * whole string fails to parse, the empty list is returned.
     */
    public static ArrayList<Skiinfo> getSkiinfo() {
        String skiinfoJson = FirebaseRemoteConfigManager.getInstance().getSkiinfoResortMap();

        ArrayList<Skiinfo> skiinfoList = new ArrayList();
        try {
            JSONObject object = new JSONObject(skiinfoJson.trim());
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Gson gson = new Gson();
                try {
                    SkiinfoMap skiinfoMap = gson.fromJson(object.getString(key), SkiinfoMap.class);
                    Skiinfo s = new Skiinfo(key, skiinfoMap);
                    skiinfoList.add(s);
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skiinfoList;
    }

    public static Skiinfo getSkiinfoFromSkiinfoLid(int skiinfoLid) {
        ArrayList<Skiinfo> skiinfoList = getSkiinfo();
        for (Skiinfo s : skiinfoList) {
            if (s.getSkiinfoMap().getId() == skiinfoLid) {
                return s;
            }
        }

        return null;
    }

    public static int getSkiinfoLid(int lid) {
        ArrayList<Skiinfo> skiinfoList = getSkiinfo();
        for (Skiinfo s : skiinfoList) {
            // The meteo id is stored as a string and parsed for each entry before it is compared
            // with lid; -1 is returned when nothing matches.
            if (Integer.parseInt(s.getMeteoId()) == lid) {
                return s.getSkiinfoMap().getId();
            }
        }

        return -1;
    }

    /**
     * Decodes the regions JSON array with Gson; there is no exception handling here, so whatever
     * Gson returns or throws reaches the caller.
     */
    public static ArrayList<SkiinfoRegion> getSkiinfoRegions() {
        String skiinfoJson = FirebaseRemoteConfigManager.getInstance().getSkiinfoRegions();

        ArrayList<SkiinfoRegion> regions = null;

        Type skiinfoRegionType = new TypeToken<ArrayList<SkiinfoRegion>>() {
        }.getType();
        Gson gson = new Gson();

        regions = gson.fromJson(skiinfoJson, skiinfoRegionType);

        return regions;
    }

    /**
     * Keeps entries whose name contains filterString, ignoring case, in map order, and stops as
     * soon as maxItems are collected. For example, with maxItems 5 a sixth match is never added.
     * The size check runs only after an add, so a maxItems of 0 or below never stops the loop.
     */
    public static ArrayList<Skiinfo> getListFromLocalityName(String filterString, int maxItems) {
        ArrayList<Skiinfo> skiinfoFiltered = new ArrayList<>();
        ArrayList<Skiinfo> skiinfoList = SkiinfoManager.getSkiinfo();
        for (Skiinfo s : skiinfoList) {
            if (s.getSkiinfoMap().getName().toLowerCase().contains(filterString.toLowerCase())) {
                skiinfoFiltered.add(s);
                if (skiinfoFiltered.size() == maxItems) {
                    break;
                }
            }
        }

        return skiinfoFiltered;
    }
}
