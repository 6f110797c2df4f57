package tv.melsadex.sdk.internal;

import com.fentario.OBSDK.Entities.OBRecommendation;

/**
 * Reads values of recommendations that are implemented by {@link Recommendation}.
 */
public abstract class RecommendationAccessor {

    /**
     * The cast is unchecked, so any other OBRecommendation type throws ClassCastException.
     */
    public static String getRecommendationId(OBRecommendation rec) {
        return ((Recommendation)rec).getId();
    }

    public static String getRecommendationTitle(OBRecommendation rec) {
        return ((Recommendation)rec).getTitle();
    }
}
