/*
 * Reuses WebViewFragment's argument bundle: create builds a throwaway WebViewFragment only for its
 * arguments. Those arguments are then put on a VideoSkyFragment, so the inherited onCreateView
 * reads them unchanged.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;

/**
 * The video section as the remote web player page (used instead of the native video list when the
 * web player is on in the remote configuration).
 */
public class VideoSkyFragment extends WebViewFragment {

    public VideoSkyFragment() {
        super();
    }

    public static VideoSkyFragment newInstance(String url) {
        VideoSkyFragment fragment = new VideoSkyFragment();
        // No title, JavaScript on and no back arrow, so the toolbar shows the drawer indicator.
        Bundle args = WebViewFragment.create(url, null, true, false).getArguments();
        fragment.setArguments(args);
        return fragment;
    }
}
