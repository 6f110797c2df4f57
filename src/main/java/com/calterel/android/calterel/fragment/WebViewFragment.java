/*
 * The four arguments written by create are the whole configuration. onCreateView reads them back
 * to set the toolbar (back arrow or drawer indicator, plus the title) and the WebView settings,
 * then loads the URL after passing it through ThemeUtils. The progress bar is shown before the
 * load and hidden in the ConsentWebViewClient's onPageFinished. Subclasses such as
 * VideoSkyFragment reuse this fragment by copying create's bundle.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.ConsentWebViewClient;
import com.calterel.android.calterel.utils.ThemeUtils;

/**
 * A web page inside the app (e.g. the new radar page, a ski map). Links stay in the page's WebView.
 * Optional title; JavaScript and the toolbar's back arrow as asked.
 */
public class WebViewFragment extends Fragment {

    /**
     * Bundle keys that create writes and onCreateView reads, so both must use the same names.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_JAVASCRIPT = "javascript_enabled";
    private static final String ARG_BACK_BUTTON = "show_back_button";

    public WebViewFragment() {
        super();
    }

    /**
     * A page opened from another screen: no title, JavaScript on, back arrow.
     */
    public static WebViewFragment create(String url) {
        return create(url, null, true, true);
    }

    public static WebViewFragment create(String url, String title, boolean javascriptEnabled, boolean showBackButton) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_JAVASCRIPT, javascriptEnabled);
        args.putBoolean(ARG_BACK_BUTTON, showBackButton);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getArguments() must be non-null, so instances must come from create. With the back
        // arrow, the drawer indicator is turned off so the navigation icon can be replaced;
        // otherwise the indicator is turned back on.
        if (args.getBoolean(ARG_BACK_BUTTON)) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        } else {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        }
        // A null title sets the toolbar title to "" instead of leaving the previous screen's title
        // in place.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(args.getString(ARG_TITLE) != null ? args.getString(ARG_TITLE) : "");

        View view = inflater.inflate(R.layout.g_fragment_web, container, false);
        final ProgressBar progressView = view.findViewById(R.id.g_progress);
        WebView webView = view.findViewById(R.id.g_web);
        webView.getSettings().setJavaScriptEnabled(args.getBoolean(ARG_JAVASCRIPT));
        // DOM storage is always on, whatever the JavaScript flag says.
        webView.getSettings().setDomStorageEnabled(true);
        // Together with the next setting, this lays the page out at its wide viewport width and
        // starts it zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        ConsentWebViewClient.attach(webView, new ConsentWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
            }
        });
        // Shown before loadUrl so it covers the whole load; onPageFinished hides it.
        progressView.setVisibility(View.VISIBLE);
        // The URL passes through ThemeUtils.getThemedWebViewUrl, so the address actually loaded
        // can differ from the argument.
        webView.loadUrl(ThemeUtils.getThemedWebViewUrl(getContext(), args.getString(ARG_URL)));
        return view;
    }
}
