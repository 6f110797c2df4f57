/*
 * Builds the marine forecast list for one day of the Meteo passed in the arguments. Rows are a
 * header, one MarineForecast per hourly map, a water temperature row on day 0, then a button row
 * and an optional ad banner, all kept in one list that DayForecastAdapter shows by position. Taps
 * on view type 4 open HourDetailFragment for that row's hour, and taps on view type 7 open
 * DayDetailPagerFragment. addFooterBanner and removeFooter can be called at any time; they change
 * the shared list and notify the adapter.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.DayForecastAdapter;
import com.calterel.android.calterel.adapter.FooterBannerAdapter;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MarineForecast;
import com.calterel.android.calterel.model.MarineForecastButton;
import com.calterel.android.calterel.model.MarineForecastHeader;
import com.calterel.android.calterel.model.MarineWaterTemperature;
import com.calterel.android.calterel.model.Meteo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarineDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
    private Meteo meteoInfo;
    private int dayIndex;
    private FooterBannerAdapter listAdapter;
    private ListView hoursList;
    private String city = "";
    private MeteoRectangleAdView adView = null;
    /**
     * Mixed row models in display order; adapter positions index straight into this list.
     */
    private ArrayList dayForecastArray = null;


    /**
     * Appends the banner at most once and notifies the adapter if one exists; a list created here
     * before onCreateView is replaced there, which then calls this again.
     */
    private void addFooter() {
        if (adView != null) {
            if (dayForecastArray == null) {
                dayForecastArray = new ArrayList();
            }

            if(!dayForecastArray.contains(adView)) {
                dayForecastArray.add(adView);
            }

            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    public void addFooterBanner(MeteoRectangleAdView adView) {
        this.adView = adView;
        addFooter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_day_forecast, container, false);

        // Both arguments are required; the day index selects one entry of getMarine().
        this.meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
        this.dayIndex = getArguments().getInt("selected_day_index");

        this.hoursList = v.findViewById(R.id.day_hours_list);
        this.hoursList.setOnItemClickListener(this);

        this.city = (String) this.meteoInfo.getLocalita().get("nome");

        this.dayForecastArray = new ArrayList();

        // Marine forecast
        if (this.meteoInfo.getMarine() != null && !this.meteoInfo.getMarine().isEmpty()) {
            // Add variable days forecast
            if (this.dayIndex < this.meteoInfo.getMarine().size()) {
                // getMarine() holds one list of hourly maps per day; a header is added only when
                // the selected day exists and has rows.
                if (this.meteoInfo.getMarine().get(this.dayIndex) != null && !((List) this.meteoInfo.getMarine().get(this.dayIndex)).isEmpty()) {
                    // Insert header before adding forecast
                    this.dayForecastArray.add(new MarineForecastHeader());

                    for (int i = 0; i < ((List) this.meteoInfo.getMarine().get(this.dayIndex)).size(); i++) {
                        this.dayForecastArray.add(new MarineForecast((Map) ((List) this.meteoInfo.getMarine().get(this.dayIndex)).get(i)));
                    }
                }
            }

            // On day 0 with water data, the temperature row ends the forecast block; otherwise the
            // last row is flagged instead.
            if (this.dayIndex == 0 && this.meteoInfo.getAcqua() !=  null) {
                this.dayForecastArray.add(new MarineWaterTemperature(this.meteoInfo.getAcqua()));
            } else if (!this.dayForecastArray.isEmpty()) {
                // Set as last row for divider management
                ((MarineForecast) this.dayForecastArray.get(this.dayForecastArray.size() - 1)).setLastRow(true);
            }
        }

        // The button row always follows the forecast rows and comes before any banner.
        this.dayForecastArray.add(new MarineForecastButton());

        boolean isSerieA = false;

        if (meteoInfo.getLocalita().get("lid") != null) {
            // True only when the location's "lid" string equals "7729"; the flag is passed to the
            // adapter.
            isSerieA = ((String) meteoInfo.getLocalita().get("lid")).equals("7729");
        }

        if (this.adView != null) {
            addFooter();
        }

        // Remove list dividers
        this.hoursList.setDivider(null);
        this.hoursList.setDividerHeight(0);

        this.listAdapter = new DayForecastAdapter(this.getActivity(), this.dayForecastArray, this.city, isSerieA, this.getChildFragmentManager(), this.meteoInfo, false);
        this.hoursList.setAdapter(this.listAdapter);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On day 0, when the list has a header view, the clicked position is moved back by one
        // before both the type lookup and the array index.
        if (this.dayIndex == 0 && this.hoursList != null && this.hoursList.getHeaderViewsCount() > 0) {
            // Example: with a header view, tapping position 3 reads list item 2, while position 0
            // is left unchanged.
            if (position >= 1) {
                position--;
            }
        }

        if (this.listAdapter != null) {
            // Check if the element is a marine forecast row
            if (this.listAdapter.getItemViewType(position) == 4) {
                // Open hour detail
                Fragment detailFragment = new HourDetailFragment();

                Bundle args = new Bundle();
                args.putSerializable("meteo_info", this.meteoInfo);
                args.putInt("day", this.dayIndex);

                // Defaults to hour 0 when the row has no "ora" value or it is empty; "14" would
                // give 14.
                int hour = 0;

                // Read the hour of the selected row
                if (this.dayForecastArray != null && position < this.dayForecastArray.size()) {
                    if (this.dayForecastArray.get(position) != null) {
                        if (((MarineForecast) this.dayForecastArray.get(position)).getData().get( "ora") != null) {
                            if (!((String) ((MarineForecast) this.dayForecastArray.get(position)).getData().get("ora")).isEmpty()) {
                                hour = Integer.parseInt((String) ((MarineForecast) this.dayForecastArray.get(position)).getData().get("ora"));
                            }
                        }
                    }
                }

                // Send proper data
                args.putBoolean("is_marine", true);
                args.putInt("hour", hour);
                detailFragment.setArguments(args);

                // Opens the hour detail inside this screen's day content container.
                FragmentsManager.getInstance().showCustomFragment(R.id.day_content_container, detailFragment);
            } else if (this.listAdapter.getItemViewType(position) == 7) {
                // Open day detail pager
                Fragment detailPager = new DayDetailPagerFragment();

                Bundle args = new Bundle();
                args.putSerializable("meteo_info", this.meteoInfo);
                args.putInt("selected_day_index", this.dayIndex);
                detailPager.setArguments(args);

                FragmentsManager.getInstance().setContentFragment(detailPager);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Empties outState without calling super, so this fragment writes no instance state; its
        // data comes only from the arguments.
        outState.clear();
    }

    /**
     * Detaches the scroll listener, removes the banner from the rows if present, refreshes the
     * adapter and drops the banner reference.
     */
    public void removeFooter() {
        if (this.hoursList != null)
            this.hoursList.setOnScrollListener(null);

        if(this.dayForecastArray != null) {
            this.dayForecastArray.remove(this.adView);

            if (this.listAdapter != null)
                this.listAdapter.notifyDataSetChanged();
        }

        if (this.adView != null) {
            this.adView = null;
        }
    }
}
