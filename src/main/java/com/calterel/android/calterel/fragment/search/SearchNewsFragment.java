/*
 * Lists the news categories passed in the fragment arguments and opens the news of a tapped
 * category. While the list is shown, the drawer button becomes a back arrow. onDestroyView
 * restores the drawer indicator, so the two changes pair up for each view lifetime. Navigation
 * goes through the FragmentsManager singleton, which replaces the main content fragment.
 */
package com.calterel.android.calterel.fragment.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.NewsCategorySearchListAdapter;
import com.calterel.android.calterel.fragment.NewsListFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MeteoNewsCategory;

import java.util.ArrayList;

/**
 * The news categories ("news_categories"); a category opens its news in NewsListFragment.
 */
public class SearchNewsFragment extends Fragment {

    /**
     * Never null after onCreateView, because a missing argument falls back to an empty list.
     */
    private ArrayList<MeteoNewsCategory> newsCategories;

    public SearchNewsFragment() {
        super();
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This switches the drawer button to back mode before the view is built. The matching
        // restore happens in onDestroyView.
        FragmentsManager.getInstance().setDrawerBack();
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_news));
        View view = inflater.inflate(R.layout.g_fragment_list, container, false);
        // A missing arguments bundle and a missing "news_categories" key both end in the empty
        // list below. The adapter and the click handler therefore never see null.
        newsCategories = getArguments() != null ? (ArrayList<MeteoNewsCategory>) getArguments().getSerializable("news_categories") : null;
        if (newsCategories == null) {
            newsCategories = new ArrayList<>();
        }
        ListView listView = view.findViewById(R.id.g_list);
        final NewsCategorySearchListAdapter adapter = new NewsCategorySearchListAdapter(getActivity(), newsCategories);
        listView.setAdapter(adapter);
        // The lambda reads the field at click time, so it always uses the list given to the
        // adapter in this onCreateView.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // Positions past the end of the list are ignored rather than passed to get, which
            // would throw IndexOutOfBoundsException.
            if (position < newsCategories.size()) {
                FragmentsManager.getInstance().setContentFragment(NewsListFragment.newInstance(newsCategories.get(position)));
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This puts back the hamburger indicator that setDrawerBack replaced when the view was
        // created.
        if (FragmentsManager.getInstance() != null) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        }
    }
}
