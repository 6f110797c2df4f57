/*
 * Feeds a RecyclerView with a mixed list in which MeteoNewsCategory entries become a horizontal
 * ViewPager row and MeteoNews entries become a single news row. getItemViewType picks the type
 * from each item's class. onCreateViewHolder then inflates the matching layout and holder, and
 * onBindViewHolder fills it. Each pager row gets its own HomeNewsViewPagerAdapter built on the
 * shared child FragmentManager. Tapping a news row opens NewsDetailActivity with that MeteoNews
 * passed as an extra.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HomeNewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_PAGER_TYPE = 0;
    public static final int METEO_NEWS = 1;

    /**
     * Raw list holding MeteoNewsCategory and MeteoNews objects; an item of any other class gets
     * view type -1.
     */
    private List items;
    /**
     * Shared by the fragment adapters of every pager row, which is why each pager needs a distinct
     * id.
     */
    private FragmentManager childFragmentManager;
    private Context context;


    public HomeNewsListAdapter(Context context, FragmentManager childFragmentManager, List items) {
        this.context = context;
        this.childFragmentManager = childFragmentManager;
        this.items = items;
    }

    public class ViewPagerVH extends RecyclerView.ViewHolder {
        public ViewPager pager;

        public ViewPagerVH(View itemView) {
            super(itemView);

            this.pager = (ViewPager) itemView.findViewById(R.id.pager);
            // Each pager needs its own id, since its fragments are tagged by container id.
            this.pager.setId(View.generateViewId());

        }
    }

    public class NewsListVH extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView title;
        public TextView timeAgo;
        public View clickable;

        public NewsListVH(View itemView) {
            super(itemView);

            this.img = (ImageView) itemView.findViewById(R.id.home_news_recyclerview_img);
            this.title = (TextView) itemView.findViewById(R.id.home_news_recyclerview_title);
            this.timeAgo = (TextView) itemView.findViewById(R.id.home_news_recyclerview_timeago);
            this.clickable = (View) itemView.findViewById(R.id.clickable);
        }
    }

    /**
     * The timestamp is a decimal string of seconds since the epoch, multiplied by 1000 for Date;
     * for example "1600000000" becomes 1600000000000 ms. Both formats use the default locale and
     * time zone.
     */
    private String getDateTime(String timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date(Long.parseLong(timestamp) * 1000);
        return String.format("Articolo del %s ore %s", dateFormat.format(date), timeFormat.format(date));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if(items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if(items.get(position) instanceof MeteoNewsCategory) {
            return VIEW_PAGER_TYPE;
        } else if(items.get(position) instanceof  MeteoNews) {
            return METEO_NEWS;
        } else {
            // Type -1 has no holder in onCreateViewHolder, which then returns null.
            return -1;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_PAGER_TYPE) {
            ViewPagerVH viewPagerVH = (ViewPagerVH) holder;
            // setPageMargin takes pixels, so this gap does not scale with screen density.
            viewPagerVH.pager.setPageMargin(20);
            MeteoNewsCategory meteoNewsCategory = (MeteoNewsCategory) items.get(position);
            // A new pager adapter is created on every bind, so a recycled pager row always shows
            // the category most recently bound to it.
            HomeNewsViewPagerAdapter homeNewsViewPagerAdapter = new HomeNewsViewPagerAdapter(this.childFragmentManager, meteoNewsCategory.getNewsList());
            viewPagerVH.pager.setAdapter(homeNewsViewPagerAdapter);
        } else if(holder.getItemViewType() == METEO_NEWS) {
            NewsListVH newsListVH = (NewsListVH) holder;
            MeteoNews currentData = (MeteoNews)items.get(position);
            newsListVH.title.setText(currentData.getText());
            Glide.with(this.context).load(currentData.getImg()).into(newsListVH.img);
            newsListVH.clickable.setOnClickListener(v -> {
                // Only a MainActivity host gets the interstitial-skip flag before the detail
                // screen starts; other contexts just start it.
                if(context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity)context;
                    mainActivity.setSkipLoadInterstitial(true);
                }
                Intent intent = new Intent(this.context, NewsDetailActivity.class);
                // The whole MeteoNews object is passed under the key "newsList", although it is a
                // single item.
                intent.putExtra("newsList", currentData);
                this.context.startActivity(intent);
            });
            newsListVH.timeAgo.setText(this.getDateTime(currentData.getTimestamp()));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == VIEW_PAGER_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_news_pager, parent, false);

            return new ViewPagerVH(v);
        } else if(viewType == METEO_NEWS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_news_recyclerview_item, parent, false);
            return  new NewsListVH(v);
        }

        // Reached only for view type -1.
        return null;

    }


}
