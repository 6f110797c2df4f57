/*
 * Carries the "records_enabled" flag and the "disclaimer" text that Gson reads from the data_type
 * object. ClimaticAverages.isRecordsEnabled reads its flag from here.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;

public class DataType {

    @SerializedName("records_enabled")
    private boolean recordsEnabled;

    @SerializedName("disclaimer")
    private String disclaimer;

    public String getDisclaimer() {
        return disclaimer;
    }

    public boolean isRecordsEnabled() {
        return recordsEnabled;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public void setRecordsEnabled(boolean recordsEnabled) {
        this.recordsEnabled = recordsEnabled;
    }

}
