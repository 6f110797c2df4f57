/*
 * Manages ad display for fixed-size banner and fullscreen WebViews, video clip slots and an
 * overlay ("ghost over") ad, fetching ad content over a plain TCP socket. Each exchange is a
 * greeting, one JSON request line and one reply line ended by a carriage return. Construction
 * defers setup to the main thread, where the six WebViews, their containers, the request-in-flight
 * flags and a background rotation thread are created. Every request goes through
 * performAdRequestWithParams, which records which failure callback applies, builds the parameters,
 * calls connectToAdv, sender and receiver in that order, then decodes the reply and caches it in
 * sandbox mode. Banner results are wrapped in an HTML template and loaded on the main thread
 * through the handler, while clip and overlay results are parsed into tag lists and handed to
 * manager objects. Frequency capping is checked before each request and consumed when a WebView
 * finishes loading.
 */
package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDConnectivity;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * <p>
 * This class represent the ArenaDaemon Advertising manager.
 * </p>
 *
 */
public class BDArenaAdvConnector {

    protected static final String TAG = "BDArenaAdvConnector";
    /**
     * Values stored in errorListener to pick which failure callback callListener invokes;
     * GhostOverListener has no branch there, so overlay requests report their own errors.
     */
    protected static final int BannerListener = 0;
    protected static final int FullscreenBannerListener = 1;
    protected static final int ClipListener = 2;
    protected static final int GhostOverListener = 3;

    /**
     * Set in init on the main thread; dpToPx and the preference access read it, so it is null
     * until that posted init has run.
     */
    protected Context context;

    /**
     * Created in init on the main looper's thread, so updateWebView can post WebView loads to the
     * UI thread from the rotation thread or from any caller.
     */
    protected Handler handler;

    /**
     * Connection state for one exchange at a time: connectToAdv opens it, sender and receiver use
     * it, and closeConnection nulls all three.
     */
    protected Socket socket = null;
    protected BufferedWriter out;
    protected BufferedReader in;
    /**
     * Host and port are read once in the constructor from BDArenaSettings and never changed
     * afterwards in this class.
     */
    protected int port;
    protected String host;
    /**
     * Terminates each outgoing request and marks the end of the server's reply; receiver only
     * looks at its first character.
     */
    protected final String lineSeparator = "\r";
    /**
     * Template for banner and fullscreen pages: %d takes the WebView's layout width in pixels and
     * %s the decoded ad markup, centred in a transparent page. For a 320 dp banner on a display of
     * density 2.0, the div gets width:640px.
     */
    protected String BannerHtmlBaseContentString = "<html>" + "<head>" + "</head>" + "<body style=\"margin:0; background-color:transparent\">"
            + "<div style=\"width:%dpx; height:auto; display:table-cell; vertical-align:middle; text-align:center;\">"
            + "%s"
            + "</div>"
            + "</body>"
            + "</html>";



    /**
     * Clip managers created by requestAdClip; play, skip and resize calls are routed through them,
     * and a manager leaves the list through removeManagerFromArray.
     */
    private ArrayList<BDArenaAdvClipManager> clipManagerArray;
    /**
     * Activity currently resumed, kept up to date by ActivityLifecycleListener while an overlay
     * request is registered; null while that activity is paused.
     */
    private Activity ghostOverActivity;
    /**
     * Non-null from a successful overlay request until clearGhostOverManager; while it is set,
     * requestGhostOverAd refuses new requests with error 805.
     */
    private BDArenaAdvGhostOverManager ghostOverManager;

    /**
     * Set by performAdRequestWithParams from the ad type before any failure can be reported, so
     * callListener always refers to the most recent request.
     */
    protected int errorListener;
    /**
     * User agent string of the 320x53 WebView, sent with every request; it is an empty string when
     * it could not be read.
     */
    protected String userAgent;

    protected LinearLayout bannerView320x53, bannerView300x250, bannerView468x60, bannerView728x90, fullscreenSmartphoneBannerView, fullscreenTabletBannerView;
    protected BDArenaAdvWebView bannerWebView320x53, bannerWebView300x250, bannerWebView468x60, bannerWebView728x90, fullscreenSmartphoneWebView, fullscreenTabletWebView;

    protected BDArenaAdvConnectorListener listener;

    /**
     * Per-format in-flight markers. performAdRequestWithParams replaces the field with a fresh
     * true instance and resets that same instance to false after the socket exchange;
     * requestBannerWithFormat and the rotation thread skip a format while it is true.
     */
    protected CustomBoolean isBanner320x53RequestInAction, isBanner300x250RequestInAction, isBanner468x60RequestInAction, isBanner728x90RequestInAction, isFullscreenBannerSmartphoneRequestInAction, isFullscreenBannerTabletRequestInAction;
    /**
     * Per-format opt-in for rotation; the rotation thread only refreshes a format when its flag
     * and isRotationActive are both true.
     */
    protected boolean isRotationForBanner320x53Enabled, isRotationForBanner300x250Enabled, isRotationForBanner468x60Enabled, isRotationForBanner728x90Enabled;

    protected RotationThread rotationThread;
    /**
     * isCanceled ends the rotation loop when true; isRotationActive is the global rotation switch
     * toggled by startBannerRotation, stopBannerRotation and disconnect.
     */
    protected boolean isCanceled, isRotationActive;

    /**
     * Lifecycle callbacks registered on the Application during an overlay request, kept so they
     * can be unregistered on failure or in clearGhostOverManager.
     */
    private ActivityLifecycleListener activityListener;

    protected int bannerFormat, fullscreenBannerFormat;

    /***********************************************************************************************
     *
     * Supported banner formats
     *
     **********************************************************************************************/
    public class BDArenaAdvBannerFormat {
        /**
         * Banner identifiers 1 to 4 and fullscreen identifiers 5 and 6 don't overlap, so the
         * single bannerFormatString parameter can carry either kind.
         */
        public static final int BDArenaAdvBannerFormat320x53 = 1;
        public static final int BDArenaAdvBannerFormat300x250 = 2;
        public static final int BDArenaAdvBannerFormat468x60 = 3;
        public static final int BDArenaAdvBannerFormat728x90 = 4;
    }

    /***********************************************************************************************
     *
     * Supported fullscreen banner formats
     *
     **********************************************************************************************/
    public class BDArenaAdvFullscreenBannerFormat {
        /**
         * Sent as bannerFormatString with adType fullscreen_image; the smartphone view is 320x480
         * dp and the tablet view 1024x768 dp.
         */
        public static final int BDArenaAdvFullscreenBannerSmartphone = 5;
        public static final int BDArenaAdvFullscreenBannerTablet = 6;
    }

    /***********************************************************************************************
     *
     * Supported ads type
     *
     **********************************************************************************************/
    public class ARENA_ADV_TYPE {
        public static final int ARENA_ADV_TYPE_BANNER = 0;
        public static final int ARENA_ADV_TYPE_FULLSCREEN_IMAGE = 1;
        public static final int ARENA_ADV_TYPE_FULLSCREEN_CLIP = 2;
    }

    /***********************************************************************************************
     *
     * Constructor
     *
     * @param context
     *
     * @param listener a listener for ads events
     *
     **********************************************************************************************/
    protected BDArenaAdvConnector(final Context context, BDArenaAdvConnectorListener listener){
        // Only host, port and listener are set on the calling thread; everything else waits for
        // init on the main thread, so fields such as handler and the banner views stay null until
        // that posted runnable has run.
        port = BDArenaSettings.getArenaAdvPort();
        host = BDArenaSettings.getArenaAdvHost();
        this.listener = listener;

        (new Handler(context.getMainLooper())).post(new Runnable(){
            @Override
            public void run() {
                init(context);
            }});

    }

