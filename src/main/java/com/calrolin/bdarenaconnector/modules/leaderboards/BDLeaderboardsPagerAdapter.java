/*
 * Builds one BDLeaderboardDetailFragment page per leaderboard entry, titled with the entry's
 * title. Callers pass the list through setup and then call notifyDataSetChanged so the pager
 * rereads the count.
 */
package com.calrolin.bdarenaconnector.modules.leaderboards;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;

import java.util.ArrayList;
import java.util.List;

public class BDLeaderboardsPagerAdapter extends FragmentStatePagerAdapter {

    public BDLeaderboardsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // The list starts empty, so there are zero pages before setup.
        return this.leaderboardsArray.size();
    }

    @Override
    public BDLeaderboardDetailFragment getItem(int i) {
        // A new detail fragment is created from the entry's id and title each time the pager asks
        // for a page.
        return BDLeaderboardDetailFragment.newInstance(leaderboardsArray.get(i).getLeaderboardId(), leaderboardsArray.get(i).getLeaderboardTitle());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.leaderboardsArray.get(position).getLeaderboardTitle();
    }

    public void setup(List<BDArenaLeaderboardData> dataList) {
        // Keeps the given list itself, so later changes to that list change the pages.
        this.leaderboardsArray = dataList;
    }

    private List<BDArenaLeaderboardData> leaderboardsArray = new ArrayList<BDArenaLeaderboardData>();
}
