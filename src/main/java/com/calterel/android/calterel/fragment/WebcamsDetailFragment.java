/*
 * Inflates the image layout and hands the URL to Glide, which loads the picture in the background
 * and sets it on the ImageView. Glide.with(this) ties the request to this fragment's lifecycle, so
 * it stops when the page goes away.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.R;

/**
 * One page of the webcams pager: the picture found at the "webcam_url" argument.
 */
public class WebcamsDetailFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v_fragment_webcam_image, container, false);
        String webcamUrl = getArguments() != null ? getArguments().getString("webcam_url") : null;
        // Without arguments or a URL, no request is made and the ImageView shows whatever the
        // layout gives it.
        if (webcamUrl != null) {
            Glide.with(this).load(webcamUrl).into((ImageView) view.findViewById(R.id.webcam_detail_image));
        }
        return view;
    }
}
