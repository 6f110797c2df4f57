/*
 * Shows ski regions as image-and-name cells and reports taps with the region object. Each region's
 * image name is resolved to a Drawable by MeteoResourceUtil and loaded through Glide with full
 * disk caching. A failure while resolving or loading the image is printed, and the cell still gets
 * its name and click handler.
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
import com.calterel.android.calterel.model.snow.SkiinfoRegion;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.util.ArrayList;

public class SkiinfoRegionAdapter extends RecyclerView.Adapter<SkiinfoRegionAdapter.SkiinfoRegionViewHolder> {

    /**
     * Public, like regions, so callers can read or replace it directly; each bind reads its
     * current value.
     */
    public SkiinfoRegionListener listener;
    public ArrayList<SkiinfoRegion> regions;

    public SkiinfoRegionAdapter(ArrayList<SkiinfoRegion> regions, SkiinfoRegionListener listener) {
        this.regions = regions;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SkiinfoRegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_cell, parent, false);
        return new SkiinfoRegionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SkiinfoRegionViewHolder holder, int position) {
        SkiinfoRegion region = this.regions.get(position);
        if (region == null)
            return;

        Context context = holder.container.getContext();
        // Exceptions are caught so that a bad image name leaves the image unset instead of
        // stopping the bind.
        try {
            Drawable drawable = MeteoResourceUtil.getDrawableIdFromStringName(context, region.getImage());
            // No load starts for a null drawable. DiskCacheStrategy.ALL caches both the source and
            // the transformed image data.
            if (drawable != null)
                Glide.with(context).load(drawable).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.regionImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.regionName.setText(region.getRegionName());

        // Without a listener no click handler is set on the cell.
        if (this.listener != null)
            holder.clickable.setOnClickListener(v -> this.listener.regionClick(region));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return this.regions != null ? this.regions.size() : 0;
    }

    public class SkiinfoRegionViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public ImageView regionImage;
        public TextView regionName;
        public View clickable;

        public SkiinfoRegionViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            this.regionImage = itemView.findViewById(R.id.regionImage);
            this.regionName = itemView.findViewById(R.id.regionName);
            this.clickable = itemView.findViewById(R.id.clickable);
        }
    }

    /**
     * Called with the tapped region.
     */
    public interface SkiinfoRegionListener {
        void regionClick(SkiinfoRegion region);
    }
}
