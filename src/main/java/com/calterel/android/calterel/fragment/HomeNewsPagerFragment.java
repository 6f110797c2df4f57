/*
 * One page of the home news pager. It is built through newInstance with a single news item, which
 * is later read back from the arguments to fill the image, title and relative age. Tapping the
 * page opens NewsDetailActivity with that item.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteoNews;

import java.util.Date;

public class HomeNewsPagerFragment extends Fragment {

    public static final String METEO_NEWS = "METEO_NEWS";
    MeteoNews meteoNews;
    private ImageView img;
    private TextView title;
    private TextView timeAgo;
    private View clickable;

    /**
     * Putting the item in the arguments, rather than in a field, keeps it across fragment
     * recreation.
     */
    public static HomeNewsPagerFragment newInstance(MeteoNews meteoNews) {
        HomeNewsPagerFragment f = new HomeNewsPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(METEO_NEWS, meteoNews);
        f.setArguments(args);

        return f;

    }

    /**
     * Treats the timestamp as seconds since the epoch and steps down through whole minutes, hours,
     * days and then weeks, truncating at each step. For example, 200,000 seconds ago gives 3333
     * minutes, then 55 hours, then 2 days, shown with the day plural. 119 minutes shows as 1 hour.
     * A missing or non-numeric timestamp throws, the exception is swallowed, and the age is left
     * as laid out.
     */
    private void setTimeAgo() {

        try {

            Long now = (new Date().getTime()) / 1000;
            Long articleTime = Long.parseLong(meteoNews.getTimestamp());
            Long diff = (now - articleTime) / 60;

            if (diff < 60)
                timeAgo.setText(getResources().getQuantityString(R.plurals.news_minute_ago, diff.intValue(), diff));

            else {
                diff = diff / 60;
                if (diff < 24)
                    timeAgo.setText(getResources().getQuantityString(R.plurals.news_hour_ago, diff.intValue(), diff));
                else {

                    diff = diff / 24;
                    if (diff < 7)
                        timeAgo.setText(getResources().getQuantityString(R.plurals.news_day_ago, diff.intValue(), diff));
                    else {

                        diff = diff / 7;
                        timeAgo.setText(getResources().getQuantityString(R.plurals.news_week_ago, diff.intValue(), diff));
                    }

                }

            }


        } catch (Exception e) {

        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_news_pager, container, false);

        meteoNews = (MeteoNews) getArguments().getSerializable(METEO_NEWS);
        clickable = view.findViewById(R.id.clickable);
        img = (ImageView) view.findViewById(R.id.home_news_pager_img);
        title = (TextView) view.findViewById(R.id.home_news_pager_title);
        timeAgo = (TextView) view.findViewById(R.id.home_news_pager_timeago);

        title.setText(meteoNews.getText());
        Glide.with(getActivity()).load(meteoNews.getImg()).into(img);

        setTimeAgo();

        clickable.setOnClickListener(v -> {

            // Asks MainActivity to skip loading an interstitial before the detail screen is
            // started; other host activities are not told.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
            }
            Intent intent = new Intent(HomeNewsPagerFragment.this.getActivity(), NewsDetailActivity.class);
            intent.putExtra("newsList", meteoNews);
            startActivity(intent);
        });


        return view;
    }

}
