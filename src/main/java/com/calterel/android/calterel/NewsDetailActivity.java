/*
 * Shows a single web page in a full-screen WebView, chosen from whichever intent extra is present:
 * a news article (passed in or fetched by id), an earthquake page, a resort, an extras item, a
 * weather archive or a plain URL. onCreate reads the extras, configures the WebView with
 * CalteRelWebViewClient, loads the first source that matches and then sets the toolbar title with
 * its own order of checks. The client keeps web links inside the WebView and hands mail, share and
 * other schemes to other apps. Back presses go through a registered callback that briefly disables
 * itself so the system default runs, then reopens MainActivity when the screen came from a deep
 * link.
 */
package com.calterel.android.calterel;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.ScreenshotDetectionDelegate;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.HighlightedLifts;
import com.calterel.android.calterel.model.MeteoExtras;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ConsentWebViewClient;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NewsDetailActivity extends AppCompatActivity implements ScreenshotDetectionDelegate.ScreenshotDetectionListener {

    /**
     * Intent extra keys shared with callers; "news_id", "news_query_string", "newsList" and
     * "from_deeplink" are read as plain literals instead.
     */
    public static final String EXTRA = "extra";
    public static final String RESORT = "resort";
    public static final String TERREMOTO_URL = "TERREMOTO_URL";
    public static final String WEATHER_ARCHIVE = "WEATHER_ARCHIVE_URL";
    public static final String STANDARD_URL = "STANDARD_URL";
    private String newsID;
    private String newsQueryString;
    private String terremotoUrl;
    private String standardURL;
    private MeteoNews news;
    private MeteoExtras extras;
    private HighlightedLifts resort;
    private ProgressBar progress;
    private String weatherArchiveURL;
    /**
     * Set from the "from_deeplink" extra; when true, leaving by back also starts MainActivity so
     * the user does not exit the app.
     */
    private boolean fromDeepLink = false;
    private WebView detailWV;
    /**
     * Kept so exitViaSystemBack can switch it off while it re-dispatches the back event.
     */
    private OnBackPressedCallback backPressedCallback;

    /**
     * The callback must be disabled before calling the dispatcher, or the dispatcher would hand
     * the event straight back to it and loop through onBackPressed again; with it off, the next
     * enabled callback or the default finish runs, and it is re-enabled afterwards for later
     * presses.
     */
    private void exitViaSystemBack() {
        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(false);
        }
        getOnBackPressedDispatcher().onBackPressed();
        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Whatever context ThemeUtils returns becomes the base for every resource lookup in this
        // activity, so it has to be wrapped here before any view is built.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    public void onBackPressed() {
        // The system back runs first, then MainActivity is started for deep links, so the detail
        // screen does not stay under the new one.
        exitViaSystemBack();
        if (fromDeepLink) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Window window = getWindow();
        // Window flags are set before super.onCreate and setContentView so the bars are drawn by
        // the app from the first frame.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        // The theme is applied before super.onCreate so the views inflated later pick it up.
        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        registerOnBackPressedCallback();
        ScreenUtils.setOrientationByDevice(this);

        newsID = getIntent().getStringExtra("news_id");
        newsQueryString = getIntent().getStringExtra("news_query_string");
        news = (MeteoNews) getIntent().getSerializableExtra("newsList");
        // The event is sent only on a fresh start with a news payload or id, so a recreation with
        // a saved state does not count the view twice.
        if (savedInstanceState == null && (news != null || newsID != null)) {
            PushManager.sendEvent(this, "news_detail");
        }

        terremotoUrl = getIntent().getStringExtra(TERREMOTO_URL);
        resort = (HighlightedLifts) getIntent().getSerializableExtra(RESORT);
        extras = (MeteoExtras) getIntent().getSerializableExtra(EXTRA);
        weatherArchiveURL = getIntent().getStringExtra(WEATHER_ARCHIVE);
        standardURL = getIntent().getStringExtra(STANDARD_URL);
        fromDeepLink = getIntent().getBooleanExtra("from_deeplink",false);
        setContentView(R.layout.activity_meteo_news_detail);
        // With decor fitting off, content runs under the system bars and the insets listener on
        // the container adds the spacing back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        final View main = findViewById(R.id.main_content_container);

        ViewCompat.setOnApplyWindowInsetsListener(main, WindowInsetUtils::setViewInsetForFullscreen);
        View header = findViewById(R.id.header);
        if (!ThemeUtils.isDarkModeOn(this)) {
            header.setBackgroundResource(R.color.header_background);
        } else {
            header.setBackgroundResource(R.color.header_background_dark);
        }
        detailWV = (WebView) findViewById(R.id.detail_wv);
        detailWV.setPadding(0,0,0,0);
        detailWV.getSettings().setDefaultTextEncodingName("utf-8");
        detailWV.getSettings().setLoadWithOverviewMode(true);
        detailWV.getSettings().setUseWideViewPort(true);
        detailWV.getSettings().setBuiltInZoomControls(false);
        detailWV.getSettings().setSupportZoom(false);
        detailWV.getSettings().setJavaScriptEnabled(true);
        detailWV.getSettings().setDomStorageEnabled(true);
        detailWV.getSettings().setDatabaseEnabled(true);
        ConsentWebViewClient.attach(detailWV, new CalteRelWebViewClient(this));
        detailWV.setWebChromeClient(new WebChromeClient() {
            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Falls back to the app icon when the platform gives no poster for a video without
                // one.
                if (super.getDefaultVideoPoster() == null) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
                }
                return super.getDefaultVideoPoster();
            }
        });
        MobileAds.registerWebView(detailWV);

        // The branches follow a fixed priority: an intent carrying both a news object and an
        // earthquake URL loads the news. Any exception here is only printed, leaving the page
        // empty but the screen open.
        try {

            if (news != null) {

                loadNewsUrl();

            } else if (terremotoUrl != null) {

                detailWV.loadUrl(terremotoUrl);

            } else if (resort != null) {

                detailWV.loadUrl(resort.getClickUrl());

            } else if (extras != null) {

                detailWV.loadUrl(extras.getUrl());

            } else if (newsID != null) {

                // Only an id was given, so the article is fetched first; a response of any other
                // type, an error or a connection failure closes the screen.
                WSManager wsManager = new WSManager(this, new WSManager.WSManagerListener() {

                    @Override
                    public void onWSResponse(Object response) {
                        if (response instanceof MeteoNews) {
                            news = (MeteoNews) response;
                            loadNewsUrl();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onWSError(Exception exc) {
                        finish();
                    }

                    @Override
                    public void onWSConnectionError() {
                        finish();
                    }

                });
                wsManager.getNewsDetail(newsID);

            } else if (weatherArchiveURL != null) {

                loadWeatherArchiveUrl();

            } else if (standardURL != null){
                detailWV.loadUrl(standardURL);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        progress = (ProgressBar) findViewById(R.id.progress);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(myToolbar);
        } catch (Throwable ignored) {}
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        // Titles are chosen in a different order than the pages: an earthquake URL wins over news
        // here. The id-only case has no news yet at this point and takes the last branch.
        if (terremotoUrl != null) {
            getSupportActionBar().setTitle(getString(R.string.menu_earthquake));
        } else if (news != null) {
            getSupportActionBar().setTitle("News");
        } else if (resort != null) {
            getSupportActionBar().setTitle(resort.getName());
        } else if (extras != null) {
            getSupportActionBar().setTitle("Plus");
        } else if (weatherArchiveURL != null) {
            getSupportActionBar().setTitle(getString(R.string.menu_weather_archive));
        } else if (standardURL != null) {
            getSupportActionBar().setTitle("");
        } else {
            getSupportActionBar().setTitle("News");
        }
        myToolbar.setNavigationIcon(R.drawable.back_icon);

        // Sent only when the article object is already set at this point, which in practice means
        // it came in the intent.
        if (news != null)
            AnalyticsUtils.getInstance().sendScreenView(this, "notizie.articolo-" + news.getId());
    }

    /**
     * Every parameter is joined with "&", so the article URL must already hold a query part. With
     * dark mode on and ads disabled, a URL ending in ?id=5 becomes ?id=5&theme=dark&a=x, with the
     * extra query string inserted before theme when present. A null billing instance is treated
     * the same as ads disabled.
     */
    private void loadNewsUrl() {

        String url = news.getUrl();
        if (newsQueryString != null)
            url += "&" + newsQueryString;

        url += "&theme=" + (ThemeUtils.isDarkModeOn(this) ? "dark" : "light");
        if (BillingManager.getInstance(this) == null || BillingManager.getInstance(this).areAdsDisabled())
            url += "&a=x";

        detailWV.loadUrl(url);
    }


    /**
     * Same idea as loadNewsUrl, but adds app-archive=1 and marks disabled ads with a=1 instead of
     * a=x.
     */
    private void loadWeatherArchiveUrl() {

        String url = weatherArchiveURL;
        url += "&app-archive=1&theme=" + (ThemeUtils.isDarkModeOn(this) ? "dark" : "light");
        if (BillingManager.getInstance(this).areAdsDisabled())
            url += "&a=1";

        detailWV.loadUrl(url);
    }

    /**
     * Inner class, so it reads the activity's progress bar and weatherArchiveURL directly.
     */
    private class CalteRelWebViewClient extends ConsentWebViewClient {

        private Context context;

        public CalteRelWebViewClient(Context c) {
            this.context = c;
        }

        private void shareWhatsapp(String url) {
            PackageManager packageManager = context.getPackageManager();
            Intent waIntent = null;
            try {
                packageManager.getPackageInfo("com.whatsapp", 0);
                String msg = null;
                msg = URLDecoder.decode(url.substring(url.indexOf("=") + 1), "UTF-8");
                waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.putExtra(Intent.EXTRA_TEXT, msg);
                waIntent.setType("text/plain");
                String packageName = "com.whatsapp";
                waIntent.setPackage(packageName);
                context.startActivity(waIntent);
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(context, getResources().getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
            } catch (UnsupportedEncodingException e) {
            }
        }

        /**
         * Hides the spinner shown in onPageStarted, for every page including redirects.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * Returning false lets the WebView load the URL itself; true means the app took it over
         * and the WebView stays on the current page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("NEWS_WV", "shouldOverrideUrlLoading: " + url);

            // On the weather archive every link, whatever its scheme, stays inside the WebView.
            if (weatherArchiveURL != null) {
                return false;
            }

            if (url.startsWith("mailto:")) {

                // ACTION_SENDTO with the mailto URI opens a mail app with the address already
                // filled in.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;

            } else if (url.startsWith("whatsapp:")) {

                shareWhatsapp(url);

                return true;

            } else if (url.startsWith("http://") || url.startsWith("https://")) {

                // Ordinary web links keep loading in place.
                return false;

            } else {
                // non navigazione interna
                try {
                    // Any other scheme is offered to other apps; when none can handle it the
                    // failure is only recorded, and true is still returned so the WebView does not
                    // try to load a scheme it cannot open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                return true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_detail_actions, menu);
        // Returns true whatever the parent returns, so the inflated share action is always shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_share) {
            // Without a news object the chooser still opens, but with no text attached.
            if (news != null)
                AnalyticsUtils.getInstance().sendEvent("share", "share nativo", "notizia-" + news.getId());
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            if (news != null)
                sendIntent.putExtra(Intent.EXTRA_TEXT, news.getShareUrl());
            startActivity(Intent.createChooser(sendIntent, "Share"));
        }
        // The share branch does not return early, so the parent also sees the selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created at construction with this activity both as context and as the listener that gets
     * onScreenCaptured calls.
     */
    private ScreenshotDetectionDelegate mScreenshotDetectionDelegate =
            new ScreenshotDetectionDelegate(this, this);


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Any entries already in the bundle are dropped before the parent adds its own state.
        // Intent extras are untouched, so onCreate can rebuild the page from them on recreation.
        outState.clear();
        super.onSaveInstanceState(outState);
    }

    private void registerOnBackPressedCallback() {
        // Enabled from the start and tied to this activity's lifecycle; it sends every back event
        // to onBackPressed so both the gesture and the legacy key take one path.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                NewsDetailActivity.this.onBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public void onScreenCaptured(String path) {
        Log.d("NewsDetailActivity", "onScreenCaptured: Screen caputered");
        // Only the screenshot is reported to analytics; the file path is not used.
        AnalyticsUtils.getInstance().sendScreenshotGestureEvent();
    }

    @Override
    public void onScreenCapturedWithDeniedPermission() {
        Log.d("NewsDetailActivity", "onScreenCapturedWithDeniedPermission: Screen caputered");
    }
}
