// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.nativead.MediaView: shows a native ad's main
// image (no video playback).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

public final class MediaView extends FrameLayout {

    private MediaContent mediaContent;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private ImageView imageView;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
        removeAllViews();
        imageView = null;
        if (mediaContent != null && mediaContent.getMainImage() != null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(scaleType);
            imageView.setImageDrawable(mediaContent.getMainImage());
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }
}
