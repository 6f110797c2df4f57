/*
 * Adds to the parsed VAST ad the URL it was loaded from, typed lookups of its verifications, and a
 * switch to the MRAID ad type.
 */
package com.peltevel.android.model;

/**
 * The ad the model plays: a parsed VAST document plus what the controllers derive from it.
 */
public class OISad extends OISvast2 {

	/**
	 * Empty until parseFromUri runs, so getHttpBase returns an empty string before the first load.
	 */
	private String uri = "";

	public OISad(OISconfig config) {
		super(config);
	}

	/**
	 * Base URL for relative URLs in the creative: the last ad call up to its last "/". For
	 * example, "http://host/ads/tag.xml?x=1" gives "http://host/ads/".
	 */
	public String getHttpBase() {
		String base = uri;
		int query = base.indexOf('?');
		if (query >= 0) base = base.substring(0, query);
		int slash = base.lastIndexOf('/');
		if (slash > base.indexOf("//") + 1) base = base.substring(0, slash + 1);
		return base;
	}

	public OISLinearMoatVerification getMoatVerification() {
		// The first verification of the requested class wins, and null is returned when the ad has
		// none.
		for (Object verification : getAdVerifications()) {
			if (verification instanceof OISLinearMoatVerification) return (OISLinearMoatVerification) verification;
		}
		return null;
	}

	public OISLinearOmidVerification getOmidVerification() {
		for (Object verification : getAdVerifications()) {
			if (verification instanceof OISLinearOmidVerification) return (OISLinearOmidVerification) verification;
		}
		return null;
	}

	public OISlinearMenuPlus getLinearMenuPlusExtension() {
		return getLinearMenuPlus();
	}

	public String getPrarams() {
		return getParams();
	}

	/**
	 * The mime type of the creative resource.
	 */
	public String getResponseType() {
		return getCreativeType();
	}

	@Override
	public void parseFromUri(String url) {
		// The URL is stored before parsing, so getHttpBase has it even when parsing throws.
		uri = url;
		super.parseFromUri(url);
	}

	/**
	 * A display creative that asked for MRAID is played as an MRAID ad from now on.
	 */
	public void toMraid() {
		setAdTypeTo("mraid");
	}
}
