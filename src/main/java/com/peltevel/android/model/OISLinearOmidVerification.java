/*
 * A plain mutable holder: every field starts null and is set one at a time, without checks.
 */
package com.peltevel.android.model;

import java.net.URL;

/**
 * An OMID verification script of the ad (AdVerifications/Verification with apiFramework OMID).
 */
public class OISLinearOmidVerification {

	private String vendor;
	private String javascriptResourceApiFramework;
	/**
	 * Stored as a URL object, so the text must already be parsed into a URL before it is set.
	 */
	private URL javascriptResourceUrl;
	/**
	 * One raw string, kept as given, with no splitting into key/value pairs.
	 */
	private String verificationParameters;

	public String getJavascriptResourceApiFramework() {
		return javascriptResourceApiFramework;
	}

	public URL getJavascriptResourceUrl() {
		return javascriptResourceUrl;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVerificationParameters() {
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

	public void setVerificationParameters(String verificationParameters) {
		this.verificationParameters = verificationParameters;
	}
}
