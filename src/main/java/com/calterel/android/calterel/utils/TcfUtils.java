/*
 * Reads the IAB TCF keys and turns them into a self-running page script. readTcfDataFromUmp takes
 * a snapshot, so a consent change needs a new read and a new stub. buildTcfStub writes both answer
 * objects into the script as JSON literals and answers every call at once from them. Consent
 * counts as loaded only when a TC string is stored.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the user's consent to web pages: the consent platform (UMP) stores the IAB TCF v2 data in the default
 * SharedPreferences (IABTCF_* keys); buildTcfStub turns it into a page script that defines the standard __tcfapi
 * entry point (ping, getTCData, addEventListener), so the pages' ad tags read the app's consent.
 */
public final class TcfUtils {

    private TcfUtils() {
    }

    /**
     * The TCF data the consent platform stored; fields are null/-1 when not stored.
     */
    public static class TcfData {
        public final String tcString;
        public final int gdprApplies;
        public final int cmpSdkId;
        public final int policyVersion;
        public final String purposeConsents;
        public final String vendorConsents;

        TcfData(String tcString, int gdprApplies, int cmpSdkId, int policyVersion, String purposeConsents, String vendorConsents) {
            this.tcString = tcString;
            this.gdprApplies = gdprApplies;
            this.cmpSdkId = cmpSdkId;
            this.policyVersion = policyVersion;
            this.purposeConsents = purposeConsents;
            this.vendorConsents = vendorConsents;
        }
    }

    public static TcfData readTcfDataFromUmp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys give null strings and -1 numbers, the values buildTcfStub tests for.
        return new TcfData(
                prefs.getString("IABTCF_TCString", null),
                prefs.getInt("IABTCF_gdprApplies", -1),
                prefs.getInt("IABTCF_CmpSdkID", -1),
                prefs.getInt("IABTCF_PolicyVersion", -1),
                prefs.getString("IABTCF_PurposeConsents", null),
                prefs.getString("IABTCF_VendorConsents", null));
    }

    /**
     * "0101" gives {"1":false,"2":true,"3":false,"4":true}.
     */
    private static JSONObject bits(String value) throws JSONException {
        JSONObject consents = new JSONObject();
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                // Positions are 1-based: the first character is purpose or vendor 1. A null value
                // gives an empty object.
                consents.put(String.valueOf(i + 1), value.charAt(i) == '1');
            }
        }
        return consents;
    }

    public static String buildTcfStub(TcfData data) {
        JSONObject tcData = new JSONObject();
        JSONObject ping = new JSONObject();
        try {
            boolean loaded = data.tcString != null;
            // Three states: -1 (not stored) becomes JSON null, 1 becomes true, and any other
            // number becomes false.
            Object gdprApplies = data.gdprApplies == -1 ? JSONObject.NULL : data.gdprApplies == 1;
            // Without a TC string the page gets an empty string, cmpStatus "stub" and eventStatus
            // "cmpuishown" instead of "loaded" and "tcloaded".
            tcData.put("tcString", data.tcString != null ? data.tcString : "");
            tcData.put("gdprApplies", gdprApplies);
            tcData.put("cmpId", data.cmpSdkId);
            tcData.put("tcfPolicyVersion", data.policyVersion);
            tcData.put("cmpStatus", loaded ? "loaded" : "stub");
            tcData.put("eventStatus", loaded ? "tcloaded" : "cmpuishown");
            tcData.put("purpose", new JSONObject().put("consents", bits(data.purposeConsents)));
            tcData.put("vendor", new JSONObject().put("consents", bits(data.vendorConsents)));
            ping.put("gdprApplies", gdprApplies);
            ping.put("cmpLoaded", loaded);
            ping.put("cmpStatus", loaded ? "loaded" : "stub");
            ping.put("apiVersion", "2.2");
        } catch (JSONException e) {
            // only plain values are put
        }
        // JSONObject.toString yields valid JavaScript object literals. In the script, calls
        // without a function callback are ignored. getTCData and addEventListener get a copy made
        // through JSON, so setting listenerId to 1 leaves the shared tcData untouched, and
        // addEventListener answers once, right away. removeEventListener always answers true, and
        // other commands get (null, false).
        return "(function(){var tcData=" + tcData + ";var ping=" + ping + ";"
                + "window.__tcfapi=function(command,version,callback,parameter){"
                + "if(typeof callback!=='function'){return;}"
                + "if(command==='ping'){callback(ping,true);}"
                + "else if(command==='getTCData'||command==='addEventListener'){var d=JSON.parse(JSON.stringify(tcData));d.listenerId=1;callback(d,true);}"
                + "else if(command==='removeEventListener'){callback(true);}"
                + "else{callback(null,false);}};})();";
    }
}
