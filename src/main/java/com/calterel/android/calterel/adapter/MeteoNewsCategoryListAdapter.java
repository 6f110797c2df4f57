/*
 * Feeds a ListView of news categories with three row kinds, and getCount, getItemViewType and
 * getItem all use the same position scheme. Row 0 is a pager row whose ViewPager gets a
 * MeteoNewsPagerAdapter built from the first category. The following rows show the first news item
 * of each category. Once setAdView supplies an ad view, one banner row is added after the last
 * category: with three categories and an ad view the count is 4, where 0 is the pager, 1 and 2 are
 * cells, and 3 is the banner.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MeteoNewsCategoryListAdapter extends BaseAdapter {
    protected static final int BANNER_ROW = 2;
    protected static final int NEWS_CELL = 0;
    protected static final int NEWS_PAGER = 1;
    private MeteoRectangleAdView adView;
    private Context context;
    private ArrayList<MeteoNewsCategory> dataList;
    /**
     * Rotating index into the four category colors. It advances on each filled cell in call order,
     * not by position, so a row can get a different color when it is bound again.
     */
    private int colorCount = 0;

    public MeteoNewsCategoryListAdapter(Context context, ArrayList<MeteoNewsCategory> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    protected View createBannerRow() {
        // The footer layout's root must be a LinearLayout, because the ad view is added to it
        // through a cast below.
        View bannerFooter = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.forecast_banner_footer, null);
        // A view can have only one parent, so the shared ad view is first detached from the row it
        // was last placed in; otherwise addView would throw.
        ViewParent parent = getAdView().getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(getAdView());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        ((LinearLayout) bannerFooter).addView(getAdView(), params);
        return bannerFooter;
    }

    protected MeteoRectangleAdView getAdView() {
        return this.adView;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        // Without an ad view there is no banner row, so the count is just the number of
        // categories.
        if (this.adView == null) {
            return this.dataList.size();
        }
        return this.dataList.size() + 1;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        // The banner row past the last category has no data item
        return position < this.dataList.size() ? this.dataList.get(position) : null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return 0L;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getItemViewType(int pos) {
        // Position 0 is always the pager row, and this check comes before the banner test.
        if (pos == 0) {
            return 1;
        }
        // The banner type is used only for the position just past the last category, and only
        // while an ad view is set; every other position is a news cell.
        return (pos != this.dataList.size() || this.adView == null) ? 0 : 2;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getViewTypeCount() {
        return 3;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        MeteoNewsCategory itemData = (MeteoNewsCategory) getItem(position);
        // The pager row ignores convertView and inflates a fresh layout each time, building a new
        // pager adapter from the row's category.
        if (getItemViewType(position) == 1) {
            View view2 = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.view_list_item_meteo_news_pager, parent, false);
            // The context is cast to MainActivity to get its fragment manager. If building or
            // attaching the adapter throws, the inflated row is still returned, with no adapter
            // set.
            try {
                MeteoNewsPagerAdapter adapter = new MeteoNewsPagerAdapter(this.context, ((MainActivity) this.context).getSupportFragmentManager(), itemData);
                ViewPager pager = (ViewPager) view2.findViewById(R.id.pager);
                pager.setAdapter(adapter);
                view = view2;
            } catch (Exception e) {
                view = view2;
            }
        } else if (getItemViewType(position) == 2) {
            view = createBannerRow();
        } else {
            View view3 = convertView == null ? ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.view_list_item_meteo_news_category, parent, false) : convertView;
            TextView categoryTv = (TextView) view3.findViewById(R.id.category_tv);
            TextView newsDataTv = (TextView) view3.findViewById(R.id.news_date_tv);
            TextView newsTextTv = (TextView) view3.findViewById(R.id.news_text_tv);
            ImageView newsIv = (ImageView) view3.findViewById(R.id.news_img);
            // Only a category whose news list is non-empty and whose first entry is non-null fills
            // the cell; otherwise a reused view keeps the text and image it already had.
            if (itemData != null && itemData.getNewsList() != null && !itemData.getNewsList().isEmpty() && itemData.getNewsList().get(0) != null) {
                ImageLoader.getInstance().displayImage(itemData.getNewsList().get(0).getImg(), newsIv);
                categoryTv.setText(itemData.getName());
                // Colors 1 to 4 are applied in turn, and the counter wraps to 0 after the fourth.
                int i = this.colorCount;
                if (i == 0) {
                    categoryTv.setBackgroundColor(ContextCompat.getColor(this.context, R.color.news_category_color_1));
                    this.colorCount++;
                } else if (i == 1) {
                    categoryTv.setBackgroundColor(ContextCompat.getColor(this.context, R.color.news_category_color_2));
                    this.colorCount++;
                } else if (i == 2) {
                    categoryTv.setBackgroundColor(ContextCompat.getColor(this.context, R.color.news_category_color_3));
                    this.colorCount++;
                } else if (i == 3) {
                    categoryTv.setBackgroundColor(ContextCompat.getColor(this.context, R.color.news_category_color_4));
                    this.colorCount = 0;
                } else {
                    categoryTv.setBackgroundColor(ContextCompat.getColor(this.context, R.color.news_category_color_1));
                    this.colorCount++;
                }
                newsTextTv.setText(itemData.getNewsList().get(0).getText());
                newsDataTv.setText(itemData.getNewsList().get(0).getInfodata());
            }
            view = view3;
        }
        return view;
    }

    public void setAdView(MeteoRectangleAdView adView) {
        // Setting the same instance again does nothing; a new one triggers notifyDataSetChanged so
        // the count and the banner row are worked out again.
        if (this.adView == adView) {
            return;
        }
        this.adView = adView;
        notifyDataSetChanged();
    }
}
