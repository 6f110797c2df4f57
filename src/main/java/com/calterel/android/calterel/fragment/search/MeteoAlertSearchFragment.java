/*
 * Builds the place search with a target fragment attached, so the inherited search levels can hand
 * the chosen place to that target through the callback interface declared here.
 */
package com.calterel.android.calterel.fragment.search;

import androidx.fragment.app.Fragment;

/**
 * The place search opened from a weather alert: the search menu with the alert screen as target.
 * Every level of the search reports the chosen place to the target through
 * MeteoAlertLocationSetListener instead of opening its forecast.
 */
public class MeteoAlertSearchFragment extends SearchFragment {

    public interface MeteoAlertLocationSetListener {
        void onLocationSet(String placename, int placeid, int placetype);
    }

    /**
     * The target is stored with request code 0. The new instance carries no arguments, only the
     * target.
     */
    public static MeteoAlertSearchFragment newInstance(Fragment target) {
        MeteoAlertSearchFragment fragment = new MeteoAlertSearchFragment();
        fragment.setTargetFragment(target, 0);
        return fragment;
    }
}
