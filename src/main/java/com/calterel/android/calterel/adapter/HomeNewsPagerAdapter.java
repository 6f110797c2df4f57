/*
 * Supplies one HomeNewsPagerFragment per MeteoNews and sizes each page so that a fixed-width
 * column fits the content area. getPageWidth returns a fraction of the pager width: a 232 dp
 * column (220 dp plus a 12 dp gap) divided by the content fragment width less a margin of 10 dp in
 * the header or 22 dp elsewhere.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calterel.android.calterel.fragment.HomeNewsPagerFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.utils.Dips;

import java.util.List;

public class HomeNewsPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<MeteoNews> newsList;
    private boolean isInHeader = false;

    public HomeNewsPagerAdapter(Context context, FragmentManager fm, List<MeteoNews> newsList, boolean isInHeader) {
        super(fm);
        this.context = context;
        this.newsList = newsList;
        this.isInHeader = isInHeader;
    }

    @Override
    public int getCount() {
        return this.newsList.size();
    }

    @Override
    public Fragment getItem(int i) {
        MeteoNews currentNews = this.newsList.get(i);
        return HomeNewsPagerFragment.newInstance(currentNews);
    }

    @Override
    public float getPageWidth(int position) {
        int width = FragmentsManager.getInstance().getContentFragmentWidth();
        float totalContainerMargin = Dips.dipsToFloatPixels(this.isInHeader ? 10f : 22f, context);
        float totalColumnWidth = Dips.dipsToFloatPixels(220f, context) + Dips.dipsToFloatPixels(12f, context);
        // Example: at 1 px per dp, with a 1000 px content width outside the header, 232 / (1000 -
        // 22) gives about 0.237, so about four pages fit on screen at once.
        float percentage = totalColumnWidth/ (width - totalContainerMargin);

        return  percentage;
    }
}
