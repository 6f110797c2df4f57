package com.calrolin.bdarenaconnector.modules.adv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class BDArenaAdvWebFragment extends Fragment implements View.OnClickListener {
    private WebView webView;
    private ProgressBar loaderView;
    private ImageView back;
    private ImageView forward;
    private ImageView close;

    /**
     * Set in onAttach; onClick and the market redirect both dereference it.
     */
    private BDArenaWebFragmentListener fragmentListener;

    /**
     * Keeps the URL in the arguments bundle, which Android restores when it re-creates the
     * fragment, so onCreateView can always read it back.
     */
    public static BDArenaAdvWebFragment newInstance(String url) {
        BDArenaAdvWebFragment fragment = new BDArenaAdvWebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            fragmentListener = (BDArenaWebFragmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the host activity, so a host that does not
            // implement the listener is easy to identify.
            throw new ClassCastException(activity.toString()
                    + " must implement BDArenaWebFragmentListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the button fields assigned in
        // onCreateView.
        if (v == back) {
            // Uses the WebView's own history, so back does nothing until a second page has been
            // visited.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v == forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v == close) {
            fragmentListener.onClose();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(getResources().getIdentifier("bdarenaconnector_adv_web_fragment_layout", "layout", getActivity().getPackageName()), container, false);

        loaderView = (ProgressBar) layout.findViewById(getResources().getIdentifier("webview_activity_indicator", "id", getActivity().getPackageName()));

        webView = (WebView) layout.findViewById(getResources().getIdentifier("webview", "id", getActivity().getPackageName()));
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loaderView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loaderView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from trying to load the market link itself.
                if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    fragmentListener.onClose();

                    return true;
                } else {
                    // Ordinary links are loaded in this same WebView, so navigation stays inside
                    // the fragment.
                    view.loadUrl(url);

                    return false;
                }
            }
        });
        // The first load starts after the client is set, so the loader and market handling also
        // apply to the initial page.
        webView.loadUrl(getArguments().getString("url"));

        back = (ImageView) layout.findViewById(getResources().getIdentifier("backButton", "id", getActivity().getPackageName()));
        back.setOnClickListener(this);

        forward = (ImageView) layout.findViewById(getResources().getIdentifier("forwardButton", "id", getActivity().getPackageName()));
        forward.setOnClickListener(this);

        close = (ImageView) layout.findViewById(getResources().getIdentifier("closeButton", "id", getActivity().getPackageName()));
        close.setOnClickListener(this);

        return layout;
    }

    public interface BDArenaWebFragmentListener {
        void onClose();
    }
}
