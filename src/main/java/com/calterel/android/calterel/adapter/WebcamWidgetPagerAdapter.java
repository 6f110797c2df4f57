/*
 * Builds one ViewPager page per webcam from the given list. instantiateItem inflates the widget
 * item, loads the thumbnail cropped to fill, sets the title, adds the page to the container and
 * returns it as the key. isViewFromObject matches by identity, and destroyItem removes that view.
 * A tap calls the listener's onLocalitySelected with null, so it carries no webcam or locality.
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
import com.calterel.android.calterel.model.webcam.Webcam;
import com.calterel.android.calterel.views.HomeWebcamsWidget;

import java.util.List;

public class WebcamWidgetPagerAdapter extends PagerAdapter
{
    private Context mContext;
    private List<Webcam> webcamList;
    private HomeWebcamsWidget.WebcamWidgetListener listener;

    public WebcamWidgetPagerAdapter(Context context, List<Webcam> webcamList, HomeWebcamsWidget.WebcamWidgetListener listener)
    {
        mContext = context;
        this.webcamList = webcamList;
        this.listener = listener;
    }

    @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        // object is the page returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override public int getCount()
    {
        return webcamList.size();
    }

    @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        Webcam webcam = webcamList.get(position);
        RelativeLayout linearLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.webcam_widget_item, null, false);

        ImageView webcamThumbnailIV = linearLayout.findViewById(R.id.webcam_thumbnail);
        Glide
                .with(mContext)
                .load(webcam.getThumbnail())
                .centerCrop()
                .into(webcamThumbnailIV);

        // Webcam widget listener
        View clickableView = linearLayout.findViewById(R.id.clickable);
        // The listener is not null-checked, so it must be set before a page is tapped; it is
        // passed null, not this webcam.
        clickableView.setOnClickListener(view -> listener.onLocalitySelected(null));

        TextView webcamTitleTV = linearLayout.findViewById(R.id.webcam_title_tv);

        // The title joins name and description with " - " only when the description is non-empty.
        if (webcam.getDescription() != null && !webcam.getDescription().isEmpty()) {
            webcamTitleTV.setText(webcam.getName() + " - " + webcam.getDescription());
        } else {
            webcamTitleTV.setText(webcam.getName());
        }

        // The page is added only after binding; the container must hold it before the pager can
        // show it.
        container.addView(linearLayout);

        return linearLayout;
    }

    @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        return object == view;
    }
}
