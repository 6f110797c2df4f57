/*
 * A mutable holder filled through setters, with the parameters kept in a HashMap that belongs to
 * each instance.
 */
package com.peltevel.android.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A Moat verification of the ad (apiFramework MOAT); its AdParameters become key/value pairs.
 */
public class OISLinearMoatVerification {

	private String vendor;
	private String javascriptResourceApiFramework;
	private URL javascriptResourceUrl;
	/**
	 * Starts empty. A repeated key replaces the earlier value, and insertion order is not kept.
	 */
	private Map<String, String> verificationParameters = new HashMap<>();

	public void addVerificationParameters(String key, String value) {
		verificationParameters.put(key, value);
	}

	public String getJavascriptResourceApiFramework() {
		return javascriptResourceApiFramework;
	}

	public URL getJavascriptResourceUrl() {
		return javascriptResourceUrl;
	}

	public String getVendor() {
		return vendor;
	}

	/**
	 * Returns the live map, so changes a caller makes show up in this object.
	 */
	public Map<String, String> getVerificationParameters() {
		return verificationParameters;
	}

	public void setJavascriptResourceApiFramework(String javascriptResourceApiFramework) {
		this.javascriptResourceApiFramework = javascriptResourceApiFramework;
	}

	public void setJavascriptResourceUrl(URL javascriptResourceUrl) {
		this.javascriptResourceUrl = javascriptResourceUrl;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
}
