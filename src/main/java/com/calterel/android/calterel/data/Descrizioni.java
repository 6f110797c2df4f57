/*
 * Serializable pair of an id and its description text, so it can be put in a Bundle or Intent;
 * both fields start null.
 */
package com.calterel.android.calterel.data;

import java.io.Serializable;

/**
 * One symbol or flag description of the "testi" block: its id and its text.
 */
public class Descrizioni implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String descrizione;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
}
