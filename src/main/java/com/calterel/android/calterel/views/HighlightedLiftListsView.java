/*
 * Hosts a ViewPager of highlighted lift pages. The constructors inflate the layout and keep the
 * pager. setFragmentManager later fetches lift groups from SkiinfoManager, either all of them or
 * those of one region, and builds one HighlightedLiftsFragment per group. With no groups the whole
 * view is hidden, and the pager gets no adapter until a call with a non-empty result.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HighlightedLiftsPagerAdapter;
import com.calterel.android.calterel.fragment.HighlightedLiftsFragment;
import com.calterel.android.calterel.manager.SkiinfoManager;
import com.calterel.android.calterel.model.HighlightedLifts;

import java.util.ArrayList;

public class HighlightedLiftListsView extends LinearLayout {

    private ViewPager viewPager;

    public HighlightedLiftListsView(Context context) {
        super(context);
        init(context);
    }

    public HighlightedLiftListsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HighlightedLiftListsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflated without attaching and then added, so the layout root becomes a child of this
     * LinearLayout; viewPager is cached for setFragmentManager.
     */
    private void init(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.highlighted_lifts_list_view, this, false);
        viewPager = view.findViewById(R.id.viewPager);
        addView(view);
    }

    public void setFragmentManager(FragmentManager fragmentManager){
        setFragmentManager(fragmentManager, null);
    }

    /**
     * A null regionName selects every group. VISIBLE is set explicitly so that a view hidden by an
     * earlier empty result shows again.
     */
    public void setFragmentManager(FragmentManager fragmentManager, String regionName){
        ArrayList<HighlightedLifts> highlightedLifts;
        if(regionName == null){
            highlightedLifts = SkiinfoManager.getHighlightedLifts();
        }else{
            highlightedLifts = SkiinfoManager.getHighlightedLiftsByRegionName(regionName);
        }

        if(!highlightedLifts.isEmpty()) {
            setVisibility(VISIBLE);
            ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
            for(HighlightedLifts highlightedLifts1: highlightedLifts){
                fragmentArrayList.add(HighlightedLiftsFragment.newInstance(highlightedLifts1));
            }
            viewPager.setAdapter(new HighlightedLiftsPagerAdapter(getContext(), fragmentManager, fragmentArrayList));
        }else {
            setVisibility(GONE);
        }
    }

}
