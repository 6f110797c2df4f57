/*
 * Pages a category's news list as HomeNewsPagerFragment instances, with each page three quarters
 * of the pager width so that the next page shows at the edge; a null list counts as empty.
 */
package com.calterel.android.calterel.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calterel.android.calterel.fragment.HomeNewsPagerFragment;
import com.calterel.android.calterel.model.MeteoNews;

import java.util.ArrayList;
import java.util.List;

public class HomeNewsViewPagerAdapter extends FragmentStatePagerAdapter {

    List<MeteoNews> meteoNewsList;

    public HomeNewsViewPagerAdapter(FragmentManager fm, ArrayList<MeteoNews> meteoNewsList) {
        super(fm);
        this.meteoNewsList = meteoNewsList;
    }

    @Override
    public int getCount() {
        if (meteoNewsList != null) {
            return meteoNewsList.size();
        } else {
            return 0;
        }
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes three quarters of the pager width
        return 3/4f;
    }

    @Override
    public Fragment getItem(int i) {
        // Matches getCount returning 0 for a null list, so a pager that follows getCount never
        // asks for an item here.
        if (meteoNewsList == null) return null;

        return HomeNewsPagerFragment.newInstance(meteoNewsList.get(i));
    }
}
