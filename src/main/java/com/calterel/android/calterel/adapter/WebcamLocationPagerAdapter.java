/*
 * Builds one ViewPager page per locality from the given list. instantiateItem inflates the widget
 * item, adds it to the container and returns it as the page key. isViewFromObject matches by
 * identity, and destroyItem removes that same view. Each page shows the locality name and its
 * first webcam's thumbnail, and a tap calls the listener with the locality.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Webcam;
import com.calterel.android.calterel.views.HomeWebcamsWidget;

import java.util.List;

public class WebcamLocationPagerAdapter extends PagerAdapter
{
    private Context mContext;
    private List<Locality> localityList;
    private HomeWebcamsWidget.WebcamWidgetListener listener;

    public WebcamLocationPagerAdapter(Context context, List<Locality> localityList, HomeWebcamsWidget.WebcamWidgetListener listener)
    {
        mContext = context;
        this.localityList = localityList;
        this.listener = listener;
    }

    @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        // object is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    @Override public int getCount()
    {
        return localityList.size();
    }

    @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        RelativeLayout linearLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.webcam_widget_item, null, false);
        container.addView(linearLayout);

        Locality locality = localityList.get(position);

        // Webcam widget listener
        View clickableView = linearLayout.findViewById(R.id.clickable);
        // The listener is not null-checked here, so it must be set before a page is tapped.
        clickableView.setOnClickListener(view -> listener.onLocalitySelected(locality));

        TextView webcamTitleTV = linearLayout.findViewById(R.id.webcam_title_tv);
        webcamTitleTV.setText(locality.getName());

        ImageView webcamThumbnailIV = linearLayout.findViewById(R.id.webcam_thumbnail);

        // A locality without webcams gets an empty image; otherwise its first webcam's thumbnail
        // is cropped to fill.
        if (locality.getWebcams().isEmpty()) {
            webcamThumbnailIV.setImageDrawable(null);
        } else {
            Webcam webcam = (Webcam) locality.getWebcams().get(0);
            Glide
                    .with(mContext)
                    .load(webcam.getThumbnail())
                    .centerCrop()
                    .into(webcamThumbnailIV);
        }

        return linearLayout;
    }

    @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        // Identity is enough because the page view itself is the key.
        return object == view;
    }
}