    /**
     * Runs once on the main thread: builds containers and WebViews, resets flags, reads the user
     * agent and only then starts the rotation thread, so the thread never runs before the views
     * and flags it reads exist.
     */
    private void init(final Context context){

        // Handler() binds to the current thread's looper, which is the main looper here because
        // init is only reached through the post in the constructor.
        handler = new Handler();

        // Assigned before the WebViews are sized, because dpToPx reads this.context.
        this.context = context;
        this.clipManagerArray = new ArrayList<BDArenaAdvClipManager>();

        // Each container wraps its content, so it takes the pixel size of the WebView added to it
        // below.
        this.bannerView320x53 = new LinearLayout(context);
        this.bannerView320x53.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.bannerView300x250 = new LinearLayout(context);
        this.bannerView300x250.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.bannerView468x60 = new LinearLayout(context);
        this.bannerView468x60.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.bannerView728x90 = new LinearLayout(context);
        this.bannerView728x90.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.fullscreenSmartphoneBannerView = new LinearLayout(context);
        this.fullscreenSmartphoneBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.fullscreenTabletBannerView = new LinearLayout(context);
        this.fullscreenTabletBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Any exception while building the WebViews is swallowed; views not yet created stay null,
        // and the request paths only partly cover that with null checks on webView.
        try {
            this.bannerWebView320x53 = new BDArenaAdvWebView(context);
            this.bannerWebView320x53.setWebViewClient(new CustomWebClient());
            // Sizes come from dpToPx, so on a density of 1.5 this WebView becomes 480 by 79 pixels
            // (53 times 1.5 is 79.5, truncated).
            this.bannerWebView320x53.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(53)));
            // Slot identifier for the frequency cap manager: it is checked before each request for
            // this view and consumed in onPageFinished.
            this.bannerWebView320x53.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_320x53");
            this.bannerView320x53.addView(bannerWebView320x53);

            this.bannerWebView300x250 = new BDArenaAdvWebView(context);
            this.bannerWebView300x250.setWebViewClient(new CustomWebClient());
            this.bannerWebView300x250.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
            this.bannerWebView300x250.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_300x250");
            this.bannerView300x250.addView(bannerWebView300x250);

