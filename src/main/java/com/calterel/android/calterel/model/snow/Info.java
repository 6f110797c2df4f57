/*
 * Read-only holder of a resort's details, with two nested read-only holders for the address and
 * the ski map. Every value is filled by the parser and exposed only through getters.
 */
package com.calterel.android.calterel.model.snow;

import java.util.Map;

/**
 * The details of a ski resort in its report: address and position, contacts, descriptions by language and the ski
 * map. The details screen opens only when detailEnabled is set.
 */
public class Info {

    /**
     * Reads false when the key is missing, so a report without it never opens the details screen.
     */
    private boolean detailEnabled;

    private ResortContactDetails contactDetails;

    /** Description by language code (the app's R.string.language). */
    private Map<String, String> descriptions;

    private ResortLocation location;

    private SkiMapLink skiMapLink;

    public boolean isDetailEnabled() {
        return detailEnabled;
    }

    public ResortContactDetails getContactDetails() {
        return contactDetails;
    }

    /**
     * Returns the map itself. A language with no entry gives null from get, so callers need a
     * fallback text; the whole map is null when absent.
     */
    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public ResortLocation getLocation() {
        return location;
    }

    public SkiMapLink getSkiMapLink() {
        return skiMapLink;
    }

    /**
     * Postal address and coordinates of the resort. Latitude and longitude read 0 when absent, so
     * 0, 0 cannot be told apart from a position the parser actually set.
     */
    public static class ResortLocation {

        private String street;

        private String zip;

        private String city;

        private double latitude;

        private double longitude;

        public String getStreet() {
            return street;
        }

        public String getZip() {
            return zip;
        }

        public String getCity() {
            return city;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /** The resort's ski map: a thumbnail image and the live (interactive) map page. */
    public static class SkiMapLink {

        /**
         * Both URLs are plain strings and stay null when the JSON leaves them out.
         */
        private String thumbnailURL;

        private String liveURL;

        public String getThumbnailURL() {
            return thumbnailURL;
        }

        public String getLiveURL() {
            return liveURL;
        }
    }
}
