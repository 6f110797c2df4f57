package com.fentario.OBSDK.Entities;

/**
 * One recommendation of a recommendations response.
 */
public interface OBRecommendation {
    /** The recommendation's headline text. */
    String getContent();

    /** True for a paid (sponsored) recommendation, false for the publisher's own content. */
    boolean isPaid();
}
