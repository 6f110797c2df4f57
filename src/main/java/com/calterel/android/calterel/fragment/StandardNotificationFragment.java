/*
 * Shows one news page in a WebView, chosen by the page_id argument, with JavaScript and zoom
 * enabled. Links tapped inside the page are handed to other apps, and the page can close itself
 * through the JSInterface bridge, just as the close menu action does; both replace the content
 * with a new HomeFragment. The special argument is kept only to be reported by
 * isSpecialNotification.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.ConsentWebViewClient;

public class StandardNotificationFragment extends Fragment {
    private ProgressBar progressView;
    private WebView webView;

    /**
     * Read from the arguments in onCreateView; false until then.
     */
    private boolean specialUnit;

    public StandardNotificationFragment() {
        // Required empty public constructor
        specialUnit = false;
    }

    /**
     * Scale in percent that makes a 320-pixel-wide page fill the display width; for example a
     * 1080-pixel-wide display gives 1080 / 320 * 100 = 337.5, truncated to 337.
     */
    private int getScale() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double valW = Double.valueOf(width / 320.0 * 100.0);
        return valW.intValue();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the close action, handled in onOptionsItemSelected.
        inflater.inflate(R.menu.close_notification_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Defaults to false when the argument is absent.
        specialUnit = getArguments().getBoolean("special", false);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("News");
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);

        View v_standardnotification = inflater.inflate(R.layout.fragment_standard_notification, container, false);

        progressView = (ProgressBar) v_standardnotification.findViewById(R.id.progress_view);

        webView = (WebView) v_standardnotification.findViewById(R.id.webview);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's script calls closeWebNews through this bridge name.
        webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
        webView.setPadding(0, 0, 0, 0);
        webView.setInitialScale(getScale());
        ConsentWebViewClient.attach(webView, new ConsentWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The WebView is revealed and the spinner hidden once the page has finished
                // loading.
                progressView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {

                    // Every link the page navigates to is opened through an ACTION_VIEW intent,
                    // and returning true keeps the WebView on the current page. Failures, such as
                    // no app able to open the URL, are only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                return true;
            }
        });

        // The page id is appended to the query string as it is; a missing id is concatenated as
        // the text "null".
        String url = "https://news.weather-app.example/newsList/test.php?id=" + getArguments().getString("page_id");
        webView.loadUrl(url);


        return v_standardnotification;
    }

    public boolean isSpecialNotification() {
        return specialUnit;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the close item leaves the screen; every item still goes on to the default handling.
        if (id == R.id.action_close) {

            HomeFragment fragmentHome = new HomeFragment();
            FragmentsManager.getInstance().setContentFragment(fragmentHome, true);

        }

        return super.onOptionsItemSelected(item);
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void closeWebNews() {
            // A bridge call that arrives after the fragment has detached is ignored.
            if (getActivity() == null)
                return;
            // JavaScript interface methods run on a WebView background thread, so the fragment
            // transaction is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    HomeFragment fragmentHome = new HomeFragment();
                    FragmentsManager.getInstance().setContentFragment(fragmentHome, true);

                }
            });

        }
    }
}
