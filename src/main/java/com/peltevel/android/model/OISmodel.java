/*
 * Drives an ad player inside a host RelativeLayout. It loads queued ad URIs for a slot, parses
 * each one into an OISad, picks a playback state from the parsed type, and lays out and shows the
 * matching view. Host code talks to it through the public listener fields and the
 * setter-registered listener interfaces, which are called back to start, pause, stop and decorate
 * playback. A 250 ms loop on the video view, and a timer for image ads, drive progress, countdown
 * and quartile trackers, mirrored to Open Measurement or Moat viewability when the ad carries a
 * verification. A slot must be chosen with setCurrentAdSlot, after setCurrentMidrollAt for
 * midrolls, and each way an ad ends returns to setCurrentAd to take the next one.
 */
package com.peltevel.android.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iab.omid.library.arenadaemon.Omid;
import com.iab.omid.library.arenadaemon.adsession.AdEvents;
import com.iab.omid.library.arenadaemon.adsession.AdSession;
import com.iab.omid.library.arenadaemon.adsession.AdSessionConfiguration;
import com.iab.omid.library.arenadaemon.adsession.AdSessionContext;
import com.iab.omid.library.arenadaemon.adsession.Owner;
import com.iab.omid.library.arenadaemon.adsession.Partner;
import com.iab.omid.library.arenadaemon.adsession.VerificationScriptResource;
import com.iab.omid.library.arenadaemon.adsession.video.InteractionType;
import com.iab.omid.library.arenadaemon.adsession.video.Position;
import com.iab.omid.library.arenadaemon.adsession.video.VastProperties;
import com.iab.omid.library.arenadaemon.adsession.video.VideoEvents;
import com.moat.analytics.mobile.mpub.MoatAdEvent;
import com.moat.analytics.mobile.mpub.MoatAdEventType;
import com.moat.analytics.mobile.mpub.MoatFactory;
import com.moat.analytics.mobile.mpub.ReactiveVideoTracker;
import com.moat.analytics.mobile.mpub.ReactiveVideoTrackerPlugin;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.utils.OIStimer;
import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OIScountdownView;
import com.peltevel.android.view.OISdialogView;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISdisplayWebViewClient;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISlinearButtonMenuPlusView;
import com.peltevel.android.view.OISlinearButtonMenuView;
import com.peltevel.android.view.OISlinearIconMenuView;
import com.peltevel.android.view.OISlinearImageView;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISsponsorView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OISmodel {

    /**
     * Advertising identifier info, written by the background thread started in the constructor. It
     * stays null until that lookup finishes, and because it is static it is shared by every
     * instance.
     */
    private static OISenv.AdInfo adInfo;
    /**
     * Static, so each new model replaces the context that getContext returns for all instances,
     * including the click handlers that start activities with it.
     */
    private static Context context;
    private boolean adFullscreen;
    private int adViewHeight, adViewWidth;
    /**
     * Both values are kept in whole seconds by their setters, and contentDuration also seeds the
     * midroll schedule.
     */
    private int contentDuration, contentPosition;
    /**
     * Heights of the sponsor and countdown bars that sit at the top or the bottom of the ad area.
     * updateOffsets recomputes them each time they are read.
     */
    private int offsetTop, offsetBottom;
    /**
     * Ad playback position in milliseconds, captured when a pause-on-focus or resume-on-focus flag
     * is set. resumeLinear seeks back to it.
     */
    private int resumeAdOnPosition;
    private boolean contentPaused;
    /**
     * Guards prepareLinear so that the start trackers and the played-ad count run once per ad. It
     * is cleared when a new ad is loaded and when the state becomes idle.
     */
    private boolean linearIsPrepaired;
    /**
     * Last seen mute state of the music stream. The progress loop reports mute and unmute only
     * when this changes, not on every tick.
     */
    private boolean muted;
    private boolean omidActivated;
    /**
     * Listener slots assigned directly by the instream and display controllers. Any of them may be
     * null, and each use checks for that.
     */
    public OISinstreamController.ResponseListener rListener;
    public OISdisplayAdController.ResponseListener darListener;
    public OIS.TrackingListener tListener;
    /**
     * Armed when the ad is left for a click-through or an app launch. The focus callback and
     * resumeLinear use it to resume at resumeAdOnPosition.
     */
    private boolean resumeAdOnFocus = false;
    /**
     * When set, resumeLinear only seeks back to the saved position and resumes playback only if
     * forced.
     */
    private boolean pauseAdOnFocus = false;

    private AdEvents omidAdEvents;

    private AdSession omidAdSession;

    private AudioManager audio;
    private CloseButtonListener closeButtonListener;
    private CountdownListener countdownListener;
    private DisplayAdListener displayAdListener;
    private LinearListener linearListener;
    private LinearMenuListener linearMenuListener;
    private LinearMenuPlusListener linearMenuPlusListener;
    private NonLinearListener nonLinearListener;
    private SponsorListener sponsorListener;
    private VpaidInterfaceListener vpaidInterfaceListener;
    private VpaidListener vpaidListener;

    /**
     * Number of prepared ads per slot, keyed "preroll", "midroll" and "postroll". setCurrentAd
     * compares each count with the slot maximum from the config.
     */
    private HashMap<String, Integer> playedAds;
    private OISad currentAd;
    private OISconfig config;
    private OISenv env;
    private OISwebView webView;

    private ReactiveVideoTracker moatVideoTacker;

    private Map<String, String> moatAdIds;

    private OIStimer linearImageTimer;

    /**
     * reminder holds non-linear markup carried over from a preroll response to a later overlay
     * slot. current is the queue of ad URIs still to load for the slot. state is the last name
     * passed to setState.
     */
    private String reminder = "", adSlot, current[], state;
    private VideoEvents omidVideoEvents;

    private RelativeLayout adHolder;
    private ProgressBar progressView;
    private View backgroundView;
    private OIScountdownView countdownView;
    private OIScloseButtonView linearCloseButton, nonLinearCloseButton;
    private OISlinearAdView adView;

    private OISlinearIconMenuView linearIconMenuView;
    private OISlinearButtonMenuView linearButtonMenuView;
    private OISlinearButtonMenuPlusView linearButtonMenuPlusView;
    private OISlinearImageView imageView;
    private OISoverlayAdView overlayView;
    private OISdisplayAdView displayAdView;
    private OISsponsorView sponsorView;
    private OISvpaidAdView vpaidView;

    /**
     * Starts true, so the first progress tick of the first ad reports willShowAd.
     */
    private boolean firstProgressUpdate = true;

    /**********
     * Constructor
     **********/

    public OISmodel(Context ctx, RelativeLayout adHolder) {
        // The config and environment come first because the placeholder ad needs the config, and
        // later calls read both of them.
        config = new OISconfig();
        env = new OISenv(ctx);
        state = "idle";
        currentAd = new OISad(config);
        adSlot = "";
        // prepareLinear reads the count for the current slot without a null check, so the three
        // keys must exist before any ad plays.
        resetAdCounter();

        context = ctx;
        this.adHolder = adHolder;
        offsetTop = 0;
        offsetBottom = 0;

        // The advertising ID lookup runs off the calling thread. A failure is only printed and
        // leaves adInfo null.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adInfo = OISenv.getAdvertisingIdInfo(context);
                    Log.i("", "adInfo " + adInfo.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

        try {
            // If activation fails with an illegal argument, omidActivated stays false, and
            // setupViewabilityTracker then uses Moat verification instead.
            omidActivated = Omid.activateWithOmidApiVersion(Omid.getVersion(), ctx);
        } catch (IllegalArgumentException e) {
            omidActivated = false;
        }

        audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The mute state starts from the current music volume, so the first loop tick does not
        // report a change that never happened.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            muted = true;
        } else {
            muted = false;
        }


        // Children are added in stacking order, with each later child of the RelativeLayout drawn
        // above the earlier ones. The clickable background ends up at the bottom and the close
        // buttons on top.
        if (adHolder != null) {
            backgroundView = new View(context);
            backgroundView.setVisibility(View.GONE);
            // The clickable background catches taps around a smaller video and sends them into the
            // same linear click handling as taps on the video itself.
            backgroundView.setClickable(true);
            backgroundView.setFocusable(false);
            adHolder.addView(backgroundView);

            progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressView.setLayoutParams(params);
            progressView.setVisibility(View.GONE);

            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handleLinearClick();
                }
            });

            adView = new OISlinearAdView(context);
            adView.setZOrderMediaOverlay(true);
            adHolder.addView(adView);

            imageView = new OISlinearImageView(context);
            adHolder.addView(imageView);

            adHolder.addView(progressView);

            countdownView = new OIScountdownView(context);
            adHolder.addView(countdownView);

            sponsorView = new OISsponsorView(context);
            adHolder.addView(sponsorView);

            linearIconMenuView = new OISlinearIconMenuView(context);
            linearIconMenuView.setClickListener(new OISlinearIconMenuView.ClickListener() {
                @Override
                public void onClick(String url) {
                    // An icon menu link opens a new in-app web view. It goes into the configured
                    // click-through container if there is one, otherwise over the ad holder, and
                    // the linear ad is paused with touched false while it is open.
                    OISmodel.this.webView = new OISwebView(context);
                    if (config.getClickThruView() != null) {
                        config.getClickThruView().addView(OISmodel.this.webView, 5000, 5000);
                    }
                    else {
                        adHolder.addView(OISmodel.this.webView, 5000, 5000);
                    }

                    if (linearListener != null)
                        linearListener.onPauseLinear(false);

                    OISmodel.this.webView.setCloseListener(new OISwebView.CloseListener() {
                        @Override
                        public void onClose() {
                            // Closing detaches the web view from whichever parent it was added to,
                            // hides it and drops the reference, then resumes the ad.
                            if (OISmodel.this.webView != null) {
                                if (config.getClickThruView() != null) {
                                    config.getClickThruView().removeView(OISmodel.this.webView);
                                }
                                else {
                                    adHolder.removeView(OISmodel.this.webView);
                                }
                                OISmodel.this.webView.removeAllViews();
                                OISmodel.this.webView.hide();
                                OISmodel.this.webView = null;
                            }

                            resumeLinear();
                        }
                    });

                    OISmodel.this.webView.touch(url);
                }
            });
            adHolder.addView(linearIconMenuView);

            linearButtonMenuView = new OISlinearButtonMenuView(context);
            adHolder.addView(linearButtonMenuView);

            linearButtonMenuPlusView = new OISlinearButtonMenuPlusView(context);
            adHolder.addView(linearButtonMenuPlusView);

            nonLinearCloseButton = new OIScloseButtonView(context);
            // Closing an overlay is left entirely to the non-linear listener; no tracker is called
            // here.
            nonLinearCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (nonLinearListener != null) {
                        nonLinearListener.onCloseOverlay();
                    }
                }
            });
            adHolder.addView(nonLinearCloseButton);

            linearCloseButton = new OIScloseButtonView(context);
            // A manual close repeats the cleanup of a natural end but sends no complete tracker.
            // It then moves to the next queued ad of the same slot and re-arms the once-per-ad
            // willShowAd flag.
            linearCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (linearListener != null) {
                        linearListener.onStopLinear();
                    }
                    if (countdownListener != null) {
                        countdownListener.onHideCountdown();
                    }
                    if (sponsorListener != null) {
                        sponsorListener.onHideSponsor();
                    }
                    if (linearMenuListener != null) {
                        linearMenuListener.onHideLinearIconMenu();
                        linearMenuListener.onHideLinearButtonMenu();
                    }
                    if (linearMenuPlusListener != null) {
                        linearMenuPlusListener.onHideLinearButtonMenuPlus();
                    }
                    setCurrentAd(adSlot);
                    firstProgressUpdate = true;
                }
            });
            adHolder.addView(linearCloseButton);
        }

        // A tap on the video counts only when the ad has a click-through URL. A tap on an image
        // always reaches handleLinearClick, which applies its own checks.
        adView.setTouchListener(new OISlinearAdView.TouchListener() {
            @Override
            public void onTouch() {
                if (currentAd.getClickThrough().length() > 0) {
                    handleLinearClick();
                }
            }
        });

        imageView.setTouchListener(new OISlinearImageView.TouchListener() {
            @Override
            public void onTouch() {
                handleLinearClick();
            }
        });

        adView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Every 250 ms while the video view is shown, this reveals the button menus once
            // playback has passed zero and reports progress. It also updates the countdown and
            // sponsor bars, fires quartile trackers and watches the music volume for mute changes.
            private Runnable onEvery250ms = new Runnable() {
                public void run() {
                    if (adView != null && linearButtonMenuView != null && adView.getCurrentPosition() > 0) {
                        linearButtonMenuView.setVisibility(View.VISIBLE);
                    }

                    if (adView != null && linearButtonMenuPlusView != null && adView.getCurrentPosition() > 0) {
                        linearButtonMenuPlusView.setVisibility(View.VISIBLE);
                    }

                    if (adView.isPlaying() && adView.getDuration() > 0) {
                        // willShowAd fires once per ad: with autostart on, on the first tick with a
                        // known duration. The flag is reset wherever an ad ends.
                        if (firstProgressUpdate) {
                            firstProgressUpdate = false;
                            if (rListener != null)
                                rListener.willShowAd();
                            if (darListener != null)
                                darListener.willShowAd();
                        }
                        if (rListener != null)
                            rListener.updateProgress(adView.getDuration(), adView.getCurrentPosition(), adView.getBufferPercentage());

                        // Percent played uses integer math. For example, 5000 ms of a 20000 ms ad
                        // gives 5000*100/20000 = 25, which selects firstQuartile below.
                        int percent = (((int) (double) adView.getCurrentPosition()) * 100) / adView.getDuration();

                        if (config.isCountdownEnabled()) {
                            if (countdownListener != null)
                                countdownListener.onShowCountdown(adView.getDuration(), adView.getCurrentPosition(), percent);
                        } else {
                            if (countdownListener != null)
                                countdownListener.onHideCountdown();
                        }

                        if (config.isSponsorEnabled()) {
                            if (sponsorListener != null)
                                sponsorListener.onShowSponsor();
                        }


                        else {
                            if (sponsorListener != null)
                                sponsorListener.onHideSponsor();
                        }

                        // Only the highest quartile reached is tried on each tick. The viewability
                        // event goes out only when callTrackerAndDelete returns true for that
                        // quartile.
                        if (percent >= 75) {
                            if (currentAd.callTrackerAndDelete("thirdQuartile")) {
                                callViewabilityTracker("thirdQuartile", adView.getCurrentPosition());
                            }
                        }
                        else if (percent >= 50) {
                            if (currentAd.callTrackerAndDelete("midpoint")) {
                                callViewabilityTracker("midpoint", adView.getCurrentPosition());
                            }
                        }
                        else if (percent >= 25) {
                            if (currentAd.callTrackerAndDelete("firstQuartile")) {
                                callViewabilityTracker("firstQuartile", adView.getCurrentPosition());
                            }
                        }
                    }
                    // The loop reschedules itself only while the video view is shown, so hiding
                    // the view ends it. Each later onPrepared starts a new loop.
                    if (adView.isShown()) {
                        adView.postDelayed(this, 250);
                    }
                    // A change to or from zero on the music stream counts as mute or unmute. It is
                    // sent to both the ad trackers and viewability.
                    int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume == 0 && !muted) {
                        muted = true;
                        currentAd.callTracker("mute");
                        callViewabilityTracker("mute", adView.getCurrentPosition());
                    } else if (currentVolume > 0 && muted) {
                        muted = false;
                        currentAd.callTracker("unmute");
                        callViewabilityTracker("unmute", adView.getCurrentPosition());
                    }
                }
            };

            @Override
            public void onPrepared(MediaPlayer arg0) {
                // prepareLinear does its work once per ad, but the 250 ms loop is posted again on
                // every prepare.
                prepareLinear();
                adView.postDelayed(onEvery250ms, 250);
            }
        });

        adView.setStateListener(new OISlinearAdView.StateListener() {
            @Override
            public void onFinish() {
                // On the natural end of the video, complete is tracked and linear playback and its
                // bars and menus are hidden. setCurrentAd then loads the next ad in the slot or
                // ends the slot.
                currentAd.callTracker("complete");
                callViewabilityTracker("complete", adView.getCurrentPosition());

                if (linearListener != null)
                    linearListener.onStopLinear();

                if (countdownListener != null) {
                    countdownListener.onHideCountdown();
                }

                if (sponsorListener != null) {
                    sponsorListener.onHideSponsor();
                }

                if (linearMenuListener != null) {
                    linearMenuListener.onHideLinearIconMenu();
                    linearMenuListener.onHideLinearButtonMenu();
                }
                if (linearMenuPlusListener != null) {
                    linearMenuPlusListener.onHideLinearButtonMenuPlus();
                }

                setCurrentAd(adSlot);
                firstProgressUpdate = true;
            }

            @Override
            public void onFocus() {
                // Playback resumes after a return from a click-through. The exception is the
                // in-app alert flow with empty icon and button lists, where the web view's close
                // listener calls resumeLinear instead.
                if (resumeAdOnFocus) {
                    if (config.isClickThruAlertEnabled() &&
                            !config.isOpenClickThruExternal() &&
                            currentAd != null &&
                            currentAd.getLinearMenuIcons() != null &&
                            currentAd.getLinearMenuIcons().isEmpty() &&
                            currentAd.getLinearMenuButtons() != null &&
                            currentAd.getLinearMenuButtons().isEmpty()) {
                        return;
                    }
                    else {
                        resumeLinear();
                    }
                }
            }

            @Override
            public void onPause() {
                currentAd.callTracker("pause");
                callViewabilityTracker("pause", adView.getCurrentPosition());
            }

            @Override
            public void onPlay() {
                // A play at position 0 is the first start, which prepareLinear reports, so only
                // later plays count as a resume.
                if (adView.getCurrentPosition() > 0) {
                    currentAd.callTracker("resume");
                    callViewabilityTracker("resume", adView.getCurrentPosition());
                }
            }
        });

        adView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call its
                // completion listener. The error is tracked and the next queued ad is loaded.
                currentAd.callTracker("error");
                callViewabilityTracker("error", adView.getCurrentPosition());
                setCurrentAd(adSlot);
                return true;
            }
        });

        // The image timer length comes from the configured maximum image duration. The tick
        // handler still scales progress to the ad's own duration when it has one.
        initLinearImageTimer(config.getMaxLinearImageDuration());
    }

    /**********
     * Publics
     **********/

    public boolean getAdFullscreen() {
        return adFullscreen;
    }

    public RelativeLayout getAdHolder() {
        return adHolder;
    }

    public OISlinearAdView getAdView() {
        return adView;
    }

    public int getAdViewHeight() {
        return adViewHeight;
    }

    public int getAdViewWidth() {
        return adViewWidth;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public CloseButtonListener getCloseButtonListener() {
        return closeButtonListener;
    }

    public OISconfig getConfig() {
        return config;
    }

    public int getContentPosition() {
        // Returns 0 until both position and duration are known, so no position is reported for
        // content whose length is still unset.
        if (contentPosition > 0 && contentDuration > 0) {
            return contentPosition;
        }
        return 0;
    }

    public OIScountdownView getCountdownView() {
        return countdownView;
    }

    public OISad getCurrentAd() {
        return currentAd;
    }

    public String getCurrentAdSlot() {
        return adSlot;
    }

    public OISdisplayAdView getDisplayAdView() {
        return displayAdView;
    }

    public OISlinearImageView getImageView() {
        return imageView;
    }

    public OISlinearButtonMenuPlusView getLinearButtonMenuPlusView() {
        return linearButtonMenuPlusView;
    }

    public OISlinearButtonMenuView getLinearButtonMenuView() {
        return linearButtonMenuView;
    }

    public OIScloseButtonView getLinearCloseButton() {
        return linearCloseButton;
    }

    public OISlinearIconMenuView getLinearIconMenuView() {
        return linearIconMenuView;
    }

    public OIStimer getLinearImageTimer() {
        return linearImageTimer;
    }

    public LinearListener getLinearListener() {
        return linearListener;
    }

    public OIScloseButtonView getNonLinearCloseButton() {
        return nonLinearCloseButton;
    }

    public int getOffsetBottom() {
        // The offsets are recomputed from the current bar heights on every read, because those
        // heights depend on layout.
        updateOffsets();
        return offsetBottom;
    }

    public int getOffsetTop() {
        updateOffsets();
        return offsetTop;
    }

    public OISoverlayAdView getOverlayView() {
        return overlayView;
    }

    public OISinstreamController.ResponseListener getResponseListener() {
        return rListener;
    }

    public OISsponsorView getSponsorView() {
        return sponsorView;
    }

    public String getState() {
        return state;
    }

    public VpaidInterfaceListener getVpaidInterfaceListener() {
        return vpaidInterfaceListener;
    }

    public OISvpaidAdView getVpaidView() {
        return vpaidView;
    }

    public OISwebView getWebView() {
        return webView;
    }

    public static OISenv.AdInfo getAdInfo() {
        return adInfo;
    }

    public static Context getContext() {
        return context;
    }

    public void handleLinearClick() {
        // Taps at position 0 or 1 ms are ignored, so a tap before the ad has really started does
        // nothing.
        if (adView.getCurrentPosition() <= 1) {
            return;
        }

        // When the ad has icon menu entries, a tap fades the icon menu instead of opening a
        // click-through.
        if (linearMenuListener != null && currentAd.getLinearMenuIcons() != null && currentAd.getLinearMenuIcons().size() > 0) {
            linearMenuListener.onFadeLinearIconMenu();
        }
        else if (currentAd.getClickThrough().length() > 0 && adView != null) {

            boolean delegate;
            boolean appInstalled = false;
            // A non-empty click extension is used as a package name. If that package has a launch
            // intent, the app is opened directly, the click is tracked, and the ad is set to
            // resume when focus returns.
            if (!currentAd.getClickExtension().equals("")) {
                PackageManager manager = getContext().getPackageManager();
                Intent launchIntent = null;
                try {
                    launchIntent = manager.getLaunchIntentForPackage(currentAd.getClickExtension());
                    if (launchIntent == null) {
                        appInstalled = false;
                    }
                    else {
                        try {
                            currentAd.callTracker("click");
                            callViewabilityTracker("click", adView.getCurrentPosition());
                            setResumeAdOnFocus(true);
                            getContext().startActivity(launchIntent);
                        } catch (ActivityNotFoundException ex) {
                            // the click has already been tracked, so it still counts as handled
                        }
                        appInstalled = true;
                    }
                } catch (ActivityNotFoundException ex) {
                    appInstalled = false;
                }
            }

            // A launched app counts as handled, so neither the host listeners nor the dialog run.
            // If the extension is empty or names a package without a launch intent, delegate stays
            // false and the host listeners are asked.
            delegate = !appInstalled ? false : true;

            // The instream listener is asked first, and the display listener only when the
            // instream listener did not take the click.
            if (!delegate && rListener != null && currentAd != null) {
                delegate = rListener.handleClickThru(currentAd.getClickThrough());
            }
            if (!delegate && darListener != null && currentAd != null) {
                delegate = darListener.handleClickThru(currentAd.getClickThrough());
            }

            // The ad is paused whether or not the click was delegated. Resume-on-focus is armed
            // only by an app launch or by the dialog's positive branch.
            if (linearListener != null) {
                linearListener.onPauseLinear(false);
            }
            // Without a delegate, the user confirms in a dialog. Yes opens the URL, tracks the
            // click and arms resume-on-focus; no resumes playback at once.
            if (!delegate) {
                OISdialogView dialog = new OISdialogView(config);
                dialog.setClickListener(new OISdialogView.OISdialogClickListener() {
                    @Override
                    public void onClick(boolean positive) {
                        if (positive) {
                            if (config.isOpenClickThruExternal()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.getClickThrough()));
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // context that is not an Activity.
                                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(browserIntent);
                            }
                            else {
                                webView = new OISwebView(context);
                                if (config.getClickThruView() != null) {
                                    config.getClickThruView().addView(webView, 5000, 5000);
                                }
                                else {
                                    adHolder.addView(webView, 5000, 5000);
                                }

                                webView.setCloseListener(new OISwebView.CloseListener() {
                                    @Override
                                    public void onClose() {
                                        if (webView != null) {
                                            if (config.getClickThruView() != null) {
                                                config.getClickThruView().removeView(webView);
                                            }
                                            else {
                                                adHolder.removeView(webView);
                                            }
                                            webView.removeAllViews();
                                            webView.hide();
                                            webView = null;
                                        }

                                        resumeLinear();
                                    }
                                });

                                webView.touch(currentAd.getClickThrough());
                            }
                            currentAd.callTracker("click");
                            callViewabilityTracker("click", adView.getCurrentPosition());
                            setResumeAdOnFocus(true);
                        }
                        else {
                            resumeLinear();
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    public void handleNonLinearClick() {
        // Uses the same delegation order as linear clicks. The content, not an ad, is paused while
        // the dialog or web view is up, and it is resumed when the web view closes or the dialog
        // is declined.
        if (currentAd.getClickThrough().length() > 0) {
            boolean delegate = false;
            if (rListener != null && currentAd != null) {
                delegate = rListener.handleClickThru(currentAd.getClickThrough());
            }
            if (!delegate && darListener != null && currentAd != null) {
                delegate = darListener.handleClickThru(currentAd.getClickThrough());
            }

            if (!delegate) {
                if (rListener != null) {
                    rListener.pauseContent(true);
                }
                OISdialogView dialog = new OISdialogView(config);
                dialog.setClickListener(new OISdialogView.OISdialogClickListener() {
                    @Override
                    public void onClick(boolean positive) {
                        if (positive) {
                            if (config.isOpenClickThruExternal()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.getClickThrough()));
                                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(browserIntent);
                            }
                            else {
                                webView = new OISwebView(context);
                                if (config.getClickThruView() != null) {
                                    config.getClickThruView().addView(webView, 5000, 5000);
                                }
                                else {
                                    adHolder.addView(webView, 5000, 5000);
                                }

                                webView.setCloseListener(new OISwebView.CloseListener() {
                                    @Override
                                    public void onClose() {
                                        if (webView != null) {
                                            if (config.getClickThruView() != null) {
                                                config.getClickThruView().removeView(webView);
                                            }
                                            else {
                                                adHolder.removeView(webView);
                                            }

                                            webView.removeAllViews();
                                            webView.hide();
                                            webView = null;
                                        }

                                        if (rListener != null) {
                                            rListener.pauseContent(false);
                                        }
                                    }
                                });

                                webView.touch(currentAd.getClickThrough());
                            }
                            // After a confirmed click, the overlay is closed through the
                            // non-linear listener whichever way the URL was opened.
                            currentAd.callTracker("click");
                            callViewabilityTracker("click", adView.getCurrentPosition());
                            if (nonLinearListener != null) {
                                nonLinearListener.onCloseOverlay();
                            }
                        }
                        else {
                            if (rListener != null) {
                                rListener.pauseContent(false);
                            }
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    public void initLinearImageTimer(final int maxDuration) {
        // The timer runs for maxDuration seconds in milliseconds with a 250 ms tick. For example,
        // 10 gives 10000 ms.
        linearImageTimer = new OIStimer(maxDuration * 1000, 250) {
            @Override
            public void onFinish() {
                // An image ad ends like a finished video, apart from the viewability tracker, and
                // then moves to the next queued ad.
                if (linearListener != null)
                    linearListener.onStopLinear();
                currentAd.callTracker("complete");

                if (countdownListener != null) {
                    countdownListener.onHideCountdown();
                }

                if (sponsorListener != null) {
                    sponsorListener.onHideSponsor();
                }

                if (linearMenuListener != null) {
                    linearMenuListener.onHideLinearIconMenu();
                    linearMenuListener.onHideLinearButtonMenu();
                }
                if (linearMenuPlusListener != null) {
                    linearMenuPlusListener.onHideLinearButtonMenuPlus();
                }

                setCurrentAd(adSlot);
                firstProgressUpdate = true;
            }

            @Override
            public void onTick(long msec) {
                // msec is used as the time left. With a 10 s ad and msec 7500, position is 2500
                // and percent is 2500*100/10000 = 25, which fires firstQuartile.
                int duration = (config.getMaxLinearImageDuration() * 1000);
                if (currentAd.getDuration() > 0) {
                    duration = (currentAd.getDuration() * 1000);
                }

                int position = (int) (duration - msec);
                int percent = (((int) (double) position) * 100) / duration;
                // The buffer percent is always reported as 100 for image ads.
                if (rListener != null)
                    rListener.updateProgress(duration, position, 100);
                if (config.isCountdownEnabled()) {
                    if (countdownListener != null)
                        countdownListener.onShowCountdown(duration, position, percent);
                } else {
                    if (countdownListener != null)
                        countdownListener.onHideCountdown();
                }

                if (config.isSponsorEnabled()) {
                    if (sponsorListener != null)
                        sponsorListener.onShowSponsor();
                }


                else {
                    if (sponsorListener != null)
                        sponsorListener.onHideSponsor();
                }

                // Image quartiles go only to the ad trackers; no viewability event is sent for
                // them.
                if (percent >= 75) {
                    currentAd.callTrackerAndDelete("thirdQuartile");
                }
                else if (percent >= 50) {
                    currentAd.callTrackerAndDelete("midpoint");
                }
                else if (percent >= 25) {
                    currentAd.callTrackerAndDelete("firstQuartile");
                }
            }
        };
    }

    public boolean isContentPaused() {
        return contentPaused;
    }

    public boolean isPauseAdOnFocus() {
        return pauseAdOnFocus;
    }

    public boolean isResumeAdOnFocus() {
        return resumeAdOnFocus;
    }

    public void pauseLinear() {
        // The no-argument form passes touched true, a user pause that does not arm resume on
        // focus.
        pauseLinear(true);
    }

    public void pauseLinear(boolean touched) {
        if (linearListener != null) {
            linearListener.onPauseLinear(touched);
            // A pause not caused by a touch is treated as leaving the ad, so the position is saved
            // and the ad resumes there when focus returns.
            if (!touched) {
                setResumeAdOnFocus(true);
            }
        }
    }

    public void prepareLinear() {
        // The guard stays set until the next ad is loaded or setState("idle"), so repeated
        // prepares neither re-send start trackers nor re-count the ad.
        if (!linearIsPrepaired) {
            linearIsPrepaired = true;

            // A midroll pauses the content and marks the midroll as active. setCurrentAd undoes
            // both when the slot runs out.
            if (adSlot.equals("midroll")) {
                if (rListener != null) {
                    rListener.pauseContent(true);
                    rListener.midrollIsActive(true);
                }
            }

            backgroundView.setVisibility(View.VISIBLE);
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
            // so the configured background colour must be valid.
            backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
            progressView.setVisibility(View.INVISIBLE);

            // creativeView, impression and start go to the ad trackers, then to viewability with
            // an elapsed time of zero.
            currentAd.callTrackerAndDelete("creativeView");
            currentAd.callTrackerAndDelete("impression");
            currentAd.callTrackerAndDelete("start");

            callViewabilityTracker("creativeView", 0);
            callViewabilityTracker("impression", 0);
            callViewabilityTracker("start", 0);

            if (linearMenuListener != null && currentAd.getLinearMenuIcons() != null) {
                linearMenuListener.onShowLinearIconMenu();
            }

            // Button menus need a menu version of at least 2.0: "2.1" shows them and "1.0" does
            // not. parseFloat throws NumberFormatException on a non-numeric version when buttons
            // are present.
            if (linearMenuListener != null &&
                    currentAd.getLinearMenuButtons() != null &&
                    Float.parseFloat(currentAd.getLinearMenuVersion()) >= 2.0f) {
                linearMenuListener.onShowLinearButtonMenu();
            }

            if (linearMenuPlusListener != null && currentAd.getLinearMenuPlusExtension() != null) {
                linearMenuPlusListener.onShowLinearButtonMenuPlus();
            }

            if (closeButtonListener != null) {
                closeButtonListener.onShowLinearCloseButton();
            }

            // Counting at prepare time means that only ads which reached playback count toward the
            // slot maximum.
            int count = playedAds.get(adSlot);
            playedAds.put(adSlot, ++count);
        }
    }

    public void resetAdCounter() {
        // Replaces the whole map, so all three slot counts go back to zero. setCurrentAdSlot calls
        // this at every preroll.
        playedAds = new HashMap<String, Integer>();
        playedAds.put("preroll", 0);
        playedAds.put("midroll", 0);
        playedAds.put("postroll", 0);
    }

    public void resetProgress() {
        // Progress is zeroed only while a video with a duration of at least one second is playing.
        if (adView.isPlaying() && currentAd.getDuration() >= 1) {
            if (rListener != null)
                rListener.updateProgress(0, 0, 0);
        }
    }

    public void resumeLinear() {
        resumeLinear(false);
    }

    public void resumeLinear(boolean force) {
        Log.i("resumeLinear", String.valueOf(force));
        Log.i("pauseAdOnFocus", String.valueOf(pauseAdOnFocus));
        Log.i("resumeAdOnFocus", String.valueOf(resumeAdOnFocus));

        boolean resumed = false;
        // With pause-on-focus set, only the saved position is restored, and playback restarts only
        // when force is true. Otherwise the linear listener resumes and, if resume-on-focus was
        // armed, seeks back. Each flag is cleared once used.
        if (pauseAdOnFocus) {
            pauseAdOnFocus = false;
            adView.seekTo(resumeAdOnPosition);
        }
        else {
            if (linearListener != null) {
                linearListener.onResumeLinear();
                resumed = true;
            }
            if (resumeAdOnFocus) {
                resumeAdOnFocus = false;
                adView.seekTo(resumeAdOnPosition);
            }
        }

        if (force && !resumed) {
            if (linearListener != null) {
                linearListener.onResumeLinear();
            }
        }
    }

    public void setCloseButtonListener(CloseButtonListener listener) {
        closeButtonListener = listener;
    }

    public void setContentDuration(int duration) {
        // Converts milliseconds to whole seconds with rounding, so 90500 ms gives 91. The midroll
        // schedule is built from it once, until a preroll clears the init flag.
        contentDuration = (int) Math.round((double) duration / 1000);
        if (!config.isMidrollInit()) {
            config.initMidrolls(contentDuration);
        }
    }

    public void setContentPaused(boolean state) {
        contentPaused = state;
    }

    public void setContentPosition(int position) {
        // Uses the same rounding as the duration, so 1499 ms gives 1.
        contentPosition = (int) Math.round((double) position / 1000);
    }

    public void setCountdownListener(CountdownListener listener) {
        this.countdownListener = listener;
    }

    public void setCurrentAd(String adSlot) {
        boolean defaultAd = false;
        if (playedAds.containsKey(adSlot)) {
            // A slot stops once its played count reaches its maximum, and a maximum of 0 or less
            // means no limit. With max 2 and 2 played it stops; with max 0 and 5 played it goes
            // on. Slots without a counter, such as overlay, are never limited.
            boolean maxSlotsPerSlotReached = playedAds.get(adSlot) >= config.getMaxAdSlotsFor(adSlot);
            defaultAd = !maxSlotsPerSlotReached ? false : config.getMaxAdSlotsFor(adSlot) > 0 ? true : false;
            if (defaultAd) {
                OISlog.i("max ads per slot reached");
            }
        }
        // The slot ends when its queue is empty (unless an overlay still has reminder markup) or
        // when the limit is reached. current must be set by setCurrentAdSlot or
        // setCurrentMidrollAt before this runs.
        if ((current.length <= 0 && !(adSlot.equals("overlay") && reminder.length() > 0)) || defaultAd) {
            // Going idle first resets the ad and stops linear playback. Each slot then tells the
            // host how to continue: preroll ends viewability tracking and starts content, midroll
            // resumes content, and postroll ends the stream.
            setState("idle");
            if (adSlot.equals("preroll")) {
                omidStopTracking();
                moatStopTracking();

                if (rListener != null) {
                    rListener.proceedStart();
                }
                if (nonLinearListener != null) {
                    nonLinearListener.onStartOverlay();
                }
            }
            else if (adSlot.equals("midroll")) {
                if (rListener != null) {
                    rListener.pauseContent(false);
                    rListener.midrollIsActive(false);
                }
                if (nonLinearListener != null) {
                    nonLinearListener.onStartOverlay();
                }
            }
            else if (adSlot.equals("postroll")) {
                if (nonLinearListener != null) {
                    nonLinearListener.onSkipOverlay();
                }
                if (rListener != null) {
                    rListener.proceedEnd();
                }
            }
            // An invisible view receives no touches, so the clickable background stops covering
            // the content.
            backgroundView.setVisibility(View.INVISIBLE);
        }
        else {
            // Each load starts from a fresh OISad. Its parser listener either sets up viewability,
            // stores any preroll reminder and chooses the next state, or reports a failed load.
            linearIsPrepaired = false;
            currentAd = new OISad(config);
            currentAd.setTrackingListener(tListener);
            currentAd.setParserListener(new OISvast2.ParserListener() {
                @Override
                public void onParseComplete() {
                    setupViewabilityTracker();
                    checkReminder();
                    setStateAfterParsing();
                }

                @Override
                public void onParseError() {
                    if (rListener != null) {
                        rListener.didFailLoad();
                    }
                    if (darListener != null) {
                        darListener.didFailLoad();
                    }
                    setStateAfterParsingError();
                }
            });

            if (adSlot.equals("overlay") && reminder.length() > 0) {
                // The reminder markup is used once and then cleared.
                currentAd.parseFromString(reminder, "NonLinearAds");
                reminder = "";
            }
            else {
                // Takes the head of the queue and shifts the rest down, so [a, b, c] parses a and
                // leaves [b, c].
                currentAd.parseFromUri(current[0]);
                String[] newAds = new String[current.length - 1];
                for (int i = 1; i < current.length; i++) {
                    newAds[i - 1] = current[i];
                }
                current = newAds;
            }
        }
    }

    public void setCurrentAdSlot(String adSlot) {
        this.adSlot = adSlot;
        // A preroll starts a new content session: counters, content timing and the midroll
        // schedule are reset, and any open web view is closed. Midroll queues are not chosen here,
        // and any other slot name keeps the previous queue.
        if (adSlot.equals("preroll")) {
            resetAdCounter();
            contentPosition = 0;
            contentDuration = 0;
            config.setMidrollInit(false);
            if (webView != null) {
                webView.close();
            }
            current = config.getPreroll();
        }
        else if (adSlot.equals("postroll")) {
            current = config.getPostroll();
        }
        else if (adSlot.equals("overlay")) {
            current = config.getOverlay();
        }

        setCurrentAd(adSlot);
    }

    public void setCurrentMidrollAt(int at) {
        // Only sets the queue; loading starts when the slot is then set to midroll.
        current = config.getMidrollAt(at);
    }

    public void setDimensions(int width, int height) {
        OISlog.d("setDimensions (" + String.valueOf(width) + ", " + String.valueOf(height) + ")");

        adViewWidth = width;
        adViewHeight = height;
        adFullscreen = false;

        // Local offset for the menu bar. It is separate from the offsetTop field, which
        // updateOffsets fills and the icon menu uses further down.
        int offsetTop = 0;

        if (adView.isResizeable()) {
            // A menu placed above or below the video takes its height out of the video area. The
            // video is moved down only when the menu is on top.
            if (currentAd.getLinearMenuPosition() != null && !currentAd.getLinearMenuPosition().equals("overlay")) {
                if (currentAd.getLinearMenuPosition().equals("top")) {
                    offsetTop = currentAd.getLinearMenuHeight();
                }
                adView.setDimensions(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, offsetTop);
                imageView.setDimensions(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, offsetTop);
            }
            else {
                adView.setDimensions(adViewWidth, adViewHeight, 0, 0);
                imageView.setDimensions(adViewWidth, adViewHeight, 0, 0);
            }

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Full screen means the size matches the display in either orientation, for example
            // 1920x1080 on a 1080x1920 display.
            boolean full = (adViewWidth == display.getWidth() && adViewHeight == display.getHeight()) || (adViewWidth == display.getHeight() && adViewHeight == display.getWidth());

            if (full) {
                adFullscreen = true;
                currentAd.callTracker("fullscreen");
            }

            // The close button sits 5 px from the right and top edges, and the icon's intrinsic
            // height is used as its width. With width 1080 and a 48 px icon, x = 1080 - 48 - 5 =
            // 1027.
            int x = adViewWidth - linearCloseButton.getDrawable().getIntrinsicHeight() - 5;
            int y = 5;

            linearCloseButton.placeTo(x, y);
        }

        if (adSlot.equals("overlay")) {
            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
                // The overlay close button is centred on the overlay's right edge. Width 1080,
                // overlay 600 and icon 48 give 540 + 300 - 24 = 816. y puts half the icon above
                // the overlay's top edge, or 24 px down when the overlay is at the top.
                int x = (int) Math.round(adViewWidth / 2d + overlayView.getLayoutParams().width / 2d - nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2d);
                int y = (adViewHeight - overlayView.getLayoutParams().height) - (int) Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2d);
                if (config.getOverlayPosition().equals("top")) {
                    y = (int) Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2d);
                }
                nonLinearCloseButton.placeTo(x, y);
            }
        }

        // Web ad views follow the same menu rule as the video. Here the top offset is non-zero
        // only when the video view is resizeable.
        if (currentAd.getLinearMenuPosition() != null && !currentAd.getLinearMenuPosition().equals("overlay")) {
            if (vpaidView != null && vpaidView.getVisibility() == View.VISIBLE) {
                vpaidView.placeTo(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, offsetTop, adFullscreen);
            }
            if (displayAdView != null && displayAdView.getVisibility() == View.VISIBLE) {
                displayAdView.placeTo(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, offsetTop, adFullscreen);
            }
        }
        else {
            if (vpaidView != null && vpaidView.getVisibility() == View.VISIBLE) {
                vpaidView.placeTo(adViewWidth, adViewHeight, 0, offsetTop, adFullscreen);
            }
            if (displayAdView != null && displayAdView.getVisibility() == View.VISIBLE) {
                displayAdView.placeTo(adViewWidth, adViewHeight, 0, offsetTop, adFullscreen);
            }
        }

        if (countdownView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
            countdownView.setLayoutParams(params);
        }

        if (sponsorView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
            sponsorView.setLayoutParams(params);
            sponsorView.placeTo(config.getSponsorBarPosition(), config.getSponsorBarAlign());
        }

        if (linearIconMenuView != null && linearIconMenuView.getVisibility() == View.VISIBLE) {
            updateOffsets();
            linearIconMenuView.placeTo(adViewWidth, adViewHeight, this.offsetTop, offsetBottom);
        }

        if (linearButtonMenuView != null) {
            updateOffsets();
            linearButtonMenuView.placeTo(adViewWidth, adViewHeight, 0, 0);
        }

        if (linearButtonMenuPlusView != null) {
            updateOffsets();
            linearButtonMenuPlusView.placeTo(currentAd.getLinearMenuPlusExtension(), adViewWidth, adViewHeight, 0, 0);
        }

        // The background always covers the full ad area, whatever the menu layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
        backgroundView.setLayoutParams(params);
    }

    public void setDisplayAdListener(DisplayAdListener listener) {
        displayAdListener = listener;
    }

    public void setLinearListener(LinearListener listener) {
        this.linearListener = listener;
    }

    public void setLinearMenuListener(LinearMenuListener listener) {
        this.linearMenuListener = listener;
    }

    public void setLinearMenuPlusListener(LinearMenuPlusListener listener) {
        this.linearMenuPlusListener = listener;
    }

    public void setNonLinearListener(NonLinearListener listener) {
        this.nonLinearListener = listener;
    }

    public void setPauseAdOnFocus(boolean pause) {
        this.pauseAdOnFocus = pause;
        // Both focus setters capture the position at the moment they are called, so they must be
        // set when playback is left.
        resumeAdOnPosition = adView.getCurrentPosition();
    }

    public void setResumeAdOnFocus(boolean resume) {
        this.resumeAdOnFocus = resume;
        resumeAdOnPosition = adView.getCurrentPosition();
    }

    public void setSponsorListener(SponsorListener listener) {
        sponsorListener = listener;
    }

    public void setState(String state) {
        this.state = state;

        if (state.equals("linear_play")) {
            // A VAST ad plays only if it has a media file. It hides any overlay, asks the host for
            // a size, hides the host controls and starts playback. The spinner shows only when a
            // linear listener exists and the config enables it.
            if (currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length() > 0) {
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));

                if (nonLinearListener != null) {
                    nonLinearListener.onSkipOverlay();
                }

                updateDimensions();

                if (rListener != null) {
                    rListener.hideControls();
                }

                if (linearListener != null) {
                    if (config.isShowLoadingView()) {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    linearListener.onStartLinear();
                }

                int x = adViewWidth - linearCloseButton.getDrawable().getIntrinsicHeight() - 5;
                int y = 5;
                linearCloseButton.placeTo(x, y);
                // Raises the non-linear close button above the views added to the holder since the
                // constructor.
                adHolder.bringChildToFront(nonLinearCloseButton);
            }
            else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));

                updateDimensions();
                vpaidView = new OISvpaidAdView(context);
                vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
                if (vpaidListener != null) {
                    vpaidListener.onInitVpaid(vpaidView);
                }
                adHolder.addView(vpaidView);
            }
            else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0) {
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));

                updateDimensions();
                displayAdView = new OISdisplayAdView(context);
                displayAdView.getClient().setOISdisplayWebViewClientListener(new OISdisplayWebViewClient.OISdisplayWebViewClientListener() {
                    @Override
                    public void onMraidTrigger() {
                        // An MRAID trigger from the page converts the current ad to MRAID.
                        mraidFallback();
                    }
                });
                displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);

                if (displayAdListener != null) {
                    displayAdListener.onInitDisplayAd(displayAdView);
                }

                adHolder.addView(displayAdView);
            }
            else {
                // Anything that cannot be played skips straight to the next queued ad, so empty or
                // failed responses are passed over.
                setCurrentAd(adSlot);
            }
        }
        else if (state.equals("idle")) {
            // Idle swaps in a fresh OISad and clears the prepare guard. It then restores the host
            // controls, stops linear playback and hides both close buttons.
            linearIsPrepaired = false;
            currentAd = new OISad(config);

            if (rListener != null) {
                rListener.showControls();
            }

            if (linearListener != null) {
                linearListener.onStopLinear();
            }

            if (closeButtonListener != null) {
                closeButtonListener.onHideLinearCloseButton();
                closeButtonListener.onHideNonLinearCloseButton();
            }
        }
        else if (state.equals("overlay_min")) {
            // An overlay with a VAST resource is shown in a new overlay view and its start tracker
            // is sent. Touches go to handleNonLinearClick, and the close button is placed the same
            // way as in setDimensions.
            if (currentAd.getAdType().equals("vast2") && currentAd.getResource().length() > 0) {
                updateDimensions();
                overlayView = new OISoverlayAdView(context);
                overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
                overlayView.show(currentAd.getResource(), currentAd.getResourceType(), currentAd.getResponseType());
                overlayView.setTouchListener(new OISoverlayAdView.TouchListener() {
                    @Override
                    public void onTouch() {
                        handleNonLinearClick();
                    }
                });
                adHolder.addView(overlayView);
                currentAd.callTracker("start");

                int x = (int) Math.round(adViewWidth / 2d + overlayView.getLayoutParams().width / 2d - nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2d);
                int y = (adViewHeight - overlayView.getLayoutParams().height) - (int) Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2d);
                if (config.getOverlayPosition().equals("top")) {
                    y = (int) Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2d);
                }
                nonLinearCloseButton.placeTo(x, y);

                if (closeButtonListener != null) {
                    closeButtonListener.onShowNonLinearCloseButton();
                }

                adHolder.bringChildToFront(nonLinearCloseButton);
            }
            else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
                updateDimensions();
                vpaidView = new OISvpaidAdView(context);
                vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
                if (vpaidListener != null) {
                    vpaidListener.onInitVpaid(vpaidView);
                }
                adHolder.addView(vpaidView);
            }
            else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0) {
                updateDimensions();
                displayAdView = new OISdisplayAdView(context);
                displayAdView.getClient().setOISdisplayWebViewClientListener(new OISdisplayWebViewClient.OISdisplayWebViewClientListener() {
                    @Override
                    public void onMraidTrigger() {
                        mraidFallback();
                    }
                });
                displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);

                if (displayAdListener != null) {
                    displayAdListener.onInitDisplayAd(displayAdView);
                }

                adHolder.addView(displayAdView);
            }
        }
    }

    public void setVpaidInterfaceListener(VpaidInterfaceListener listener) {
        vpaidInterfaceListener = listener;
    }

    public void setVpaidListener(VpaidListener listener) {
        this.vpaidListener = listener;
    }

    public void startLinear() {
        // With autostart on, linear_play was already entered after parsing, so this acts only when
        // the host starts ads itself.
        if (!config.isLinearAutostart()) {
            setState("linear_play");
        }
    }

    public void updateDimensions() {
        // Each host listener may resize the ad area from the creative's media size. Only a pair of
        // positive values is applied, and if both listeners answer, the display listener's size is
        // applied last.
        if (rListener != null && currentAd != null) {
            int[] wh = rListener.updateDimensions(
                    currentAd.getMediaWidth(),
                    currentAd.getMediaHeight()
            );
            if (wh != null && wh.length == 2 && wh[0] > 0 && wh[1] > 0) {
                setDimensions(wh[0], wh[1]);
            }
        }
        if (darListener != null && currentAd != null) {
            int[] wh = darListener.updateDimensions(
                    currentAd.getMediaWidth(),
                    currentAd.getMediaHeight()
            );
            if (wh != null && wh.length == 2 && wh[0] > 0 && wh[1] > 0) {
                setDimensions(wh[0], wh[1]);
            }
        }
    }

    /**********
     * Privates
     **********/

    private void callViewabilityTracker(String event, int elapsed) {
        // Event names are matched case-insensitively, and names neither tracker knows, such as
        // mute, error or creativeView, do nothing. Open Measurement gets no elapsed time; Moat
        // gets the elapsed milliseconds but no impression or click.
        if (omidAdSession != null) {
            if (event.equalsIgnoreCase("impression")) {
                omidAdEvents.impressionOccurred();
            }
            else if (event.equalsIgnoreCase("start")) {
                int v = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Volume is reduced to 0 or 1: a stream level of 0 gives 0, and any other level
                // gives 1.
                float volume = (v > 1) ? 1f : (float) v;
                int duration = adView.getDuration();
                omidVideoEvents.start(duration, volume);
            }
            else if (event.equalsIgnoreCase("firstQuartile")) {
                omidVideoEvents.firstQuartile();
            }
            else if (event.equalsIgnoreCase("midpoint")) {
                omidVideoEvents.midpoint();
            }
            else if (event.equalsIgnoreCase("thirdQuartile")) {
                omidVideoEvents.thirdQuartile();
            }
            else if (event.equalsIgnoreCase("complete")) {
                omidVideoEvents.complete();
            }
            else if (event.equalsIgnoreCase("pause")) {
                omidVideoEvents.pause();
            }
            else if (event.equalsIgnoreCase("resume")) {
                omidVideoEvents.resume();
            }
            else if (event.equalsIgnoreCase("click")) {
                omidVideoEvents.adUserInteraction(InteractionType.CLICK);
            }
        }

        if (moatVideoTacker != null) {
            if (event.equalsIgnoreCase("start")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_START, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
            else if (event.equalsIgnoreCase("firstQuartile")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
            else if (event.equalsIgnoreCase("midpoint")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
            else if (event.equalsIgnoreCase("thirdQuartile")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
            else if (event.equalsIgnoreCase("complete")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
            else if (event.equalsIgnoreCase("pause")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
            else if (event.equalsIgnoreCase("resume")) {
                MoatAdEvent ev = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, elapsed);
                moatVideoTacker.dispatchEvent(ev);
            }
        }
    }

    private void checkReminder() {
        // Only a preroll response can leave reminder markup, which is kept for the next overlay
        // slot.
        if (adSlot.equals("preroll")) {
            if (currentAd.getReminder().length() > 0) {
                reminder = currentAd.getReminder();
            }
        }
    }

    private void moatStopTracking() {
        if (moatVideoTacker == null) {
            return;
        }

        moatVideoTacker.stopTracking();
        // Dropping the reference lets setupMoat create a new tracker for a later preroll.
        moatVideoTacker = null;
    }

    private void moatVideoLoaded() {
        if (moatVideoTacker == null) {
            return;
        }

        int size = adView.getDuration(); // duration in msecs
        // The ad ids passed here are the whole verification parameter map saved by setupMoat.
        moatVideoTacker.trackVideoAd(moatAdIds, size, adView);
    }

    private void mraidFallback() {
        currentAd.toMraid();
    }

    private String omidSdkJS() {
        // Reads the bundled script from the classpath next to OISLinearOmidVerification line by
        // line, adding a newline after each line. Any failure, including a missing resource, gives
        // an empty string.
        try {
            StringBuffer buffer = new StringBuffer();
            InputStream json = OISLinearOmidVerification.class.getResourceAsStream("omsdk-v1.js");
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;
            while ((str = in.readLine()) != null) {
                buffer.append(str + "\n");
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void omidStopTracking() {
        if (omidAdSession == null) {
            return;
        }

        // Stop video tracking
        omidAdSession.finish();
        // Clearing the session lets setupOmid create a new one for a later preroll.
        omidAdSession = null;
    }

    private void omidVideoLoaded() {
        if (omidAdSession == null) {
            return;
        }

        // The skip offset is the configured close-button delay, and the autoplay flag comes from
        // the autostart setting.
        VastProperties vProps = VastProperties.createVastPropertiesForSkippableVideo(config.getLinearCloseButtonDelay(), config.isLinearAutostart(), Position.PREROLL);
        omidVideoEvents.loaded(vProps);
    }

    /**
     * Overlay ads go straight to overlay_min, and autostart ads to linear_play. Other playable ads
     * notify linearPreparedToPlay and willShowAd and wait for startLinear. Anything else enters
     * linear_play, which skips to the next ad.
     */
    private void setStateAfterParsing() {
        if (adSlot.equals("overlay")) {
            setState("overlay_min");
        }
        else if (config.isLinearAutostart()) {
            setState("linear_play");
        }

        else if ((currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length() > 0) ||
                currentAd.getAdType().equals("vpaid") ||
                currentAd.getAdType().equals("mraid") ||
                (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0)
                ) {
            if (rListener != null) {
                rListener.linearPreparedToPlay();
                // The app opens its ad screen on willShowAd and starts the ad from there, so it
                // is told now; the first progress tick then does not tell it again.
                firstProgressUpdate = false;
                rListener.willShowAd();
            }
        }
        else {
            setState("linear_play");
        }
    }

    private void setStateAfterParsingError() {
        // The error path uses the same transitions. For a linear slot, linear_play with an
        // unplayable ad moves on to the next queued ad.
        if (adSlot.equals("overlay")) {
            setState("overlay_min");
        } else {
            setState("linear_play");
        }
    }

    private void setupMoat(OISLinearMoatVerification moat) {
        // One tracker is kept until moatStopTracking runs at the end of a preroll slot, and later
        // ads reuse it.
        if (moatVideoTacker != null) {
            return;
        }

        String partnerCode = moat.getVerificationParameters().get("PartnerCode");
        // Without a PartnerCode parameter no tracker is created, and Moat events are dropped.
        if (partnerCode == null) {
            return;
        }

        moatAdIds = moat.getVerificationParameters();
        ReactiveVideoTrackerPlugin plugin = new ReactiveVideoTrackerPlugin(partnerCode);
        moatVideoTacker = MoatFactory.create().createCustomTracker(plugin);
    }

    private void setupOmid(OISLinearOmidVerification omid) {
        // One session is kept until omidStopTracking runs at the end of a preroll slot, and later
        // ads reuse it.
        if (omidAdSession != null) {
            return;
        }

        String jsSourceCode = omidSdkJS();
        String vendorKey = "Arenadaemon";
        String vendorVersion = "2.2.0";
        Partner partner = Partner.createPartner(vendorKey, vendorVersion);

        try {
            String customReferenceData = null;
            List<VerificationScriptResource> resources = new ArrayList<>();

            resources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    omid.getVendor(),
                    omid.getJavascriptResourceUrl(),
                    omid.getVerificationParameters()
            ));

            // Builds a native session from the SDK script and one verification script resource
            // taken from the ad, with no custom reference data.
            AdSessionContext context = AdSessionContext.createNativeAdSessionContext(
                    partner,
                    jsSourceCode,
                    resources,
                    customReferenceData
            );

            // Both impression and video events are owned by native code, matching the calls made
            // in callViewabilityTracker.
            AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(
                    Owner.NATIVE,
                    Owner.NATIVE,
                    false
            );

            omidAdSession = AdSession.createAdSession(configuration, context);
            omidAdSession.registerAdView(adView);
            // The countdown, close button and button menus are drawn over the video, so they are
            // registered as friendly obstructions and not counted as blocking the ad.
            omidAdSession.addFriendlyObstruction(countdownView);
            omidAdSession.addFriendlyObstruction(linearCloseButton);
            omidAdSession.addFriendlyObstruction(linearButtonMenuView);
            omidAdSession.addFriendlyObstruction(linearButtonMenuPlusView);

            omidAdEvents = AdEvents.createAdEvents(omidAdSession);
            omidVideoEvents = VideoEvents.createVideoEvents(omidAdSession);

            omidAdSession.start();
        } catch (IllegalArgumentException e) {
            // On failure the session stays null, so callViewabilityTracker skips Open Measurement
            // events.
            omidAdSession = null;
        }
    }

    private void setupViewabilityTracker() {
        // Open Measurement is used when the ad has its verification and activation succeeded;
        // otherwise a Moat verification is used if the ad has one. This runs once per parsed ad.
        OISLinearOmidVerification omid = currentAd.getOmidVerification();
        if (omid != null && omidActivated) {
            setupOmid(omid);
            omidVideoLoaded();
        }
        else {
            OISLinearMoatVerification moat = currentAd.getMoatVerification();
            if (moat != null) {
                setupMoat(moat);
                moatVideoLoaded();
            }
        }
    }

    private void updateOffsets() {
        // Adds the sponsor and countdown bar heights to whichever edge each bar sits on. A sponsor
        // bar of 40 at the bottom and a countdown of 30 at the top give top 30 and bottom 40.
        int offsetTop = 0, offsetBottom = 0;

        if (sponsorView != null && config.isSponsorEnabled()) {
            int height = sponsorView.getTextView().getHeight();
            if (config.getSponsorBarPosition().equals("top")) {
                offsetTop += height;
            }
            else {
                offsetBottom += height;
            }
        }

        if (countdownView != null && config.isCountdownEnabled()) {
            int height = countdownView.getTextView().getHeight();
            if (config.getCountdownBarPosition().equals("top")) {
                offsetTop += height;
            }
            else {
                offsetBottom += height;
            }
        }

        this.offsetTop = offsetTop;
        this.offsetBottom = offsetBottom;
    }

    /*****************
     *
     *  Listeners
     *
     *****************/

    public interface CloseButtonListener {
        /**
         * setState and prepareLinear call these to show or hide the linear and overlay close
         * buttons; changing the visibility is left to the implementer.
         */
        void onHideLinearCloseButton();

        void onHideNonLinearCloseButton();

        void onShowLinearCloseButton();

        void onShowNonLinearCloseButton();
    }

    public interface CountdownListener {
        /**
         * onShowCountdown is called on each 250 ms tick, with the duration and position in
         * milliseconds and the integer percent played.
         */
        void onHideCountdown();

        void onShowCountdown(int duration, int position, int percent);
    }

    public interface DisplayAdListener {
        /**
         * onInitDisplayAd receives each new display view before it is added to the ad holder.
         */
        void onHideDisplayAd();

        void onInitDisplayAd(OISdisplayAdView displayAdView);
    }

    public interface LinearListener {
        /**
         * touched is true for a user pause and false when playback stops because the user leaves
         * for a click-through or a web view.
         */
        void onPauseLinear(boolean touched);

        void onResumeLinear();

        void onStartLinear();

        void onStopLinear();
    }

    public interface LinearMenuListener {
        void onFadeLinearButtonMenu();

        /**
         * onFadeLinearIconMenu is called on a linear tap when the ad has icon menu entries, in
         * place of a click-through.
         */
        void onFadeLinearIconMenu();

        void onHideLinearButtonMenu();

        void onHideLinearIconMenu();

        void onShowLinearButtonMenu();

        void onShowLinearIconMenu();
    }

    public interface LinearMenuPlusListener {
        void onHideLinearButtonMenuPlus();

        void onShowLinearButtonMenuPlus();
    }

    public interface NonLinearListener {
        /**
         * onCloseOverlay follows a user close or a confirmed overlay click. onSkipOverlay follows
         * a linear ad taking over or the postroll ending. onStartOverlay follows the end of a
         * preroll or midroll slot.
         */
        void onCloseOverlay();

        void onSkipOverlay();

        void onStartOverlay();
    }

    public interface SponsorListener {
        void onHideSponsor();

        void onShowSponsor();
    }

    public interface VpaidInterfaceListener {
        /**
         * Stored here only so it can be retrieved through getVpaidInterfaceListener.
         */
        void setContentVidPause();

        void setContentVidPlay();

        void updateAdDuration(int duration);

        void updateAdExpanded(boolean expanded);

        void updateAdHeight(int height);

        void updateAdLinear(boolean linear);

        void updateAdRemainingTime(int remaining);

        void updateAdSkippableState(boolean skippable);

        void updateAdWidth(int width);

        void onAdDurationChange();

        void onAdError(String message);

        void onAdExpandedChange();

        void onAdImpression();

        void onAdInteraction(String message);

        void onAdLinearChange();

        void onAdLoaded();

        void onAdLog(String message);

        void onAdPaused();

        void onAdPlaying();

        void onAdRemainingTimeChange();

        void onAdSizeChange();

        void onAdSkippableStateChange();

        void onAdUserAcceptInvitation();

        void onAdUserClose();

        void onAdUserMinimize();

        void onAdVideoComplete();

        void onAdVideoFirstQuartile();

        void onAdVideoMidpoint();

        void onAdVideoStart();

        void onAdVideoThirdQuartile();

        void onAdVolumeChange();

        void onAdClickThru(String url, String id, boolean playerHandles);

        void onSkipAd();

        void onStartAd();

        void onStopAd();
    }

    public interface VpaidListener {
        /**
         * onInitVpaid receives each new VPAID or MRAID view before it is added to the ad holder.
         */
        void onInitVpaid(OISvpaidAdView vpaidView);

        void onSkipVpaid();

        void onStopVpaid();
    }
}
