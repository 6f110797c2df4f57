/*
 * Adds nothing of its own and only passes the context to manager.DataBaseHelper, so both names
 * behave as the same helper.
 */
package com.calterel.android.calterel.data;

import android.content.Context;

/**
 * The old stack's name for the places database helper: the same helper as manager.DataBaseHelper.
 */
public class DataBaseHelper extends com.calterel.android.calterel.manager.DataBaseHelper {

    public DataBaseHelper(Context context) {
        super(context);
    }
}
