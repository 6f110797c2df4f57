/*
 * Three optional contact strings, each null when the report leaves it out. The class has getters
 * only, with no parsing or checks.
 */
package com.calterel.android.calterel.model.snow;

/**
 * The contacts of a ski resort.
 */
public class ResortContactDetails {

    private String phone;

    private String email;

    private String website;

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }
}
