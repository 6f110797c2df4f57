/*
 * Base for a video player that draws into a given RelativeLayout and reports to a listener:
 * finish, error, requests to open a screen, and playback time. Subclasses add their views to
 * mLayout and report through mListener.
 */
package com.calterio.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A video player drawn into a layout that reports to a BaseVideoViewControllerListener.
 */
public abstract class BaseVideoViewController {

    protected final Context mContext;
    protected final RelativeLayout mLayout;
    protected final BaseVideoViewControllerListener mListener;

    public interface BaseVideoViewControllerListener {
        /**
         * wasSkipped is true when the user ended playback early and false when the video ran to
         * its end.
         */
        void onFinish(boolean wasSkipped);

        void onError();

        /**
         * Asks the host to open a screen, for example the landing page, since the controller
         * itself is not an Activity.
         */
        void onStartActivityForResult(Class<? extends Activity> clazz, int requestCode, Bundle extras);

        /**
         * Times come from the video view in milliseconds; percentage is the share of the duration
         * played, from 0 to 100.
         */
        void onUpdatePlaybackTime(double current, double total, int percentage);
    }

    protected BaseVideoViewController(Context context, RelativeLayout layout, BaseVideoViewControllerListener listener) {
        this.mContext = context;
        this.mLayout = layout;
        this.mListener = listener;
    }

    public ViewGroup getLayout() {
        return mLayout;
    }
}
