/*
 * Pages through the forecast days of one Meteo. Each day page is a DayDetailFragment whose
 * arguments hold the whole Meteo, the day's index and the place type. When an ad view is given and
 * there are at least two days, one extra page is inserted, and getItemDayIndex maps pager
 * positions back to days. The pageFragments array is sized once in the constructor, and its length
 * fixes the page count for the adapter's lifetime.
 */
package com.calterel.android.calterel.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calterel.android.calterel.adv.AdMiddleSwipeFragment;
import com.calterel.android.calterel.fragment.DayDetailFragment;
import com.calterel.android.calterel.fragment.DayDetailPagerFragment;
import com.calterel.android.calterel.model.Meteo;
import com.google.android.gms.ads.admanager.AdManagerAdView;

/**
 * One DayDetailFragment page per forecast day of meteoInfo. With a middle-swipe ad view the ad page
 * sits at position 1, right after the first day. Pages are created on first request and cached, so
 * getItem returns the fragment that is on screen.
 */
public class DayDetailPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The ad page follows the first day.
     */
    private static final int AD_PAGE_POSITION = 1;

    private final Meteo meteoInfo;
    /**
     * Passed to each day page; 0 for the constructors that take no place type.
     */
    private final int type;
    /**
     * Null for the sea and snow constructor; handed to the ad page as its navigation listener.
     */
    private final DayDetailPagerFragment pagerFragment;
    private final AdManagerAdView middleSwipeAdView;
    /**
     * One slot per page; its length is the page count and also tells whether an ad page exists.
     */
    private final Fragment[] pageFragments;

    public DayDetailPagerAdapter(FragmentManager fragmentManager, DayDetailPagerFragment pagerFragment, Meteo meteoInfo) {
        this(fragmentManager, pagerFragment, meteoInfo, null, 0);
    }

    public DayDetailPagerAdapter(FragmentManager fragmentManager, DayDetailPagerFragment pagerFragment, Meteo meteoInfo, AdManagerAdView middleSwipeAdView) {
        this(fragmentManager, pagerFragment, meteoInfo, middleSwipeAdView, 0);
    }

    /**
     * Pager of the sea and snow places: the day pages use the list of the given place type.
     */
    public DayDetailPagerAdapter(FragmentManager fragmentManager, Meteo meteoInfo, int type) {
        this(fragmentManager, null, meteoInfo, null, type);
    }

    private DayDetailPagerAdapter(FragmentManager fragmentManager, DayDetailPagerFragment pagerFragment, Meteo meteoInfo, AdManagerAdView middleSwipeAdView, int type) {
        super(fragmentManager);
        this.pagerFragment = pagerFragment;
        this.meteoInfo = meteoInfo;
        this.middleSwipeAdView = middleSwipeAdView;
        this.type = type;
        int days = meteoInfo.getForecast() != null ? meteoInfo.getForecast().size() : 0;
        // Five days with an ad view give 6 pages. One day with an ad view gives 1 page, since the
        // ad page needs a day on each side.
        this.pageFragments = new Fragment[middleSwipeAdView != null && days > AD_PAGE_POSITION ? days + 1 : days];
    }

    private boolean hasAdPage() {
        // The array is longer than the day count only when the constructor added the ad slot.
        return pageFragments.length > (meteoInfo.getForecast() != null ? meteoInfo.getForecast().size() : 0);
    }

    @Override
    public int getCount() {
        return pageFragments.length;
    }

    /**
     * The forecast day shown at a pager position; -1 for the ad page.
     */
    public int getItemDayIndex(int position) {
        // Positions before the ad page, or every position when there is none, map straight to
        // days.
        if (!hasAdPage() || position < AD_PAGE_POSITION) {
            return position;
        }
        if (position == AD_PAGE_POSITION) {
            return -1;
        }
        // After the ad page each position is one ahead of its day: with an ad, position 3 shows
        // day 2.
        return position - 1;
    }

    @Override
    public Fragment getItem(int position) {
        if (pageFragments[position] != null) {
            return pageFragments[position];
        }
        Fragment fragment;
        int dayIndex = getItemDayIndex(position);
        if (dayIndex == -1) {
            AdMiddleSwipeFragment adFragment = new AdMiddleSwipeFragment();
            adFragment.setAdView(middleSwipeAdView);
            adFragment.setNavigationListener(pagerFragment);
            fragment = adFragment;
        } else {
            fragment = new DayDetailFragment();
            Bundle args = new Bundle();
            // Each page gets the whole Meteo, serialized into its arguments, plus the index of its
            // own day.
            args.putSerializable("meteo_info", meteoInfo);
            args.putInt("selected_day_index", dayIndex);
            args.putInt("type", type);
            fragment.setArguments(args);
        }
        pageFragments[position] = fragment;
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state instead of calling
        // getItem; storing it keeps the cache pointing at the fragment actually attached.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pageFragments[position] = fragment;
        return fragment;
    }
}
