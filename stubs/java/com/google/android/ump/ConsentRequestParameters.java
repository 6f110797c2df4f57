// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentRequestParameters.
package com.google.android.ump;

import androidx.annotation.NonNull;

public class ConsentRequestParameters {

    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(Builder builder) {
        this.tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public boolean isTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    /**
     * Only the under-age tag can be set here; the UMP builder's setConsentDebugSettings is absent.
     */
    public static final class Builder {
        private boolean tagForUnderAgeOfConsent;

        public Builder() {
        }

        @NonNull
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        @NonNull
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
