/*
 * Serves caller-built fragments to a pager by position, from the list given at construction.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One page per highlighted lift list fragment, in the order given.
 */
public class HighlightedLiftsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, so changes to the list change the page count the pager sees.
     */
    private final ArrayList<Fragment> fragments;

    public HighlightedLiftsPagerAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance, so each position always maps to the same fragment object.
        return fragments.get(position);
    }
}
