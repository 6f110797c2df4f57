/*
 * Shows one webcam in a WebView, taking the Webcam from the intent extra keyed by WEBCAM. onCreate
 * configures the WebView and loads either the snippet or the referral URL according to the
 * webcam's source type. The inner page client restyles the loaded page by injecting JavaScript,
 * and the chrome client moves fullscreen video into a container on the decor view and back. The
 * page client reaches the activity's WebView and webcam through the static accessors.
 */
package com.calterel.android.calterel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.webcam.Webcam;
import com.calterel.android.calterel.utils.ConsentWebViewClient;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.util.HashMap;
import java.util.Map;

public class WebcamDetailActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller puts a serializable Webcam.
     */
    public static final String WEBCAM = "webcam";

    private WebView detailWV;
    private ProgressBar progress;
    private Webcam webcam;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        // Sends the webcam_detail event only on a fresh start, not when the activity is recreated
        // with saved state.
        if (savedInstanceState == null) {
            PushManager.sendEvent(this, "webcam_detail");
        }

        webcam = (Webcam) this.getIntent().getSerializableExtra(WEBCAM);

        setContentView(R.layout.activity_webcam_detail);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container), WindowInsetUtils::setViewInsetForFullscreen);

        View header = findViewById(R.id.header);
        if(!ThemeUtils.isDarkModeOn(this)){
            header.setBackgroundResource(R.color.header_background);
        }else{
            header.setBackgroundResource(R.color.header_background_dark);
        }
        detailWV = (WebView) findViewById(R.id.detail_wv);

        // Wide viewport with overview mode fits the page to the screen width, and pinch zoom stays
        // on while the on-screen zoom buttons are hidden.
        detailWV.setPadding(0,0,0,0);
        detailWV.getSettings().setDefaultTextEncodingName("utf-8");
        detailWV.getSettings().setLoadWithOverviewMode(true);
        detailWV.getSettings().setUseWideViewPort(true);
        detailWV.getSettings().setBuiltInZoomControls(true);
        detailWV.getSettings().setSupportZoom(true);
        detailWV.getSettings().setDisplayZoomControls(false);
        // JavaScript is needed for the scripts injected in onPageFinished.
        detailWV.getSettings().setJavaScriptEnabled(true);

        ConsentWebViewClient.attach(detailWV, new CalteRelWebViewClient(this));

        detailWV.setWebChromeClient(new WebcamChromeClient());

        try {
            // Source types 4 and 5 load the snippet as a URL, 3 and 6 load the referral URL, and
            // any other type loads the snippet with a Referer header made from the app package
            // name.
            if(webcam.getSourceType()==4 || webcam.getSourceType()==5) {
                detailWV.loadUrl(webcam.getSnippet());
            }else if(webcam.getSourceType()==3 || webcam.getSourceType()==6){
                detailWV.loadUrl(webcam.getReferralUrl());
            }else{
                Map<String, String> noCacheHeaders = new HashMap<>();
                noCacheHeaders.put("Referer", "https://"+detailWV.getContext().getPackageName());
                detailWV.loadUrl( webcam.getSnippet(),noCacheHeaders);
            }
        } catch (final Exception e) {
        }
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(tb);
        } catch (Throwable t) {
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle("");
        tb.setNavigationIcon(R.drawable.back_icon);
        tb.setNavigationOnClickListener((v) -> {
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.clear();
        super.onSaveInstanceState(outState);
    }


    private class CalteRelWebViewClient extends ConsentWebViewClient {

        private Context context;

        public CalteRelWebViewClient(Context context){
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String changeStyle;
            // Type 4 pages get the fullscreenEnter element removed; any other page has its body
            // sized to the WebView's content height and laid out as a centred flex column.
            if(WebcamDetailActivity.this.getWebcam(WebcamDetailActivity.this).getSourceType()==4){
                changeStyle = "document.getElementById('fullscreenEnter').remove();";
            }else {
                // getContentHeight returns an int, so the float cast renders 600 as 600.0px in the
                // script.
                changeStyle = "document.body.style.height='" + (float) getDetailWV(WebcamDetailActivity.this).getContentHeight() + "px';";
                changeStyle += "document.body.style.display='flex';";
                changeStyle += "document.body.style.flexDirection='column';";
                changeStyle += "document.body.style.justifyContent='center';";
            }
            // A fully transparent background lets whatever lies behind the WebView show around the
            // page.
            WebcamDetailActivity.this.getDetailWV(WebcamDetailActivity.this).setBackgroundColor(Color.argb(0,0,0,0));
            WebcamDetailActivity.this.getDetailWV(WebcamDetailActivity.this).evaluateJavascript(changeStyle, result -> {});
        }
    }

    /**
     * {@link WebChromeClient} that shows fullscreen video content over the activity's decor view.
     */
    private class WebcamChromeClient extends WebChromeClient {
        /**
         * The custom view and its callback are set only while a fullscreen video is shown;
         * mOriginalSystemUiVisibility holds the flags to restore on exit.
         */
        private View mCustomView;
        private FrameLayout mFullscreenContainer;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalSystemUiVisibility;

        @Override
        @Nullable
        public Bitmap getDefaultVideoPoster() {
            // Falls back to the app icon as the video poster when the platform default is null.
            if (super.getDefaultVideoPoster() == null) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
            } else {
                return super.getDefaultVideoPoster();
            }
        }

        @Override
        public void onHideCustomView() {
            // Nothing to undo if no fullscreen view is showing.
            if (mCustomView == null) {
                return;
            }
            ((FrameLayout) getWindow().getDecorView()).removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            // Restores the system UI flags saved in onShowCustomView before telling the WebView
            // the custom view is gone.
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            mCustomViewCallback.onCustomViewHidden();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one is already shown is declined at once through its own
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

            // The decor view is cast to FrameLayout so the container can be stacked over the whole
            // window.
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            mFullscreenContainer = new FrameLayout(WebcamDetailActivity.this);
            mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);

            mCustomView = view;
            mCustomViewCallback = callback;

            // Hides the status and navigation bars, with sticky immersive mode letting a swipe
            // show them briefly without leaving fullscreen.
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Static accessors used by CalteRelWebViewClient.
     */
    static WebView getDetailWV(WebcamDetailActivity activity) {
        return activity.detailWV;
    }

    static Webcam getWebcam(WebcamDetailActivity activity) {
        return activity.webcam;
    }

}
