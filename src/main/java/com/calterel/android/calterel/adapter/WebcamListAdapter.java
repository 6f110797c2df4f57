/*
 * Shows a list of webcams in a RecyclerView. onCreateViewHolder inflates one row layout, and the
 * holder looks up its views once. onBindViewHolder fills those views from the webcam at that
 * position and routes taps to the listener. The list is kept by reference and read on every call,
 * so the count and rows follow whatever it holds.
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
import com.calterel.android.calterel.model.webcam.Webcam;

import java.util.List;

public class WebcamListAdapter extends RecyclerView.Adapter<WebcamListAdapter.WebcamViewHolder> {
    private WebcamListListener listener;
    private List<Webcam> webcamList;

    public WebcamListAdapter(List<Webcam> webcamList, WebcamListListener listener) {
        this.webcamList = webcamList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.webcamList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull WebcamViewHolder holder, int position) {
        Webcam webcam = webcamList.get(position);

        String thumbnailUrl = webcam.getThumbnail();
        // Falls back to the snippet only when the thumbnail is null; an empty string is still
        // loaded.
        if (thumbnailUrl == null) {
            thumbnailUrl = webcam.getSnippet();
        }
        // Glide ties the load to the view and replaces any earlier request on it, so a recycled
        // row drops its previous request. centerInside fits the image without cropping.
        Glide
                .with(holder.getThumbnailImageView())
                .load(thumbnailUrl)
                .centerInside()
                .into(holder.getThumbnailImageView());

        // Source type 4 shows the play button
        if (webcam.getSourceType() == 4) {
            // Both branches set visibility because holders are recycled; GONE also frees the
            // icon's space.
            holder.getPlayButtonImageView().setVisibility(View.VISIBLE);
        } else {
            holder.getPlayButtonImageView().setVisibility(View.GONE);
        }

        // Name "A" with description "B" gives "A - B"; a null or empty description gives just "A".
        if (webcam.getDescription() != null && !webcam.getDescription().isEmpty()) {
            holder.getTitleTextView().setText(webcam.getName() + " - " + webcam.getDescription());
        } else {
            holder.getTitleTextView().setText(webcam.getName());
        }

        // Rebound on every bind so the click reports this row's webcam; the listener is
        // null-checked at click time.
        holder.getClickable().setOnClickListener(v -> {
            if (listener != null) {
                listener.onWebcamSelected(webcam);
            }
        });
    }

    @NonNull
    @Override
    public WebcamViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new WebcamViewHolder(LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.row_webcam_item, viewGroup, false));
    }

    public class WebcamViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImageView, playButtonImageView;
        private TextView titleTextView;
        private View clickable;

        public WebcamViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnailImageView = itemView.findViewById(R.id.webcam_thumbnail);
            titleTextView = itemView.findViewById(R.id.webcam_title_tv);
            playButtonImageView = itemView.findViewById(R.id.webcam_play_iv);
            clickable = itemView.findViewById(R.id.clickable);
        }

        public View getClickable() {
            return clickable;
        }

        public ImageView getPlayButtonImageView() {
            return playButtonImageView;
        }

        public ImageView getThumbnailImageView() {
            return thumbnailImageView;
        }

        public TextView getTitleTextView() {
            return titleTextView;
        }
    }

    public interface WebcamListListener {
        void onWebcamSelected(Webcam webcam);
    }
}
