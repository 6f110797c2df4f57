// Stand-in for Google Play services com.google.android.gms.common.api.Api: a named API that a GoogleApiClient is built
// with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    private final String mName;

    /**
     * Real constructor also needs a client builder and key.
     */
    public Api(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
