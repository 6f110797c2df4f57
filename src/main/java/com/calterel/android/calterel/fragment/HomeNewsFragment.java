/*
 * Shows the news list as a two-column grid. One request to WSManager, made when the view is
 * created or on swipe-to-refresh, returns a list of categories to onWSResponse. From that response
 * the adapter's rows are built, and the categories used by the search menu are taken. The error
 * callbacks only stop the loading indicators. setFromHome must be called before the view is
 * created, because onCreateView reads it to choose the toolbar's navigation icon.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HomeNewsListAdapter;
import com.calterel.android.calterel.fragment.search.SearchNewsFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.calterel.android.calterel.utils.ThemeUtils;

import java.util.ArrayList;

public class HomeNewsFragment extends Fragment implements WSManager.WSManagerListener {

    ProgressBar mProgressBar;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    HomeNewsListAdapter listAdapter;

    /**
     * The full category list from the last response. Index 0 is shown as the top item and index 1
     * supplies the article rows.
     */
    ArrayList<MeteoNewsCategory> newsCategoriesList;
    /**
     * The categories from index 2 onward, passed to SearchNewsFragment from the options menu; it
     * stays null until the first response arrives.
     */
    ArrayList<MeteoNewsCategory> newsCategoriesListMenu;
    private boolean fromHome = false;

    /**
     * Needs at least two categories. For example, [top, latest with 5 news, A, B] yields 6 rows:
     * the top category followed by the 5 news items.
     */
    private void setAdapter() {
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(newsCategoriesList.get(0)); // Top News Category
        arrayList.addAll(newsCategoriesList.get(1).getNewsList()); //List of News

        listAdapter = new HomeNewsListAdapter(getActivity(), getChildFragmentManager(), arrayList);
        mRecyclerView.setAdapter(listAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event is sent on first creation only, not when the fragment is recreated from saved
        // state.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "news_list");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.news_list_actions, menu);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("News");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_news, container, false);

        setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("News");

        // Coming from home shows a back arrow instead of the drawer toggle; on tablets not coming
        // from home, the toolbar is left as it is.
        if (fromHome) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        } else if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.home_news_recyclerview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.home_news_swiperefresh);
        mProgressBar = (ProgressBar) view.findViewById(R.id.home_news_progressbar);


        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items the adapter reports as view type 0 span both columns; every other item
                // takes one, so those items sit two to a row.
                if (mRecyclerView.getAdapter().getItemViewType(position) == 0)
                    return 2;
                else
                    return 1;

            }
        });
        mRecyclerView.setLayoutManager(layoutManager);


        // A refresh sends a new request, and its response rebuilds the whole adapter in
        // onWSResponse.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                (new WSManager(getContext(), HomeNewsFragment.this)).getNews();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.news_categories) {

            // Before the first response the menu item does nothing.
            if (newsCategoriesListMenu != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("news_categories", newsCategoriesListMenu);

                SearchNewsFragment fragment = new SearchNewsFragment();
                fragment.setArguments(bundle);

                FragmentsManager.getInstance().setContentFragment(fragment, false);
            }

        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list stays hidden behind the progress bar until one of the three callbacks below
        // runs.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        new WSManager(getContext(), this).getNews();
    }

    @Override
    public void onWSResponse(Object obj) {
        newsCategoriesList = (ArrayList<MeteoNewsCategory>) obj;
        // subList is only a view of the original list, so it is copied into an ArrayList that can
        // be put in a Bundle. For example, 5 categories leave 3 for the menu.
        newsCategoriesListMenu = new ArrayList<>(newsCategoriesList.subList(2, newsCategoriesList.size()));
        setAdapter();

        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWSError(Exception e) {
        // On failure the spinner stops and whatever adapter was set before stays visible; with no
        // earlier response the list is empty.
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWSConnectionError() {
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    public void setFromHome(boolean bool) {
        fromHome = bool;

    }
}
