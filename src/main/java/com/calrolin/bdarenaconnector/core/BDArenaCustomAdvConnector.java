/*
 * Requests custom ads from the arena ad server and shows banner ads in a WebView placed inside a
 * caller's LinearLayout. requestCustomBannerWithFormat checks the format, builds a sized
 * BDArenaAdvWebView with a CustomWebClient, adds it to the container and starts a background
 * thread. The thread packs its request into BDParams and calls performAdRequestWithParams, which
 * sends a get_ad request, parses the JSON reply and returns the Base64-decoded ad HTML or null.
 * Returned HTML is wrapped in BannerHtmlBaseContentString and loaded, and CustomWebClient then
 * reports load success, load errors and link taps to the listener. The bannerFormat field is
 * shared between the public call and the thread, which copies it when it is constructed.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDConnectivity;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BDArenaCustomAdvConnector used by BDArena to request custom advs
 *
 */
public class BDArenaCustomAdvConnector extends BDArenaAdvConnector{

    protected static final String TAG = "BDArenaCustomAdvConnector";

    protected BDArenaCustomAdvConnector(Context context, BDArenaAdvConnectorListener listener) {
        super(context, listener);
    }

    /**
     * Returns the decoded ad HTML only when the server answers ad_received; every other path
     * returns null. The no_ad_available and adv_not_enabled replies, a missing or unreadable
     * reply, and I/O failures are reported through callListener with code 801 or 802. An
     * unrecognised response string returns null without notifying the listener.
     */
    @Override
    protected String performAdRequestWithParams(BDParams parameters) {

        try {
            String adType = (String) parameters.get("adType");
            String bannerFormatString = (String) parameters.get("bannerFormatString");
            LinearLayout targetView = (LinearLayout) parameters.get("targetView");
            BDArenaAdvWebView targetWebView = (BDArenaAdvWebView) parameters.get("targetWebView");

            // Sets errorListener to 2 for clip, 0 for banner and 1 for fullscreen_image; any other
            // type leaves its current value unchanged.
            if (adType.equals("clip")){

                errorListener = 2;

            }else if (adType.equals("banner")){

                errorListener = 0;

            }else if (adType.equals("fullscreen_image")){

                errorListener = 1;
            }

            // With neither a container nor a web view there is nowhere to show the ad, so the
            // method returns before any network work and without calling the listener.
            if (targetView == null && targetWebView == null) {
                return null;
            }

            String environment = "live";
            if (BDArenaSettings.isRunInSandbox()) {
                environment = "sandbox";
            }

            BDParams parentRequestParameters = new BDParams();
            parentRequestParameters.put("method", "get_ad");

            BDParams advParameters = new BDParams();

            // Without an authenticated local player the request still goes out, but without the
            // access token or the device fields; only a log line marks the difference.
            if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
                advParameters.put("access_token", BDArenaConnectorCore.getInstance().getAccessToken());
                // Device name, version and model are sent as Base64 of their default-charset bytes
                // rather than as plain text.
                advParameters.put("device_system_name", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));
                advParameters.put("device_system_version", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
                advParameters.put("device_model", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));

            }else{
                BDLogger.d(TAG, "In order to request an ad, the local player needs to be authenticated first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
            }
            advParameters.put("user_agent", userAgent);
            advParameters.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
            advParameters.put("ad_type", adType);
            advParameters.put("environment", environment);

            advParameters.put("banner_format", bannerFormatString);

            advParameters.put("app_version", BDUtils.getAppVersion(context));
            advParameters.put("app_identifier", BDUtils.getAppPackageName(context));
            advParameters.put("sdk_version", "5.0.3");
            advParameters.put("udid", BDUtils.getUniqueDeviceIdentifier());
            advParameters.put("advertising_id", BDUtils.getAdvertisingIdentifier());
            advParameters.put("network_reachability_status", BDConnectivity.getNetworkStatus(context));
            advParameters.put("telephony_radio_access_technology", BDConnectivity.getRadioAccessTechnology(context));

            parentRequestParameters.put("params", advParameters);

            String response = null;

            // The reply is read only when connectToAdv returns a positive value, and the
            // connection is closed straight after that single read; otherwise response stays null
            // and the JSON parsing below fails into one of the catch blocks.
            int advConnection = connectToAdv(parentRequestParameters);

            if (advConnection > 0){
                response = receiver();
                closeConnection();
            }

            JSONObject jsonResponse = new JSONObject(response);

            String advResponse = jsonResponse.getString("response");

            if (advResponse == null || advResponse.equals("no_ad_available")) {

                BDArenaError bdrror = new BDArenaError("ArenaErrorDomain", 801);
                bdrror.addParam("description", "No ad available");
                callListener(bdrror);

            } else if (advResponse.equals("adv_not_enabled")) {

                BDLogger.d(TAG, "BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@gameservice.example", BDArenaSettings.isEnabledArenaAdvConsoleLog());
                BDArenaError bdrror = new BDArenaError("ArenaErrorDomain", 802);
                bdrror.addParam("description", "Adv not enabled");
                callListener(bdrror);

            } else if (advResponse.equals("ad_received")){

                // The data field carries the ad markup in Base64; it is decoded and rebuilt as a
                // String using the default charset.
                String clipHtml = new String(BDBase64.decode(jsonResponse.getString("data")));
                return clipHtml;
            }

        } catch (NullPointerException npe) {

            BDArenaError bdrror = new BDArenaError("ArenaErrorDomain", 801);
            bdrror.addParam("description", "No ad available");
            callListener(bdrror);

        } catch (JSONException e) {

            BDArenaError bdrror = new BDArenaError("ArenaErrorDomain", 801);
            bdrror.addParam("description", "No ad available");
            callListener(bdrror);

        } catch (IOException e) {

            BDArenaError bdrror = new BDArenaError("ArenaErrorDomain", 801);
            bdrror.addParam("description", "No ad available");
            callListener(bdrror);

        }

