/*
 * Shows localities in a RecyclerView, one row each with the locality name and its first webcam's
 * thumbnail. onCreateViewHolder inflates the nearby row layout, and the holder finds its three
 * views once. onBindViewHolder fills them by position and routes taps to the listener. The list is
 * kept by reference, so its size is the item count at each call.
 */
package com.calterel.android.calterel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Webcam;

import java.util.List;

public class WebcamLocationStripAdapter extends RecyclerView.Adapter<WebcamLocationStripAdapter.WebcamNearbyViewHolder> {
    private List<Locality> localityList;
    private WebcamLocationStripListener listener;

    public WebcamLocationStripAdapter(List<Locality> localityList, WebcamLocationStripListener listener) {
        this.localityList = localityList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.localityList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull WebcamNearbyViewHolder holder, int position) {
        Locality locality = this.localityList.get(position);

        // A locality with no webcams gets its image cleared; otherwise the first webcam's
        // thumbnail is cropped to fill.
        if (locality.getWebcams().isEmpty()) {
            holder.getThumbnailImageView().setImageDrawable(null);
        } else {
            Webcam webcam = (Webcam) locality.getWebcams().get(0);
            Glide
                    .with(holder.getThumbnailImageView())
                    .load(webcam.getThumbnail())
                    .centerCrop()
                    .into(holder.getThumbnailImageView());
        }

        holder.getTitleTextView().setText(locality.getName());

        // Set on each bind so the tap reports this row's locality; a null listener makes taps do
        // nothing.
        holder.getClickable().setOnClickListener(view -> {
            if (this.listener != null) {
                this.listener.onLocalitySelected(locality);
            }
        });
    }

    @NonNull
    @Override
    public WebcamNearbyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated against the parent without attaching, so the row gets the parent's layout
        // params and RecyclerView adds it itself.
        return new WebcamNearbyViewHolder(LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.row_webcam_nearby_item, viewGroup, false));
    }

    /**
     * Caches the three child views so binding skips repeated lookups.
     */
    public class WebcamNearbyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImageView;
        private TextView titleTextView;
        private View clickable;

        public WebcamNearbyViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnailImageView = itemView.findViewById(R.id.webcam_thumbnail);
            titleTextView = itemView.findViewById(R.id.webcam_title_tv);
            clickable = itemView.findViewById(R.id.clickable);
        }

        public ImageView getThumbnailImageView() {
            return thumbnailImageView;
        }

        public TextView getTitleTextView() {
            return titleTextView;
        }

        public View getClickable() {
            return clickable;
        }
    }

    public interface WebcamLocationStripListener {
        void onLocalitySelected(Locality locality);
    }
}
