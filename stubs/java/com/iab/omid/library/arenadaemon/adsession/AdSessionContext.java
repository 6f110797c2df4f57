// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.AdSessionContext):
// partner, OM SDK service script and verification scripts of a native ad session.
package com.iab.omid.library.arenadaemon.adsession;

import com.iab.omid.library.arenadaemon.d.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {

    private final Partner partner;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> resources, String customReferenceData) {
        this.partner = partner;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = Collections.unmodifiableList(new ArrayList<>(resources));
        this.customReferenceData = customReferenceData;
    }

    /**
     * Any length of customReferenceData is accepted in this stub, unlike the OM SDK, which throws
     * IllegalArgumentException when it is longer than 256 characters.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        e.a(partner, "Partner is null");
        e.a(omidJsScriptContent, "OM SDK JS script content is null");
        e.a(verificationScriptResources, "VerificationScriptResources is null");
        return new AdSessionContext(partner, omidJsScriptContent, verificationScriptResources, customReferenceData);
    }

    public Partner getPartner() {
        return partner;
    }

    public String getOmidJsScriptContent() {
        return omidJsScriptContent;
    }

    public List<VerificationScriptResource> getVerificationScriptResources() {
        return verificationScriptResources;
    }

    public String getCustomReferenceData() {
        return customReferenceData;
    }
}
