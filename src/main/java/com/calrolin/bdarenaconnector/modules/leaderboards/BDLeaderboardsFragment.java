/*
 * Shows the available leaderboards as swipeable pages, one per leaderboard, under a title strip,
 * and fetches them through the connector singleton. onCreateView builds and styles the views and
 * sets up the host console activity's title and close button. onActivityCreated then registers an
 * inner observer and the pull-to-refresh listener, and onViewStateRestored either restores a saved
 * list or starts a fetch. Connector callbacks reach the observer, which updates the shared list,
 * the pager adapter, the offline label and three flags. The observer is unregistered in
 * onDestroyView.
 */
package com.calrolin.bdarenaconnector.modules.leaderboards;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDRefreshableListView;

import java.util.ArrayList;
import java.util.List;

public class BDLeaderboardsFragment extends Fragment implements ViewPager.OnPageChangeListener, BDRefreshableListView.OnRefreshListener {

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every layout, id and string here is looked up by name in the host app's package, so
        // those resources must exist there; getIdentifier returns 0 when a name is missing.
        RelativeLayout v = (RelativeLayout) inflater.inflate(getResources().getIdentifier("bdarenaconnector_leaderboards_layout", "layout", getActivity().getPackageName()), container, false);

        RelativeLayout upperBar = (RelativeLayout) v.findViewById(getResources().getIdentifier("upperbar", "id", getActivity().getPackageName()));
        if (BDArenaUISettings.getBaseColor() != -1) {
            upperBar.setBackgroundColor(BDArenaUISettings.getBaseColor());
        }
        else {
            upperBar.setBackgroundColor(getResources().getColor(BDArenaUISettings.getBaseColorResource()));
        }

        centerText = (TextView)v.findViewById(getResources().getIdentifier("centerText", "id", getActivity().getPackageName()));
        centerText.setTypeface(BDArenaUISettings.getBoldTypeface());
        centerText.setTextColor(getResources().getColor(android.R.color.white));

        ((BDArenaConsoleActivity)getActivity()).getCenterTV().setVisibility(View.VISIBLE);
        int titleResourceId = getResources().getIdentifier("console_tabbar_item_caption_leaderboards", "string", getActivity().getPackageName());
        ((BDArenaConsoleActivity)getActivity()).getCenterTV().setText(getString(titleResourceId));

