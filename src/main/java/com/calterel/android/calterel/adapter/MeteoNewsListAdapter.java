/*
 * Fills a ListView with the news items of one category and reuses recycled rows. Each row shows
 * the item's date line and text, and its picture is loaded through the shared ImageLoader. Item
 * ids are just positions, and a null list shows no rows.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteoNews;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of one news category: picture, date line and text of each news item.
 */
public class MeteoNewsListAdapter extends BaseAdapter {

    private final Context context;
    private final List<MeteoNews> newsList;

    public MeteoNewsListAdapter(Context context, List<MeteoNews> newsList) {
        this.context = context;
        this.newsList = newsList;
    }

    @Override
    public int getCount() {
        return newsList != null ? newsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field below is set again, so nothing from its
        // previous item stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.view_list_item_meteo_news_category, parent, false);
        MeteoNews news = newsList.get(position);
        // The row layout has a category label; inside a single category that label is hidden.
        row.findViewById(R.id.category_tv).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.news_date_tv)).setText(news.getInfodata());
        ((TextView) row.findViewById(R.id.news_text_tv)).setText(news.getText());
        // Loads asynchronously through the ImageLoader that the application initialises at
        // start-up.
        ImageLoader.getInstance().displayImage(news.getImg(), (ImageView) row.findViewById(R.id.news_img));
        return row;
    }
}
