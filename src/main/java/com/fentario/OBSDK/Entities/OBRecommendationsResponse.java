/*
 * Wraps a recommendations JSON answer. The constructor splits it into its request, settings and
 * status parts, then reads the "documents" object into recommendations tagged with the request's
 * id. Everything is read once at construction; the getters only return what was built.
 */
package com.fentario.OBSDK.Entities;

import org.json.JSONObject;

import java.util.ArrayList;

import tv.melsadex.sdk.internal.RecommendationsBulk;
import tv.melsadex.sdk.internal.RequestInfo;
import tv.melsadex.sdk.internal.ResponseData;
import tv.melsadex.sdk.internal.SettingsInfo;

/**
 * A recommendations response: the request it answers, its settings and status, and its recommendations.
 */
public class OBRecommendationsResponse {
    private final RequestInfo request;
    private final SettingsInfo settings;
    private final ResponseData responseData;
    private final ArrayList<OBRecommendation> recommendations = new ArrayList<>();

    /** Reads the "response" object of a recommendations answer. */
    public OBRecommendationsResponse(JSONObject response) {
        // optJSONObject returns null when a key is missing, and the part classes receive that null
        // as it is.
        this.request = new RequestInfo(response.optJSONObject("request"));
        this.settings = new SettingsInfo(response.optJSONObject("settings"));
        this.responseData = new ResponseData(response);
        // Uses the request id, so request must be built before this line.
        recommendations.addAll(new RecommendationsBulk(response.optJSONObject("documents"), request.getRequestId()).getRecommendations());
    }

    public RequestInfo getRequest() {
        return request;
    }

    public SettingsInfo getSettings() {
        return settings;
    }

    public ResponseData getResponseData() {
        return responseData;
    }

    /**
     * Returns the live list, so changes a caller makes affect this response.
     */
    public ArrayList<OBRecommendation> getAll() {
        return recommendations;
    }

    public OBRecommendation get(int index) {
        // The index must be below the size of getAll; otherwise ArrayList throws
        // IndexOutOfBoundsException.
        return recommendations.get(index);
    }
}
