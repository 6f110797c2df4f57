/*
 * Shows a clip frame by frame in a transparent, full-window SurfaceView laid over the host
 * Activity, with optional audio, tappable call-to-action regions and a mute button. setupPlayer
 * reads the options and starts a SetupWorker thread. The worker parses the portrait and landscape
 * clips, creates muted MediaPlayers and builds the buttons, then posts initializeSurface to the
 * main thread. surfaceCreated marks the player ready and reports success, and play then starts a
 * RenderThread and the audio. Each onDraw call advances one frame, decodes that frame's PNG,
 * reports progress milestones and stops at completion. An application-wide lifecycle listener
 * removes the overlay when an activity pauses and re-adds it on resume; if playback has started
 * and no resume comes within 5 seconds, a break is reported.
 */
package com.calrolin.ghostover;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
class BDGhostoverPlayer extends SurfaceView {
    /**
     * Points at either portraitButtons or landscapeButtons, chosen by surfaceChanged from the
     * surface's shape. It stays null until the first surfaceChanged, so touch handling skips
     * button hit-testing before then.
     */
    private ArrayList<CallToActionButton> currentButtons;
    private ArrayList<CallToActionButton> portraitButtons;
    private ArrayList<CallToActionButton> landscapeButtons;
    /**
     * Set by surfaceChanged to the clip for the current orientation. It is null when that
     * orientation has no clip.
     */
    private BDGhostoverClipData currentClipData;
    private BDGhostoverClipData portraitClipData;
    private BDGhostoverClipData landscapeClipData;
    private Activity activity;
    private ActivityLifecycleListener activityListener;
    /**
     * Both audio players are started together by play and kept running. Orientation changes only
     * swap which one has volume 1, so the two tracks stay in step.
     */
    private MediaPlayer landscapeAudioPlayer;
    private MediaPlayer portraitAudioPlayer;
    /**
     * Pending one-shot timers. Each start method cancels the previous timer first, so at most one
     * of each kind is scheduled.
     */
    private Timer orientationTimeoutPauseTimer;
    private Timer breakTimeoutPauseTimer;
    /**
     * Set only after SetupWorker has finished parsing. onActivityResumed needs it before it
     * re-creates the surface.
     */
    private boolean playerParsed;
    /**
     * Becomes true on the first surfaceCreated; play returns false until then.
     */
    private boolean playerIsReady;
    /**
     * Written from the main thread and read inside onDraw. It is volatile so those writes are seen
     * across threads. It starts true, so any draw before play only clears the canvas.
     */
    private volatile boolean isPaused;
    /**
     * Bottom-left square in surface pixels, computed in surfaceChanged. It stays null if the mute
     * button is disabled, and touch handling checks for that.
     */
    private Rect muteButtonRect;
    private Rect surfaceRect;
    /**
     * Destination for each frame bitmap: scaled to the full surface width and centred vertically,
     * so its top may be negative (cropped) or positive (letterboxed).
     */
    private Rect bitmapDrawRect;
    private Handler mainHandler;
    private Bitmap muteBitmap;
    private Bitmap unmuteBitmap;

    /**
     * The options below come from the setup JSON in setupPlayer; the defaults are applied there.
     */
    private boolean isMuted;
    private boolean allowShowMuteButton;
    private boolean pauseOnUnsupportedRotation;
    private boolean alreadyAddedOnWindow;
    private boolean appInteractionEnabled;
    private int pauseOnUnsupportedRotationSecTimeout;
    private int totalFrameCount = 0;
    /**
     * Starts at -1 because onDraw increments it before use, so the first frame drawn is frame 0.
     */
    private int currentFrameIndex = -1;
    /**
     * Created and added to the holder only once, even though initializeSurface runs again on every
     * activity resume.
     */
    private SurfaceCallback surfaceCallback = null;
    /**
     * False from the moment onActivityPaused removes the view until surfaceDestroyed confirms the
     * old surface is gone. While it is false, initializeSurface keeps retrying instead of
     * re-adding the view.
     */
    private boolean surfaceCanBeInitialized = true;

    private BDGhostoverPlayerListener listener;

    /**
     * Playback milestones. Each is reported at most once per setup, and setupPlayer resets all
     * five.
     */
    private boolean startReached;
    private boolean firstQuartileReached;
    private boolean midPointReached;
    private boolean thirdQuartileReached;
    private boolean completionReached;

