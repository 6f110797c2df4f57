/*
 * Feeds a ViewPager with exactly six legend pages, building a new LegendPageFragment for each
 * position and passing that position to it as the image index in its arguments.
 */
package com.calterel.android.calterel.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calterel.android.calterel.fragment.LegendPageFragment;

/**
 * One LegendPageFragment per legend image (drawables legend_background_0 .. legend_background_5).
 */
public class LegendPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Pages are handed out for positions 0 to LEGEND_PAGES - 1, here 0 to 5.
     */
    private static final int LEGEND_PAGES = 6;

    public LegendPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return LEGEND_PAGES;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new LegendPageFragment();
        // The index goes in the arguments, not a constructor, so the page can still read it after
        // the state adapter recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(LegendPageFragment.LEGEND_IMAGE_INDEX, position);
        fragment.setArguments(args);
        return fragment;
    }
}
