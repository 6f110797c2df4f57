/*
 * Holds a full resort report, with getters only except for lid, which the app writes through
 * setLid. isValid judges a report by resortName alone, so a report from the default constructor
 * stays invalid until the provider's JSON supplies a name. Run counts and elevations are doubles
 * and the lift-type counts are ints. Lift totals, pistes, depths and dates arrive as strings and
 * pass through unparsed.
 */
package com.calterel.android.calterel.model.snow;

/**
 * A ski resort report of the snow provider (Gson, field names as keys): runs, lifts, pistes, snow depths and
 * elevations, the resort details (info) and the provider's links. A report made with the no-arg constructor holds
 * only the place (lid) until the provider's report is loaded.
 */
public class SkiinfoReport {

    /** The place id of the resort; set by the app, not sent by the provider. */
    private int lid;

    /**
     * This is the only field isValid tests: any non-null name makes the report valid, even if
     * every other field is missing.
     */
    private String resortName;

    private String resortProviderLink;

    private String resortProviderFullName;

    /**
     * Null when the provider sends no info block, so check it before reading isDetailEnabled.
     */
    private Info info;

    /**
     * This adds a second level, so the profile URL is read as
     * getLinks().getLinks().getProfile().getUrl(). Any step of that chain may be null.
     */
    private Links links;

    /**
     * Run counts come in open and total pairs per colour, for example redOpenRuns 4 of
     * totalRedRuns 10. Each reads 0 when absent.
     */
    private double openRuns;

    private double totalRuns;

    private double greenOpenRuns;

    private double totalGreenRuns;

    private double blueOpenRuns;

    private double totalBlueRuns;

    private double redOpenRuns;

    private double totalRedRuns;

    private double blackOpenRuns;

    private double totalBlackRuns;

    /**
     * Elevations read 0 when missing. verticalHeight is sent as its own value and is not derived
     * here from top minus base.
     */
    private double elevationBase;

    private double elevationTop;

    private double verticalHeight;

    /**
     * Lift and piste figures stay the strings as sent, so display needs no formatting but any
     * arithmetic must parse them first.
     */
    private String openLifts;

    private String totalLifts;

    private String kmPistes;

    private String openKmPistes;

    /** Date of the latest snowfall. */
    private String latestSnow;

    /** Snow depth at the base, in cm. */
    private String snowLowerDepth;

    /** Snow depth at the top, in cm. */
    private String snowUpperDepth;

    /** Kind of snow surface at the top. */
    private String snowSurfaceTop;

    /** Kind of snow surface at the base. */
    private String snowSurfaceBottom;

    /**
     * Counts per lift type read 0 when absent. They are separate from the openLifts and totalLifts
     * strings, and nothing here checks that they add up.
     */
    private int numDoubleChairs;

    private int numEightLifts;

    private int numGondolasTrans;

    private int numHighSpeedQuads;

    private int numHighSpeedSix;

    private int numQuadChairs;

    private int numSurfaceLifts;

    private int numTripleChairs;

    /** True once the report carries a resort, that is when the provider answered for it. */
    public boolean isValid() {
        return resortName != null;
    }

    public int getLid() {
        return lid;
    }

    /**
     * The only setter: it keys the report to its place. lid reads 0 until it is called.
     */
    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getResortName() {
        return resortName;
    }

    public String getResortProviderLink() {
        return resortProviderLink;
    }

    public String getResortProviderFullName() {
        return resortProviderFullName;
    }

    public Info getInfo() {
        return info;
    }

    public Links getLinks() {
        return links;
    }

    public double getOpenRuns() {
        return openRuns;
    }

    public double getTotalRuns() {
        return totalRuns;
    }

    public double getGreenOpenRuns() {
        return greenOpenRuns;
    }

    public double getTotalGreenRuns() {
        return totalGreenRuns;
    }

    public double getBlueOpenRuns() {
        return blueOpenRuns;
    }

    public double getTotalBlueRuns() {
        return totalBlueRuns;
    }

    public double getRedOpenRuns() {
        return redOpenRuns;
    }

    public double getTotalRedRuns() {
        return totalRedRuns;
    }

    public double getBlackOpenRuns() {
        return blackOpenRuns;
    }

    public double getTotalBlackRuns() {
        return totalBlackRuns;
    }

    public double getElevationBase() {
        return elevationBase;
    }

    public double getElevationTop() {
        return elevationTop;
    }

    public double getVerticalHeight() {
        return verticalHeight;
    }

    public String getOpenLifts() {
        return openLifts;
    }

    public String getTotalLifts() {
        return totalLifts;
    }

    public String getKmPistes() {
        return kmPistes;
    }

    public String getOpenKmPistes() {
        return openKmPistes;
    }

    public String getLatestSnow() {
        return latestSnow;
    }

    public String getSnowLowerDepth() {
        return snowLowerDepth;
    }

    public String getSnowUpperDepth() {
        return snowUpperDepth;
    }

    public String getSnowSurfaceTop() {
        return snowSurfaceTop;
    }

    public String getSnowSurfaceBottom() {
        return snowSurfaceBottom;
    }

    public int getNumDoubleChairs() {
        return numDoubleChairs;
    }

    public int getNumEightLifts() {
        return numEightLifts;
    }

    public int getNumGondolasTrans() {
        return numGondolasTrans;
    }

    public int getNumHighSpeedQuads() {
        return numHighSpeedQuads;
    }

    public int getNumHighSpeedSix() {
        return numHighSpeedSix;
    }

    public int getNumQuadChairs() {
        return numQuadChairs;
    }

    public int getNumSurfaceLifts() {
        return numSurfaceLifts;
    }

    public int getNumTripleChairs() {
        return numTripleChairs;
    }

    /** The provider's links of the resort: {"links": {"profile": {"url": "..."}}}. */
    public static class Links {

        /**
         * The nested group of links; null when the object has no inner links key.
         */
        private LinkGroup links;

        public LinkGroup getLinks() {
            return links;
        }
    }

    /**
     * Middle level of the links JSON. Only profile is read from it; Gson skips any other keys in
     * the group.
     */
    public static class LinkGroup {

        /** The resort's page on the provider's site. */
        private Link profile;

        public Link getProfile() {
            return profile;
        }
    }

    /**
     * Innermost level: a single URL string, null when missing.
     */
    public static class Link {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
