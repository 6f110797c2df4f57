/*
 * Shows regions in a RecyclerView, each row holding a region image and name. A null region list
 * counts as empty. Binding resolves the image by its string name through MeteoResourceUtil, loads
 * it with Glide and sets the name. When a listener exists, binding also routes taps to it with the
 * region.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.webcam.Region;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;

public class WebcamRegionAdapter extends RecyclerView.Adapter<WebcamRegionAdapter.RegionViewHolder> {
    public RegionListener listener;
    public ArrayList<Region> regions;

    public WebcamRegionAdapter(ArrayList<Region> regions, RegionListener listener) {
        this.regions = regions;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return (this.regions != null) ? this.regions.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {
        final Region region = this.regions.get(position);
        // A null entry binds nothing, so the holder keeps whatever a previous region put there.
        if (region != null) {
            Context context = holder.container.getContext();

            try {
                // Any exception from the lookup is printed and swallowed, so a bad image name
                // still leaves the name and click bound; a null drawable skips the load.
                Drawable image = MeteoResourceUtil.getDrawableIdFromStringName(context, region.getImage());
                if (image != null) {
                    Glide
                            .with(context)
                            .load(image)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.regionImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.regionName.setText(region.getName());

            // Without a listener no click handler is set on the row.
            if (this.listener != null) {
                holder.clickable.setOnClickListener(view -> this.listener.regionClick(region));
            }
        }
    }

    @NonNull
    @Override
    public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.region_cell,
                        viewGroup,
                        false);
        return new RegionViewHolder(view);
    }

    public interface RegionListener {
        void regionClick(Region region);
    }

    /**
     * Its fields are public and read directly by onBindViewHolder.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView regionImage;
        public TextView regionName;
        public View clickable;

        public RegionViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            this.regionImage = itemView.findViewById(R.id.regionImage);
            this.regionName = itemView.findViewById(R.id.regionName);
            this.clickable = itemView.findViewById(R.id.clickable);
        }
    }
}
