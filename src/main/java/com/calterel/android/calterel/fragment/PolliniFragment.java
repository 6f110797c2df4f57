/*
 * Shows the pollen page in a WebView whose URL comes from Firebase Remote Config, adapted by
 * ThemeUtils.getThemedWebViewUrl. A progress bar is shown before the load and hidden, with the
 * WebView made visible, in onPageFinished. The client intercepts every link: URLs containing
 * "blank" open in an external app through ACTION_VIEW, all others load in the same WebView. The
 * search action toggles the main activity's search widget.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ConsentWebViewClient;
import com.calterel.android.calterel.utils.ThemeUtils;

public class PolliniFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_only_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_pollini));

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "pollini");
        View view = inflater.inflate(R.layout.fragment_pollini, container, false);
        progressView = (ProgressBar) view.findViewById(R.id.progress_view);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        ConsentWebViewClient.attach(webView, new ConsentWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a plain substring match on the whole URL, so "blank" anywhere in the
                // host, path or query sends the link outside the app.
                if (url.contains("blank")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returning true in both branches means the WebView never navigates on its own;
                // in-app links load only through the explicit loadUrl call above.
                return true;
            }
        });
        // Shown just before the load starts; onPageFinished hides it again.
        progressView.setVisibility(View.VISIBLE);
        webView.loadUrl(ThemeUtils.getThemedWebViewUrl(getContext(), FirebaseRemoteConfigManager.getInstance().getPolliniUrl()));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_search comes from the search_only_actions menu inflated in onCreateOptionsMenu.
        if (item.getItemId() == R.id.action_search) {
            ((MainActivity) getActivity()).toggleSearchViewWidget();
        }

        return super.onOptionsItemSelected(item);
    }
}
