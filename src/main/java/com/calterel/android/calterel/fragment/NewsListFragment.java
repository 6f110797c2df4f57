/*
 * Lists the news items of one MeteoNewsCategory, handed over by newInstance as a serialized
 * argument, and opens NewsDetailActivity for the tapped item. onCreate reads the category,
 * onCreateView sets the toolbar title to its name and inflates the list layout, and onViewCreated
 * binds a MeteoNewsListAdapter over the category's news list. The category is dereferenced without
 * a null check in onCreateView, so the fragment must be created through newInstance with a
 * category.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.MeteoNewsListAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.calterel.android.calterel.utils.AnalyticsUtils;

public class NewsListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private MeteoNewsCategory newsCategory;
    private ListView newsLV;
    private MeteoNewsListAdapter listAdapter;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progress;

    public NewsListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the category under "newsCategory", the key onCreate reads back; passing it through
     * arguments lets the system recreate the fragment with the same category.
     */
    public static NewsListFragment newInstance(MeteoNewsCategory category) {
        NewsListFragment fragment = new NewsListFragment();

        Bundle args = new Bundle();
        args.putSerializable("newsCategory", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on a fresh creation, so recreating the fragment after a
        // configuration change does not send the "news_list" event again.
        if(savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "news_list");
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            newsCategory = (MeteoNewsCategory) bundle.getSerializable("newsCategory");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen name carries the category id, e.g. id 5 gives "notizie.categoria-5".
        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "notizie.categoria-"+ newsCategory.getId());

        View view;

        setHasOptionsMenu(false);


        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(newsCategory.getName());
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        view = inflater.inflate(R.layout.fragment_meteo_news_list, container, false);
        newsLV = (ListView) view.findViewById(R.id.news_list);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The list shows only the news already held by the category object, so pull-to-refresh is
        // disabled and the progress bar stays hidden.
        swipeContainer.setEnabled(false);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ((MainActivity)getActivity()).setSkipLoadInterstitial(true);

        try {
            // Index i addresses the adapter built from newsCategory.getNewsList(); any exception
            // from the cast or the launch is caught and printed, so a failed tap simply does
            // nothing.
            MeteoNews newsObj = (MeteoNews) listAdapter.getItem(i);

            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            // The extra key "newsList" holds a single MeteoNews, the same key NewsPagerItem uses
            // when opening the detail screen.
            intent.putExtra("newsList", newsObj);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listAdapter stays null until this runs, and onItemClick depends on it; the adapter is
        // built here because newsLV was assigned in onCreateView.
        listAdapter = new MeteoNewsListAdapter(getActivity(), newsCategory.getNewsList());
        newsLV.setAdapter(listAdapter);
        newsLV.setOnItemClickListener(this);
    }
}