    private static final String TAG = "BDGOPlayer";

    /**
     * Loads both mute icons by drawable name from the app's package. It registers the lifecycle
     * listener on the Application rather than the Activity, so it sees every activity of the app;
     * stop unregisters it.
     */
    BDGhostoverPlayer(Activity activity, BDGhostoverPlayerListener listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        playerParsed = false;
        playerIsReady = false;
        isPaused = true;
        alreadyAddedOnWindow = false;

        portraitButtons = new ArrayList<>();
        landscapeButtons = new ArrayList<>();

        int muteButtonResId = getResources().getIdentifier("ghostover_mute_button", "drawable", activity.getPackageName());
        muteBitmap = BitmapFactory.decodeResource(getResources(), muteButtonResId);

        int unmuteButtonResId = getResources().getIdentifier("ghostover_unmute_button", "drawable", activity.getPackageName());
        unmuteBitmap = BitmapFactory.decodeResource(getResources(), unmuteButtonResId);

        mainHandler = new Handler(Looper.getMainLooper());

        activityListener = new ActivityLifecycleListener();
        this.activity.getApplication().registerActivityLifecycleCallbacks(activityListener);
    }

    /**
     * Maps a frame index to clip time as index × duration / frame count. For example, with 300
     * frames over a duration of 10000, frame 150 gives 5000.
     */
    private long convertFrameIndexToTime(BDGhostoverClipData clipData, int frameIndex) {
        return (long) ((frameIndex * clipData.getDuration()) / clipData.getNumberOfFrames());
    }

    /**
     * Inverse of convertFrameIndexToTime, truncated toward zero. With 300 frames over 10000, a
     * time of 2500 gives frame 75, and 2510 gives 75 as well.
     */
    private int convertTimeToFrameIndex(BDGhostoverClipData clipData, double time) {
        float totalDuration = clipData.getDuration();
        return (int) ((clipData.getNumberOfFrames() * time) / totalDuration);
    }

