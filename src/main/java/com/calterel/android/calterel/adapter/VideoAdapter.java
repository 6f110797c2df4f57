/*
 * Lists videos in a ListView with one recycled row per video. Each row shows a single text: the
 * title when it is present and non-empty, otherwise the date. A null list shows no rows, and item
 * ids are positions.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteoVideo;

import java.util.ArrayList;

/**
 * Rows of the video list: the video's title, else its date.
 */
public class VideoAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<MeteoVideo> videos;

    public VideoAdapter(Context context, ArrayList<MeteoVideo> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos != null ? videos.size() : 0;
    }

    @Override
    public MeteoVideo getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the list has none to recycle.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.video_row, parent, false);
        }
        MeteoVideo video = getItem(position);
        // For a video with no title the row shows its date; if the date is null too, the text view
        // is cleared.
        String title = video.getTitolo() != null && !video.getTitolo().isEmpty() ? video.getTitolo() : video.getDate();
        ((TextView) row.findViewById(R.id.data)).setText(title);
        return row;
    }
}
