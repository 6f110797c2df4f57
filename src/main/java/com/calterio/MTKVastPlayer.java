/*
 * Downloads a VAST document asynchronously, then turns it into a playable video configuration and
 * shows it in a caller-supplied layout, reporting each stage to an MTKVastPlayerListener. Calls go
 * in this order: loadPlayer starts the download, and onComplete receives it. onComplete then
 * prepares the disk cache and hands the text to a VastManager, which answers through
 * onVastVideoConfigurationPrepared. Only after onPlayerReady does showPlayer build a
 * VastVideoViewController. That controller reports back through onFinish, onError,
 * onStartActivityForResult and onUpdatePlaybackTime. Each of those clears the controller's layout,
 * where relevant, before notifying the listener.
 */
package com.calterio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.calterio.config.VastPlayerConfiguration;
import com.calterio.exceptions.MTKError;
import com.calterio.logging.MTKLog;
import com.calterio.misc.CacheService;
import com.calterio.misc.DownloadResponse;
import com.calterio.misc.DownloadTask;
import com.calterio.misc.HttpClient;
import com.calterio.ui.BaseVideoViewController;
import com.calterio.ui.VastVideoViewController;
import com.calterio.util.AsyncTasks;
import com.calterio.util.Intents;
import com.calterio.util.vast.VastManager;
import com.calterio.util.vast.VastVideoConfiguration;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Class for showing MTK player.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MTKVastPlayer implements DownloadTask.DownloadTaskListener, VastManager.VastManagerListener, BaseVideoViewController.BaseVideoViewControllerListener {
    private Context mContext;
    private String mVastURL;

    // Raw VAST text from the last successful download, kept after it is handed to the VastManager.
    private String mVastResponse;
    private VastManager mVastManager;
    // Stays null until the VastManager delivers a non-null configuration, so it is the single flag
    // behind isReady and the guard in showPlayer.
    private VastVideoConfiguration mVastVideoConfiguration;
    // Created only by showPlayer, so it is still null while loading or after a passback.
    private VastVideoViewController mVastVideoViewController;

    private VastPlayerConfiguration mVastPlayerConfiguration;
    private RelativeLayout mClipContainerLayout;
    private MTKVastPlayerListener mListener;

    /**
     * Create player
     *
     * @param context                  activity context
     * @param vastUrl                  VAST tag URL
     * @param vastPlayerConfiguration  player configuration
     * @param clipContainerLayout      layout for player
     * @param listener                 listener for player callbacks
     */
    public MTKVastPlayer(Context context, String vastUrl, VastPlayerConfiguration vastPlayerConfiguration, RelativeLayout clipContainerLayout, MTKVastPlayerListener listener) {
        this.mContext = context;
        this.mVastURL = vastUrl;
        this.mClipContainerLayout = clipContainerLayout;
        this.mVastPlayerConfiguration = vastPlayerConfiguration;
        this.mListener = listener;
    }

    /**
     * Get player layout
     */
    public RelativeLayout getClipContainerLayout() {
        return mClipContainerLayout;
    }

    /**
     * Check if player is ready
     */
    public boolean isReady() {
        // Stays false after a passback or any error, because those paths never assign the
        // configuration.
        return mVastVideoConfiguration != null;
    }

    /**
     * Load player
     */
    public void loadPlayer() {
        // The request runs on a background executor, with this object as listener, so the result
        // arrives later in onComplete rather than here.
        HttpGet request = HttpClient.initializeHttpGet(mVastURL);
        AsyncTasks.safeExecuteOnExecutor(new DownloadTask(this), new HttpUriRequest[]{request});
    }

    @Override
    public void onComplete(String url, DownloadResponse response) {
        // A null response and any status other than 200 are treated the same. For example, a 404
        // becomes an MTKError with code 500 and a "Vast download error" description.
        if (response == null || response.getStatusCode() != HttpStatus.SC_OK) {
            MTKLog.d("Vast download error");
            MTKError error = new MTKError(500);
            error.addParam("description", "Vast download error");
            mListener.onPlayerError(error);
            return;
        }

        // The byte array is turned into text with the platform default charset.
        mVastResponse = new String(response.getByteArray());
        // If the cache cannot be initialized, no VastManager is created, so the listener gets only
        // this error and never ready or passback.
        if (!CacheService.initializeDiskCache(mContext)) {
            MTKLog.d("Cache init error");
            MTKError error = new MTKError(500);
            error.addParam("description", "Cache init error");
            mListener.onPlayerError(error);
            return;
        }

        mVastManager = new VastManager(mContext);
        // The answer comes back asynchronously in onVastVideoConfigurationPrepared with this
        // object as listener.
        mVastManager.prepareVastVideoConfiguration(mVastResponse, this);
    }

    @Override
    public void onVastVideoConfigurationPrepared(VastVideoConfiguration vastVideoConfiguration) {
        // A null configuration is reported as a passback rather than an error, and isReady remains
        // false.
        if (vastVideoConfiguration == null) {
            MTKLog.d("Vast passback");
            mListener.onPlayerPassback();
        } else {
            mVastVideoConfiguration = vastVideoConfiguration;
            mListener.onPlayerReady();
        }
    }

    /**
     * Show created player
     */
    public void showPlayer() {
        // Calling this before onPlayerReady only logs and returns, with no listener callback.
        if (mVastVideoConfiguration == null) {
            MTKLog.d("Vast not ready");
            return;
        }

        // showPlayer does nothing beyond constructing the controller. Passing this as listener is
        // what routes finish, error, landing and progress events back to the methods below.
        mVastVideoViewController = new VastVideoViewController(mContext, mVastVideoConfiguration, mVastPlayerConfiguration, mClipContainerLayout, this);
    }

    /**
     * Stop player
     */
    public void stopPlayer() {
        // Does nothing if showPlayer never created a controller.
        if (mVastVideoViewController != null) {
            mVastVideoViewController.stopPlayer();
        }
    }

    @Override
    public void onFinish(boolean wasSkipped) {
        // The views are removed before the listener is told, so the container is already empty
        // when onPlayerDidSkip or onPlayerDidFinishPlayback runs.
        mVastVideoViewController.getLayout().removeAllViews();

        if (wasSkipped) {
            mListener.onPlayerDidSkip();
        } else {
            mListener.onPlayerDidFinishPlayback();
        }
    }

    @Override
    public void onError() {
        mVastVideoViewController.getLayout().removeAllViews();

        MTKError error = new MTKError(500);
        error.addParam("description", "Video player error");
        mListener.onPlayerError(error);
    }

    @Override
    public void onStartActivityForResult(Class<? extends Activity> clazz, int requestCode, Bundle extras) {
        // A null class is ignored without logging or a listener call.
        if (clazz == null) {
            return;
        }

        Intent intent = Intents.getStartActivityIntent(mContext, clazz, extras);

        // The context must be an Activity here. Only ActivityNotFoundException is caught, so a
        // failed start only logs and leaves playback and the layout untouched.
        try {
            ((Activity) mContext).startActivityForResult(intent, requestCode);

            // These three steps run only after the landing activity started, so playback is
            // stopped and cleared just when it is really being replaced.
            mVastVideoViewController.stopPlayerForLanding();

            mVastVideoViewController.getLayout().removeAllViews();

            mListener.onPresentingLandingScreen();
        } catch (ActivityNotFoundException e) {
            MTKLog.d("Activity " + clazz.getName() + " not found. Did you declare it in your AndroidManifest.xml?");
        }
    }

    @Override
    public void onUpdatePlaybackTime(double current, double total, int percentage) {
        // Progress values are forwarded unchanged.
        mListener.onPlayerUpdatePlaybackTime(current, total, percentage);
    }
}