    /**
     * Runs on the main thread, both from the posted setup result and from activity resume. It
     * attaches this view to the current activity's window once, then makes sure the surface
     * callback is in place.
     */
    @TargetApi(11)
    private void initializeSurface()
    {
        // The old surface from before a pause may still exist. Re-adding now would overlap it, so
        // this retries every 100 ms until surfaceDestroyed clears the flag.
        if (!surfaceCanBeInitialized) {
            BDGhostover.log(TAG, "Delay initializing surface because previous surface not destroyed");
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initializeSurface();
                }
            }, 100);
            return;
        }
        BDGhostover.log(TAG, "Initializing surface");
        // A finishing activity cannot host the overlay, so playback ends as a break at the current
        // time. Before play the index is still -1, so the reported time can be negative.
        if (activity.isFinishing()) {
            long time = 0;
            if (currentClipData != null) {
                time = convertFrameIndexToTime(currentClipData, currentFrameIndex);
            }

            if (listener != null) {
                listener.playerDidBreak(time);
            }
            BDGhostover.log(TAG, "Stopping because activity finishing");
            stop();
            return;
        }

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSPARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Overlay starts untouchable; touches are enabled once playback starts
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        // Copies the host window's system UI visibility so the overlay keeps the same status and
        // navigation bar state as the activity.
        params.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        try {
            // The guard stops a second addView for the same view. A failed add is only logged, and
            // setup of the holder continues.
            if (!alreadyAddedOnWindow) {
                wm.addView(this, params);
                alreadyAddedOnWindow = true;
                BDGhostover.log(TAG, "Surface added to window");
            }
        } catch (Exception e) {
            BDGhostover.log(TAG, "Surface not added to window because: " + e.getLocalizedMessage());
        }

        // Places the surface above the window it is attached to, and keeps transparent pixels
        // see-through.
        setZOrderOnTop(true);
        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);

        if (surfaceCallback == null) {
            surfaceCallback = new SurfaceCallback();
            holder.addCallback(surfaceCallback);
        }
    }

    /**
     * Does nothing before play, because renderThread is null until then. After play it pauses both
     * tracks and sets isPaused, so later draws only clear the canvas and the frame index stops
     * advancing.
     */
    private void pause() {
        if (renderThread == null)
            return;

        if (portraitAudioPlayer != null && portraitAudioPlayer.isPlaying()) {
            portraitAudioPlayer.pause();
        }

        if (landscapeAudioPlayer != null && landscapeAudioPlayer.isPlaying()) {
            landscapeAudioPlayer.pause();
        }

        isPaused = true;
    }

    /**
     * Does nothing before play, so surfaceChanged calling it during setup has no effect. Otherwise
     * it restarts any stopped track and makes the overlay touchable again, then clears isPaused.
     */
    private void resume() {
        if (renderThread == null)
            return;

        if (portraitAudioPlayer != null && !portraitAudioPlayer.isPlaying()) {
            portraitAudioPlayer.start();
        }

        if (landscapeAudioPlayer != null && !landscapeAudioPlayer.isPlaying()) {
            landscapeAudioPlayer.start();
        }

        // Window layout changes must run on the main thread. Dropping FLAG_NOT_TOUCHABLE lets the
        // overlay receive taps for its buttons.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    try {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) BDGhostoverPlayer.this.getLayoutParams();
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(BDGhostoverPlayer.this, params);
                    } catch (Exception ignored) {}
                }
            }
        });

        isPaused = false;
    }

    /**
     * The timeout is fixed at 5 seconds. Any earlier break timer is cancelled first, so repeated
     * pauses never leave two of them pending.
     */
    private void startBreakTimerOnActivityPause() {
        int timeout = 5;
        BDGhostover.log(TAG, "Pause on activity pause, timeout: " + timeout);

        stopBreakTimerOnActivityPause();

        breakTimeoutPauseTimer = new Timer();
        breakTimeoutPauseTimer.schedule(new BreakTimeoutTask(), timeout * 1000);
    }

    /**
     * The timeout comes from setup in seconds; for example, 3 gives 3000 ms. With the default of
     * 0, the task fires almost at once.
     */
    private void startPauseTimerOnUnsupportedOrientation() {
        BDGhostover.log(TAG, "Pause on unsupported orientation, timeout: " + pauseOnUnsupportedRotationSecTimeout);

        stopPauseTimerOnUnsopportedOrientation();

        orientationTimeoutPauseTimer = new Timer();
        orientationTimeoutPauseTimer.schedule(new PauseTimeoutTask(), pauseOnUnsupportedRotationSecTimeout * 1000);
    }

    private void stopBreakTimerOnActivityPause() {
        if (breakTimeoutPauseTimer != null) {
            breakTimeoutPauseTimer.cancel();
            breakTimeoutPauseTimer = null;
        }
    }

    private void stopPauseTimerOnUnsopportedOrientation() {
        if (orientationTimeoutPauseTimer != null) {
            orientationTimeoutPauseTimer.cancel();
            orientationTimeoutPauseTimer = null;
        }
    }

    /**
     * Acts only on ACTION_UP. The mute button is checked first, then every button whose inclusive
     * frame range contains the current frame, in list order; the first hit is consumed. Type 0
     * reports an open-landing tap with the action ID, and type 1 reports a close tap with the
     * current time. Other types are consumed with no callback. A touch that hits nothing is either
     * forwarded to the activity or swallowed, depending on appInteractionEnabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (allowShowMuteButton && muteButtonRect != null && muteButtonRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
                BDGhostover.log(TAG, "Mute pressed");
                // Muting silences both tracks. Unmuting raises only the track for the current
                // orientation, and the other stays at 0, as surfaceChanged also keeps it.
                isMuted = !isMuted;
                try {
                    if (isMuted) {
                        if (portraitAudioPlayer != null) {
                            portraitAudioPlayer.setVolume(0, 0);
                        }

                        if (landscapeAudioPlayer != null) {
                            landscapeAudioPlayer.setVolume(0, 0);
                        }
                    } else {
                        if (currentClipData == portraitClipData) {
                            if (portraitAudioPlayer != null) {
                                portraitAudioPlayer.setVolume(1, 1);
                            }
                        } else {
                            if (landscapeAudioPlayer != null) {
                                landscapeAudioPlayer.setVolume(1, 1);
                            }
                        }
                    }
                } catch (IllegalStateException ignored) { }

                if (listener != null) {
                    listener.playerDidChangeMuteState(isMuted);
                }
                return true;
            }
            if (currentButtons != null) {
                for (CallToActionButton button : currentButtons) {
                    // Both ends are inclusive. A button from frame 75 to frame 150 answers on
                    // frames 75 through 150.
                    if (currentFrameIndex >= button.getStartFrame() && currentFrameIndex <= button.getEndFrame()) {
                        if (button.getDrawRect().contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
                            BDGhostover.log(TAG, "Action pressed: " + button.getActionID() + " of type: " + button.getType());
                            if (listener != null) {
                                if (button.getType() == 0) { // open landing
                                    listener.playerDidTapCallToActionOpenLanding(button.getActionID());
                                } else if (button.getType() == 1) { // close
                                    long time = convertFrameIndexToTime(currentClipData, currentFrameIndex);
                                    listener.playerDidTapCallToActionClose(time);
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        // Forwarding hands the event to the host activity and returns false, so this overlay does
        // not claim taps meant for the app underneath.
        if (appInteractionEnabled) {
            BDGhostover.log(TAG, "Touch event to Activity");
            activity.dispatchTouchEvent(motionEvent);
            return false;
        } else {
            return true;
        }
    }

    boolean isPlayerReady() {
        return playerIsReady;
    }

    /**
     * Clears to transparent on every call. A frame is drawn only once the surface size is known, a
     * clip exists and playback is not paused.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            if (surfaceRect != null && (portraitClipData != null || landscapeClipData != null) && !isPaused) {
                // Time is derived from the frame count, not from a clock, so pacing depends
                // entirely on how often onDraw runs.
                currentFrameIndex++;
                long currentTime = convertFrameIndexToTime(currentClipData, currentFrameIndex);

                // Reports the start once, with the clip duration.
                if (!startReached) {
                    startReached = true;
                    if (listener != null) {
                        listener.playerDidStartPlaybackAd((long)currentClipData.getDuration());
                    }
                }
                // Thresholds are fractions of the duration in float. With a duration of 10000 and
                // 300 frames, the first quartile fires at frame 75 (time 2500), the midpoint at
                // frame 150, and the third quartile at frame 225.
                if (!firstQuartileReached && currentTime >= (currentClipData.getDuration() / ((float)4))) {
                    firstQuartileReached = true;
                    if (listener != null) {
                        listener.playerDidReachFirstQuartile(currentTime);
                    }
                }
                if (!midPointReached && currentTime >= (currentClipData.getDuration() / ((float)2))) {
                    midPointReached = true;
                    if (listener != null) {
                        listener.playerDidReachMidPoint(currentTime);
                    }
                }
                if (!thirdQuartileReached && currentTime >= ((currentClipData.getDuration() * ((float)3))) / 4) {
                    thirdQuartileReached = true;
                    if (listener != null) {
                        listener.playerDidReachThirdQuartile(currentTime);
                    }
                }
                // Completion stops everything and returns before drawing. In the example above,
                // frame 300 is reported but never decoded.
                if (!completionReached && (currentTime >= currentClipData.getDuration())) {
                    completionReached = true;
                    if (listener != null) {
                        listener.playerDidReachCompletion(currentTime);
                    }
                    stop();
                    return;
                }
                // Progress is reported on every advanced frame, after any milestone for that
                // frame.
                if (listener != null) {
                    listener.playerDidUpdateAdPlaybackTime(currentTime, (long)currentClipData.getDuration());
                }

                Bitmap bitmap = null;
                // Each frame is decoded from its own PNG named after the clip's media file name
                // and the frame index, with no caching. If the file is missing, nothing is drawn
                // for that frame beyond the clear.
                if(currentClipData != null){
                    bitmap = BitmapFactory.decodeFile(BDGhostover.getMediaDirectoryPath(getContext()) + "/" + currentClipData.getMediaFileName() + "_frame_" + currentFrameIndex + ".png");
                }

                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, bitmapDrawRect, null);

                    // The mute icon is drawn only when a frame was drawn. It shows muteBitmap
                    // while sound is on and unmuteBitmap while muted.
                    if (allowShowMuteButton) {
                        if (!isMuted) {
                            canvas.drawBitmap(muteBitmap, null, muteButtonRect, null);
                        } else {
                            canvas.drawBitmap(unmuteBitmap, null, muteButtonRect, null);
                        }
                    }
                }

            }
        }
    }

    /**
     * Fails until surfaceCreated has marked the player ready. The render rate comes from the
     * portrait clip when present, else the landscape clip, and is used for both orientations. Both
     * tracks start together; their volumes decide which one is heard.
     */
    boolean play() {
        if (!playerIsReady)
            return false;

        isPaused = false;

        BDGhostoverClipData clipData = portraitClipData != null ? portraitClipData : landscapeClipData;

        renderThread = new RenderThread(this, clipData.getFps());
        renderThread.setRunning(true);
        renderThread.start();

        if (portraitAudioPlayer != null) {
            portraitAudioPlayer.start();
        }

        if (landscapeAudioPlayer != null) {
            landscapeAudioPlayer.start();
        }

        // Lifts the untouchable flag set in initializeSurface, on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    try {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) BDGhostoverPlayer.this.getLayoutParams();
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(BDGhostoverPlayer.this, params);
                    } catch (Exception ignored) {}
                }
            }
        });

        return true;
    }

    /**
     * Options missing from the JSON default to not muted, mute button shown, no pause on
     * unsupported rotation, a 0-second timeout and app interaction enabled. The initial mute takes
     * effect because the tracks are created silent and surfaceChanged raises a volume only when
     * not muted. Parsing runs on a new thread, and the result arrives later on the main thread as
     * either playerSetupDidFail or, via surfaceCreated, playerSetupDidSucceed.
     */
    void setupPlayer(JSONObject gomapData) {
        isMuted = gomapData.optBoolean("is_initially_muted", false);
        allowShowMuteButton = gomapData.optBoolean("show_mute_button", true);
        pauseOnUnsupportedRotation = gomapData.optBoolean("pause_on_unsupported_rotation", false);
        pauseOnUnsupportedRotationSecTimeout = gomapData.optInt("pause_on_unsupported_rotation_timeout_in_secs", 0);
        appInteractionEnabled = gomapData.optBoolean("app_interaction_enabled", true);

        startReached = false;
        firstQuartileReached = false;
        midPointReached = false;
        thirdQuartileReached = false;
        completionReached = false;

        new Thread(new SetupWorker(gomapData)).start();
    }

    /**
     * Unregisters the lifecycle listener only once, by nulling it. After stop, pause, resume and
     * the break timer all treat the player as not playing, because renderThread is null.
     */
    void stop() {
        if (activityListener != null && activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
            activityListener = null;
        }

        // The render thread exists only once play has run; audio and the window are released
        // in either case.
        if (renderThread != null) {
            renderThread.setRunning(false);
            renderThread = null;
        }
        try {
            if (portraitAudioPlayer != null) {
                portraitAudioPlayer.release();
            }
            if (landscapeAudioPlayer != null) {
                landscapeAudioPlayer.release();
            }
        } catch (IllegalStateException ignored) { }

        // The flag is cleared before the removal is posted, so a second stop posts no second
        // removal.
        if (alreadyAddedOnWindow) {
            alreadyAddedOnWindow = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        try {
                            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                            wm.removeView(BDGhostoverPlayer.this);
                        } catch (Exception ignored) {}
                    }
                }
            });
        }
    }

    /**
     * Runs off the main thread and fills fields that the main thread reads after
     * invokeInitSurface. The order is portrait clip, landscape clip, audio, buttons, then
     * playerParsed. A parse failure of either clip, or a missing JSON key, ends setup with a
     * failure callback and never initializes the surface.
     */
    private class SetupWorker implements Runnable {

        private JSONObject gomapData;

        public SetupWorker(JSONObject gomapData) {
            this.gomapData = gomapData;
        }

        @Override
        public void run() {
            try {
                JSONObject mediaFiles = gomapData.getJSONObject("media_files");
                portraitClipData = null;
                landscapeClipData = null;

                if (mediaFiles.has("portrait")) {
                    String goverFileName = mediaFiles.getJSONObject("portrait").getString("unique_media_file_name");
                    // The unique name is the file name with ".ghostover" removed; for example,
                    // "clip.ghostover" becomes "clip".
                    String goverUniqueName = goverFileName.replace(".ghostover", "");

                    String goverFilePath = BDGhostover.getMediaDirectoryPath(getContext()) + "/" + goverFileName;

                    BDGhostoverParser parser = new BDGhostoverParser(getContext(), goverFilePath, goverUniqueName);
                    portraitClipData = parser.parse();
                    if (portraitClipData == null) {
                        BDGhostover.log(TAG, "Parse error");
                        invokeSetupFailure();
                        return;
                    }

                    // totalFrameCount ends up holding the larger frame count of the two clips.
                    totalFrameCount = portraitClipData.getNumberOfFrames();
                }

                if (mediaFiles.has("landscape")) {
                    String goverFileName = mediaFiles.getJSONObject("landscape").getString("unique_media_file_name");
                    String goverUniqueName = goverFileName.replace(".ghostover", "");

                    String goverFilePath = BDGhostover.getMediaDirectoryPath(getContext()) + "/" + goverFileName;

                    BDGhostoverParser parser = new BDGhostoverParser(getContext(), goverFilePath, goverUniqueName);
                    landscapeClipData = parser.parse();
                    if (landscapeClipData == null) {
                        BDGhostover.log(TAG, "Parse error");
                        invokeSetupFailure();
                        return;
                    }

                    if (landscapeClipData.getNumberOfFrames() > totalFrameCount) {
                        totalFrameCount = landscapeClipData.getNumberOfFrames();
                    }
                }

                // The audio file sits next to the frames, named with the clip's media file name
                // plus "_audio.mp3". MediaPlayer.create returns null on failure, and then the clip
                // plays without sound. Each track starts silent.
                if (portraitClipData != null && portraitClipData.hasAudio()) {
                    String portraitAudioPath = BDGhostover.getMediaDirectoryPath(getContext()) + "/" + portraitClipData.getMediaFileName() + "_audio.mp3";
                    Uri portraitAudioUri = Uri.parse(portraitAudioPath);
                    portraitAudioPlayer = MediaPlayer.create(getContext(), portraitAudioUri);

                    if (portraitAudioPlayer != null) {
                        portraitAudioPlayer.setVolume(0, 0);
                    }
                }

                if (landscapeClipData != null && landscapeClipData.hasAudio()) {
                    String landscapeAudioPath = BDGhostover.getMediaDirectoryPath(getContext()) + "/" + landscapeClipData.getMediaFileName() + "_audio.mp3";
                    Uri landscapeAudioUri = Uri.parse(landscapeAudioPath);
                    landscapeAudioPlayer = MediaPlayer.create(getContext(), landscapeAudioUri);

                    if (landscapeAudioPlayer != null) {
                        landscapeAudioPlayer.setVolume(0, 0);
                    }
                }

                // Button start and end times are converted to frame indices with the same clip's
                // timing, so the inclusive frame check in dispatchTouchEvent matches what is on
                // screen.
                if (portraitClipData != null && !portraitClipData.getCallToActions().isEmpty()) {
                    ArrayList<BDGhostoverCallToAction> callToActions = portraitClipData.getCallToActions();
                    for (BDGhostoverCallToAction action : callToActions) {
                        CallToActionButton button = new CallToActionButton();
                        button.setType(action.getType());
                        button.setActionID(action.getActionId());
                        button.setButtonRect(action.getPosition());
                        button.setStartFrame(convertTimeToFrameIndex(portraitClipData, action.getStartTime()));
                        button.setEndFrame(convertTimeToFrameIndex(portraitClipData, action.getEndTime()));
                        button.setButtonRect(action.getPosition());

                        portraitButtons.add(button);
                    }
                }

                if (landscapeClipData != null && !landscapeClipData.getCallToActions().isEmpty()) {
                    ArrayList<BDGhostoverCallToAction> callToActions = landscapeClipData.getCallToActions();
                    for (BDGhostoverCallToAction action : callToActions) {
                        CallToActionButton button = new CallToActionButton();
                        button.setType(action.getType());
                        button.setActionID(action.getActionId());
                        button.setButtonRect(action.getPosition());
                        button.setStartFrame(convertTimeToFrameIndex(landscapeClipData, action.getStartTime()));
                        button.setEndFrame(convertTimeToFrameIndex(landscapeClipData, action.getEndTime()));
                        button.setButtonRect(action.getPosition());

                        landscapeButtons.add(button);
                    }
                }

                // Set before posting initialization, so an activity resumed after this point can
                // also rebuild the surface.
                playerParsed = true;

                invokeInitSurface();
            } catch (JSONException e) {
                BDGhostover.log(TAG, "Player setup fail");
                invokeSetupFailure();
            }
        }

        private void invokeInitSurface() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initializeSurface();
                }
            });
        }

        /**
         * Posted so the listener is always called on the main thread.
         */
        private void invokeSetupFailure() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.playerSetupDidFail();
                }
            });
        }
    }

    /**
     * The player adopts whichever activity resumes as its host, which lets the overlay follow the
     * user across activities of the same app.
     */
    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        /**
         * Cancels a pending break, since the user came back within the timeout, and re-attaches
         * the surface if setup has finished parsing.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            BDGhostover.log(TAG, "Activity resumed: " + activity.getLocalClassName());
            BDGhostoverPlayer.this.activity = activity;
            stopBreakTimerOnActivityPause();
            if (playerParsed) {
                initializeSurface();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            BDGhostover.log(TAG, "Activity paused: " + activity.getLocalClassName());
            pause();
            startBreakTimerOnActivityPause();
            if (alreadyAddedOnWindow) {
                try {
                    surfaceCanBeInitialized = false;
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(BDGhostoverPlayer.this);
                } catch (Exception e) {
                    BDGhostover.log(TAG, "Unable to remove surface view: " + e.getMessage());
                }
                alreadyAddedOnWindow = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * The first creation completes setup; every later creation, after a re-add on resume, resumes
     * playback instead.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @SuppressLint("WrongCall")
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // onDraw is called directly once. Because isPaused is still true and the surface size
            // is not yet known, this only clears the new surface to transparent. Lock and draw
            // failures are ignored, so success is reported either way.
            BDGhostover.log(TAG, "Player surface created");
            if (!playerIsReady) {
                playerIsReady = true;

                Canvas canvas = null;
                try {
                    canvas = getHolder().lockCanvas();
                } catch (Exception ignored) {
                }
                try {
                    synchronized (getHolder()) {
                        onDraw(canvas);
                    }
                } catch (Exception ignored) {
                }
                if (canvas != null) {
                    try {
                        getHolder().unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {
                    }
                }

                if (listener != null) {
                    listener.playerSetupDidSucceed();
                }
            } else {
                resume();
            }
        }

        /**
         * Height greater than width counts as portrait; a square or wider surface counts as
         * landscape. This picks the clip, buttons and audible track, handles an orientation with
         * no clip, then rescales the frame, button and mute rectangles to the new size.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceRect = new Rect(0, 0, width, height);

            BDGhostover.log(TAG, "Surface changed");

            if (height > width) {
                currentClipData = portraitClipData;
                currentButtons = portraitButtons;
                try {
                    if (! isMuted) {
                        if (portraitAudioPlayer != null) {
                            portraitAudioPlayer.setVolume(1, 1);
                        }
                        if (landscapeAudioPlayer != null) {
                            landscapeAudioPlayer.setVolume(0, 0);
                        }
                    }
                } catch (IllegalStateException ignored) {}

                // With no clip for this orientation, playback pauses and the timeout timer starts
                // only if pausing was requested. When the orientation has a clip, playback resumes
                // and any pending timeout is cancelled.
                if (portraitClipData == null) {
                    if (pauseOnUnsupportedRotation) {
                        BDGhostoverPlayer.this.pause();
                        startPauseTimerOnUnsupportedOrientation();
                    }
                } else {
                    BDGhostoverPlayer.this.resume();
                    stopPauseTimerOnUnsopportedOrientation();
                }
            } else {
                currentClipData = landscapeClipData;
                currentButtons = landscapeButtons;
                try {
                    if (! isMuted) {
                        if (portraitAudioPlayer != null) {
                            portraitAudioPlayer.setVolume(0, 0);
                        }
                        if (landscapeAudioPlayer != null) {
                            landscapeAudioPlayer.setVolume(1, 1);
                        }
                    }
                } catch (IllegalStateException ignored) {}

                if (landscapeClipData == null) {
                    if (pauseOnUnsupportedRotation) {
                        BDGhostoverPlayer.this.pause();
                        startPauseTimerOnUnsupportedOrientation();
                    }
                } else {
                    BDGhostoverPlayer.this.resume();
                    stopPauseTimerOnUnsopportedOrientation();
                }
            }

            int surfaceWidth = surfaceRect.width();
            int surfaceHeight = surfaceRect.height();

            if (currentClipData != null) {
                int mediaWidth = currentClipData.getFrameWidth();
                int mediaHeight = currentClipData.getFrameHeight();
                // The frame is scaled to the surface width, keeping its aspect ratio. For example,
                // a 720×1280 clip on a 1080×2340 surface gives newHeight 1920 and top 210, so it
                // is drawn from 210 to 2130. On a surface shorter than newHeight, top is negative
                // and the edges are cropped.
                int newHeight = (int) Math.ceil(mediaHeight * surfaceWidth / mediaWidth);

                int top = -((newHeight - surfaceHeight) / 2);
                bitmapDrawRect = new Rect(0, top, surfaceWidth, newHeight + top);

                for (CallToActionButton button : currentButtons) {
                    // Button rects are stored in media pixels and scaled here to surface pixels by
                    // the width ratio, with y offset by the frame's top like the drawn frame.
                    int left = (int) Math.ceil((button.getButtonRect().left * surfaceWidth) / mediaWidth);
                    // In the example above, with ratio 1.5, a button top of 100 in media pixels
                    // maps to 150 + 210 = 360 in surface pixels.
                    int top1 = (int) Math.ceil((button.getButtonRect().top * surfaceWidth) / mediaWidth) + top;
                    int right = (int) Math.ceil((button.getButtonRect().right * surfaceWidth) / mediaWidth);
                    int bottom = (int) Math.ceil((button.getButtonRect().bottom * surfaceWidth) / mediaWidth) + top;

                    button.setDrawRect(new Rect(left, top1, right, bottom));
                }
            }

            // The mute button is a 30 dp square inset 10 dp from the left and bottom edges. At a
            // density factor of 3 on a surface 1920 high, that is (30, 1800, 120, 1890).
            if (allowShowMuteButton) {
                int buttonSize = (int)BDUtils.convertDpToPixel(30, getContext());
                int padding = (int)BDUtils.convertDpToPixel(10, getContext());
                muteButtonRect = new Rect(padding, surfaceHeight - buttonSize - padding, buttonSize + padding, surfaceHeight - padding);
            }
        }

        /**
         * Lets any initializeSurface retry that is waiting on the old surface go ahead.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            BDGhostover.log(TAG, "surface destroyed");
            surfaceCanBeInitialized = true;
        }
    }

    /**
     * Fires on the Timer's thread and posts its work to the main thread. It acts only if playback
     * had started: it reports a break at the current frame's time, then stops the player.
     */
    private class BreakTimeoutTask extends TimerTask {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    breakTimeoutPauseTimer = null;
                    if (renderThread != null) {
                        long time = 0;
                        if (currentClipData != null) {
                            time = convertFrameIndexToTime(currentClipData, currentFrameIndex);
                        }

                        if (listener != null) {
                            listener.playerDidBreak(time);
                        }
                        stop();
                    }
                }
            });
        }
    }

    /**
     * Only tells the listener that the timeout elapsed, passing the configured seconds. Playback
     * stays paused until a supported orientation resumes it.
     */
    private class PauseTimeoutTask extends TimerTask {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    orientationTimeoutPauseTimer = null;
                    if (listener != null) {
                        listener.playerPauseOnUnsupportedOrientationTimedOut(pauseOnUnsupportedRotationSecTimeout);
                    }
                }
            });
        }
    }

    /**
     * Holds one call-to-action. buttonRect is in media pixels from the clip data, drawRect is in
     * surface pixels and is recomputed by surfaceChanged, and the start and end frames bound an
     * inclusive range.
     */
    private class CallToActionButton {
        private String actionID;
        private Rect buttonRect;
        private Rect drawRect;
        private int endFrame;
        private int startFrame;
        private int type;

        public String getActionID() {
            return actionID;
        }

        public Rect getButtonRect() {
            return buttonRect;
        }

        public Rect getDrawRect() {
            return drawRect;
        }

        public int getEndFrame() {
            return endFrame;
        }

        public int getStartFrame() {
            return startFrame;
        }

        public int getType() {
            return type;
        }

        public void setActionID(String actionID) {
            this.actionID = actionID;
        }

        public void setButtonRect(Rect buttonRect) {
            this.buttonRect = buttonRect;
        }

        public void setDrawRect(Rect drawRect) {
            this.drawRect = drawRect;
        }

        public void setEndFrame(int endFrame) {
            this.endFrame = endFrame;
        }

        public void setStartFrame(int startFrame) {
            this.startFrame = startFrame;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Non-null only between play and stop. pause, resume and BreakTimeoutTask all treat null as
     * not playing.
     */
    private RenderThread renderThread;
}
