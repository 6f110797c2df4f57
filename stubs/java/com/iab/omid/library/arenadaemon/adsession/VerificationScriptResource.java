// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.VerificationScriptResource):
// a vendor's verification script URL with its parameters.
package com.iab.omid.library.arenadaemon.adsession;

import com.iab.omid.library.arenadaemon.d.e;

import java.net.URL;

public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String verificationParameters) {
        e.a(vendorKey, "VendorKey is null or empty");
        e.a(resourceUrl, "ResourceURL is null");
        e.a(verificationParameters, "VerificationParameters is null or empty");
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public URL getResourceUrl() {
        return resourceUrl;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }
}