        this.offlineLabel = (TextView)v.findViewById(getResources().getIdentifier("offlineTextView", "id", getActivity().getPackageName()));
        this.offlineLabel.setTypeface(BDArenaUISettings.getNormalTypeface());
        int textColor = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource());
        this.offlineLabel.setTextColor(textColor);

        // This list always has zero rows. It serves as the pull-to-refresh surface and the
        // placeholder shown when offline or after a failed fetch.
        this.emptyListView = (BDRefreshableListView)v.findViewById(getResources().getIdentifier("list", "id", getActivity().getPackageName()));
        String[] values = new String[0];
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values);
        emptyListView.setAdapter(adapter);

        /** get the reference of the ViewPager */
        mViewPager = (ViewPager) v.findViewById(getResources().getIdentifier("pager", "id", getActivity().getPackageName()));

        /** get the reference of the PagerTitleStrip */
        mPagerTitleStrip = (PagerTitleStrip) v.findViewById(getResources().getIdentifier("pager_title_strip", "id", getActivity().getPackageName()));
        // iterate through its children and get the reference of the TextView in order to make changes
        int PagerTitleStripChildrenCount = mPagerTitleStrip.getChildCount();
        // Only direct TextView children of the title strip are restyled, which are the strip's
        // title labels.
        for (int i = 0; i < PagerTitleStripChildrenCount; i++) {
            View nextChild = mPagerTitleStrip.getChildAt(i);
            if (nextChild instanceof TextView) {

                TextView textViewToChange = (TextView) nextChild;
                // use the normal typeface
                textViewToChange.setTypeface(BDArenaUISettings.getNormalTypeface());
                // set the text size to 16sp
                textViewToChange.setTextSize(16);
                // change the text color to white
                textViewToChange.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        // set this class as OnPageChangeListener of the ViewPager
        mViewPager.setOnPageChangeListener(this);

        // The list and adapter are recreated with each view, empty, so the pager shows zero pages
        // until restore or a fetch fills them. The child fragment manager nests the detail pages
        // inside this fragment.
        this.leaderboardsArray = new ArrayList<BDArenaLeaderboardData>();
        this.leaderboardsPagerAdapter = new BDLeaderboardsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(leaderboardsPagerAdapter);

        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())));
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());

        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close finishes the whole console activity, not just this fragment.
                        getActivity().finish();
                    }
                });

        return v;
    }

    @Override
    public void onDestroy() {
        // Undoes the title set in onCreateView and leaves the right button visible.
        super.onDestroy();
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getCenterTV().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getCenterTV().setText("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observer's callbacks touch this fragment's views, so it is removed when the view
        // goes away.
        BDArenaConnector.getInstance().unregisterEventsObserver(this.observer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getObserver reuses the existing instance, so a recreated view registers the same
        // observer again.
        this.observer = getObserver();
        BDArenaConnector.getInstance().registerEventsObserver(this.observer);
        this.emptyListView.setOnRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh(BDRefreshableListView listView) {
        // Both flags must be clear to start a request, so repeated pulls while a fetch is pending
        // send nothing; the observer clears them again when the answer arrives.
        if (!this.isRefreshing && !this.isLoadingData) {
            this.isRefreshing = true;
            this.isLoadingData = true;
            // The result arrives later through the observer's success or failure callback.
            BDArenaConnector.getInstance().getLeaderboardsConnector().getLeaderboards();
        }
    }

    /**
     * The page-change callbacks are required by the interface, and none of them does any work.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag and the list lets a recreated fragment show the same pages without
        // fetching again.
        outState.putBoolean("leaderboardsAlreadyRetrieved", leaderboardsAlreadyRetrieved);
        outState.putParcelableArrayList("data", leaderboardsArray);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {

            this.leaderboardsAlreadyRetrieved = savedInstanceState.getBoolean("leaderboardsAlreadyRetrieved");

            ArrayList<BDArenaLeaderboardData>restoreDataList = savedInstanceState.getParcelableArrayList("data");
            if (restoreDataList != null) {
                // The saved entries are copied into the existing field list, and the adapter is
                // pointed at that list.
                this.leaderboardsArray.clear();
                this.leaderboardsArray.addAll(restoreDataList);
                this.leaderboardsPagerAdapter.setup(this.leaderboardsArray);
            }

            mViewPager.setCurrentItem(0);
            this.leaderboardsPagerAdapter.setup(this.leaderboardsArray);
        }
        else {
            this.leaderboardsAlreadyRetrieved = false;
        }

        // For example, on first creation savedInstanceState is null, so the flag is false and a
        // fetch starts. After a rotation that saved true, no request is sent and the adapter is
        // only told to redraw.
        if (!leaderboardsAlreadyRetrieved) {
            BDArenaConnector.getInstance().getLeaderboardsConnector().getLeaderboards();
        }
        else {
            mViewPager.setCurrentItem(0);
            this.leaderboardsPagerAdapter.notifyDataSetChanged();
        }
    }

    private Observer getObserver() {
        if (this.observer == null) {
            this.observer = new Observer();
        }
        return this.observer;
    }

    /**
     * Inner observer that reads and writes the fragment's fields directly. It handles the auth
     * callback and both outcomes of the leaderboard fetch.
     */
    private class Observer extends BDArenaConnectorAdapter {

        @Override
        public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData pData, boolean pIsNewlyLogged, boolean pIsOffline) {
            if (isRefreshing) {
                emptyListView.completeRefreshing();
                isRefreshing = false;
            }
            if (!pIsOffline) {
                offlineLabel.setVisibility(View.GONE);
                if (!leaderboardsAlreadyRetrieved)
                    BDArenaConnector.getInstance().getLeaderboardsConnector().getLeaderboards();
            }
            else {
                emptyListView.setVisibility(View.VISIBLE);
                leaderboardsAlreadyRetrieved = true;
                leaderboardsPagerAdapter.notifyDataSetChanged();
                offlineLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void arenaLeaderboardsGetLeaderboardsDidFailWithError(BDArenaError pError) {
            // On failure the list is emptied, so the pager drops to zero pages. The placeholder is
            // shown so the user can pull to try again.
            isLoadingData = false;
            if (isRefreshing) {
                emptyListView.completeRefreshing();
                isRefreshing = false;
            }
            leaderboardsAlreadyRetrieved = false;
            leaderboardsArray.clear();
            leaderboardsAlreadyRetrieved = true;
            leaderboardsPagerAdapter.notifyDataSetChanged();
            offlineLabel.setVisibility(View.VISIBLE);
            emptyListView.setVisibility(View.VISIBLE);
        }

        @Override
        public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(List<BDArenaLeaderboardData> pLeaderboardsData) {
            isLoadingData = false;
            offlineLabel.setVisibility(View.GONE);
            emptyListView.setVisibility(View.INVISIBLE);
            // The field list is refilled because it is what gets saved. The adapter, however, is
            // given the callback's list itself. For example, three entries yield three pages
            // titled by leaderboard.
            leaderboardsArray.clear();
            leaderboardsArray.addAll(pLeaderboardsData);
            leaderboardsPagerAdapter.setup(pLeaderboardsData);
            leaderboardsAlreadyRetrieved = true;
            leaderboardsPagerAdapter.notifyDataSetChanged();
        }
    }

    private Observer observer;


    private BDRefreshableListView emptyListView;

    private ViewPager mViewPager;
    private PagerTitleStrip mPagerTitleStrip;

    private TextView centerText;

    private TextView offlineLabel;

    /**
     * Holds the last retrieved leaderboards; this is the list written to and read from saved
     * state.
     */
    public ArrayList<BDArenaLeaderboardData> leaderboardsArray;

    private BDLeaderboardsPagerAdapter leaderboardsPagerAdapter;

    /**
     * Set true after a success, a failure or an offline auth, and stops the auth callback and view
     * restore from fetching again.
     */
    private boolean leaderboardsAlreadyRetrieved;

    /**
     * Set by onRefresh. It is cleared, and the list's refresh indicator completed, by the auth and
     * failure callbacks.
     */
    private boolean isRefreshing;
    /**
     * Set by onRefresh and cleared by the success and failure callbacks. Together with
     * isRefreshing it blocks a second pull-triggered request.
     */
    private boolean isLoadingData;
}
