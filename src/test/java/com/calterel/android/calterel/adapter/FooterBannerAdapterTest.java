/*
 * Checks how FooterBannerAdapter maps the objects in its list to row types, and how its banner row
 * holds the one ad View. Rows is a minimal subclass whose getView builds only type-2 rows, through
 * createBannerRow. The test therefore exercises the base class's type mapping and banner handling
 * and nothing else.
 */
package com.calterel.android.calterel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.calterel.android.calterel.model.DayForecastBottomItem;
import com.calterel.android.calterel.model.MarineForecast;
import com.calterel.android.calterel.model.MarineForecastButton;
import com.calterel.android.calterel.model.MarineForecastHeader;
import com.calterel.android.calterel.model.MarineWaterTemperature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FooterBannerAdapterTest {

    /**
     * getItem and getItemId are not used by this test and return fixed values. Positions other
     * than banner rows get null from getView.
     */
    private static class Rows extends FooterBannerAdapter {
        Rows(Context context, ArrayList data) {
            // The third constructor argument is fixed to Roma; nothing checked here depends on it.
            super(context, data, "Roma");
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemViewType(position) == 2 ? createBannerRow(convertView, position) : null;
        }
    }

    @Test
    public void rowTypesFollowTheObjectsAndTheBannerRowHostsTheAdView() {
        Context context = RuntimeEnvironment.getApplication();
        View adView = new View(context);
        // One object of each supported kind, in type order, followed by a String that the adapter
        // does not recognise.
        ArrayList<Object> data = new ArrayList<>();
        data.add(new HashMap<String, String>());
        data.add(new DayForecastBottomItem());
        data.add(adView);
        data.add(new MarineForecastHeader());
        data.add(new MarineForecast(new HashMap<>()));
        data.add(new MarineWaterTemperature(new HashMap<>()));
        data.add(new MarineForecastButton());
        data.add("unknown");
        Rows rows = new Rows(context, data);

        int[] types = new int[rows.getCount()];
        for (int i = 0; i < types.length; i++) types[i] = rows.getItemViewType(i);
        // A map gives type 0, the day bottom item 1, a View 2, and the four marine objects 3, 4, 5
        // and 7. No object here yields type 6. The String gets IGNORE_ITEM_VIEW_TYPE, so the list
        // never recycles a row for it.
        assertEquals("[0, 1, 2, 3, 4, 5, 7, " + Adapter.IGNORE_ITEM_VIEW_TYPE + "]", java.util.Arrays.toString(types));

        // The ad view can have one parent: a new row takes it from the row that showed it.
        LinearLayout first = (LinearLayout) rows.getView(2, null, null);
        LinearLayout second = (LinearLayout) rows.getView(2, null, null);
        // Android lets a view have only one parent. The adapter must therefore detach adView from
        // the first row before adding it to the second, or addView would throw.
        assertSame(second, adView.getParent());
        assertEquals(0, first.getChildCount());
        // A recycled banner row that already holds the ad view is returned as it is.
        assertSame(second, rows.getView(2, second, null));
        // The recycled row still holds exactly one child, so the ad view was not added a second
        // time.
        assertEquals(1, second.getChildCount());
    }
}
