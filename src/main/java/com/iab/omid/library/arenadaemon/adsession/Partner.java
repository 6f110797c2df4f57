package com.iab.omid.library.arenadaemon.adsession;

import com.iab.omid.library.arenadaemon.d.e;

/**
 * Class handling the partner information
 */
public class Partner {

    /**
     * Both fields are final, so a Partner cannot change after createPartner.
     */
    private final String name;

    private final String version;

    /**
     * Private, so instances come only through createPartner after both arguments are checked.
     */
    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Method used to create a partner
     * @param partnerName a non null non empty string with the partner name
     * @param partnerVersion a non null non empty string with the partner version
     * @return {@link Partner}
     */
    public static Partner createPartner(String partnerName, String partnerVersion) {
        // Name is checked before version, so with both invalid the name message is the one
        // reported.
        e.a(partnerName, "Name is null or empty");
        e.a(partnerVersion, "Version is null or empty");
        return new Partner(partnerName, partnerVersion);
    }

    /**
     * Method used to retrieve partner name
     * @return string with partner name
     */
    public String getName() {
        return name;
    }

    /**
     * Method used to retrieve partner version
     * @return string with partner version
     */
    public String getVersion() {
        return version;
    }

}
