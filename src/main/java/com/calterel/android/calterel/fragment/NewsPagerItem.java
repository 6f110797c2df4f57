/*
 * Renders one news item as a pager page: category label, thumbnail loaded through Universal Image
 * Loader, text and a relative age such as minutes or hours ago. newInstance stores the item and
 * its category as serialized arguments, onCreate reads them back, and onCreateView fills the views
 * from them. Tapping the thumbnail or the text opens NewsDetailActivity with the same item.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

public class NewsPagerItem extends Fragment implements View.OnClickListener {

    private MeteoNews news;
    private MeteoNewsCategory category;
    private TextView categoryTV;
    private ImageView newsThumb;
    private TextView newsText;
    private TextView newsTime;

    public static NewsPagerItem newInstance(MeteoNewsCategory category, MeteoNews item) {
        NewsPagerItem fragment = new NewsPagerItem();

        Bundle args = new Bundle();
        // The item is stored under "newsList", the key onCreate reads and the key used again for
        // the detail Intent in onClick.
        args.putSerializable("newsList", item);
        args.putSerializable("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            news = (MeteoNews) bundle.getSerializable("newsList");
            category = (MeteoNewsCategory) bundle.getSerializable("category");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.view_pager_item_news, container, false);

        categoryTV = (TextView) view.findViewById(R.id.category_tv);
        categoryTV.setText(category.getName());
        // The label background is the same fixed color resource for every category.
        categoryTV.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.news_category_color_2));

        newsThumb = (ImageView) view.findViewById(R.id.news_thumb);
        ImageLoader.getInstance().displayImage(news.getImg(), newsThumb);

        newsText = (TextView) view.findViewById(R.id.news_text);
        newsText.setText(news.getText());

        newsTime = (TextView) view.findViewById(R.id.news_time);
        // The news timestamp is parsed as seconds since the epoch and reduced step by step to
        // minutes, hours, days and weeks, each with integer division; e.g. a 9000 s difference
        // gives 150 minutes, then 2 hours, shown with the hour plural. A non-numeric timestamp
        // makes parseLong throw, and the catch leaves newsTime with its layout text.
        try {
            Date currentDate = new Date();
            long currentTimestampMills = currentDate.getTime();
            long currentTimestampSeconds = currentTimestampMills / 1000;
            long newsTimestampSeconds = Long.parseLong(news.getTimestamp());
            long timeDifference = currentTimestampSeconds - newsTimestampSeconds;
            timeDifference = timeDifference / 60;
            // A timestamp in the future gives a negative minute count, which also takes this
            // branch.
            if (timeDifference < 60) {
                // The int cast selects the plural form, while the long value is passed as the
                // format argument for the displayed number.
                newsTime.setText(getResources().getQuantityString(R.plurals.news_minute_ago, (int) timeDifference, timeDifference));
            } else {
                timeDifference = (timeDifference / 60);
                if (timeDifference < 24) {
                    newsTime.setText(getResources().getQuantityString(R.plurals.news_hour_ago, (int) timeDifference, timeDifference));
                } else {
                    timeDifference = (timeDifference / 24);
                    if (timeDifference < 7) {
                        newsTime.setText(getResources().getQuantityString(R.plurals.news_day_ago, (int) timeDifference, timeDifference));
                    } else {
                        // Seven days or more is shown in whole weeks, e.g. 20 days gives 2 weeks.
                        timeDifference = (timeDifference / 7);
                        newsTime.setText(getResources().getQuantityString(R.plurals.news_week_ago, (int) timeDifference, timeDifference));
                    }
                }
            }
        } catch (Exception e) {
        }

        // Both views share this fragment as listener, so either tap runs onClick.
        newsThumb.setOnClickListener(this);
        newsText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        ((MainActivity)getActivity()).setSkipLoadInterstitial(true);

        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("newsList", news);
        startActivity(intent);
    }
}
