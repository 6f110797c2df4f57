/*
 * Builds its whole screen in code. It reads the forecast from the arguments and keeps, for each
 * day, only the hours that carry an air index. It shows those days in a ViewPager whose pages come
 * from createDayPage as scrolling lists of text rows. The adapter holds plain views, added in
 * instantiateItem and removed in destroyItem. The action bar gets the place name, and the drawer
 * gets its back state, through FragmentsManager.
 */
package com.calterel.android.calterel.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.manager.AirQualityManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Air quality of the place of "meteo_info", one page per forecast day that has air data (starting
 * at "selected_day_index"): for each hour the index label in its colour and the O3 / NO2 / SO2
 * values.
 */
public class AirQualityDetailPagerFragment extends Fragment {

    /**
     * Pairs of forecast key and shown label, in the order they appear in a row.
     */
    private static final String[][] POLLUTANTS = {{"aria_o3", "O3"}, {"aria_no2", "NO2"}, {"aria_so2", "SO2"}};

    public AirQualityDetailPagerFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Meteo meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
        // Defaults to the first day when the argument is absent.
        int selectedDayIndex = getArguments().getInt("selected_day_index", 0);

        FragmentsManager.getInstance().setDrawerBack();
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(meteoInfo.getLocalita().get("nome"));

        final List<List<Map<String, String>>> days = new ArrayList<>();
        if (meteoInfo.getForecast() != null) {
            for (List<Map<String, String>> day : meteoInfo.getForecast()) {
                List<Map<String, String>> hours = new ArrayList<>();
                for (Map<String, String> hour : day) {
                    // An hour counts only when its aria_iqa_index is non-null and non-empty.
                    if (hour.get("aria_iqa_index") != null && !hour.get("aria_iqa_index").isEmpty()) {
                        hours.add(hour);
                    }
                }
                // The scan stops at the first day with no air hour, so later days are left out
                // even if they have data: with data on days 0, 1 and 3, only two pages appear.
                if (hours.isEmpty()) {
                    break;
                }
                days.add(hours);
            }
        }

        ViewPager pager = new ViewPager(requireContext());
        // A generated id gives the pager an id its saved state can be kept under.
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return days.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself, so identity is the test.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = createDayPage(days.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // An index past the kept pages leaves the pager on its first page: with three pages and
        // index 5 it opens on page 0.
        if (selectedDayIndex < days.size()) {
            pager.setCurrentItem(selectedDayIndex);
        }
        return pager;
    }

    private View createDayPage(List<Map<String, String>> hours) {
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: on a screen of density 2 this is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        rows.setPadding(padding, padding, padding, padding);
        for (Map<String, String> hour : hours) {
            int index = StringUtils.parseIntSafely(hour.get("aria_iqa_index"));
            StringBuilder text = new StringBuilder();
            if (hour.get("ora") != null) {
                text.append(hour.get("ora")).append("  ");
            }
            // A row reads as the hour, the label, then each pollutant that has a value, e.g.
            // "14:00  label  O3 80  NO2 12" when SO2 is missing.
            text.append(AirQualityManager.getLabelFromAirIndex(getContext(), index));
            for (String[] pollutant : POLLUTANTS) {
                String value = hour.get(pollutant[0]);
                if (value != null && !value.isEmpty()) {
                    text.append("  ").append(pollutant[1]).append(' ').append(value);
                }
            }
            TextView row = new TextView(getContext());
            row.setText(text);
            // Half the padding above and below each row, 16 px at density 2.
            row.setPadding(0, padding / 2, 0, padding / 2);
            // The flag is read as a colour; when parseColorSafely gives null the row is grey.
            Integer color = StringUtils.parseColorSafely(hour.get("aria_iqa_flag"));
            if (color != null) {
                row.setTextColor(color);
            } else {
                row.setTextColor(Color.GRAY);
            }
            rows.addView(row);
        }
        scroll.addView(rows);
        return scroll;
    }
}
