/*
 * Turns a news category into ViewPager pages, one NewsPagerItem per news item, and gives each page
 * both the category and its own item.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calterel.android.calterel.fragment.NewsPagerItem;
import com.calterel.android.calterel.model.MeteoNewsCategory;

/**
 * One page per news item of a category. A category without a list gives zero pages.
 */
public class MeteoNewsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read again on every call, so the page count follows the category's current list.
     */
    private final MeteoNewsCategory category;

    public MeteoNewsPagerAdapter(Context context, FragmentManager fm, MeteoNewsCategory category) {
        super(fm);
        this.category = category;
    }

    @Override
    public int getCount() {
        return category.getNewsList() == null ? 0 : category.getNewsList().size();
    }

    @Override
    public Fragment getItem(int position) {
        // Only called for positions below getCount, so the list is non-null here.
        return NewsPagerItem.newInstance(category, category.getNewsList().get(position));
    }
}