        return null;

    }

    /**
     * Handles page events for one banner web view and reports them against the container it was
     * created for, not against the web view.
     */
    private class CustomWebClient extends WebViewClient {

        private LinearLayout bannerView;

        public CustomWebClient(LinearLayout anchorView){
            this.bannerView = anchorView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            listener.arenaAdvConnectorDidReceiveAdForBannerView(bannerView);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            BDArenaError bdrror = new BDArenaError("ArenaErrorDomain", 801);
            bdrror.addParam("description", "No ad available");
            listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerView, bdrror);
        }



        /**
         * Every link the ad tries to open is handed to showAdvAcitivty, and returning true keeps
         * the banner web view itself on the ad page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            listener.arenaAdvConnectorWillPresentLandingScreen(view);
            BDArenaConnectorCore.getInstance().showAdvAcitivty(url);
            return true;
        }
    }

    /**
     * Runs one banner request off the calling thread, since performAdRequestWithParams blocks on
     * network I/O.
     */
    private class AdvRequestBannerInViewWithFormat extends Thread {

        private BDArenaAdvWebView targetWebView;
        private LinearLayout targetView;
        private int bannerWidth;
        /**
         * Copied from the outer bannerFormat when this object is constructed, so a later
         * requestCustomBannerWithFormat call that changes the shared field does not change a
         * request already created.
         */
        private final int requestFormat = bannerFormat;

        public AdvRequestBannerInViewWithFormat(LinearLayout targetView, BDArenaAdvWebView targetWebView, int bannerWidth){
            this.targetView = targetView;
            this.targetWebView = targetWebView;
            this.bannerWidth = bannerWidth;
        }

        @Override
        public void run() {
            // The listener hears about the start before any network work, and hears nothing
            // further from this method if no HTML comes back.
            listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(targetView);

            BDParams parameters = new BDParams();
            parameters.put("adType", "banner");
            parameters.put("bannerFormatString", Integer.valueOf(requestFormat).toString());
            parameters.put("targetView", targetView);
            parameters.put("targetWebView", targetWebView);

            String adContent = performAdRequestWithParams(parameters);

            if (adContent != null){
                // Formats the HTML template with the pixel width set on the web view at creation,
                // for example dpToPx(320) for format 1, while updateWebView receives the width in
                // dp units, 320.
                String preString = String.format(BannerHtmlBaseContentString, targetWebView.getLayoutParams().width, adContent);
                updateWebView(targetWebView, preString, bannerWidth);
            }
        }
    }

    /**
     * Formats 1 to 4 map to 320x53, 300x250, 468x60 and 728x90 in dp units; any other value, or a
     * null container, returns without adding a view or sending a request.
     */
    public void requestCustomBannerWithFormat(LinearLayout targetView, int bannerFormat){

        if (targetView == null){
            return;
        }

        // Stored before validation, so an unknown format still overwrites the shared field even
        // though no request follows.
        this.bannerFormat = bannerFormat;
        int width = 0;

        switch (bannerFormat){
            case 1 : // 320x53
                width = 320;
                break;
            case 2 : // 300x250
                width = 300;
                break;
            case 3 : // 468x60
                width = 468;
                break;
            case 4 : // 728x90
                width = 728;
                break;
            default:
                return;
        }

        // The web view is created, sized and added to the container on the calling thread; only
        // the ad request runs in the background.
        final BDArenaAdvWebView webView = new BDArenaAdvWebView(context);
        webView.setWebViewClient(new CustomWebClient(targetView));

        switch (bannerFormat){
            case 1 : // 320x53
                webView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(53)));
                break;
            case 2 : // 300x250
                webView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
                break;
            case 3 : // 468x60
                webView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(468), dpToPx(60)));
                break;
            case 4 : // 728x90
                webView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
                break;
            default:
                return;
        }

        // The empty web view is added to the container before the ad arrives, so space for the
        // banner is reserved straight away.
        targetView.addView(webView);

        new AdvRequestBannerInViewWithFormat(targetView, webView, width).start();

    }
}
