/*
 * Shows the news home screen. It loads news categories through WSManager, lists them with
 * MeteoNewsCategoryListAdapter, and opens NewsDetailActivity either for a tapped category or for a
 * news id passed in as the "news_id" argument. onViewCreated starts the first request, and the
 * swipe-to-refresh listener repeats it. Each WSManager callback returns early once the view is
 * gone; otherwise it shows the list again, hides the progress bar and stops the refresh spinner.
 * The page-scroll and touch callbacks turn swipe-to-refresh off during a drag or touch and back on
 * when it ends.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.MeteoNewsCategoryListAdapter;
import com.calterel.android.calterel.fragment.search.SearchNewsFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.calterel.android.calterel.utils.GAUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class NewsCategoryFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    private MeteoNewsCategoryListAdapter listAdapter;
    private ArrayList<MeteoNewsCategory> newsCategoriesList;
    private ListView newsLV;
    private ViewPager pager;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Id of a news item to open once the list arrives. It is set from the arguments and cleared
     * after the first lookup.
     */
    private String newsToShowAfterPush = null;

    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.news_list_actions, menu);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("News");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override // androidx.fragment.app.Fragment
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GAUtils.getInstance().sendScreenView("notizie.home");
        setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("News");
        View view = inflater.inflate(R.layout.fragment_meteo_news_list, container, false);
        this.newsLV = (ListView) view.findViewById(R.id.news_list);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        this.swipeContainer = swipeRefreshLayout;
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
            public void onRefresh() {
                // 0 is VISIBLE and 8 is GONE, so the list stays hidden behind the progress bar
                // until a callback brings it back.
                NewsCategoryFragment.this.progress.setVisibility(0);
                NewsCategoryFragment.this.newsLV.setVisibility(8);
                // A new WSManager is made for each request, with this fragment as its listener.
                new WSManager(NewsCategoryFragment.this.getActivity(), NewsCategoryFragment.this).getNews();
            }
        });
        this.progress = (ProgressBar) view.findViewById(R.id.progress);
        // The id is only stored here; the list has to load first, and the lookup happens in
        // onWSResponse.
        if (getArguments() != null && getArguments().containsKey("news_id")) {
            this.newsToShowAfterPush = getArguments().getString("news_id");
        }
        return view;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        MeteoNewsCategoryListAdapter meteoNewsCategoryListAdapter = this.listAdapter;
        // Only a category with a non-empty news list opens anything, and the click opens that
        // category's first news item. A null item, such as the banner row, is ignored.
        if (meteoNewsCategoryListAdapter != null && meteoNewsCategoryListAdapter.getItem(i) != null && ((MeteoNewsCategory) this.listAdapter.getItem(i)).getNewsList() != null && !((MeteoNewsCategory) this.listAdapter.getItem(i)).getNewsList().isEmpty()) {
            ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
            MeteoNews news = ((MeteoNewsCategory) this.listAdapter.getItem(i)).getNewsList().get(0);
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtra("newsList", news);
            NewsCategoryFragment.this.startActivity(intent);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        // The categories menu item works only after a response has filled newsCategoriesList. The
        // list is passed to SearchNewsFragment as a Serializable under "news_categories".
        if (item.getItemId() == R.id.news_categories && this.newsCategoriesList != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("news_categories", this.newsCategoriesList);
            Fragment fragment = new SearchNewsFragment();
            fragment.setArguments(bundle);
            FragmentsManager.getInstance().setContentFragment(fragment, false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) {
        // State 1 is SCROLL_STATE_DRAGGING. Pull-to-refresh is off while the user drags the pager
        // sideways, and back on once it settles or goes idle.
        if (state == 1) {
            this.swipeContainer.setEnabled(false);
        } else {
            this.swipeContainer.setEnabled(true);
        }
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageSelected(int position) {
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch turns pull-to-refresh off, and action 1 (ACTION_UP) turns it back on.
        // Returning false leaves the event to the touched view.
        this.swipeContainer.setEnabled(false);
        if (event.getAction() == 1) {
            this.swipeContainer.setEnabled(true);
            return false;
        }
        return false;
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(0);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(getResources().getColor(R.color.header_background));
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        // View.setAlpha exists only from API level 11, which is why the SDK check is here.
        if (Build.VERSION.SDK_INT > 10) {
            FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setAlpha(1.0f);
        }
        // The first load starts here, after the view exists, because every callback needs the
        // list, the progress bar and the swipe container.
        new WSManager(getActivity(), this).getNews();
    }

    @Override // com.calterel.android.calterel.manager.WSManager.WSManagerListener
    public void onWSConnectionError() {
        // The request can finish after the view has been destroyed; this null check stops the
        // callback from touching views that are gone.
        if (getView() == null) {
            return;
        }
        this.newsLV.setVisibility(0);
        this.progress.setVisibility(8);
        this.swipeContainer.setRefreshing(false);
    }

    @Override // com.calterel.android.calterel.manager.WSManager.WSManagerListener
    public void onWSError(Exception ex) {
        // Same early return and view reset as for a connection error; the exception is not used.
        if (getView() == null) {
            return;
        }
        this.newsLV.setVisibility(0);
        this.progress.setVisibility(8);
        this.swipeContainer.setRefreshing(false);
    }

    @Override // com.calterel.android.calterel.manager.WSManager.WSManagerListener
    public void onWSResponse(Object obj) {
        if (getView() == null) {
            return;
        }
        // The response is cast to an ArrayList of categories. A new adapter replaces any earlier
        // one on every load, including refreshes.
        ArrayList<MeteoNewsCategory> arrayList = (ArrayList) obj;
        this.newsCategoriesList = arrayList;
        this.listAdapter = new MeteoNewsCategoryListAdapter(getActivity(), arrayList);
        this.newsLV.setAdapter(this.listAdapter);
        this.newsLV.setOnItemClickListener(this);
        this.newsLV.setVisibility(0);
        this.progress.setVisibility(8);
        this.swipeContainer.setRefreshing(false);
        // After 500 ms the list has had time to lay out its rows. The view with id pager, which
        // the adapter's first row inflates, can then be found through the activity's view tree and
        // given this fragment as its page-change listener.
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // The fragment may have been detached during the delay.
                if (NewsCategoryFragment.this.getActivity() == null) {
                    return;
                }
                NewsCategoryFragment newsCategoryFragment = NewsCategoryFragment.this;
                newsCategoryFragment.pager = (ViewPager) newsCategoryFragment.getActivity().findViewById(R.id.pager);
                if (NewsCategoryFragment.this.pager != null) {
                    NewsCategoryFragment.this.pager.addOnPageChangeListener(NewsCategoryFragment.this);
                }
                if (NewsCategoryFragment.this.newsToShowAfterPush != null) {
                    // Searches every category's news in order for an id that matches the pushed
                    // one, ignoring case. The inner break stops at the first match, and the outer
                    // break ends the scan.
                    Iterator it = NewsCategoryFragment.this.newsCategoriesList.iterator();
                    MeteoNews meteoNews = null;
                    while (it.hasNext()) {
                        for (MeteoNews news : ((MeteoNewsCategory) it.next()).getNewsList()) {
                            if (news.getId().equalsIgnoreCase(NewsCategoryFragment.this.newsToShowAfterPush)) {
                                meteoNews = news;
                                break;
                            }
                        }
                        if (meteoNews != null) {
                            break;
                        }
                    }
                    if (meteoNews != null) {
                        ((MainActivity) NewsCategoryFragment.this.getActivity()).setSkipLoadInterstitial(true);
                        Intent intent = new Intent(NewsCategoryFragment.this.getActivity(), NewsDetailActivity.class);
                        intent.putExtra("newsList", meteoNews);
                        NewsCategoryFragment.this.startActivity(intent);
                    }
                    // Cleared whether or not a match was found, so a later refresh does not open
                    // the item again.
                    NewsCategoryFragment.this.newsToShowAfterPush = null;
                }
            }
        }, 500L);
    }
}
