/*
 * Carries only a message and no cause, so the whole failure reason must be in that text.
 */
package com.fentario.OBSDK;

/**
 * Thrown when the SDK is used wrongly, e.g. configured with an empty partner key. Unchecked.
 */
public class OutbrainException extends RuntimeException {
    public OutbrainException(String message) {
        super(message);
    }
}
