/*
 * Setter-only object nested in AliveData; fields left unset stay null when the body is written.
 */
package com.calterel.android.calterel.model.push;

/**
 * The app as the push service knows it (name, version, build).
 */
public class ApplicationData {
    private String name;
    private String version;
    private String build;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBuild(String build) {
        this.build = build;
    }
}
