/*
 * Playback needs both a surface and a path, and openIfReady creates the player only when both
 * exist. play() supplies the path and onSurfaceTextureAvailable supplies the surface, each then
 * calling openIfReady, so either order works. The player is prepared asynchronously and starts
 * when ready. Errors release it, clear the path and notify onVideoError. Losing the texture
 * releases the player but keeps the path, so a new surface or resume() reopens the same video.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * TextureView that plays a looping, muted background video with MediaPlayer.
 * The video fills the view, cropping the overflow with a center-preserving scale matrix.
 */
public class VideoBackgroundView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "calteRelVideoBg";

    public interface Listener {
        void onVideoPlaying();
        void onVideoError();
    }

    /**
     * Non-null from openIfReady until releasePlayer; openIfReady refuses to create a second player
     * while this is set.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the current SurfaceTexture; created when the texture becomes available and released
     * when it is destroyed.
     */
    private Surface surface;
    /**
     * Kept across surface loss; cleared only by stop and by errors, which then block automatic
     * reopening.
     */
    private String currentPath;
    /**
     * Zero until the video size is known, which makes applyCropMatrix do nothing.
     */
    private int videoWidth;
    private int videoHeight;
    private Listener listener;

    public VideoBackgroundView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public VideoBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public VideoBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        // MediaPlayer throws IllegalStateException from isPlaying in invalid states; that case is
        // reported as not playing.
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    public void play(@Nullable String filePath) {
        if (filePath == null) {
            stop();
            return;
        }
        // The same path with a live player is a no-op, so repeated calls do not restart the video;
        // after the player was released, the same path opens again.
        if (filePath.equals(currentPath) && mediaPlayer != null) {
            return;
        }

        releasePlayer();
        currentPath = filePath;
        // Sizes are reset so the previous video's dimensions are not used to crop the new one.
        videoWidth = 0;
        videoHeight = 0;
        openIfReady();
    }

    public void pause() {
        if (mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "Unable to pause the video background: " + e.getMessage());
        }
    }

    public void resume() {
        // With no player, tries to reopen the stored path; this does nothing without a surface or
        // a path.
        if (mediaPlayer == null) {
            openIfReady();
            return;
        }
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "Unable to resume the video background: " + e.getMessage());
        }
    }

    public void stop() {
        // The path is cleared first so later surface callbacks or resume() do not reopen the
        // video.
        currentPath = null;
        releasePlayer();
    }

    private void openIfReady() {
        if (surface == null || currentPath == null || mediaPlayer != null) {
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(surface);
            mediaPlayer.setDataSource(currentPath);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                // Ignores zero sizes, which are reported before the dimensions are known.
                if (width > 0 && height > 0) {
                    videoWidth = width;
                    videoHeight = height;
                    applyCropMatrix(getWidth(), getHeight());
                }
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                // Size and crop are set before start, so the first frame is already scaled.
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                applyCropMatrix(getWidth(), getHeight());
                mp.start();
                if (listener != null) {
                    listener.onVideoPlaying();
                }
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.d(TAG, "Video background error - what: " + what + " extra: " + extra);
                // Cleanup is posted instead of done inside the callback; returning true marks the
                // error as handled, so MediaPlayer does not go on to call a completion listener.
                post(this::notifyError);
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "Unable to open the video background: " + e.getMessage());
            notifyError();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer == null) return;
        try {
            // A reset failure is only logged, so release still runs and the field is cleared.
            mediaPlayer.reset();
        } catch (Exception e) {
            Log.d(TAG, "Unable to reset the video background player: " + e.getMessage());
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Applies a scale matrix that fills the available TextureView area while preserving the
     * video's aspect ratio. The overflow is cropped from the source, like CSS object-fit: cover.
     */
    private void applyCropMatrix(int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float viewRatio = (float) viewWidth / viewHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        // Example: a 1080x1920 view (ratio 0.5625) showing a 1920x1080 video (ratio 1.778) gives
        // scaleX ≈ 3.16 and scaleY 1.
        if (videoRatio > viewRatio) {
            // The video is wider than the view: scale horizontally so its height fills the view.
            scaleX = videoRatio / viewRatio;
        } else {
            // The video is taller than the view: scale vertically so its width fills the view.
            scaleY = viewRatio / videoRatio;
        }
        Matrix matrix = new Matrix();
        // Scaling around the view centre crops the overflow equally from both sides.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }

    private void notifyError() {
        releasePlayer();
        currentPath = null;
        if (listener != null) {
            listener.onVideoError();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        this.surface = new Surface(surfaceTexture);
        openIfReady();
        // If the video size is not known yet, this is a no-op; the prepared listener applies the
        // crop later.
        applyCropMatrix(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        applyCropMatrix(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        // The player is released before the surface it draws into; returning true lets the
        // TextureView release the SurfaceTexture.
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }
}
