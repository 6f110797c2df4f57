/*
 * Fills the inflated ViewPager with an inline FragmentStatePagerAdapter that builds a new
 * MarineDetailFragment for each position. Each page gets the whole Meteo plus its own position as
 * the day index. The pages use the same "meteo_info" and "selected_day_index" keys as this pager,
 * so page and pager read the same argument shape.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.Meteo;

/**
 * The marine forecast, one MarineDetailFragment page per marine day of "meteo_info", opened at
 * "selected_day_index".
 */
public class MarineDetailPagerFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view of this layout must be a ViewPager for this cast to work.
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.v_fragment_marine_detail_pager, container, false);
        final Meteo meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
        int selectedDayIndex = getArguments().getInt("selected_day_index");

        // Uses the child fragment manager so the pages belong to this fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // A Meteo without marine days gives zero pages instead of an exception.
                return meteoInfo.getMarine() == null ? 0 : meteoInfo.getMarine().size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                MarineDetailFragment page = new MarineDetailFragment();
                Bundle args = new Bundle();
                args.putSerializable("meteo_info", meteoInfo);
                args.putInt("selected_day_index", position);
                page.setArguments(args);
                return page;
            }
        });
        // This runs after the adapter is set. ViewPager clamps an index past the last page to
        // getCount() - 1.
        pager.setCurrentItem(selectedDayIndex);
        return pager;
    }
}
