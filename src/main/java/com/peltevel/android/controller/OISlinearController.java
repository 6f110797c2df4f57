/*
 * Plays, pauses, resumes and stops the model's current linear ad, which is either a video in the
 * ad view or an image in an HTML page driven by a timer. The constructor registers these four
 * actions as the model's linear listener, so the model triggers them. Each branches on the current
 * ad's media type, and a type that matches neither branch changes nothing. A current ad must be
 * set before any of them, skip included.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OISlinearController {

	private OISmodel model;
	/**
	 * Playback position read right after a pause, replayed by resumeLinear so the video continues
	 * from the same point.
	 */
	private int videoPositionOnPause = 0;

	public OISlinearController(OISmodel model) {
		this.model = model;
		
		model.setLinearListener(new OISmodel.LinearListener() {
			
			@Override
			public void onPauseLinear(boolean keep) {
				pauseLinear(keep);
			}
			
			@Override
			public void onStartLinear() {
				startLinear();
			}
			
			@Override
			public void onStopLinear() {
				stopLinear();
			}

			@Override
			public void onResumeLinear() {
				resumeLinear();
			}
		});
	}
	
	private String OISimageScalerJS() {
		try {
			StringBuffer fileData = new StringBuffer();
			// Loads the scaler script relative to the package of OISvpaidInterface and keeps its
			// lines with newline breaks; any failure prints the trace and yields an empty script,
			// so the image page still loads, only without scaling.
			InputStream in = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
            while ((line = reader.readLine()) != null) fileData.append(line+"\n");
            return fileData.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * This method will stop the current image or video tile to allow only showing the background and menu plus controls 
	 */
	private void pauseLinear(boolean keepBackground) {
	    // Unless the background is kept, the video is shrunk to 1x1 and locked against resizing,
	    // so only the background and menu controls stay visible. An image ad only has its timer
	    // paused.
	    if(model.getCurrentAd().getMediaType() == "video") {
	    	model.getAdView().pause();
	    	videoPositionOnPause = model.getAdView().getCurrentPosition();
	    	
	    	if(!keepBackground) {
		    	model.getAdView().setDimensions(1, 1, 0, 0);
		    	model.getAdView().setResizeable(false);
	    	}
	    }
	    else if(model.getCurrentAd().getMediaType() == "image") {
	    	model.getLinearImageTimer().pause();
	    }
	}
	
	/**
	 * This method will resume all content from the resume timing and show or hide the correct layers  
	 */
	private void resumeLinear() {
		if(model.getCurrentAd().getMediaType() == "video") {
	    	// Restores the position saved on pause, then re-enables resizing before restoring the
	    	// model's full ad dimensions, undoing the 1x1 shrink.
	    	model.getAdView().seekTo(videoPositionOnPause);
	    	model.getAdView().start();
	    	model.getAdView().setResizeable(true);
	        model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0);
		}
	    else if(model.getCurrentAd().getMediaType() == "image") {
	    	model.getLinearImageTimer().start();
	    }
	}
	
	private void startLinear() {
		if (model.getCurrentAd().getMediaType() == "video") {

			
			// Resizing is enabled before the dimensions are set, and any earlier playback is
			// stopped before the new path is loaded.
			model.getAdView().setResizeable(true);
			model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0);
			model.getAdView().stopPlayback();
			model.getAdView().setVisibility(View.VISIBLE);
            model.getAdView().setMediaDimensions(model.getCurrentAd().getMediaWidth(), model.getCurrentAd().getMediaHeight());
            // Scalable with aspect ratio gives ORIGINAL_SCALED, scalable without it gives
            // SCALED_NOASPECT, and non-scalable gives ORIGINAL_UNSCALED.
            if(model.getCurrentAd().isMediaScalable()) {
                if(model.getCurrentAd().isMediaMaintainAspectRatio()) {
                	model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_SCALED);
                } else {
                	model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.SCALED_NOASPECT);
                }
            } else {
            	model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_UNSCALED);
            }
			model.getAdView().setVideoPath(model.getCurrentAd().getMediaFile());
			model.getAdView().setFocusable(false);
			model.getAdView().start();
			model.getBackgroundView().setVisibility(View.VISIBLE);
			// Color.parseColor throws IllegalArgumentException if the configured colour string is
			// not recognised.
			model.getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getLinearBackgroundColor()));
		} else if (model.getCurrentAd().getMediaType() == "image") {

			// The sizing value becomes the scaleMode variable that the scaler script reads:
			// original, scale or noasp, chosen the same way as the video screen modes.
			String sizing = "original";
			if (model.getCurrentAd().isMediaScalable()) {
				if (model.getCurrentAd().isMediaMaintainAspectRatio()) {
					sizing = "scale";
				} else {
					sizing = "noasp";
				}
			}
			
			String linearImageUrl = OIShttp.setPlaceholder(model.getCurrentAd().getMediaFile());

			// The image URL is HTML-encoded so quotes or ampersands in it cannot break the src
			// attribute.
			String data = "<html><head><script type='text/javascript' language='javascript'> var scaleMode = \""+ sizing +"\"; "+ OISimageScalerJS() +"</script></head><body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\"><img src=\"" + TextUtils.htmlEncode(linearImageUrl) + "\" id=\"ad\" onload=\"scaleAd();\"/></body></html>";
			model.getImageView().loadDataWithBaseURL("", data, "text/html", "utf-8", null);
			model.prepareLinear();
			model.getImageView().setFocusable(false);
			model.getImageView().setVisibility(View.VISIBLE);
			
			// Check for duration
			int duration = model.getConfig().getMaxLinearImageDuration();
			// Uses the smaller of the config maximum and a positive ad duration, e.g. maximum 10
			// with ad 6 gives 6, ad 15 gives 10, and ad 0 keeps 10.
			if (model.getCurrentAd().getDuration() > 0 && model.getCurrentAd().getDuration() < duration) {
				duration = model.getCurrentAd().getDuration();
			}			
			model.initLinearImageTimer(duration);
	
			model.getLinearImageTimer().start();
		}
	}
	
	private void stopLinear() {
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().stopPlayback();
			model.getAdView().setVisibility(View.INVISIBLE);
		} else if (model.getCurrentAd().getMediaType() == "image") {
			model.getLinearImageTimer().cancel();
			model.getImageView().setVisibility(View.INVISIBLE);
		}
		// The close button is hidden only when a listener is registered, and progress is reset for
		// the next ad.
		if (model.getCloseButtonListener() != null) {
			model.getCloseButtonListener().onHideLinearCloseButton();
		}
		
		model.resetProgress();
	}	
	
	/**
	 * Skipping is the same as stopping, so it also needs a current ad in the model.
	 */
	public void skip() {
		stopLinear();
	}
}