            bannerWebView468x60 = new BDArenaAdvWebView(context);
            this.bannerWebView468x60.setWebViewClient(new CustomWebClient());
            this.bannerWebView468x60.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(468), dpToPx(60)));
            this.bannerWebView468x60.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_468x60");
            this.bannerView468x60.addView(bannerWebView468x60);

            bannerWebView728x90 = new BDArenaAdvWebView(context);
            this.bannerWebView728x90.setWebViewClient(new CustomWebClient());
            this.bannerWebView728x90.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
            this.bannerWebView728x90.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_728x90");
            this.bannerView728x90.addView(bannerWebView728x90);

            fullscreenSmartphoneWebView = new BDArenaAdvWebView(context);
            this.fullscreenSmartphoneWebView.setWebViewClient(new CustomWebClient());
            // Fullscreen smartphone view, 320 by 480 dp, converted to pixels like the banners.
            this.fullscreenSmartphoneWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(480)));
            this.fullscreenSmartphoneWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_SMARTPHONE");
            this.fullscreenSmartphoneBannerView.addView(fullscreenSmartphoneWebView);

            fullscreenTabletWebView = new BDArenaAdvWebView(context);
            this.fullscreenTabletWebView.setWebViewClient(new CustomWebClient());
            // Fullscreen tablet view, 1024 by 768 dp, converted to pixels like the banners.
            this.fullscreenTabletWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1024), dpToPx(768)));
            this.fullscreenTabletWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_TABLET");
            this.fullscreenTabletBannerView.addView(fullscreenTabletWebView);

        } catch (Exception e) {}

        // Rotation starts switched off both globally and per format; callers need
        // startBannerRotation plus enableRotationForBannerFormat before the thread does anything.
        this.isRotationActive = false;
        this.isBanner320x53RequestInAction = new CustomBoolean(false);
        this.isBanner300x250RequestInAction = new CustomBoolean(false);
        this.isBanner468x60RequestInAction = new CustomBoolean(false);
        this.isBanner728x90RequestInAction = new CustomBoolean(false);

        this.isRotationForBanner320x53Enabled = false;
        this.isRotationForBanner300x250Enabled = false;
        this.isRotationForBanner468x60Enabled = false;
        this.isRotationForBanner728x90Enabled = false;

        // Fullscreen request flags; a true value on either of them blocks
        // requestFullscreenBannerAdWithFormat for both formats.
        this.isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(false);
        this.isFullscreenBannerTabletRequestInAction = new CustomBoolean(false);

        // Read from a WebView so the server sees the same user agent as the ad page; the catch
        // covers the 320x53 view being null after a failed build.
        try {
            this.userAgent = this.bannerWebView320x53.getSettings().getUserAgentString();
        } catch(Exception e) { }
        // Never null from here on, so every request carries a user_agent string.
        if (this.userAgent == null) this.userAgent = "";

        // Started once per connector; it polls every second until rotation is active and the
        // player is authenticated.
        this.rotationThread = new RotationThread();
        this.rotationThread.start();
    }

    /***********************************************************************************************
     *
     * Update a WebView
     *
     * @param webView
     *
     * @param contentStr String to load
     *
     * @param bannerFormat banner width (unused)
     *
     **********************************************************************************************/
    protected void updateWebView(final BDArenaAdvWebView webView, final String contentStr, final int bannerFormat) {
        // The load runs on the handler's thread, the main one, so the rotation thread and other
        // callers never touch the WebView directly.
        handler.post(new Runnable() {
            public void run() {
                String customHtml;
                customHtml = contentStr;
                // A null base URL loads the string as an inline HTML page; links the ad opens then
                // go through CustomWebClient.shouldOverrideUrlLoading.
                webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
            }});
    }

    /***********************************************************************************************
     *
     * Notify the listener matching the current request type about an error
     *
     * @param error the error to report
     *
     **********************************************************************************************/
    protected void callListener(BDArenaError error){
        // Chooses the callback from errorListener as last set by performAdRequestWithParams. The
        // view argument is always null here, and GhostOverListener matches no branch, so overlay
        // failures produce no callback from this method.
        if (errorListener == BannerListener)            this.listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(null, error);
        else if (errorListener == FullscreenBannerListener)  this.listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(null, error);
        else if (errorListener == ClipListener)         this.listener.arenaAdvConnectorClipDidFailToReceiveAd(null, error);
    }

    /***********************************************************************************************
     *
     * Unregister the activity listener and release the ghost over manager
     *
     **********************************************************************************************/
    @SuppressLint("NewApi")
    protected void clearGhostOverManager() {
        // Unregisters through the Application of the activity the listener was created with, since
        // the currently resumed activity may be a different one.
        if (activityListener != null) {
            activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
            activityListener = null;
        }
        // Dropping the manager lets requestGhostOverAd accept a new request instead of failing
        // with 805.
        ghostOverManager = null;
    }

    /***********************************************************************************************
     *
     *  Closes socket connection
     *
     **********************************************************************************************/
    protected void closeConnection() {
        // Each stream and the socket are nulled after closing, so sender and receiver see them as
        // gone and a second call does nothing.
        try {
            if (out != null) {
                out.close();
                out = null;
            }
            if (in != null) {
                in.close();
                in = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /***********************************************************************************************
     *
     *  Performs ad request
     *
     **********************************************************************************************/
    protected int connectToAdv(BDParams params){
        // Returns 1 after the greeting matched and the request line was written, and -1 on any
        // failure; the caller then reads the reply with receiver and closes the connection.
        int prevPort = this.port;
        while (true) {
            try {
                // Opens a fresh connection for each request; the previous one has to have been
                // closed by the caller.
                this.socket = new Socket(this.host, this.port);
                // Every read after this waits at most 30 seconds; a timeout surfaces as an
                // IOException and ends in closeConnection and -1.
                socket.setSoTimeout(30000);

                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                char[] charArray = new char[1024];
                // The greeting has to arrive in this single read of up to 1024 chars; end of
                // stream right away means the server closed the connection.
                int read = in.read(charArray, 0, charArray.length);
                if (read == -1) {
                    closeConnection(); return -1;
                }
                String string = new String(charArray, 0, read);

                // The greeting has to match exactly, including its trailing newline; only then is
                // the request JSON written as one line.
                if (string.equals("welcome to arena adv\n")) {
                    BDLogger.d(TAG,"response received -> " + string, BDArenaSettings.isEnabledArenaAdvConsoleLog());
                    int ret = sender(params.getJSONObject().toString());
                    // sender returns 0 on success and -1 on failure; only -1 counts as a failure
                    // here.
                    if (ret == -1) {
                        closeConnection(); return -1;
                    }
                    else return 1;
                }

            } catch (IOException | JSONException  e){
                // IO failures and JSON serialisation failures both close whatever was opened and
                // return -1.
                closeConnection(); return -1;
            }
            // Reached only when the greeting didn't match. port is not changed inside the loop, so
            // this check holds and the method gives up after one attempt, logging that the server
            // is overloaded.
            if (this.port == prevPort) {
                BDLogger.d(TAG,"server overloaded", BDArenaSettings.isEnabledArenaAdvConsoleLog());
                return -1;
            }
        }
    }

    /***********************************************************************************************
     *
     * Disconnect from ad server
     **********************************************************************************************/
    protected void disconnect(){
        // Only turns the global rotation switch off; no socket stays open between requests, since
        // each request closes its own connection.
        if (this.isRotationActive) this.isRotationActive = false;
    }

    /***********************************************************************************************
     *
     * Convert DPI units to PX units
     *
     * @param dp DPI value
     *
     **********************************************************************************************/
    protected int dpToPx(int dp) {
        // applyDimension multiplies dp by the display density, and the cast truncates, so 53 dp at
        // density 1.5 gives 79 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.context.getResources().getDisplayMetrics());
    }

    /***********************************************************************************************
     *
     * Activate banner rotation for a specific format.
     *
     * @param bannerFormatIdentifier specify the banner format identifier.
     *
     **********************************************************************************************/
    public void enableRotationForBannerFormat(int bannerFormatIdentifier) {
        // Identifiers other than 1 to 4 are ignored. The flag only takes effect while
        // isRotationActive is also true.
        switch (bannerFormatIdentifier) {
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                this.isRotationForBanner320x53Enabled = true;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                this.isRotationForBanner300x250Enabled = true;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                this.isRotationForBanner468x60Enabled = true;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                this.isRotationForBanner728x90Enabled = true;
                break;
        }
    }

    /***********************************************************************************************
     *
     * Deactivate banner rotation for a specific format.
     *
     * @param bannerFormatIdentifier specify the banner format identifier.
     *
     **********************************************************************************************/
    public void disableRotationForBannerFormat(int bannerFormatIdentifier) {
        // Takes effect on the rotation thread's next pass; a request already in flight for the
        // format still completes and loads.
        switch (bannerFormatIdentifier) {
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                this.isRotationForBanner320x53Enabled = false;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                this.isRotationForBanner300x250Enabled = false;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                this.isRotationForBanner468x60Enabled = false;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                this.isRotationForBanner728x90Enabled = false;
                break;
        }
    }

    /***********************************************************************************************
     *
     * Retrieves the LinearLayout object that represents the Banner View for 300x250 format
     *
     * @return the LinearLayout object that represents the Banner View for 300x250 format
     *
     **********************************************************************************************/
    public LinearLayout getBannerViewForFormat300x250(){
        return this.bannerView300x250;
    }

    /***********************************************************************************************
     *
     * Retrieves the LinearLayout object that represents the Banner View for 320x53 format
     *
     * @return the LinearLayout object that represents the Banner View for 320x53 format
     *
     **********************************************************************************************/
    public LinearLayout getBannerViewForFormat320x53(){
        return this.bannerView320x53;
    }

    /***********************************************************************************************
     *
     * Retrieves the LinearLayout object that represents the Banner View for 468x60 format
     *
     * @return the LinearLayout object that represents the Banner View for 468x60 format
     *
     **********************************************************************************************/
    public LinearLayout getBannerViewForFormat468x60() {
        return this.bannerView468x60;
    }

    /***********************************************************************************************
     *
     * Retrieves the LinearLayout object that represents the Banner View for 728x90 format
     *
     * @return the LinearLayout object that represents the Banner View for 728x90 format
     *
     **********************************************************************************************/
    public LinearLayout getBannerViewForFormat728x90() {
        return this.bannerView728x90;
    }

    /***********************************************************************************************
     *
     * Retrieves the LinearLayout object that represents the Fullscreen Banner View for smartphone format
     *
     * @return the LinearLayout object that represents the Fullscreen Banner View for smartphone format
     *
     **********************************************************************************************/
    public LinearLayout getFullscreenSmartphoneBannerView() {
        return fullscreenSmartphoneBannerView;
    }

    /***********************************************************************************************
     *
     * Retrieves the LinearLayout object that represents the Fullscreen Banner View for tablet format
     *
     * @return the LinearLayout object that represents the Fullscreen Banner View for tablet format
     *
     **********************************************************************************************/
    public LinearLayout getFullscreenTabletBannerView() {
        return fullscreenTabletBannerView;
    }

    /***********************************************************************************************
     *
     * This getter returns the current Activity object used for the presentation of ghost over ad.
     *
     * @return the current Activity in use in the ghost over subsystem.
     *
     **********************************************************************************************/
    protected Activity getGhostOverActivity() {
        return ghostOverActivity;
    }

    /***********************************************************************************************
     *
     * Determines if banner rotation is active.
     *
     * @return true if banner rotation is active; false otherwise
     *
     **********************************************************************************************/
    public boolean isAdvBannerRotationActive(){
        return isRotationActive;
    }

    /***********************************************************************************************
     *
     * Determines if banner rotation option is enabled
     *
     * @return true if banner rotation option is enabled; false otherwise
     *
     **********************************************************************************************/
    public boolean isRotationActiveForBannerFormat(int bannerFormatIdentifier) {
        // Reports the per-format flag only, not the global isRotationActive switch; unknown
        // identifiers give false.
        switch (bannerFormatIdentifier) {
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                return isRotationForBanner320x53Enabled;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                return isRotationForBanner300x250Enabled;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                return isRotationForBanner468x60Enabled;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                return isRotationForBanner728x90Enabled;
        }
        return false;
    }

    /***********************************************************************************************
     *
     * Perform a Banner ad request
     *
     * @param bannerFormatIdentifier banner format
     *
     * @return the decoded ad content if an ad is received; null otherwise
     *
     **********************************************************************************************/
    protected String performAdRequestForBanner(int bannerFormatIdentifier){
        // The container is picked only to tell the listener which view is about to request. It
        // stays null for an unknown identifier, and performAdRequestWithParams then finds no view
        // and sends nothing.
        LinearLayout bannerView = null;
        switch (bannerFormatIdentifier) {
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                bannerView = this.bannerView320x53;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                bannerView = this.bannerView300x250;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                bannerView = this.bannerView468x60;
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                bannerView = this.bannerView728x90;
                break;
        }
        // Fired before any network work, on whatever thread called this method, including the
        // rotation thread.
        this.listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(bannerView);

        BDParams params = new BDParams();
        params.put("adType",            "banner");
        // The identifier travels as its decimal text, so format 3 (468x60) is sent as
        // banner_format "3" and parsed back with Integer.valueOf.
        params.put("bannerFormatString", ((Integer)bannerFormatIdentifier).toString());

        return this.performAdRequestWithParams(params);
    }

    /***********************************************************************************************
     *
     * Perform a Fullscreen Banner ad request
     *
     * @param fullscreenBannerIdentifier banner format
     *
     * @return the decoded ad content if an ad is received; null otherwise
     *
     **********************************************************************************************/
    protected String performAdRequestForFullscreenBanner(int fullscreenBannerIdentifier){
        LinearLayout bannerView = null;
        switch (fullscreenBannerIdentifier) {
            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
                bannerView = this.fullscreenSmartphoneBannerView;
                break;
            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
                bannerView = this.fullscreenTabletBannerView;
                break;
        }
        // Same notification pattern as for banners, with the fullscreen container, or null for an
        // unknown identifier.
        this.listener.arenaAdvConnectorWillStartRequestForFullscreenBannerView(bannerView);

        BDParams params = new BDParams();
        params.put("adType",            "fullscreen_image");
        params.put("bannerFormatString", ((Integer)fullscreenBannerIdentifier).toString());

        return this.performAdRequestWithParams(params);
    }

    /***********************************************************************************************
     *
     * Perform an ad request with the given parameters
     *
     * @param params BDParams object containing request parameters
     *
     * @return the decoded ad content if an ad is received; null otherwise
     *
     **********************************************************************************************/
    protected String performAdRequestWithParams(BDParams params) {

        // Returns the decoded ad content, a sandbox-cached copy, or null. Parse and decode
        // failures are reported through callListener with code 801, but a null result without any
        // callback also happens for unknown types or formats and for unrecognised response values.
        try {
            String adType = (String) params.get("adType");
            String bannerFormatString = (String) params.get("bannerFormatString");

            View adContainerView = null;
            BDArenaAdvWebView adWebView = null;
            CustomBoolean isRequestInAction = null;
            // Clip requests take their container from the params, ghostover needs no view at all,
            // and banner and fullscreen requests map their format to the matching WebView,
            // container and in-flight flag.
            if (adType.equals("clip")) {
                this.errorListener = ClipListener;
                adContainerView = (View) params.get("clipContainerView");
            } else if (adType.equals("ghostover")) {
                this.errorListener = GhostOverListener;
            } else {
                if (adType.equals("banner")) {
                    this.errorListener = BannerListener;
                    switch (Integer.valueOf(bannerFormatString)) {
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                            // A new CustomBoolean replaces the field, and the local keeps a
                            // reference to that same instance for the reset after the exchange.
                            this.isBanner320x53RequestInAction = new CustomBoolean(true);
                            isRequestInAction = this.isBanner320x53RequestInAction;
                            adWebView = this.bannerWebView320x53;
                            adContainerView = this.bannerView320x53;
                            break;
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                            this.isBanner300x250RequestInAction = new CustomBoolean(true);
                            isRequestInAction = this.isBanner300x250RequestInAction;
                            adWebView = this.bannerWebView300x250;
                            adContainerView = this.bannerView300x250;
                            break;
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                            this.isBanner468x60RequestInAction = new CustomBoolean(true);
                            isRequestInAction = this.isBanner468x60RequestInAction;
                            adWebView = this.bannerWebView468x60;
                            adContainerView = this.bannerView468x60;
                            break;
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                            this.isBanner728x90RequestInAction = new CustomBoolean(true);
                            isRequestInAction = this.isBanner728x90RequestInAction;
                            adWebView = this.bannerWebView728x90;
                            adContainerView = this.bannerView728x90;
                            break;
                    }
                } else if (adType.equals("fullscreen_image")) {
                    // Fullscreen formats map the same way, with errorListener pointing at the
                    // fullscreen failure callback.
                    this.errorListener = FullscreenBannerListener;
                    switch (Integer.valueOf(bannerFormatString)) {
                        case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
                            this.isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(true);
                            isRequestInAction = this.isFullscreenBannerSmartphoneRequestInAction;
                            adWebView = this.fullscreenSmartphoneWebView;
                            adContainerView = this.fullscreenSmartphoneBannerView;
                            break;
                        case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
                            this.isFullscreenBannerTabletRequestInAction = new CustomBoolean(true);
                            isRequestInAction = this.isFullscreenBannerTabletRequestInAction;
                            adWebView = this.fullscreenTabletWebView;
                            adContainerView = this.fullscreenTabletBannerView;
                            break;
                    }
                }
            }

            // Ghost over requests always proceed; the others only proceed when a container or
            // WebView was found, so an unknown format or a clip call without a container returns
            // null without contacting the server.
            if (this.errorListener == GhostOverListener || (adContainerView != null || adWebView != null)) {
                String environment = "live";
                // Sandbox mode is a global setting; it also turns on the local reply cache below.
                if (BDArenaSettings.isRunInSandbox()) environment = "sandbox";

                // Request envelope: method get_ad, with the actual fields nested under params.
                BDParams parm0 = new BDParams();
                parm0.put("method", "get_ad");

                BDParams parms = new BDParams();
                // Without an authenticated player the request is still sent, only without the
                // access token and the device fields, after a log line.
                if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
                    parms.put("access_token",               BDArenaConnectorCore.getInstance().getAccessToken());
                    // Device strings are sent Base64-encoded from their bytes in the platform
                    // default charset.
                    parms.put("device_system_name",         BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));
                    parms.put("device_system_version",      BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
                    parms.put("device_model",               BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));
                } else BDLogger.d(TAG,"In order to request an ad, the local player needs to be authenticated first." , BDArenaSettings.isEnabledArenaAdvConsoleLog());

                parms.put("user_agent", userAgent);

                parms.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
                parms.put("ad_type", adType);
                parms.put("environment", environment);
                // Null for ghostover and clip requests, which carry no format.
                parms.put("banner_format", bannerFormatString);

                // App and device identity fields are sent whether or not the player is
                // authenticated.
                parms.put("app_version",    BDUtils.getAppVersion(this.context));
                parms.put("app_identifier", BDUtils.getAppPackageName(this.context));
                parms.put("sdk_version",    "5.0.3");
                parms.put("udid",           BDUtils.getUniqueDeviceIdentifier());
                parms.put("advertising_id", BDUtils.getAdvertisingIdentifier());

                parms.put("network_reachability_status", BDConnectivity.getNetworkStatus(this.context));
                parms.put("telephony_radio_access_technology", BDConnectivity.getRadioAccessTechnology(this.context));

                parm0.put("params", parms);

                String adResponse = null;
                // A positive result means the request line went out; the reply is read up to the
                // first carriage return, and the connection is closed before parsing. On failure
                // adResponse stays null.
                if (this.connectToAdv(parm0) > 0) {
                    adResponse = this.receiver();
                    this.closeConnection();
                }
                // Reset right after the exchange and before parsing, so a failed parse doesn't
                // leave the format marked as in flight and skipped by later calls.
                if (isRequestInAction != null) isRequestInAction.setResult(false);

                // In sandbox mode, fall back to the last cached ad when the server gives no response
                if (adResponse == null && environment.equalsIgnoreCase("sandbox")) {
                    // Banner keys include the format, so each banner size caches separately; other
                    // ad types use one key per type, so both fullscreen formats share the same
                    // cached entry.
                    String  key;
                    if (adType.equalsIgnoreCase("banner"))
                        key = "arenadaemon_sandbox_" + adType + "_" + bannerFormatString;
                    else
                        key = "arenadaemon_sandbox_" + adType;
                    SharedPreferences settings = this.context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
                    // The cached value is the already decoded content saved in the ad_received
                    // branch, so it is returned as it is, without JSON parsing.
                    adResponse = settings.getString(key, null);
                    if (adResponse != null) {
                        return adResponse;
                    }
                }

                // The reply is a JSON object whose response field decides the outcome; if
                // adResponse is still null here, the parse throws and the catch blocks below
                // report 801.
                JSONObject jsonObject = new JSONObject(adResponse);
                String result = jsonObject.getString("response");

                // no_ad_available first tries the sandbox cache, as a missing reply does, and then
                // reports 801 and returns null.
                if (result == null || result.equals("no_ad_available")) {
                    if (environment.equalsIgnoreCase("sandbox")) {
                        String  key;
                        if (adType.equalsIgnoreCase("banner"))
                            key = "arenadaemon_sandbox_" + adType + "_" + bannerFormatString;
                        else
                            key = "arenadaemon_sandbox_" + adType;
                        SharedPreferences settings = this.context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
                        adResponse = settings.getString(key, null);
                        if (adResponse != null) {
                            return adResponse;
                        }
                    }

                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                    error.addParam("description", "No ad available");
                    this.callListener(error);
                    return  null;
                } else if (result.equals("adv_not_enabled")){
                    BDLogger.d(TAG,"BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@adv-service.example", BDArenaSettings.isEnabledArenaAdvConsoleLog());
                    // adv_not_enabled is reported as 802 and is never served from the cache.
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 802);
                    error.addParam("description", "Adv not enabled");
                    this.callListener(error);
                    return  null;
                } else if (result.equals("ad_received")) {
                    // data holds the ad Base64-encoded. For banners it is markup; for clips and
                    // overlays it is itself Base64 text of a JSON array, which the caller decodes
                    // again.
                    String responseDecoded = new String(BDBase64.decode(jsonObject.getString("data")));

                    // Every successful sandbox reply overwrites the cached entry for its key, so
                    // the fallback serves the latest ad of that type.
                    if (environment.equalsIgnoreCase("sandbox")) {
                        String  key;
                        if (adType.equalsIgnoreCase("banner"))
                            key = "arenadaemon_sandbox_" + adType + "_" + bannerFormatString;
                        else
                            key = "arenadaemon_sandbox_" + adType;
                        SharedPreferences settings = this.context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(key, responseDecoded);
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already hold the new value for the next read.
                        editor.apply();
                    }

                    return responseDecoded;
                } else
                    return null;
            }

        } catch (NullPointerException e) {
            // All three failure kinds map to the same 801 error through callListener and then fall
            // through to return null.
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            this.callListener(error);
        } catch (JSONException e) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            this.callListener(error);
        } catch (IOException e) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            this.callListener(error);
        } return null;
    }

    /***********************************************************************************************
     *
     * Play an ADV clip on a RelativeLayout
     *
     * @param containerView RelativeLayout in which to play the ADV clip
     *
     **********************************************************************************************/
    protected void playClipInView(RelativeLayout containerView) {
        // The first manager that accepts the container plays the clip; if none does, the caller
        // gets error 803 with that container.
        boolean playClipResult = false;

        // Iterating over a copy keeps the loop valid if a manager removes itself from
        // clipManagerArray during the call.
        for (final BDArenaAdvClipManager mClipManager : new ArrayList<BDArenaAdvClipManager>(this.clipManagerArray)) {
            playClipResult = mClipManager.playClipInView(containerView);
            if (playClipResult == true) break;
        }

        if (playClipResult == false){
            BDLogger.d(TAG,"In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 803);
            error.addParam("description", "Cannot play ad clip because the ad request missing");
            this.listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
        }
    }

    /***********************************************************************************************
     *
     * Play an ADV ghost over ad.
     *
     **********************************************************************************************/
    @SuppressLint("NewApi")
    protected boolean playGhostOverAd() {
        // With a manager ready, its playAd result is returned. Otherwise the lifecycle listener is
        // unregistered, the listener gets 801 and the method returns false.
        if (ghostOverManager != null) return ghostOverManager.playAd();
        else {
            if (activityListener != null) {
                activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                activityListener = null;
            }
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            error.addParam("details", "Before calling play, you need to perform an ad request");
            this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
        }
        return false;
    }

    /***********************************************************************************************
     *
     * Receive messages from socket connection
     *
     **********************************************************************************************/
    protected String receiver(){
        // Reads in chunks of up to 512 chars, accumulating them until a chunk contains the first
        // char of lineSeparator; text after it in that chunk is dropped. Chunks "abc" and then
        // "de" plus a carriage return plus "xy" return "abcde".
        char[] tmp = new char[512];
        String received = "";
        // A null in stream, as after closeConnection, and read timeouts both end in null.
        try {
            while(true) {
                int read = in.read(tmp, 0, tmp.length);
                if (read != -1) {
                    String arg0 = new String(tmp, 0, read);
                    int index0 = arg0.indexOf(lineSeparator.substring(0, 1));
                    if (index0 == -1) received += arg0;
                    else {
                        String string = received + arg0.substring(0, index0);
                        BDLogger.d(TAG,"response received -> " + string, BDArenaSettings.isEnabledArenaAdvConsoleLog());
                        return string;
                    }
                } else break;
            }
        } catch (NullPointerException | IOException e) { return null;}
        // Reached only when the stream ended before a separator arrived; whatever was accumulated
        // is discarded.
        return null;
    }

    /***********************************************************************************************
     *
     * Remove a BDArenaAdvClipManager from array
     *
     **********************************************************************************************/
    protected void removeManagerFromArray(BDArenaAdvClipManager object){
        // Removal is by equality; an object not in the list leaves it unchanged.
        this.clipManagerArray.remove(object);
    }

    /***********************************************************************************************
     *
     * Perform ad requst with BDArenaAdClipConfigData as parameter
     *
     * @param containerView RelativeLayout in which to play the ADV clip
     *
     * @param adClipConfigData BDArenaAdClipConfigData
     *
     **********************************************************************************************/
    protected void requestAdClip(final Context context, final RelativeLayout containerView, BDArenaAdClipConfigData adClipConfigData){
        // A null config is replaced with defaults, and a missing slot identifier becomes DEFAULT,
        // so capping always has a key.
        if (adClipConfigData == null) adClipConfigData = new BDArenaAdClipConfigData();
        if (adClipConfigData.getFrequencyCapSlotIdentifier() == null) adClipConfigData.setFrequencyCapSlotIdentifier("DEFAULT");

        // The cap is checked before any network traffic; a blocked slot gets 804 with the
        // container.
        if (!BDArenaFrequencyCapManager.canDisplayAdForItem(this.context, adClipConfigData.getFrequencyCapSlotIdentifier())) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
            error.addParam("description", "Blocked by frequency capping rules");
            this.listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
        } else {
            BDParams params = new BDParams();
            params.put("adType",            "clip");
            params.put("clipContainerView", containerView);

            // Blocks for the socket exchange. On null, any failure was already reported through
            // callListener with a null view, so nothing more is sent here.
            String adResponse = performAdRequestWithParams(params);

            if (adResponse == null) return;

            try {
                // The content returned for clips is Base64 text of a JSON array, so it is decoded
                // a second time.
                String responseDecoded = new String(BDBase64.decode(adResponse));

                JSONArray jsonArray = new JSONArray(responseDecoded);

                // An empty array means the server had nothing to play, which is reported as 801
                // with the container.
                if (jsonArray.length() == 0) {
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                    error.addParam("description", "No ad available");
                    this.listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
                    return;
                }

                ArrayList<TreeMap<String, String>> tagList = new ArrayList<TreeMap<String, String>>();

                for(int ind0 = 0; ind0 < jsonArray.length(); ind0 ++){
                    JSONObject jsonObject = jsonArray.getJSONObject(ind0);
                    // Only entries with both vast_url and video_player are kept; if none qualify,
                    // the manager still gets an empty list.
                    if (jsonObject.has("vast_url") && jsonObject.has("video_player")) {
                        TreeMap<String,String> auxMap = new TreeMap<String, String>();
                        auxMap.put("vast_url", jsonObject.getString("vast_url"));
                        auxMap.put("video_player", jsonObject.getString("video_player"));
                        tagList.add(auxMap);
                    }
                }

                BDArenaAdvClipManager mClipManager = new BDArenaAdvClipManager(context , this, tagList, containerView, adClipConfigData);

                // Added to the list before startJob, so play, skip and resize calls can reach it
                // as soon as it runs.
                this.clipManagerArray.add(mClipManager);
                mClipManager.startJob();

            } catch (IOException e) {
                // Decode and JSON failures of the inner payload are both reported as 500.
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description", "Internal Server Error");
                this.listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
            } catch (JSONException e) {
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description", "Internal Server Error");
                this.listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
            }
        }
    }

    /***********************************************************************************************
     *
     * Request a banner ad for a specific format
     *
     * @param bannerFormat banner format
     *
     **********************************************************************************************/
    public void requestBannerWithFormat(int bannerFormat){

        // Collects the format's width, rotation flag, WebView, container and in-flight state; an
        // unknown format returns at once without any callback.
        int width = 0;
        boolean isRequestForFormatActiveFromParams = false, isRequestForBannerFormatInAction = false;
        BDArenaAdvWebView webView = null;
        LinearLayout bannerContainerView = null;

        switch (bannerFormat) {
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                width = 320;
                isRequestForFormatActiveFromParams = this.isRotationForBanner320x53Enabled;
                webView = this.bannerWebView320x53;
                bannerContainerView = this.bannerView320x53;


                if (this.isBanner320x53RequestInAction != null) isRequestForBannerFormatInAction = this.isBanner320x53RequestInAction.getResult();
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                width = 300;
                isRequestForFormatActiveFromParams = this.isRotationForBanner300x250Enabled;
                webView = this.bannerWebView300x250;
                bannerContainerView = this.bannerView300x250;

                if (this.isBanner300x250RequestInAction != null)
                    isRequestForBannerFormatInAction = this.isBanner300x250RequestInAction.getResult();
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                width = 468;
                isRequestForFormatActiveFromParams = this.isRotationForBanner468x60Enabled;
                webView = this.bannerWebView468x60;
                bannerContainerView = this.bannerView468x60;


                if (this.isBanner468x60RequestInAction != null) isRequestForBannerFormatInAction = this.isBanner468x60RequestInAction.getResult();
                break;
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                width = 728;
                isRequestForFormatActiveFromParams = this.isRotationForBanner728x90Enabled;
                webView = this.bannerWebView728x90;
                bannerContainerView = this.bannerView728x90;


                if (this.isBanner728x90RequestInAction != null) isRequestForBannerFormatInAction = this.isBanner728x90RequestInAction.getResult();
                break;
            default:
                return;
        }

        // While global rotation is on and this format takes part in it, single requests are
        // refused with 800, leaving the format to the rotation thread.
        if (this.isRotationActive && isRequestForFormatActiveFromParams) {
            BDLogger.d(TAG,"BDArenaAdvConnector has banner rotation option activated. To perform single ad calls, first stop ad rotation." , BDArenaSettings.isEnabledArenaAdvConsoleLog());
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 800);
            error.addParam("description", "Banner rotation option is active");
            this.listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerContainerView, error);
        } else {
            // A request already in flight for this format makes the call a silent no-op.
            if (isRequestForBannerFormatInAction) return;

            if (webView != null) {
                // The frequency cap is checked by the WebView's slot identifier; the display is
                // only consumed later, in onPageFinished.
                if (!(BDArenaFrequencyCapManager.canDisplayAdForItem(this.context, webView.getFrequencyCapSlotIdentifier()))) {
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
                    error.addParam("description", "Blocked by frequency capping rules");
                    this.listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerContainerView, error);
                    return;
                }
            }

            // Runs the socket exchange on the calling thread and blocks until it ends or times
            // out.
            String adResponse = this.performAdRequestForBanner(bannerFormat);
            if (adResponse != null) {
                // The div width is the WebView's pixel width from init, not the format's dp width;
                // for 728x90 at density 2.0 it is 1456.
                final String customHtmlString = String.format(BannerHtmlBaseContentString, webView.getLayoutParams().width, adResponse);
                this.updateWebView(webView, customHtmlString, width);
            }
        }
    }

    /***********************************************************************************************
     *
     * Request a Fullscreen banner ad for a specific format
     *
     * @param fullscreenBannerFormat fullscreen banner format
     *
     **********************************************************************************************/
    public void requestFullscreenBannerAdWithFormat(int fullscreenBannerFormat){

        // A pending request on either fullscreen format blocks any new fullscreen request
        if (this.isFullscreenBannerSmartphoneRequestInAction != null && this.isFullscreenBannerSmartphoneRequestInAction.getResult()) return;
        if (this.isFullscreenBannerTabletRequestInAction != null && this.isFullscreenBannerTabletRequestInAction.getResult()) return;

        BDArenaAdvWebView webView = null;
        LinearLayout fullscreenContainerView = null;

        // An unknown identifier leaves webView null, which skips the cap check, and
        // performAdRequestWithParams then returns null, so nothing is loaded.
        switch (fullscreenBannerFormat) {
            case BDArenaAdvConnector.BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
                webView = this.fullscreenSmartphoneWebView;
                fullscreenContainerView = this.fullscreenSmartphoneBannerView;
                break;
            case BDArenaAdvConnector.BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
                webView = this.fullscreenTabletWebView;
                fullscreenContainerView = this.fullscreenTabletBannerView;
                break;
        }

        if (webView != null) {
            // Same cap check as for banners, reported through the fullscreen failure callback.
            if (!(BDArenaFrequencyCapManager.canDisplayAdForItem(this.context, webView.getFrequencyCapSlotIdentifier()))) {
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
                error.addParam("description", "Blocked by frequency capping rules");
                this.listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(fullscreenContainerView, error);
                return;
            }
        }

        String adResponse = this.performAdRequestForFullscreenBanner(fullscreenBannerFormat);
        if (adResponse != null) {
            final String customHtmlString = String.format(BannerHtmlBaseContentString, webView.getLayoutParams().width, adResponse);
            // Unlike banners, there is no rotation check; the page load ends in onPageFinished,
            // which consumes the cap and notifies the listener.
            this.updateWebView(webView, customHtmlString, 0);
        }
    }

    /***********************************************************************************************
     *
     * Perform ad request for Ghost Over
     *
     * @param activity Activity on which to perform the the ghost over ad
     *
     **********************************************************************************************/
    @SuppressLint("NewApi")
    protected void requestGhostOverAd(Activity activity){

        // Application.registerActivityLifecycleCallbacks exists from API level 14, so older
        // systems get 801 immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
            return;
        }

        // Only one overlay ad at a time: a manager left from an earlier request blocks new ones
        // until clearGhostOverManager.
        if (ghostOverManager != null) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 805);
            error.addParam("description", "Ad is ready to play or is already on screen");
            this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
            return;
        }

        BDArenaAdClipConfigData adClipConfigData = new BDArenaAdClipConfigData();
        // Overlay ads share the single slot DEFAULT_GHOSTOVER for capping, and the manager
        // receives the same identifier.
        adClipConfigData.setFrequencyCapSlotIdentifier("DEFAULT_GHOSTOVER");
        if (!BDArenaFrequencyCapManager.canDisplayAdForItem(this.context, adClipConfigData.getFrequencyCapSlotIdentifier())) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
            error.addParam("description", "Blocked by frequency capping rules");
            this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
        } else {
            // The listener is registered before the request, so activity switches during the
            // blocking exchange still update ghostOverActivity.
            ghostOverActivity = activity;
            activityListener = new ActivityLifecycleListener(ghostOverActivity);
            activityListener.startActivity.getApplication().registerActivityLifecycleCallbacks(activityListener);

            BDParams params = new BDParams();
            params.put("adType",            "ghostover");
            String adResponse = performAdRequestWithParams(params);

            // performAdRequestWithParams sends no callback for overlay requests, so each failure
            // below unregisters the lifecycle listener and reports through the overlay callback
            // itself.
            if (adResponse == null) {
                if (activityListener != null) {
                    activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                    activityListener = null;
                }
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");
                this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
                return;
            }

            try {
                // As with clips, the content is Base64 text of a JSON array and is decoded a
                // second time.
                String responseDecoded = new String(BDBase64.decode(adResponse));
                JSONArray jsonArray = new JSONArray(responseDecoded);

                // An empty array ends the request with 801 after the lifecycle listener has been
                // unregistered.
                if (jsonArray.length() == 0) {
                    if (activityListener != null) {
                        activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                        activityListener = null;
                    }
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                    error.addParam("description", "No ad available");
                    this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
                    return;
                }

                ArrayList<TreeMap<String, String>> tagList = new ArrayList<TreeMap<String, String>>();

                for (int ind0 = 0; ind0 < jsonArray.length(); ind0++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(ind0);
                    // Overlay entries only need vast_url; entries without it are skipped, and an
                    // all-skipped array still yields an empty list.
                    if (jsonObject.has("vast_url")) {
                        TreeMap<String, String> auxMap = new TreeMap<String, String>();
                        auxMap.put("vast_url", jsonObject.getString("vast_url"));
                        tagList.add(auxMap);
                    }
                }

                // Created with the connector's context; the lifecycle listener stays registered,
                // so ghostOverActivity keeps tracking the resumed activity while the manager
                // works.
                ghostOverManager = new BDArenaAdvGhostOverManager(this.context, this, adClipConfigData.getFrequencyCapSlotIdentifier());
                ghostOverManager.setTagList(tagList);
                ghostOverManager.startJob();

            } catch (IOException e) {
                // Decode or JSON failures of the inner payload unregister the listener and report
                // 500.
                if (activityListener != null) {
                    activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                    activityListener = null;
                }
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description", "Internal Server Error");
                this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
            } catch (JSONException e) {
                if (activityListener != null) {
                    activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                    activityListener = null;
                }
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description", "Internal Server Error");
                this.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
            }
        }
    }

    /***********************************************************************************************
     *
     * Resize an ADV clip on a RelativeLayout
     *
     * @param containerView RelativeLayout in which to resize the ADV clip
     *
     * @param w new width
     *
     * @param h new height
     *
     **********************************************************************************************/
    protected void resizeClipInView(RelativeLayout containerView, int w, int h) {
        // Every manager gets the resize call; there is no result and no error when none of them
        // holds this container.
        for (final BDArenaAdvClipManager mClipManager : new ArrayList<BDArenaAdvClipManager>(this.clipManagerArray)) {
            mClipManager.resizeClipInView(containerView, w, h);
        }
    }

    /***********************************************************************************************
     *
     * Send messages through socket connection
     *
     * @param string String to send
     *
     **********************************************************************************************/
    protected int sender(String string){
        // Returns -2 for a null string, -1 with no open connection or on a write failure, and 0
        // once the string and separator are flushed.
        if (string == null) return -2;
        if (this.socket != null && this.out != null) {
            BDLogger.d(TAG,"request sent", BDArenaSettings.isEnabledArenaAdvConsoleLog());
            try {
                this.out.write(string);
                // The carriage return marks the end of the request for the server.
                this.out.write(lineSeparator);
                this.out.flush();
                return 0;
            } catch (IOException e1) {
                return -1;
            }
        }
        return -1;
    }

    /***********************************************************************************************
     *
     * Skip an ADV clip on a RelativeLayout
     *
     * @param containerView RelativeLayout in which to skip the ADV clip
     *
     **********************************************************************************************/
    protected void skipClipInView(RelativeLayout containerView) {
        // Same routing as playClipInView: the first manager that accepts wins, otherwise the
        // caller gets 803.
        boolean skipClipResult = false;

        for (final BDArenaAdvClipManager mClipManager : new ArrayList<BDArenaAdvClipManager>(this.clipManagerArray)) {
            skipClipResult = mClipManager.skipClipInView(containerView);
            if (skipClipResult == true) break;
        }

        if (skipClipResult == false){
            BDLogger.d(TAG,"In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 803);
            error.addParam("description", "Cannot play ad clip because the ad request missing");
            this.listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
        }
    }

    /***********************************************************************************************
     *
     * Activate rotation for all active formats.
     *
     **********************************************************************************************/
    public void startBannerRotation() {
        // Only flips the flag; the rotation thread sees it within about a second while idle, or
        // after its current ten-second pause.
        if (this.isRotationActive == true) return;
        this.isRotationActive = true;
    }

    /***********************************************************************************************
     *
     * Deactivate rotation for all active formats.
     *
     **********************************************************************************************/
    public void stopBannerRotation() {
        // Requests already running on the rotation thread finish and still load.
        if (this.isRotationActive == false) return;
        this.isRotationActive = false;
    }

    /***********************************************************************************************
     *
     * Tracks the currently resumed Activity for the ghost over subsystem
     *
     **********************************************************************************************/
    @SuppressLint("NewApi")
    private class ActivityLifecycleListener implements android.app.Application.ActivityLifecycleCallbacks {

        /**
         * The activity the listener was registered from; its Application is used for
         * unregistering.
         */
        public Activity startActivity;

        public ActivityLifecycleListener(Activity activity) {
            this.startActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resumed activity becomes the overlay target.
            BDArenaGhostOver.log(TAG, "Activity resumed: " + activity.getLocalClassName());
            ghostOverActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            BDArenaGhostOver.log(TAG, "Activity paused: " + activity.getLocalClassName());
            // Null while no activity is in the foreground, until the next resume.
            ghostOverActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) { }

        @Override
        public void onActivityStarted(Activity activity) {  }
    }

    /***********************************************************************************************
     *
     * Thread created to perform auto refresh of banner ad
     *
     **********************************************************************************************/
    protected class RotationThread extends Thread {

        @Override
        public void run() {

            // Formats are visited in this fixed order in each cycle.
            int[] bannerFormats = {BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53, BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250, BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60, BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90};
            int width;
            boolean isRequestInAction, isRequestForFormatActive;

            BDArenaAdvWebView webView = null;
            LinearLayout bannerContainerView = null;


            // Loops until isCanceled is set; each cycle refreshes the eligible formats one after
            // another and then sleeps ten seconds.
            while (isCanceled == false) {

                // Idle polling: one-second naps while the core is missing, the player is not
                // authenticated or rotation is off.
                if (BDArenaConnectorCore.getInstance() == null || !BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() || isRotationActive == false) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) { }
                    continue;
                }

                for (int bannerFormat : bannerFormats) {
                    width = 0;
                    isRequestInAction = false;
                    isRequestForFormatActive = false;

                    switch (bannerFormat) {
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
                            width = 320;
                            webView = bannerWebView320x53;
                            bannerContainerView = bannerView320x53;

                            if (isBanner320x53RequestInAction != null) isRequestInAction = isBanner320x53RequestInAction.getResult();
                            isRequestForFormatActive = isRotationForBanner320x53Enabled;
                            break;
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
                            width = 300;
                            webView = bannerWebView300x250;
                            bannerContainerView = bannerView300x250;

                            if (isBanner300x250RequestInAction != null) isRequestInAction = isBanner300x250RequestInAction.getResult();
                            isRequestForFormatActive = isRotationForBanner300x250Enabled;
                            break;
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
                            width = 468;
                            webView = bannerWebView468x60;
                            bannerContainerView = bannerView468x60;

                            if (isBanner468x60RequestInAction != null) isRequestInAction = isBanner468x60RequestInAction.getResult();
                            isRequestForFormatActive = isRotationForBanner468x60Enabled;
                            break;
                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
                            width = 728;
                            webView = bannerWebView728x90;
                            bannerContainerView = bannerView728x90;

                            if (isBanner728x90RequestInAction != null) isRequestInAction = isBanner728x90RequestInAction.getResult();
                            isRequestForFormatActive = isRotationForBanner728x90Enabled;
                            break;
                        default:
                            return;
                    }

                    // Formats with a request in flight, for example from requestBannerWithFormat,
                    // or without rotation enabled are skipped in this cycle.
                    if (isRequestInAction || !isRequestForFormatActive) continue;

                    if (webView != null) {
                        // A capped format reports 804 on every cycle for as long as it stays
                        // capped.
                        if (!(BDArenaFrequencyCapManager.canDisplayAdForItem(context, webView.getFrequencyCapSlotIdentifier()))) {
                            BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
                            error.addParam("description", "Blocked by frequency capping rules");
                            listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerContainerView, error);
                            continue;
                        }
                    }

                    // Sequential and blocking: with two formats enabled, a cycle makes two socket
                    // exchanges in turn before the ten-second sleep.
                    String adResponse = performAdRequestForBanner(bannerFormat);
                    if (adResponse != null) {
                        final String customHtmlString = String.format(BannerHtmlBaseContentString, webView.getLayoutParams().width, adResponse);
                        updateWebView(webView, customHtmlString, width);
                    }
                }

                // The pause starts after the last request returns, so the interval between
                // refreshes is ten seconds plus the request time.
                try { Thread.sleep(10000); } catch (InterruptedException e) { }
            }
        }
    }

    /***********************************************************************************************
     *
     * Custom BOOL type
     *
     **********************************************************************************************/
    protected class CustomBoolean {
        /**
         * Shared by reference: the same instance is set true through a field and reset through a
         * local in performAdRequestWithParams, while readers poll it through the field.
         */
        private boolean result;

        public CustomBoolean(boolean result){
            this.result = result;
        }

        public boolean getResult() {
            return result;
        }

        public void setResult(boolean result){
            this.result = result;
        }
    }

    /***********************************************************************************************
     *
     * Custom WebViewClient for ADV sub system. Listen for some web view events.
     *
     **********************************************************************************************/
    private class CustomWebClient extends WebViewClient {
        public CustomWebClient(){
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the connector's six WebViews open the landing screen, but the method returns
            // true for any view, so no WebView ever navigates by itself.
            if (view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90 || view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
                listener.arenaAdvConnectorWillPresentLandingScreen(view);
                BDArenaConnectorCore.getInstance().showAdvAcitivty(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            LinearLayout bannerContainerView=null;

            // Load errors in a banner view report 801 through the banner callback with its
            // container; fullscreen views use the fullscreen callback.
            if (view == bannerWebView320x53|| view == bannerWebView300x250|| view == bannerWebView468x60|| view == bannerWebView728x90) {
                if (view == bannerWebView320x53) bannerContainerView = bannerView320x53;
                else if (view == bannerWebView300x250) bannerContainerView = bannerView300x250;
                else if (view == bannerWebView468x60) bannerContainerView = bannerView468x60;
                else if (view == bannerWebView728x90) bannerContainerView = bannerView728x90;

                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");
                listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerContainerView, error);
            } else if (view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
                if (view == fullscreenSmartphoneWebView) bannerContainerView = fullscreenSmartphoneBannerView;
                else if (view == fullscreenTabletWebView) bannerContainerView = fullscreenTabletBannerView;

                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");
                listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(bannerContainerView, error);
            }
        }

        @Override
        public void onPageFinished(WebView view,String url) {

            // Display is consumed when a page finishes loading in any BDArenaAdvWebView, counting
            // the ad as shown against its slot.
            if (view instanceof BDArenaAdvWebView){
                BDArenaAdvWebView bannerWebView = (BDArenaAdvWebView)view;
                BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, bannerWebView.getFrequencyCapSlotIdentifier());
            }

            // After that, the listener hears which container now holds an ad.
            if (view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90) {
                LinearLayout bannerContainerView=null;

                if (view == bannerWebView320x53) bannerContainerView = bannerView320x53;
                else if (view == bannerWebView300x250) bannerContainerView = bannerView300x250;
                else if (view == bannerWebView468x60) bannerContainerView = bannerView468x60;
                else if (view == bannerWebView728x90) bannerContainerView = bannerView728x90;
                listener.arenaAdvConnectorDidReceiveAdForBannerView(bannerContainerView);
            } else if (view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
                if (view == fullscreenSmartphoneWebView) listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(fullscreenSmartphoneBannerView);
                else if (view == fullscreenTabletWebView) listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(fullscreenTabletBannerView);
            }

        }
    }
}
