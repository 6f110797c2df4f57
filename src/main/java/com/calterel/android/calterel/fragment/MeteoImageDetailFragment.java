/*
 * Shows one radar or satellite image, passed in the arguments as a serialized MeteoImage, inside a
 * zoomable WebView. onCreateView reads the arguments, sends an analytics screen view, switches the
 * main activity's toolbar to back-arrow mode, configures the WebView and then calls loadImage. The
 * WebView is made visible by the client's onPageFinished callback, and the refresh action hides it
 * before reloading, so it reappears only once the new page has finished.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MeteoImage;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ConsentWebViewClient;

public class MeteoImageDetailFragment extends Fragment {
    /**
     * Set from the "meteo_image" argument in onCreateView; loadImage reads it, so loadImage must
     * not run before onCreateView.
     */
    private MeteoImage meteoImage;
    private WebView webView;

    private int getScale(){
        WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        return Double.valueOf(width/320.0 * 100).intValue();
    }

    private void loadImage() {
        // The image's attribute map must hold a String under "url"; a value of another type makes
        // the cast throw ClassCastException.
        webView.loadUrl((String) meteoImage.getAttributi().get("url"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the action_refresh item handled in onOptionsItemSelected; this callback only
        // runs because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.satellite_detail_actions, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);

        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        View view = inflater.inflate(R.layout.fragment_radar_satellite_detail, container, false);

        meteoImage = (MeteoImage) getArguments().getSerializable("meteo_image");

        // Position is used only to build the analytics screen name and defaults to 1 when absent,
        // e.g. position 3 without "from_satellite" sends "radar.immagine-3".
        int position = getArguments().getInt("position", 1);
        boolean fromSatellite = getArguments().getBoolean("from_satellite", false);
        if(fromSatellite) {
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "satellite.immagine-"+position);
        } else {
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "radar.immagine-"+position);
        }

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(
                meteoImage.getTitolo()
        );

        webView = view.findViewById(R.id.image_webview);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Wide viewport with overview mode makes the page open zoomed out to the screen width,
        // while the zoom settings above let the user pinch into the image.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setPadding(0, 0, 0, 0);
        ConsentWebViewClient.attach(webView, new ConsentWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The transparent background and visibility are set only after loading, so no
                // blank page is shown while the image is still downloading.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVisibility(View.VISIBLE);
            }
        });
        loadImage();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh) {
            // Hiding the view first means it stays hidden until onPageFinished fires for the
            // reload; the super result is returned, so the item is not marked as consumed here.
            webView.setVisibility(View.GONE);
            loadImage();
        }

        return super.onOptionsItemSelected(item);
    }

}
