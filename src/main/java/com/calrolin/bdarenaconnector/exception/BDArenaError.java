/*
 * Builds an error from a domain and a numeric code, then lets the caller attach named string
 * parameters. Readers look a parameter up by key, and "description" has its own getter.
 */
package com.calrolin.bdarenaconnector.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * An error reported by the arena connectors: a domain ("ArenaErrorDomain" for errors of the arena
 * protocol, or the name of the Java exception that caused it), a code, and named parameters such
 * as "description".
 */
public class BDArenaError {

	private String domain;
	private int code;
	/**
	 * Created empty with each error, so getParam returns null until addParam is called for that
	 * key.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public BDArenaError(String domain, int code) {
		this.domain = domain;
		this.code = code;
	}

	public void addParam(String key, String value) {
		// Adding a key a second time replaces the earlier value.
		params.put(key, value);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public String getDomain() {
		return domain;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return params.get("description");
	}

	@Override
	public String toString() {
		// For example, domain "ArenaErrorDomain", code 3 and a description give "ArenaErrorDomain
		// 3 {description=...}", in the map's own entry format.
		return domain + " " + code + " " + params;
	}
}
