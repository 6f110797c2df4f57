/*
 * Bridges the BDGhostover interstitial player into Google Mobile Ads custom-event mediation.
 * requestInterstitialAd stores the mediation listener and builds one request URL from accountInfo
 * plus the URL-encoded ad parameters. It then asks the shared BDGhostover instance to load that
 * URL. The inner listener turns player callbacks into the mediation listener's loaded, failed,
 * opened, clicked and closed events. showInterstitial plays the ad only after a ready signal has
 * set ghostOverReay.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.os.Bundle;

import com.calrolin.ghostover.BDGhostover;
import com.calrolin.ghostover.BDGhostoverError;
import com.calrolin.ghostover.BDGhostoverListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GADMGhostOverAdapter implements CustomEventInterstitial {
	/**
	 * Set by the ready callback or by error code 805; until then showInterstitial does nothing.
	 */
	private boolean ghostOverReay = false;

	private BDGhostover mGhostOver;
	private CustomEventInterstitialListener customEventInterstitialListener;	

	@Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String accountInfo, MediationAdRequest mediationAdRequest, Bundle adParams) {
        this.customEventInterstitialListener = customEventInterstitialListener;
        
        mGhostOver = BDGhostover.getInstance();
        
        // If the shared instance is null, the request ends with a network-error failure.
        if (mGhostOver != null) {            
        	BDGhostoverListenerImpl listener = new BDGhostoverListenerImpl();
            mGhostOver.setListener(listener);
            
            // Params {a=1, b=2} become "a=1&b=2", in keySet order; null or empty params leave an
            // empty string.
            String targets = "";
            if (adParams != null && adParams.size() > 0) {
            	boolean first = true;
            	for (String key : adParams.keySet()) {
            		if (!first) {
            			targets += "&";
            		}
            		targets += key + "=" + adParams.get(key);
            		first = false;
            	}
            }
            
            String targetsEncoded = "";
            try {
            	// The joined string is encoded as a single value ("a%3D1%26b%3D2"), so all pairs
            	// arrive inside cust_params.
            	targetsEncoded = URLEncoder.encode(targets, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
            
            // The parameter is joined with '&', so accountInfo must already contain a query part.
            String requestURL = accountInfo + "&cust_params=" + targetsEncoded;
            
            String[] ghostoverUrls = new String[1];
            ghostoverUrls[0] = requestURL;
            mGhostOver.requestAd(ghostoverUrls);
            
        } else {
        	customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
    }

	@Override
	public void showInterstitial() {
        // Before readiness the call is ignored and no mediation event fires.
        if (ghostOverReay) {
       		mGhostOver.playAd();
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
    
    /**
     * Break, completion and an orientation timeout are all reported as onAdClosed.
     */
    private class BDGhostoverListenerImpl extends BDGhostoverListener {

		@Override
		public void ghostOverDidBreak(BDGhostover ghostOver, long event) {
			customEventInterstitialListener.onAdClosed();
		}

		@Override
		public void ghostOverDidFailToReceiveAd(BDGhostover ghostOver, BDGhostoverError error) {
			// Code 805 is handled as a successful load that allows playback; every other error is
			// reported as no fill.
			if (error.getCode() == 805) {
				ghostOverReay = true;
        		customEventInterstitialListener.onAdLoaded();
        	} else {
        		customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        	}
		}

		@Override
		public void ghostOverDidReachCompletion(BDGhostover ghostOver, long currentTime) {
			customEventInterstitialListener.onAdClosed();
		}

		@Override
		public void ghostOverDidStartPlayback(BDGhostover ghostOver, long event) {
			customEventInterstitialListener.onAdOpened();
		}

		@Override
		public void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover ghostOver, long currentTime) {
			customEventInterstitialListener.onAdClosed();
		}

		@Override
		public void ghostOverReadyToPlay(BDGhostover ghostOver) {
			ghostOverReay = true;
    		customEventInterstitialListener.onAdLoaded();
		}

		@Override
		public void ghostOverWillPresentLandingScreen(BDGhostover ghostOver) {
			customEventInterstitialListener.onAdClicked();
        	customEventInterstitialListener.onAdLeftApplication();
		}

	}
    
}
