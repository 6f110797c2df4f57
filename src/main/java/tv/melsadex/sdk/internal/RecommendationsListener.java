/*
 * Callback pair for a recommendations fetch: onSuccess receives the response, onFailure the
 * exception.
 */
package tv.melsadex.sdk.internal;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
    void onSuccess(OBRecommendationsResponse response);
    void onFailure(Exception e);
}
